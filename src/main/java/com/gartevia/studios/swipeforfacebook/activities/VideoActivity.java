/*
 * Plays one video full screen with ExoPlayer, choosing its source from the launch intent: a direct
 * stream url, a pageUrl whose streams FacebookFetcher fetches in the background, or both. The first
 * onStart builds the player and starts progressive playback when the direct url is enough. Otherwise
 * the fetch result arrives as an "onVideoFetched" broadcast, and the receiver registered in
 * onResume turns it into progressive, merged video-plus-audio, or DASH live playback. The player
 * is released on back, home and destroy, and when the picture-in-picture window is closed; any
 * other stop (a lock screen over it) only pauses it. Dragging the player view and swiping back
 * from the edge both fade the background and close the screen.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.appbar.AppBarLayout;
import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.network.FacebookFetcher;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;

public class VideoActivity extends AppCompatActivity {
    /**
     * Which of these two are non-null picks one of three modes (both, url only, pageUrl only), and
     * that mode decides the menu items, the comments button and how playback starts.
     */
    private String url, pageUrl;
    private RelativeLayout rootLayout;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    public AppBarLayout toolbarHolder;
    private LinearLayout commentsHolder;
    private MenuItem hdItem, copyUrlItem, shareUrlItem, openBrowserItem;
    private BroadcastReceiver receiver;
    /**
     * Filled only by the broadcast receiver from the fetched extras; the literal string "null" in
     * them means the fetch had no such stream, and the code then falls back to the progressive
     * url.
     */
    private String videoUrl, audioUrl, liveUrl;
    /**
     * Milliseconds passed to seekTo before every prepare. It starts as the "time" extra (0 if
     * absent) and is refreshed from the player's current position when HD is toggled, so a
     * switched source resumes at the same point.
     */
    private long seekTime;
    /**
     * Cached so the drag handler can skip landscape without querying resources on every touch
     * event; kept current by onConfigurationChanged.
     */
    private int orientation;
    private PlayerControlView playerControls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

        //SWIPE TO DISMISS
        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this)
                .addListener(new SwipeListener() {
                    @Override
                    public void onEdgeTouch() {
                    }

                    @Override
                    public void onScrollToClose() {
                        if (android.os.Build.VERSION.SDK_INT >= 21) {
                            Window window = VideoActivity.this.getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.setStatusBarColor(ContextCompat.getColor(VideoActivity.this, R.color.TRANSPARENT));
                        }
                    }

                    @Override
                    public void onScroll(float percent, int px) {
                        // The root fades in step with the swipe-back progress, for example percent
                        // 0.4 gives alpha 0.6, and at full swipe it is invisible.
                        rootLayout.setAlpha(1 - percent);
                    }
                })
                .setSwipeEdgePercent(0.15f);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("");

        // Keeps the display awake for the whole stay; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
        }

        seekTime = getIntent().getLongExtra("time", 0);
        url = getIntent().getStringExtra("url");
        pageUrl = getIntent().getStringExtra("pageUrl");

        rootLayout = findViewById(R.id.root_main);
        toolbarHolder = findViewById(R.id.toolbar_holder);
        commentsHolder = findViewById(R.id.comments_holder);

        commentsHolder.setVisibility(View.VISIBLE);

        orientation = getResources().getConfiguration().orientation;

        playerView = findViewById(R.id.player_view);
        // Removes the player view's own background so the root layout's background, whose alpha
        // the drag handler changes, shows through behind the video.
        playerView.setBackgroundResource(0);

        // Runs in onCreate before the first layout pass, so the initialY captured inside is the
        // view's Y at this moment and serves as the snap-back target for every later drag.
        setupDragToDismiss();

        // The comments button is offered only when both a direct url and a page exist; with only a
        // page, the streams must be fetched first.
        if (url != null && pageUrl != null) {
            findViewById(R.id.show_comments).setVisibility(View.VISIBLE);
            findViewById(R.id.show_comments).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a connection the tap is ignored silently, with no message.
                    if (!Helpers.isNetworkAvailable(VideoActivity.this)) {
                        return;
                    }
                    if (url == null || pageUrl == null || ((videoUrl != null && audioUrl != null) || !Preferences.isVideoHighDefinition(VideoActivity.this))) {
                        Intent intent = new Intent(VideoActivity.this, PeekActivity.class);
                        intent.putExtra("url", pageUrl);
                        intent.putExtra("comments", true);
                        startActivity(intent);
                        // Records the page in UserPrefs2 under the slot after
                        // MyApplication.getPeekCount(), next to starting PeekActivity in comments
                        // mode.
                        UserPrefs2.setNavigationItem(VideoActivity.this, MyApplication.getPeekCount() + 1, pageUrl);
                        overridePendingTransition(R.anim.peek, R.anim.stay);
                        player.setPlayWhenReady(false);
                    }
                }
            });
        } else if (url != null) {
            findViewById(R.id.show_comments).setVisibility(View.GONE);
        } else if (pageUrl != null) {
            findViewById(R.id.show_comments).setVisibility(View.GONE);
            // A page without a direct url is a live video. The result is not returned here; it
            // arrives later as the "onVideoFetched" broadcast that the receiver registered in
            // onResume handles.
            FacebookFetcher.fetchLive(this, pageUrl);
        } else {
            // Neither extra: there is nothing to play.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video, menu);

        hdItem = menu.findItem(R.id.action_hd);
        MenuItem downloadItem = menu.findItem(R.id.action_download);

        // Menu visibility follows the same three url modes as onCreate; the HD icon's alpha, 255
        // when on and 128 when off, reflects the stored preference.
        if (url != null && pageUrl != null) {
            hdItem.setVisible(true);
            downloadItem.setVisible(true);

            if (Preferences.isVideoHighDefinition(this)) {
                hdItem.setIcon(R.drawable.ic_quality_hd_on_white_24dp);
                hdItem.getIcon().setAlpha(255);
            } else {
                hdItem.setIcon(R.drawable.ic_quality_hd_off_white_24dp);
                hdItem.getIcon().setAlpha(128);
            }
        } else if (url != null) {
            hdItem.setVisible(false);
            downloadItem.setVisible(true);
        } else if (pageUrl != null) {
            hdItem.setVisible(false);
            downloadItem.setVisible(false);
        }

        //options hidden when landscape
        copyUrlItem = menu.findItem(R.id.action_copy_url);
        shareUrlItem = menu.findItem(R.id.action_share_url);
        openBrowserItem = menu.findItem(R.id.action_open_browser);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SwipeBackHelper.onDestroy(this);
        releasePlayer();
    }

    /**
     * This method will release the player
     */
    private void releasePlayer() {
        // Detaches the view before releasing, then nulls the field, so the repeated calls from
        // onStop, onBackPressed, home and onDestroy do nothing after the first.
        if (player != null) {
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Frees the player before leaving; FLAG_ACTIVITY_CLEAR_TOP brings an existing
                // MainActivity forward and clears the activities stacked above it.
                releasePlayer();

                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
                r = true;
                break;
                
            case R.id.action_pip:
                enterPip();
                r = true;
                break;

            case R.id.action_download:
                Helpers.downloadVideo(this, this.url);
                r = true;
                break;

            case R.id.action_hd:
                Boolean hdPreference;

                // Turning HD off replays the direct progressive url from the saved position.
                // Turning it on uses streams already fetched when both exist, falls back to
                // progressive if either is "null", or else asks for an HD fetch whose result comes
                // back through the receiver.
                if (Preferences.isVideoHighDefinition(this)) {
                    hdItem.setIcon(R.drawable.ic_quality_hd_off_white_24dp);
                    hdItem.getIcon().setAlpha(128);

                    // The position is captured before the source is swapped, because prepare with
                    // a new source would otherwise restart from zero.
                    seekTime = player.getCurrentPosition();
                    if (url != null) playProgressive(url);

                    hdPreference = false;
                } else {
                    hdItem.setIcon(R.drawable.ic_quality_hd_on_white_24dp);
                    hdItem.getIcon().setAlpha(255);

                    seekTime = player.getCurrentPosition();
                    if (videoUrl != null && audioUrl != null) {
                        if (videoUrl.equals("null") || audioUrl.equals("null"))
                            playProgressive(url);
                        else
                            playMerged(videoUrl, audioUrl);
                    } else if (pageUrl != null) {
                        FacebookFetcher.fetchVideo(this, pageUrl);
                    }

                    hdPreference = true;
                }

                // The new preference is stored after the switch, so onResume and onStart read the
                // updated choice the next time they run.
                Preferences.setVideoIsHighDefinition(this, hdPreference);
                break;

            case R.id.action_copy_url:
                // Copies the direct url when there is one and falls back to the page address
                // otherwise.
                if (url != null) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("Video URL", url);
                    clipboardManager.setPrimaryClip(clipData);

                    Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
                } else if (pageUrl != null) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("Video URL", pageUrl);
                    clipboardManager.setPrimaryClip(clipData);

                    Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
                }

                r = true;
                break;

            case R.id.action_share_url:
                // Offers the same address choice as copy, direct url first, through the system
                // share chooser.
                if (url != null) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.context_share)));
                } else if (pageUrl != null) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.context_share)));
                }

                r = true;
                break;

            case R.id.action_open_browser:
                // Opens the direct url, or else the page, in whatever app handles VIEW; if no app
                // can, ActivityNotFoundException is caught and logged instead of crashing.
                try {
                    if (url != null) {
                        Intent internetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(internetIntent);
                    } else {
                        Intent internetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
                        startActivity(internetIntent);
                    }
                } catch (ActivityNotFoundException e) {
                    Log.e("videoActivity", "" + e.getMessage());
                    e.printStackTrace();
                }
                r = true;
                break;
        }

        return r;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Releases the player explicitly and swaps the default exit for the slide-out animation
        // used on the home path.
        releasePlayer();
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // SwipeBackHelper has to be told about onCreate, onPostCreate and onDestroy in step with
        // the activity lifecycle.
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player built on the first start is kept across stops, and it goes on playing from
        // onResume. Both the PlayerView and the separate control view are bound to it.
        if (player != null) return;
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        playerView.setPlayer(player);

        playerControls = findViewById(R.id.player_controls);
        playerControls.setPlayer(player);
        // Mirrors control visibility onto the toolbar, and onto the comments bar only in the
        // both-urls mode, which is the only mode that shows that bar.
        playerControls.addVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (visibility == View.VISIBLE) {
                    toolbarHolder.setVisibility(View.VISIBLE);
                    if (url == null || pageUrl == null)
                        return;
                    commentsHolder.setVisibility(View.VISIBLE);
                } else {
                    toolbarHolder.setVisibility(View.GONE);
                    if (url == null || pageUrl == null)
                        return;
                    commentsHolder.setVisibility(View.GONE);
                }
            }
        });

        player.addListener(new Player.EventListener() {
            @Override
            public void onPositionDiscontinuity(int playbackstat) {
                playerControls.show();
            }

            @Override
            public void onPlayerError(ExoPlaybackException exoPlaybackException) {
                int type = exoPlaybackException.type;
                if (type == ExoPlaybackException.TYPE_SOURCE) {
                    exoPlaybackException.printStackTrace();
                    openPeekActivity();
                }
            }
        });

        player.setPlayWhenReady(true);
        // REPEAT_MODE_ONE loops the current video endlessly.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);

        // Both urls with HD off, or url only, start progressive playback at once. With only a page
        // the seek bar is hidden and playback waits for the fetch. Both urls with HD on start
        // nothing here, since onResume requests the HD streams.
        if (url != null && pageUrl != null && !Preferences.isVideoHighDefinition(this)) {
            playProgressive(url);
        } else if (url != null && pageUrl == null) {
            playProgressive(url);
        } else if (pageUrl != null && url == null) {
            findViewById(R.id.exo_seekbar).setVisibility(View.GONE);
        }
    }

    private void openPeekActivity() {
        // Finishes first, so PeekActivity replaces this screen rather than stacking above it.
        finish();

        Intent intent = new Intent(VideoActivity.this, PeekActivity.class);
        intent.putExtra("url", pageUrl);
        intent.putExtra("fullscreen", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
    }

    /**
     * Builds a progressive source over a default data source whose user agent includes the app
     * name. If the player is null, as between onStop and the next onStart, nothing is prepared and
     * the progress view stays up.
     */
    private void playProgressive(String url) {
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getResources().getString(R.string.app_name)));

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));

        if (player != null) {
            player.seekTo(seekTime);
            // resetPosition is true only when seekTime is 0, so a saved position set by seekTo
            // survives prepare; for example 0 resets to the start, while 42000 keeps the seek to
            // 42 s.
            player.prepare(mediaSource, seekTime == 0, false);
            findViewById(R.id.video_progress).setVisibility(View.GONE);
        }
    }

    /**
     * The video-only and audio-only streams become two independent sources that MergingMediaSource
     * plays together as one, with the same seek and prepare rules as playProgressive.
     */
    private void playMerged(String videoUrl, String audioUrl) {
        DefaultDataSourceFactory videoDataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getResources().getString(R.string.app_name)));

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(videoDataSourceFactory).createMediaSource(Uri.parse(videoUrl));

        DefaultDataSourceFactory audioDataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getResources().getString(R.string.app_name)));

        ProgressiveMediaSource mediaSource2 = new ProgressiveMediaSource.Factory(audioDataSourceFactory).createMediaSource(Uri.parse(audioUrl));

        if (player != null) {
            player.seekTo(seekTime);
            player.prepare(new MergingMediaSource(mediaSource, mediaSource2), seekTime == 0, false);
            findViewById(R.id.video_progress).setVisibility(View.GONE);
        }
    }

    /**
     * Used for live streams: a DASH manifest source whose chunks are loaded through the same kind
     * of data source factory.
     */
    private void playDash(String url) {
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getResources().getString(R.string.app_name)));

        DashMediaSource mediaSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory)
                .createMediaSource(Uri.parse(url));

        if (player != null) {
            player.seekTo(seekTime);
            player.prepare(mediaSource, seekTime == 0, false);
            findViewById(R.id.video_progress).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Whenever the lock preference is on, the password screen is pushed on every resume; API
        // level 19 and below get the KitKat variant.
        if (Preferences.isSecurityLockActive(this)) {
            Intent intent;
            if (android.os.Build.VERSION.SDK_INT > 19) {
                intent = new Intent(VideoActivity.this, PasswordActivity.class);
            } else {
                intent = new Intent(VideoActivity.this, PasswordActivityKitKat.class);
            }
            startActivity(intent);
        }

        // When HD is wanted but the separate streams are not known yet, the fetch is started here,
        // and its answer comes back through the receiver below.
        if (Preferences.isVideoHighDefinition(this)) {
            if (videoUrl == null || audioUrl == null) {
                if (url != null && pageUrl != null)
                    FacebookFetcher.fetchVideo(this, pageUrl);
            }
        }

        player.setPlayWhenReady(true);

        // Picks the source from the broadcast by priority. A live url wins: the string "null"
        // sends the user to PeekActivity, anything else plays as DASH. Otherwise both split
        // streams play merged unless either is "null", in which case the progressive url plays,
        // and the progressive url is also the fallback when the split streams are missing.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                videoUrl = intent.getStringExtra("videoURL");
                audioUrl = intent.getStringExtra("audioURL");
                liveUrl = intent.getStringExtra("liveURL");

                if (liveUrl != null) {
                    if (liveUrl.equals("null")) {
                        openPeekActivity();
                    } else
                        playDash(liveUrl);
                } else if (videoUrl != null && audioUrl != null) {
                    if (videoUrl.equals("null") || audioUrl.equals("null"))
                        playProgressive(url);
                    else
                        playMerged(videoUrl, audioUrl);
                } else {
                    playProgressive(url);
                }
            }
        };
        // From Android 13 on, RECEIVER_NOT_EXPORTED limits delivery to this app's broadcasts. A new
        // receiver is registered on every resume and removed on every pause, so the two calls must
        // stay paired.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, new IntentFilter("onVideoFetched"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("onVideoFetched"), Helpers.FETCH_BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver created in the matching onResume; the player is kept unless the
        // activity is finishing.
        unregisterReceiver(receiver);
        Preferences.markAppOpenedNow(this);

        if (isFinishing()) {
            releasePlayer();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        orientation = getResources().getConfiguration().orientation;

        // In landscape the immersive flags hide the status and navigation bars, and sticky mode
        // lets a swipe reveal them only briefly; the address actions are hidden there and shown
        // again in portrait.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            copyUrlItem.setVisible(false);
            shareUrlItem.setVisible(false);
            openBrowserItem.setVisible(false);
        } else {
            playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            copyUrlItem.setVisible(true);
            shareUrlItem.setVisible(true);
            openBrowserItem.setVisible(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closing the picture-in-picture window stops the activity and ends the video. Any other
        // stop (a lock screen over it, the home screen) only pauses the player.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode()) {
            releasePlayer();
            finish();
        } else if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupDragToDismiss() {
        // Starts fully opaque; the drag handler lowers this alpha and restores it.
        rootLayout.getBackground().setAlpha(255);

        final float initialY = playerView.getY();

        playerView.setOnTouchListener(new View.OnTouchListener() {
            boolean trigger = false;
            // Pixel thresholds derived from dp: 8 dp of movement before a drag counts, 150 dp over
            // which the background fades, and 90 dp of travel that dismisses on release.
            float dY = 0, slop = Helpers.dpToPx(VideoActivity.this, 8), distanceThreshold = Helpers.dpToPx(VideoActivity.this, 150), flingThreshold = Helpers.dpToPx(VideoActivity.this, 90);

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float distance = 0;
                // dY is the gap between the view's Y and the finger's raw Y, taken at the first
                // move. With the view at Y 0 and the first move at rawY 500, dY is -500; a later
                // rawY of 700 gives distance 700 - 500 = 200, and with initialY 0 absDistance is
                // 200. Before the first move dY is 0, so distance stays 0.
                if (dY != 0) distance = Math.abs(event.getRawY()) - Math.abs(dY);
                float absDistance = Math.abs(initialY - distance);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Dragging is ignored in landscape; the gesture then only reaches the tap
                        // handling on ACTION_UP.
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                            break;

                        if (dY == 0)
                            dY = view.getY() - event.getRawY();

                        if (absDistance > slop) {
                            trigger = true;

                            // Moving the surface to rawY + dY keeps the finger's original grab
                            // offset, so the video does not jump under the finger; duration 0
                            // applies the move at once.
                            playerView.getVideoSurfaceView().animate()
                                    .y(event.getRawY() + dY)
                                    .setDuration(0)
                                    .start();

                            playerControls.hide();

                            if (absDistance < distanceThreshold) {
                                // The background fades linearly with drag distance and is floored
                                // at 50. For example 75 px into a 150 px threshold gives (1 - 0.5)
                                // * 255 = 127, and any distance at or beyond the threshold stays
                                // at 50.
                                int alpha = (int) ((1.0f - Math.abs(absDistance / distanceThreshold)) * 255);
                                if (alpha < 50) alpha = 50;
                                rootLayout.getBackground().setAlpha(alpha);
                            } else {
                                rootLayout.getBackground().setAlpha(50);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        dY = 0;

                        // A release without a drag is a tap, and it calls a different control
                        // method depending on whether the controls are currently shown.
                        if (!trigger) {
                            if (playerControls.isShown()) {
                                playerControls.hide();
                            } else {
                                playerControls.show();
                            }
                        } else {
                            trigger = false;

                            // Past the fling threshold the surface flies off: below the root's
                            // bottom when the drag went down by more than the threshold, otherwise
                            // above its top, with a 100 px margin in either case. The background
                            // goes fully transparent, and the activity finishes after 200 ms while
                            // the 400 ms animation is still running.
                            if (absDistance > flingThreshold) {
                                int end;

                                if (distance > flingThreshold) {
                                    end = rootLayout.getBottom() + playerView.getHeight() + 100;
                                } else  {
                                    end = rootLayout.getTop() - playerView.getHeight() - 100;
                                }

                                rootLayout.getBackground().setAlpha(0);

                                playerView.getVideoSurfaceView().animate()
                                        .y(end)
                                        .setDuration(400)
                                        .start();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                        overridePendingTransition(R.anim.stay, R.anim.stay);
                                    }
                                }, 200);
                            } else {
                                // A short drag snaps back to initialY over 500 ms after a 100 ms
                                // delay and restores full background opacity.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        playerView.getVideoSurfaceView().animate()
                                                .y(initialY)
                                                .setDuration(500)
                                                .start();
                                        rootLayout.getBackground().setAlpha(255);
                                    }
                                }, 100);
                            }
                        }

                        break;

                    default:
                        // Other actions are consumed as well, so the player view never passes
                        // touch events on.
                        return true;
                }

                return true;
            }
        });
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);

        if (inPip)
            playerControls.hide();
        else
            playerControls.show();
    }

    /**
     * This method will enter VideoActivity in PiP mode (Picture in Picture). If the device is below
     * API 26 ({@link android.os.Build.VERSION_CODES#O}) we will simulate PiP behaviour.
     */
    private void enterPip() {
        // On API 26 and above, system picture-in-picture is used; an IllegalStateException, which
        // the framework throws when the activity cannot enter PiP, is printed instead of crashing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PictureInPictureParams params = new PictureInPictureParams.Builder().build();
                enterPictureInPictureMode(params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else if (player != null) {
            // Below API 26 the url and current position go back as "pipUrl" and "pipTime" result
            // extras, and the screen closes. Nothing happens if the player is already released.
            Intent intent = new Intent();
            intent.putExtra("pipUrl", url);
            intent.putExtra("pipTime", player.getCurrentPosition());
            setResult(RESULT_OK, intent);
            releasePlayer();
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every context this activity uses passes through MyApplication.contextWrapper before it
        // is attached.
        super.attachBaseContext(MyApplication.contextWrapper.wrap(base));
    }
}
