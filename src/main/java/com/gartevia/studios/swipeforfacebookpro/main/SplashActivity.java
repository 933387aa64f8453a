/*
 * Runs at launch: it adjusts stored preferences for this device and the saved language, then hands
 * off to the launch intent from Helpers and closes itself. onCreate does all the preference work
 * at once. goToMainActivity then posts the hand-off after 500 ms when the splash layout is shown,
 * or after 0 ms when it is not.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme and layout are applied before any preference is read or written.
        AppCustomizer.setSplashPasswordThemeAndLayout(SplashActivity.this);
        String version = UserPrefs.getAppVersion(SplashActivity.this);
        // Only when the stored version string equals "1.0" are the device-based defaults applied:
        // a low-res device gets messaging client 0, and a device that fails the memory check gets
        // power saving turned on.
        if (version.equals("1.0")) {
            if (Helpers.deviceIsLowRes(SplashActivity.this)) {
                UserPrefs.saveMessagingClient(SplashActivity.this, 0);
            }

            if (!Helpers.deviceHasSufficientMemory()) {
                UserPrefs.saveIsPowerSavingModeEnabled(SplashActivity.this, true);
            }
        } else {
            // Any other version rewrites bare "pt" and "zh" language codes to "pt_BR" and "zh_TW";
            // other languages are left as they are.
            if (UserPrefs.getAppLanguage(SplashActivity.this).equals("pt")) {
                UserPrefs.saveAppLanguage(SplashActivity.this, "pt_BR");
            } else if (UserPrefs.getAppLanguage(SplashActivity.this).equals("zh")) {
                UserPrefs.saveAppLanguage(SplashActivity.this, "zh_TW");
            }
        }

        // The default user agent is saved only while none is stored and the device is not low-res.
        if (!Helpers.deviceIsLowRes(SplashActivity.this)
                && UserPrefs.getDefaultUserAgent(SplashActivity.this) == null)
            UserPrefs.saveDefaultUserAgent(SplashActivity.this);

        if (UserPrefs.getIsSplashScreenEnabled(SplashActivity.this)) {
            setContentView(R.layout.activity_splash);
            goToMainActivity(500);
        } else {
            goToMainActivity(0);
        }
    }

    private void goToMainActivity(int time) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after the delay, so the password-required flag is set on every launch
                // before the next activity starts.
                UserPrefs.saveIsPasswordRequired(SplashActivity.this, true);
                Intent i = Helpers.getLaunchIntent(SplashActivity.this);
                // CLEAR_TOP drops any activities above an existing instance of the target, and
                // finish() below removes the splash so Back cannot return to it.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                if (UserPrefs.getIsSplashScreenEnabled(SplashActivity.this))
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
        }, time);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
