/*
 * Tests PhotoActivity, opened when a page reports a photo tap. It loads the photo's page from
 * FacebookServer, whose photos list each test fills, and shows that page's profile, time and
 * description. The neighbouring photos that page links are added to the pager. Further tests cover
 * the menu actions, closing by back or edge swipe, and double-tap zoom. Loading is asynchronous,
 * so Viewers.idleUntil is used to wait for each expected state.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.FacebookServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    private static final String IMAGE = "https://scontent.facebook.com/11.jpg";

    @Before
    public void setUp() throws Exception {
        // Clearing the server before each test keeps photos added by one test out of the next.
        FacebookServer.start();
        FacebookServer.clear();
    }

    /** The page's script reports a photo tap; the viewer opens on it. */
    private static PhotoActivity openPhoto() {
        PeekActivity page = Viewers.page("https://m.facebook.com/story.php?id=5");
        // The report holds the photo page URL and a CSS background-image URL. The pager page is
        // tagged with the former, and the menu actions below use IMAGE, the latter.
        page.OnPhotoClicked("photo: https://m.facebook.com/photo.php?fbid=11 , background-image: url('" + IMAGE + "');");
        return Viewers.open(page, PhotoActivity.class);
    }

    @Test
    public void tappedPhotoShowsTheDetailsOfItsPageAndSwipesToTheNextPhoto() throws Exception {
        // The tapped photo, id 11, sits between 10 and 12, so its page links a photo before it and
        // one after it.
        FacebookServer.photos.add(new FacebookServer.Photo("10", "Ann Lee", "Beach", "3 hrs"));
        FacebookServer.photos.add(new FacebookServer.Photo("11", "Ann Lee", "Nice view", "2 hrs"));
        FacebookServer.photos.add(new FacebookServer.Photo("12", "Ann Lee", "Sunset", "1 hr"));

        PhotoActivity photo = openPhoto();
        Viewers.idleUntil(() -> photo.description.getText().length() > 0);
        assertEquals("Ann Lee", photo.profile.getText().toString());
        assertEquals("2 hrs", photo.timestamp.getText().toString());
        assertEquals("Nice view", photo.description.getText().toString());
        // The photo its page names shows, and the spinner goes.
        View page = photo.photoPager.findViewWithTag("https://m.facebook.com/photo.php?fbid=11");
        Viewers.idleUntil(() -> ((ImageView) page.findViewById(R.id.fullSizedImage)).getDrawable() != null);
        Viewers.idleUntil(() -> page.findViewById(R.id.image_progress).getVisibility() == View.GONE);

        // Its page links the photos before and after it: they become pages of the pager.
        Viewers.idleUntil(() -> photo.photoPager.getAdapter().getCount() == 3);
        photo.photoPager.setCurrentItem(2);
        Viewers.idleUntil(() -> "Sunset".contentEquals(photo.description.getText()));
        // The album's first photo has no photo before it: none is added.
        photo.photoPager.setCurrentItem(0);
        Viewers.idleUntil(() -> "Beach".contentEquals(photo.description.getText()));
        assertEquals(3, photo.photoPager.getAdapter().getCount());
    }

    @Test
    public void menuCopiesSharesOpensAndDownloadsTheImage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FacebookServer.photos.add(new FacebookServer.Photo("11", "Ann Lee", "Nice view", "2 hrs"));
        PhotoActivity photo = openPhoto();

        // The copy, share and open actions all use the image URL, not the photo page URL.
        shadowOf(photo).clickMenuItem(R.id.action_copy_url);
        assertEquals(IMAGE, Viewers.clipboardText(photo));

        shadowOf(photo).clickMenuItem(R.id.action_share_url);
        assertEquals(IMAGE, Viewers.shared(shadowOf(photo).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(photo).clickMenuItem(R.id.action_open_browser);
        Intent browser = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(IMAGE, browser.getDataString());

        shadowOf(photo).clickMenuItem(R.id.action_download);
        DownloadManager downloads = (DownloadManager) photo.getSystemService(Context.DOWNLOAD_SERVICE);
        // An unfiltered query returns every queued download, and this is expected to be the first
        // one.
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        assertEquals(IMAGE, queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));

        // Shared as an image: the picture is fetched and handed on as a stream.
        shadowOf(photo.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(photo).clickMenuItem(R.id.action_share);
        // The one-element array lets the lambda keep the intent it found, because
        // getNextStartedActivity consumes it and a local variable cannot be assigned from the
        // lambda.
        Intent[] started = new Intent[1];
        Viewers.idleUntil(() -> (started[0] = shadowOf(photo).getNextStartedActivity()) != null);
        Intent image = Viewers.shared(started[0]);
        assertEquals("image/*", image.getType());
        assertNotNull(image.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backAndEdgeSwipeCloseIt() {
        PhotoActivity photo = openPhoto();
        photo.onBackPressed();
        assertTrue(photo.isFinishing());

        PhotoActivity swiped = openPhoto();
        Viewers.swipeFromLeftEdge(swiped);
        assertTrue(swiped.isFinishing());
    }

    @Test
    public void doubleTapZoomsThePhotoAndHidesTheInfo() throws Exception {
        FacebookServer.photos.add(new FacebookServer.Photo("11", "Ann Lee", "Nice view", "2 hrs"));
        PhotoActivity photo = openPhoto();
        PhotoView view = photo.photoPager.findViewWithTag("https://m.facebook.com/photo.php?fbid=11").findViewById(R.id.fullSizedImage);
        Viewers.idleUntil(() -> view.getDrawable() != null);
        assertEquals(View.VISIBLE, photo.toolbarHolder.getVisibility());

        // Two taps 100 ms apart on the photo's centre, given to the window as a finger gives them.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is taken in window coordinates, because the events are sent to the decor
        // view, which routes them down to the photo.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View decor = photo.getWindow().getDecorView();
        long start = SystemClock.uptimeMillis();
        // The loop runs twice, with downs at start and start+100 and each up 50 ms after its down,
        // giving two taps close enough to count as a double tap.
        for (long down = start; down <= start + 100; down += 100) {
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Zooming hides the toolbar holder, and the photo's scale is then above 1.
        Viewers.idleUntil(() -> photo.toolbarHolder.getVisibility() == View.GONE);
        assertTrue(view.getScale() > 1);
    }
}
