/*
 * Entry screen that applies the theme, moves a stored upgrade step forward for saved versions
 * starting with 7.0, and writes default settings when no first-run marker exists. It then starts
 * ActionHelper's launch intent and finishes, after 500 ms with the splash layout shown or at once
 * without it.
 */
package com.gartevia.studios.swipeforfacebookpro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.preferences.SettingsPrefs;
import com.gartevia.studios.swipeforfacebookpro.utils.ActionHelper;
import com.gartevia.studios.swipeforfacebookpro.utils.ThemeHelper;

public class SplashActivity extends android.support.v7.app.b_2 {

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);

        String version = SettingsPrefs.getSavedVersion(this);
        // equals is called directly, so getSavedVersion must not return null.
        if(!version.equals("1.0")) {
            if(version.startsWith("7.0")) {
                // Step mapping: 2 becomes 3, 3 becomes 4 and 4 jumps to 6; any other step, 5
                // included, is left as it is, so each launch moves forward at most one step.
                switch(SettingsPrefs.getUpgradeStep(this)) {
                    case 2:
                        SettingsPrefs.setUpgradeStep(this, 3);
                        break;
                    case 3:
                        SettingsPrefs.setUpgradeStep(this, 4);
                        break;
                    case 4:
                        SettingsPrefs.setUpgradeStep(this, 6);
                        break;
                }
            }
        }

        // A null marker means defaults have never been written.
        if(SettingsPrefs.getFirstRunMarker(this) == null) {
            SettingsPrefs.initDefaults(this);
        }

        if (SettingsPrefs.isSplashEnabled(this)) {
            setContentView(R.layout.activity_splash);
            scheduleLaunch(500);
        } else {
            scheduleLaunch(0);
        }
    }

    private void scheduleLaunch(int delay) {
        // Kept in a field so onDestroy can cancel a launch that is still pending.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SettingsPrefs.setSuspended(SplashActivity.this, true);
                Intent intent;
                intent = ActionHelper.getLaunchIntent(SplashActivity.this);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                // The slide transition plays only when the splash layout was shown.
                if (SettingsPrefs.isSplashEnabled(SplashActivity.this)) {
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
                // Finishing takes the splash off the back stack, so back from the launched screen
                // does not return here.
                finish();
            }
        }, delay);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Removing every callback stops a launch that is still pending, for example when back
            // is pressed during the 500 ms wait, from starting the next screen after this one is
            // gone.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
