/*
 * Plays one video URL, taken from the "url" extra, in a looping ExoPlayer. It starts from the
 * "time" extra, which defaults to 0. The player is built in onStart and released from onStop,
 * onDestroy, back, home, or onPause while finishing; releasePlayer nulls the field, so repeated
 * calls are harmless. In portrait, a vertical drag on the video dims the background and, past a
 * threshold, throws the video off screen and finishes. A tap that never becomes a drag goes to the
 * control view instead. The toolbar menu copies, shares, opens or downloads the URL, or enters
 * picture-in-picture.
 */
package com.gartevia.studios.swipeforfacebook.views.ChatHeads;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.appbar.AppBarLayout;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;

public class ChatHeadVideoActivity extends AppCompatActivity {

	/**
	 * Shown or hidden by the control view's visibility listener set up in onStart, so the toolbar
	 * appears and disappears with the playback controls.
	 */
	public AppBarLayout appBar;

	private RelativeLayout rootLayout;
	private PlayerView playerView;
	private PlayerControlView playerControls;
	/**
	 * Null until onStart and again after every releasePlayer call; a new instance is created on
	 * each onStart.
	 */
	private SimpleExoPlayer player;

	/**
	 * Assigned only in onCreateOptionsMenu; onConfigurationChanged toggles them so the URL actions
	 * are hidden in landscape.
	 */
	private MenuItem copyUrlItem, shareUrlItem, openBrowserItem;

	private String videoUrl;
	/**
	 * Milliseconds from the "time" extra; besides being passed to the player, it decides whether
	 * prepare resets the position.
	 */
	private int startTime;
	/**
	 * Cached so the touch listener can skip dragging in landscape; refreshed in
	 * onConfigurationChanged.
	 */
	private int orientation;

	/**
	 * Detaches the view before the player is dropped, and nulls the field so the many lifecycle
	 * paths that call this can overlap safely.
	 */
	private void releasePlayer() {
		if (player != null) {
			playerView.setPlayer(null);
			player.release();
			player = null;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setupDragToDismiss() {
		// Starts from an opaque background, because the drag lowers this same drawable's alpha and
		// the snap-back restores it to 255.
		rootLayout.getBackground().setAlpha(255);
		// Captured once when the listener is installed and used both as the reference for travel
		// distance and as the target when snapping back.
		final float startPlayerY = playerView.getY();
		playerView.setOnTouchListener(new View.OnTouchListener() {
			// dY is the offset between the view's Y and the finger's raw Y, recorded on the first
			// move; 0 means no drag is in progress. Movement under minDragPx (8dp) is ignored so
			// taps still work.
			float dY = 0, minDragPx = Helpers.dpToPx(ChatHeadVideoActivity.this, 8);
			// The background fades linearly over this distance (150dp).
			float darkenTill = Helpers.dpToPx(ChatHeadVideoActivity.this, 150);
			// A release after more than this travel (90dp) dismisses the video.
			float maxDragPx = Helpers.dpToPx(ChatHeadVideoActivity.this, 90);
			boolean dragging = false;
			@Override public boolean onTouch(View view, MotionEvent event) {
				float currentDragPx = 0;
				// Equals the finger's raw Y minus the recorded offset, which is where the view's
				// top would sit. Example: view at 0, finger down at 400, so dY is -400; at raw Y
				// 500 this gives 500 - 400 = 100.
				if (dY != 0) currentDragPx = Math.abs(event.getRawY()) - Math.abs(dY);
				float traveledY = Math.abs(startPlayerY- currentDragPx);

				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// Cleared so the next gesture records a fresh offset on its first move.
						dY = 0;
						if (dragging) {
							if (traveledY > maxDragPx) {
								int dragYDest;
								// A positive drop beyond the threshold means the video was pulled
								// down, so it flies past the bottom; an upward pull gives a
								// negative value and it flies past the top.
								if (currentDragPx > maxDragPx)
									dragYDest = rootLayout.getBottom() + playerView.getHeight() + 100;
								else
									dragYDest = rootLayout.getTop() - playerView.getHeight() - 100;
								rootLayout.getBackground().setAlpha(0);
								playerView.getVideoSurfaceView().animate().y(dragYDest).setDuration(400).start();
								// Finishes after 200 ms while the 400 ms fly-off is still running;
								// the "stay" transition avoids a second slide on top of it.
								new Handler().postDelayed(new Runnable() {
									@Override public void run() {
										ChatHeadVideoActivity.this.finish();
										ChatHeadVideoActivity.this.overridePendingTransition(R.anim.stay, R.anim.stay);
									}
								}, 200);
							} else {
								// Below the threshold the video animates back to its start
								// position and the background returns to opaque.
								new Handler().postDelayed(new Runnable() {
									@Override public void run() {
										playerView.getVideoSurfaceView().animate().y(startPlayerY).setDuration(500).start();
										rootLayout.getBackground().setAlpha(255);
									}
								}, 100);
							}
						} else {
							// No drag happened, so this is treated as a tap and goes to the
							// control view, branching on whether it is currently shown.
							if (playerControls.isShown())
								playerControls.hide();
							else
								playerControls.show();
						}
						dragging = false;
						break;

					case MotionEvent.ACTION_MOVE:
						// In landscape, moves are ignored, dragging stays false, and every release
						// falls into the tap branch.
						if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
							if (dY == 0)
								dY = view.getY() - event.getRawY();
							if (traveledY > minDragPx) {
								// Only the video surface moves, not playerView, so view.getY()
								// stays fixed and the offset recorded at the start stays valid;
								// duration 0 makes it track the finger.
								playerView.getVideoSurfaceView().animate().y(event.getRawY() + dY).setDuration(0).start();
								playerControls.hide();
								int newAlpha;
								// Example: 75dp of travel gives (1 - 0.5) * 255 = 127; at or
								// beyond 150dp the alpha is 50.
								if (traveledY < darkenTill)
									newAlpha = (int) ((1 - Math.abs(traveledY / darkenTill)) * 255);
								else
									newAlpha = 50;
								// Keeps the background at least slightly visible; for instance
								// 130dp of travel computes 34, which is raised to 50.
								newAlpha = newAlpha < 50 ? 50 : newAlpha;
								rootLayout.getBackground().setAlpha(newAlpha);
								dragging = true;
							}
						}
				}
				// Every touch event is consumed, so PlayerView's own touch handling never runs and
				// taps are handled by hand above.
				return true;
			}
		});
	}

	/**
	 * Picture-in-picture requires API 26; below that this does nothing, and the menu item is
	 * hidden as well.
	 */
	private void enterPictureInPicture() {
		if (Build.VERSION.SDK_INT >= 26) {
			PictureInPictureParams params = new PictureInPictureParams.Builder().build();
			enterPictureInPictureMode(params);
		}
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
		releasePlayer();
		finish();
	}

	/**
	 * Landscape uses immersive fullscreen flags and hides the URL menu items; portrait clears all
	 * flags and shows them again.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = getResources().getConfiguration().orientation;
		boolean showItems = true;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
			showItems = false;
		} else
			playerView.setSystemUiVisibility(0);
		copyUrlItem.setVisible(showItems);
		shareUrlItem.setVisible(showItems);
		openBrowserItem.setVisible(showItems);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		// Slides in from the bottom; the drag-dismiss and home paths choose their own exit
		// animations.
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);

		// SwipeBackHelper's onCreate, onPostCreate and onDestroy are called together across this
		// activity's lifecycle.
		SwipeBackHelper.onCreate(this);
		SwipeBackHelper.getCurrentPage(this)
				.addListener(new SwipeListener() {
					@Override
					public void onScroll(float percent, int px) {
						// The whole layout fades as the swipe-back progresses; for example,
						// percent 0.4 gives alpha 0.6.
						rootLayout.setAlpha(1 - (percent));
					}

					@Override
					public void onEdgeTouch() {
					}

					@Override
					public void onScrollToClose() {
					}
				})
				.setSwipeEdgePercent(.15f);;

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
		getSupportActionBar().setTitle("");
		// Keeps the screen awake during playback; cleared again in onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.BLACK);
		}

		videoUrl = getIntent().getStringExtra("url");
		startTime = getIntent().getIntExtra("time", 0);
		rootLayout = (RelativeLayout) findViewById(R.id.root_main);
		appBar = (AppBarLayout) findViewById(R.id.toolbar_holder);
		orientation = getResources().getConfiguration().orientation;

		playerView = (PlayerView) findViewById(R.id.player_view);
		// Removes the player's own background so the root layout's background, whose alpha the
		// drag changes, shows through.
		playerView.setBackgroundResource(0);
		// Must run after rootLayout and playerView are assigned, because it reads both at once.
		setupDragToDismiss();

		// The shared layout holds progress and comments views that this screen does not use.
		findViewById(R.id.video_progress).setVisibility(View.GONE);
		findViewById(R.id.show_comments).setVisibility(View.GONE);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.video, menu);
		menu.findItem(R.id.action_hd).setVisible(false);
		copyUrlItem = menu.findItem(R.id.action_copy_url);
		shareUrlItem = menu.findItem(R.id.action_share_url);
		openBrowserItem = menu.findItem(R.id.action_open_browser);
		// Matches the API 26 check in enterPictureInPicture, so the item is offered only where it
		// works.
		if (Build.VERSION.SDK_INT < 26)
			menu.findItem(R.id.action_pip).setVisible(false);
		return true;
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		SwipeBackHelper.onDestroy(this);
		releasePlayer();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_copy_url:
				// Each URL action silently does nothing when no "url" extra was supplied.
				if (videoUrl == null) return true;
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Video URL", videoUrl);
				clipboardManager.setPrimaryClip(clip);
				Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
				break;
			case R.id.action_share_url:
				if (videoUrl == null) return true;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, videoUrl);
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.context_share)));
				return true;
			case R.id.action_open_browser:
				if (videoUrl == null) return true;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
				// If no app can open the URL, the error is only logged and the user sees no
				// message.
				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					Log.e("videoActivity", e.getMessage() + "");
					e.printStackTrace();
				}
				return true;
			case R.id.action_download:
				Helpers.downloadVideo(this, videoUrl);
				return true;
			case R.id.action_pip:
				enterPictureInPicture();
				return true;
			// The toolbar's up arrow, drawn as a close icon, releases the player and slides the
			// screen out downward.
			case android.R.id.home:
				releasePlayer();
				finish();
				overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
				return true;
		}
		return false;
	}

	@Override public void onPause() {
		super.onPause();
		Preferences.markAppOpenedNow(this);
		// A plain pause, such as entering picture-in-picture, keeps the player alive; it is
		// released here only when the activity is finishing.
		if (isFinishing()) releasePlayer();
	}

	@Override public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		if (isInPictureInPictureMode)
			playerControls.hide();
		else
			playerControls.show();
	}

	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		SwipeBackHelper.onPostCreate(this);
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onStart() {
		super.onStart();

		// Created on every start, paired with the release in onStop.
		player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
		playerView.setPlayer(player);
		// Assigned here, not in onCreate, so the touch listener and the picture-in-picture
		// callback depend on onStart having run.
		playerControls = (PlayerControlView) findViewById(R.id.player_controls);
		playerControls.setPlayer(player);
		playerControls.addVisibilityListener(new PlayerControlView.VisibilityListener() {
			@Override public void onVisibilityChange(int visibility) {
				// A visibility of 0 is View.VISIBLE; any other value hides the app bar.
				appBar.setVisibility(visibility == 0 ? View.VISIBLE : View.GONE);
			}
		});
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getResources().getString(R.string.app_name)));
		ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoUrl));

		// Only the onPositionDiscontinuity override does its own work, calling playerControls.show();
		// the others pass their arguments on to the interface defaults.
		player.addListener(new Player.EventListener() {
			@Override public void onSeekProcessed() {
				Player.EventListener.super.onSeekProcessed();
			}

			@Override public void onPlaybackSuppressionReasonChanged(int state) {
				Player.EventListener.super.onPlaybackSuppressionReasonChanged(state);
			}

			@Override public void onPositionDiscontinuity(int reason) {
				playerControls.show();
			}

			@Override public void onShuffleModeEnabledChanged(boolean enabled) {
				Player.EventListener.super.onShuffleModeEnabledChanged(enabled);
			}

			@Override @Deprecated public void onTimelineChanged(Timeline timeline, @Nullable Object o, int i) {
				Player.EventListener.super.onTimelineChanged(timeline, o, i);
			}

			@Override public void onTimelineChanged(Timeline timeline, int i) {
				Player.EventListener.super.onTimelineChanged(timeline, i);
			}

			@Override public void onLoadingChanged(boolean b) {
				Player.EventListener.super.onLoadingChanged(b);
			}

			@Override public void onRepeatModeChanged(int i) {
				Player.EventListener.super.onRepeatModeChanged(i);
			}

			@Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
				Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
			}

			@Override public void onPlayerError(ExoPlaybackException e) {
				Player.EventListener.super.onPlayerError(e);
			}

			@Override public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
				Player.EventListener.super.onTracksChanged(trackGroupArray, trackSelectionArray);
			}

			@Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
			}

			@Override public void onIsPlayingChanged(boolean b) {
				Player.EventListener.super.onIsPlayingChanged(b);
			}
		});
		player.setPlayWhenReady(true);
		// Loops the single video indefinitely.
		player.setRepeatMode(Player.REPEAT_MODE_ONE);
		player.seekTo((long) startTime);
		// resetPosition is true only when startTime is 0, so for a nonzero time the position
		// already given to the player is kept.
		player.prepare(mediaSource, startTime == 0, false);
	}

	/**
	 * Any stop also finishes the activity, so it never resumes with a released player; reopening
	 * it starts fresh from the intent.
	 */
	@Override protected void onStop() {
		super.onStop();
		releasePlayer();
		if (!isFinishing())
			finish();
	}

}
