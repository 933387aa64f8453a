/*
 * Covers PeekActivity both as a full-screen page opened from a link and as a card opened over
 * another page. The Viewers helpers create pages and follow the activity each one starts. The
 * tests call the WebView's client and chrome client through Robolectric shadows directly: page
 * start and finish, a geolocation prompt, and the permission result. The last test starts each
 * viewer activity with an empty Intent and checks that it finishes.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeekActivityTest {

    /** The More tab opens its pages as a card over itself. */
    private static PeekActivity openCard() {
        // openPeekActivity is called with false. Viewers.open then builds the PeekActivity the
        // page started, which shows the events URL under the given title.
        PeekActivity page = Viewers.page("https://m.facebook.com/home.php");
        page.openPeekActivity("https://m.facebook.com/events", "Events", false);
        return Viewers.open(page, PeekActivity.class);
    }

    @Test
    public void linkOnAPageOpensItFullScreenAndShowsItOnceLoaded() {
        PeekActivity page = Viewers.page("https://m.facebook.com/home.php");
        // The router reports the link as handled. The page that opens loads it without the ref
        // query: "?ref=bookmarks" is gone from the URL checked below.
        assertTrue(UrlRouter.handleUrlLoading(page, page.webView, "https://m.facebook.com/groups/1?ref=bookmarks"));
        PeekActivity peek = Viewers.open(page, PeekActivity.class);

        String url = "https://m.facebook.com/groups/1";
        assertEquals(url, shadowOf(peek.webView).getLastLoadedUrl());
        // The WebView stays invisible until onPageFinished, and the test delivers onPageStarted
        // and onPageFinished itself.
        assertEquals(View.INVISIBLE, peek.webView.getVisibility());
        WebViewClient client = shadowOf(peek.webView).getWebViewClient();
        client.onPageStarted(peek.webView, url, null);
        client.onPageFinished(peek.webView, url);
        assertEquals(View.VISIBLE, peek.webView.getVisibility());
        assertEquals(View.GONE, peek.findViewById(R.id.openFAB).getVisibility());
    }

    @Test
    public void pageAskingForLocationIsAnsweredOnceThePermissionIsGranted() {
        PeekActivity page = Viewers.page("https://m.facebook.com/home.php");
        List<Boolean> answers = new ArrayList<>();
        shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://m.facebook.com",
                (origin, allow, retain) -> answers.add(allow));
        // No answer is given while the permission is pending; the activity requests the permission
        // instead.
        assertTrue(answers.isEmpty());

        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is returned with the same request code and permission names the activity
        // asked with. The prompt's callback is then answered exactly once, with allow set to true.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Collections.singletonList(true), answers);
    }

    @Test
    public void cardFloatsOverTheScreenBelowAndItsButtonOpensItFully() {
        PeekActivity peek = openCard();
        assertEquals("https://m.facebook.com/events", shadowOf(peek.webView).getLastLoadedUrl());
        assertEquals("Events", ((TextView) peek.findViewById(R.id.toolbar_title)).getText().toString());
        // A zero-alpha window background lets the page below show through the card, which stays
        // not open until its button is pressed.
        assertEquals(0, ((ColorDrawable) peek.getWindow().getDecorView().getBackground()).getAlpha());
        assertFalse(peek.isPeekOpen());

        peek.findViewById(R.id.openFAB).performClick();
        // The expansion is posted, so the looper is idled before checking that the app bar has
        // grown to WRAP_CONTENT.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, peek.appBar.getLayoutParams().height);
        assertTrue(peek.isPeekOpen());
        assertEquals(View.GONE, peek.findViewById(R.id.openFAB).getVisibility());
    }

    @Test
    public void actionsPanelCopiesSharesAndOpensThePageInTheBrowser() {
        Viewers.actionsPanelActsOn(openCard(), "https://m.facebook.com/events");
    }

    @Test
    public void backClosesTheCardAndAnEdgeSwipeTheFullPage() {
        PeekActivity card = openCard();
        card.onBackPressed();
        // Back on a card finishes it only after a delay, which 500 ms of idling covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(card.isFinishing());

        PeekActivity full = Viewers.page("https://m.facebook.com/groups/1");
        // A full page has no card to close, so the left-edge swipe finishes it directly.
        Viewers.swipeFromLeftEdge(full);
        assertTrue(full.isFinishing());
    }

    @Test
    public void viewersStartedWithoutTheirExtrasEndWithoutACrash() {
        Class<?>[] viewers = {PeekActivity.class, WebViewActivity.class, PhotoActivity.class, AlbumActivity.class, VideoActivity.class};
        for (Class<?> viewer : viewers) {
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) viewer, new Intent());
            assertTrue(viewer.getSimpleName(), controller.setup().get().isFinishing());
            controller.pause().stop().destroy();
        }
    }
}
