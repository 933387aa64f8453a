/*
 * Drives AlbumActivity from a message thread. openAlbum gives a PeekActivity for a thread page the
 * album tap that the page's script would report, and runs the main looper so that handling
 * completes. It then opens, through the Viewers helpers, the album activity that the thread
 * started. The tests check the pager position and message details, the menu actions on the photo
 * currently shown, and closing by back or by an edge swipe.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    /**
     * The image addresses in the album markup are this prefix plus "1.jpg" to "3.jpg", so
     * assertions can rebuild the expected address of any photo.
     */
    private static final String IMAGES = "https://scontent.facebook.com/a";

    /** The thread's script reports a tap on the second photo of a message's album. */
    private static AlbumActivity openAlbum() {
        PeekActivity thread = Viewers.page("https://m.facebook.com/messages/read/?tid=42");
        // The report begins with the tapped image's address, followed by markup holding the
        // sender, the time, a description and three image elements. The tapped image is the
        // second, which is why the pager should start at index 1.
        thread.OnPhotoClicked("album: " + IMAGES + "2.jpg , <div class=\"_tmc\"><a href=\"/profile.php?id=7\">Bo Ray</a>"
                + "<abbr>Yesterday</abbr><div class=\"_26p9\"><span>Trip photos</span></div></div>"
                + "<div class=\"_i81\"><img src=\"" + IMAGES + "1.jpg\"></div><div class=\"_i81\"><img src=\"" + IMAGES + "2.jpg\"></div>"
                + "<div class=\"_i81\"><img src=\"" + IMAGES + "3.jpg\"></div>");
        shadowOf(Looper.getMainLooper()).idle();
        return Viewers.open(thread, AlbumActivity.class);
    }

    @Test
    public void albumTapShowsItsPhotosFromTheTappedOneWithTheMessageDetails() {
        AlbumActivity album = openAlbum();
        // Three image elements give three pages, and the tapped second image is zero-based index
        // 1.
        assertEquals(3, album.photoPager.getAdapter().getCount());
        assertEquals(1, album.photoPager.getCurrentItem());
        assertEquals("Bo Ray", album.profileView.getText().toString());
        assertEquals("Yesterday", album.timestampView.getText().toString());
        assertEquals("Trip photos", album.descriptionView.getText().toString());
    }

    @Test
    public void menuActsOnThePhotoShown() {
        // External storage is reported mounted before the download action runs further down.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AlbumActivity album = openAlbum();
        // Moves to the third photo (index 2), which differs from the tapped one, so each action
        // must use the page shown rather than the photo that opened the album.
        album.photoPager.setCurrentItem(2);
        String shown = IMAGES + "3.jpg";

        shadowOf(album).clickMenuItem(R.id.action_copy_url);
        assertEquals(shown, Viewers.clipboardText(album));

        shadowOf(album).clickMenuItem(R.id.action_share_url);
        assertEquals(shown, Viewers.shared(shadowOf(album).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(album).clickMenuItem(R.id.action_open_browser);
        assertEquals(shown, shadowOf(album).getNextStartedActivity().getDataString());

        shadowOf(album).clickMenuItem(R.id.action_download);
        // Lists every download queued with the shadow DownloadManager; the first row must carry
        // the third photo's address.
        Cursor queued = ((DownloadManager) album.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        assertEquals(shown, queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
    }

    @Test
    public void backAndEdgeSwipeCloseIt() {
        AlbumActivity album = openAlbum();
        album.onBackPressed();
        assertTrue(album.isFinishing());

        // A second album is opened because the first one is already finishing.
        AlbumActivity swiped = openAlbum();
        Viewers.swipeFromLeftEdge(swiped);
        assertTrue(swiped.isFinishing());
    }
}
