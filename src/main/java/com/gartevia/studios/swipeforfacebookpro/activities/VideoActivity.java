/*
 * Plays one video from the "url" intent extra, starting at the "time" extra, in a full-screen
 * player whose toolbar menu offers download, open elsewhere, copy, share and picture-in-picture.
 * Two dismiss gestures coexist: an edge swipe run by SwipeBackHelper that fades the root layout,
 * and a vertical drag on the video layout that either flings the player off screen and finishes or
 * springs it back. The lifecycle callbacks keep the SettingsPrefs in-app navigation and foreground
 * flags in step, pause playback whenever the screen is left, and open a lock screen on resume when
 * the app lock is due. Once stopped without finishing, the activity finishes itself instead of
 * staying in the back stack.
 */
package com.gartevia.studios.swipeforfacebookpro.activities;

import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.preferences.SettingsPrefs;
import com.gartevia.studios.swipeforfacebookpro.utils.ActionHelper;
import com.gartevia.studios.swipeforfacebookpro.views.MediaLayout;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;

public class VideoActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {
    /**
     * Assigned in onCreate; pausePlayback checks it for null, but the other callers assume
     * onCreate has already run.
     */
    private BetterVideoPlayer player;
    private FrameLayout rootLayout;
    private String videoUrl;
    /**
     * Initial playback position from the "time" extra, 0 when absent, handed to
     * setInitialPosition.
     */
    private int startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        SettingsPrefs.setInAppNavigation(VideoActivity.this, true);

        SwipeBackHelper.onCreate(this);
        // The edge swipe fades the whole screen in proportion to its progress, e.g. a swipe at 0.4
        // leaves the root layout at alpha 0.6.
        SwipeBackHelper.getCurrentPage(this).addListener(new SwipeListener() {
            @Override
            public void onScroll(float percent, int mScrollPixels) {
                // rootLayout is assigned further down in onCreate; this works because scroll
                // callbacks only arrive from user touches after onCreate has returned.
                rootLayout.setAlpha(1 - percent);
            }

            @Override
            public void onEdgeTouch() {

            }

            @Override public void onScrollToClose() {
            }
        }).setSwipeEdgePercent(0.15f);

        // videoUrl is kept in a field because the menu actions and the picture-in-picture reply
        // read it again later.
        videoUrl = getIntent().getStringExtra("url");
        startTime = getIntent().getIntExtra("time", 0);
        rootLayout = findViewById(R.id.root_main);
        player = findViewById(R.id.player);
        player.setSource(Uri.parse(videoUrl));
        player.setBackgroundResource(0);
        player.setInitialPosition(startTime);
        // Controls hide after 2000 ms without interaction, and also as soon as playback starts.
        player.setHideControlsDuration(2000);
        player.setHideControlsOnPlay(true);
        player.getToolbar().setTitle("");
        player.getToolbar().a(R.menu.video);
        player.getToolbar().setOnMenuItemClickListener(this);
        player.getToolbar().setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // Returns to MainActivity with CLEAR_TOP instead of finishing here; onStop then finishes
        // this activity because it is stopped without finishing.
        player.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayback();

                SettingsPrefs.setAppInForeground(VideoActivity.this, false);
                Intent i = new Intent(VideoActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
            }
        });

        // Colouring the status bar needs API 21 and the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        setupDragToDismiss();
    }

    /**
     * Tracks the finger on the video layout, moves the player with it, fades the background with
     * the distance, and decides on release whether to dismiss or spring back.
     */
    private void setupDragToDismiss() {
        // Starts fully opaque; a drag lowers it to no less than 50, and a dismiss drops it to 0.
        rootLayout.getBackground().setAlpha(255);

        final MediaLayout l = findViewById(R.id.video_layout);
        // Read once at setup and used both as the spring-back target and as the reference in the
        // dismiss distance.
        final float originalY = l.getY();

        //noinspection ClickableViewAccessibility
        l.setOnTouchListener(new View.OnTouchListener() {
            // Becomes true only once a move passes the 20 px threshold, so a release without a
            // real drag is ignored.
            boolean dragging = false;
            // Offset between the view's Y and the raw touch Y at the first move; 0 is the "not
            // dragging" sentinel, so an offset of exactly 0 is recorded again on the next move.
            float dragStartY = 0;

            public boolean onTouch(View v, MotionEvent event) {
                // Worked example: view Y 0 and first move at raw Y 300 give dragStartY -300; a
                // later event at raw Y 600 gives diff 600 - 300 = 300. Before the first move, diff
                // is 0.
                final float diff = dragStartY != 0 ? Math.abs(event.getRawY()) - Math.abs(dragStartY) : 0;
                // Distance from the starting position in either direction; with originalY 0 and
                // diff -300 (an upward drag), this is 300.
                final float dismissTrigger = Math.abs(originalY - diff);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        dragStartY = 0;
                        if (!dragging)
                            break;
                        // A release more than 250 px away dismisses the screen; anything closer
                        // springs back.
                        if (dismissTrigger > 250) {
                            // A positive diff means a downward drag, so the player leaves below
                            // the bottom; otherwise it leaves above the top. The extra player
                            // height plus 100 px puts it fully off screen.
                            final int targetY = diff > 250 ? rootLayout.getBottom() + player.getHeight() + 100 : rootLayout.getTop() - player.getHeight() - 100;

                            rootLayout.getBackground().setAlpha(0);
                            player.animate().y(targetY).setDuration(400).start();
                            // Finish is posted halfway through the 400 ms fling, and the "stay"
                            // transitions stop a second slide animation from playing over it.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                    overridePendingTransition(R.anim.stay, R.anim.stay);
                                }
                            }, 200);
                        } else {
                            // After 100 ms the player glides back over 500 ms and the background
                            // becomes opaque again.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    player.animate().y(originalY).setDuration(500).start();
                                    rootLayout.getBackground().setAlpha(255);
                                    player.e();
                                    player.a();
                                }
                            }, 100);
                        }
                        dragging = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (dragStartY == 0)
                            dragStartY = v.getY() - event.getRawY();
                        if (dismissTrigger > 20) {
                            // Duration 0 makes the player follow the finger with no lag.
                            player.animate().y(event.getRawY() + dragStartY).setDuration(0).start();
                            player.f();
                            if (dismissTrigger < 400) {
                                // Linear fade from 255 at 0 px toward the floor of 50 at 400 px,
                                // e.g. 200 px gives 127 and 330 px gives 43, which is raised to
                                // 50.
                                int bgAlpha = (int) (255 * (1 - Math.abs(dismissTrigger / 400)));
                                if (bgAlpha < 50)
                                    bgAlpha = 50;
                                rootLayout.getBackground().setAlpha(bgAlpha);
                            } else {
                                rootLayout.getBackground().setAlpha(50);
                            }
                            dragging = true;
                        }
                        break;
                }
                // Consuming every event, ACTION_DOWN included, is what keeps the later MOVE and UP
                // events coming to this listener.
                return true;
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SettingsPrefs.setInAppNavigation(this, true);
        // Only a finishing pause stops playback and clears the foreground flag; a plain pause
        // leaves both as they are.
        if (VideoActivity.this.isFinishing()) {
            pausePlayback();
            SettingsPrefs.setAppInForeground(this, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All four conditions must hold for the lock screen to open; otherwise the app is marked
        // foreground and in-app.
        if (SettingsPrefs.isAppLockEnabled(this)
                && SettingsPrefs.getAppLockCode(VideoActivity.this) != null
                && SettingsPrefs.isLockOnReturnEnabled(this)
                && SettingsPrefs.isLockDue(this)) {
            // Devices above KitKat get PasswordActivity, older ones get the KitKat variant.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                startActivity(new Intent(this, PasswordActivity.class));
            } else {
                startActivity(new Intent(this, PasswordActivityKitKat.class));
            }
        } else {
            SettingsPrefs.setInAppNavigation(this, true);
            SettingsPrefs.setAppInForeground(this, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
    }

    /**
     * Does nothing when the player is null or g() returns false, so repeated calls from several
     * callbacks do no harm.
     */
    private void pausePlayback() {
        if (player != null) {
            if (player.g()) {
                player.k();
                player.l();
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) { // Android 8+
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode)
            player.f();
        else {
            player.e();
            player.a();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        pausePlayback();
        // Any stop that is not already a finish ends the activity and clears the foreground flag,
        // so the video never stays stopped in the back stack.
        if (!VideoActivity.this.isFinishing()) {
            finish();
            SettingsPrefs.setAppInForeground(VideoActivity.this, false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        pausePlayback();

        finish();
        SettingsPrefs.setAppInForeground(VideoActivity.this, false);

        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reads the orientation from the current resources instead of newConfig.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            player.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);

            // The items are hidden by position, so this depends on the item order in R.menu.video;
            // item 0 stays visible in landscape.
            player.getToolbar().getMenu().getItem(1).setVisible(false);
            player.getToolbar().getMenu().getItem(2).setVisible(false);
            player.getToolbar().getMenu().getItem(3).setVisible(false);
        } else {
            player.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            player.getToolbar().getMenu().getItem(1).setVisible(true);
            player.getToolbar().getMenu().getItem(2).setVisible(true);
            player.getToolbar().getMenu().getItem(3).setVisible(true);
        }
    }

    /**
     * On API 26 and up this enters system picture-in-picture with default parameters. On older
     * devices it returns the URL and current position to the caller as RESULT_OK (-1), then closes
     * with a slide down.
     */
    private void enterPictureInPicture() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8+
            PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();
            PictureInPictureParams mPictureInPictureParams = params.build();
            enterPictureInPictureMode(mPictureInPictureParams);
        } else if (player != null) { // return the current video and its position to the caller
            Intent replySend = new Intent();
            replySend.putExtra("pipUrl", videoUrl);
            replySend.putExtra("pipTime", player.getCurrentPosition());
            setResult(-1, replySend);

            pausePlayback();

            finish();
            SettingsPrefs.setAppInForeground(VideoActivity.this, false);

            overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_download:
                ActionHelper.downloadMedia(this, videoUrl);
                return true;
            case R.id.action_open_browser:
                if (videoUrl != null) {
                    player.j();
                    Intent openInOtherBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                    try {
                        startActivity(openInOtherBrowser);
                    } catch (ActivityNotFoundException anfe) {
                        // When no app can handle the URL, the error is only logged and the user
                        // sees nothing.
                        Log.e("videoActivity", "" + anfe.getMessage());
                        anfe.printStackTrace();
                    }
                }
                return true;
            case R.id.action_copy_url:
                if (videoUrl != null) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Video URL", videoUrl);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(VideoActivity.this, this.getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
                    break;
                }
                return true;
            case R.id.action_share_url:
                if (videoUrl != null) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, videoUrl);
                    startActivity(Intent.createChooser(share, this.getResources().getString(R.string.context_share)));
                    player.j();
                    return true;
                }
                return true;
            case R.id.action_pip:
                enterPictureInPicture();
                return true;
        }
        return false;
    }
}
