/*
 * Plays a video whose URL arrives URL-encoded in the "url" extra, with autoplay, auto-hiding
 * controls and a download button, and lets a swipe from the edge close the screen. It works with
 * the app's PIN lock through two preferences. IsPasswordRequired is set true on create and on
 * pause. OverridePasswordRequired is cleared when the user leaves by swipe or back, and set again
 * after a resume that needs no PIN. onResume shows the PIN screen only when the lock is on, a PIN
 * is stored and both flags are true.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class VideoActivity extends AppCompatActivity
        implements EasyVideoCallback {
    private EasyVideoPlayer player;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        UserPrefs.saveIsPasswordRequired(this, true);

        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this)
                .addListener(new SwipeListener() {
                    @Override
                    public void onScroll(float percent, int px) {
                        // The player fades as the swipe grows; at 0.25 the alpha is 0.75.
                        findViewById(R.id.player).setAlpha(1 - percent);
                    }

                    @Override
                    public void onEdgeTouch() {
                    }

                    @Override
                    public void onScrollToClose() {
                        // A swipe close clears the override flag the same way onBackPressed does.
                        UserPrefs.saveOverridePasswordRequired(VideoActivity.this, false);
                    }
                });

        url = getIntent().getStringExtra("url");
        try {
            // On an encoding failure the stack trace is printed and url keeps its undecoded value.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        player = (EasyVideoPlayer) findViewById(R.id.player);
        player.setCallback(this);
        player.setAutoPlay(true);
        player.setHideControlsOnPlay(true);
        // submit button on the right, used for downloading
        player.setRightAction(4);
        player.setSubmitText(getResources().getString(R.string.context_download));
        // The player gets the decoded URL, the same string that onSubmit downloads.
        player.setSource(Uri.parse(url));
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The swipe helper's lifecycle calls are paired with the ones in onCreate and onDestroy.
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marking a password as required on pause means the next onResume can ask for the PIN.
        // Playback is paused meanwhile.
        UserPrefs.saveIsPasswordRequired(this, true);
        player.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (UserPrefs.getIsSecurityLockEnabled(this) && UserPrefs.getSecurityPIN(this) != null
                && UserPrefs.getIsPasswordRequired(this) && UserPrefs.getOverridePasswordRequired(this)) {
            // we require a password from user
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
                // Devices above KitKat get PasswordActivity; KitKat and below get the KitKat
                // variant.
                startActivity(new Intent(this, PasswordActivity.class));
            } else {
                startActivity(new Intent(this, PasswordActivityKitKat.class));
            }
        } else {
            // Playback resumes only if the source is already prepared. Setting the override flag
            // again arms the lock for the next resume.
            if (player.isPrepared()) player.start();
            UserPrefs.saveOverridePasswordRequired(this, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
        // The screen leaves with a fast slide to the right while the one below stays in place.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        // Leaving through back clears the override flag before the exit animation runs.
        UserPrefs.saveOverridePasswordRequired(this, false);
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {
    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {
    }

    @Override
    public void onBuffering(int percent) {
    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {
    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {
    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {
        // Downloads the decoded url field instead of the source argument.
        Helpers.saveVideo(this, url);
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape goes fullscreen and hides the navigation bar. Portrait only clears the
        // fullscreen flag.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            final View decorView = getWindow().getDecorView();
            // Hide the navigation bar
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            // Hide the navigation bar again whenever it shows up while in landscape
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                // The listener stays registered after rotating back, so it checks the orientation
                // on every change and hides the bar only in landscape.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
                }
            });
        } else {
            // Show the status bar
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

}
