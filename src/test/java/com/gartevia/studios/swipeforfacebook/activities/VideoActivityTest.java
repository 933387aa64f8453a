/*
 * Robolectric tests of the video player screen, opened the way a page does: a page activity
 * receives the script's video callback and starts the player with the reported stream. `setUp`
 * starts and empties FacebookServer before each test, and tests add entries to its `videos` map to
 * supply the live or HD streams the player fetches from a video's page. `prepared` reads the URI
 * the player was last prepared on and insists it is buffering, which the unreachable host keeps it
 * in. Other tests cover the menu actions, pausing while covered, and closing by back or edge
 * swipe.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.FacebookServer;

/**
 * The streams sit on a host the JVM can't resolve: the player is prepared on them and starts
 * loading, and the clock moves too little here for its retries to end in the error that sends the
 * user to the page instead.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    private static final String VIDEO = "https://video.example/7.mp4";

    @Before
    public void setUp() throws Exception {
        FacebookServer.start();
        FacebookServer.clear();
    }

    /** The page's script reports a video tap with its stream and its post; the player opens on it. */
    private static VideoActivity openVideo() {
        PeekActivity page = Viewers.page("https://m.facebook.com/story.php?id=5");
        // The callback string carries the stream's `src` as JSON and, after the comma, the post
        // path whose id 7 matches the `videos` key used in the HD test.
        page.OnVideoClicked("video: {\"src\":\"" + VIDEO + "\"} , /video.php?v=7");
        return Viewers.open(page, VideoActivity.class);
    }

    private static SimpleExoPlayer player(VideoActivity video) {
        return (SimpleExoPlayer) ((PlayerView) video.findViewById(R.id.player_view)).getPlayer();
    }

    /** The stream the player was last prepared on. */
    private static Uri prepared(VideoActivity video) {
        SimpleExoPlayer player = player(video);
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        // Throws if the player has no current item, so callers whose URI arrives asynchronously
        // wait for one first.
        return player.getCurrentMediaItem().playbackProperties.uri;
    }

    @Test
    public void tappedVideoIsPreparedOnItsStream() {
        VideoActivity video = openVideo();
        assertEquals(Uri.parse(VIDEO), prepared(video));
        assertEquals(View.GONE, video.findViewById(R.id.video_progress).getVisibility());
    }

    @Test
    public void liveVideoPlaysTheManifestFetchedFromItsPage() throws Exception {
        // Video 8's page offers only a live manifest.
        FacebookServer.videos.put("8", Map.of("live", "https://video.example/8/live.mpd"));
        PeekActivity page = Viewers.page("https://m.facebook.com/story.php?id=5");
        // The "live:" form names no stream, so the manifest URL must come from fetching the page.
        page.OnVideoClicked("live: /video.php?v=8");
        VideoActivity video = Viewers.open(page, VideoActivity.class);

        Uri live = Uri.parse("https://video.example/8/live.mpd");
        // The fetch is asynchronous; the main looper is idled until an item has been set on the
        // player.
        Viewers.idleUntil(() -> player(video).getCurrentMediaItem() != null);
        assertEquals(live, prepared(video));
    }

    @Test
    public void hdSwitchesToTheVideoAndAudioStreamsFetchedFromItsPage() throws Exception {
        FacebookServer.videos.put("7", Map.of("720p", "https://video.example/7_720.mp4", "audio", "https://video.example/7_audio.mp4"));
        VideoActivity video = openVideo();

        shadowOf(video).clickMenuItem(R.id.action_hd);
        // The HD menu item stores the preference before the new streams are fetched.
        assertTrue(Preferences.isVideoHighDefinition(video));
        // Played merged with the audio stream, whose part of the player reports nothing of its own.
        Uri hd = Uri.parse("https://video.example/7_720.mp4");
        // Waits until the player has been prepared again, on the 720p URL.
        Viewers.idleUntil(() -> hd.equals(player(video).getCurrentMediaItem().playbackProperties.uri));
        assertEquals(hd, prepared(video));
    }

    @Test
    public void menuCopiesSharesOpensAndDownloadsTheVideo() {
        // Downloads are queued only with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VideoActivity video = openVideo();

        shadowOf(video).clickMenuItem(R.id.action_copy_url);
        assertEquals(VIDEO, Viewers.clipboardText(video));
        // Copying shows one toast.
        assertEquals(1, ShadowToast.shownToastCount());

        shadowOf(video).clickMenuItem(R.id.action_share_url);
        // The started share intent is handed to `Viewers.shared` and the stream URL is read from
        // its `EXTRA_TEXT`.
        assertEquals(VIDEO, Viewers.shared(shadowOf(video).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(video).clickMenuItem(R.id.action_open_browser);
        Intent browser = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(VIDEO, browser.getDataString());

        shadowOf(video).clickMenuItem(R.id.action_download);
        // An empty query matches every download, so `moveToFirst` is true once one is queued.
        Cursor queued = ((DownloadManager) video.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        assertEquals(VIDEO, queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
    }

    @Test
    public void screenOverItPausesTheVideoWhichPlaysOnWhenItIsBack() {
        PeekActivity page = Viewers.page("https://m.facebook.com/story.php?id=5");
        page.OnVideoClicked("video: {\"src\":\"" + VIDEO + "\"} , /video.php?v=7");
        // Built from the page's started intent here, rather than through `Viewers.open`, to keep
        // the controller for driving the lifecycle.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, shadowOf(page).getNextStartedActivity()).setup();
        SimpleExoPlayer player = player(controller.get());

        controller.pause().stop();
        assertFalse(controller.get().isFinishing());
        // Once covered, the activity stays open but stops asking the player to play.
        assertFalse(player.getPlayWhenReady());

        controller.restart().resume();
        // The same player instance survives stop and restart, and resumes playing.
        assertSame(player, player(controller.get()));
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void backAndEdgeSwipeCloseIt() {
        VideoActivity video = openVideo();
        video.onBackPressed();
        assertTrue(video.isFinishing());
        // Pressing back finishes the activity and leaves the view with no player.
        assertNull(player(video));

        VideoActivity swiped = openVideo();
        Viewers.swipeFromLeftEdge(swiped);
        assertTrue(swiped.isFinishing());
    }
}
