/*
 * Checks the screen a message link opens. Viewers.page builds a full-screen peek,
 * UrlRouter.openMessageLink asks that peek to start the viewer, and Viewers.open builds the viewer
 * from the captured intent. Each test calls openThread for a fresh viewer, so no state passes
 * between tests.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The address the viewer should load: the link handed to openMessageLink names the www host,
     * and the viewer is expected to load it on the mobile host.
     */
    private static final String THREAD = "https://m.facebook.com/messages/read/?tid=42";

    /** A message link on a page opens its thread in the web view. */
    private static WebViewActivity openThread() {
        PeekActivity page = Viewers.page("https://m.facebook.com/home.php");
        UrlRouter.openMessageLink(page, "https://www.facebook.com/messages/read/?tid=42", "Ann Lee");
        return Viewers.open(page, WebViewActivity.class);
    }

    @Test
    public void messageLinkLoadsItsPageUnderItsTitleAndShowsItOnceLoaded() {
        WebViewActivity web = openThread();
        assertEquals(THREAD, shadowOf(web.webView).getLastLoadedUrl());
        assertEquals("Ann Lee", ((TextView) web.findViewById(R.id.toolbar_title)).getText().toString());

        // The web view stays hidden until its client reports the page finished. No page really
        // loads here, so the test calls the client's start and finish callbacks itself.
        assertEquals(View.INVISIBLE, web.webView.getVisibility());
        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        client.onPageStarted(web.webView, THREAD, null);
        client.onPageFinished(web.webView, THREAD);
        assertEquals(View.VISIBLE, web.webView.getVisibility());
    }

    @Test
    public void actionsPanelCopiesSharesAndOpensThePageInTheBrowser() {
        Viewers.actionsPanelActsOn(openThread(), THREAD);
    }

    @Test
    public void backAndEdgeSwipeCloseIt() {
        WebViewActivity web = openThread();
        web.onBackPressed();
        assertTrue(web.isFinishing());

        // A second viewer is needed because the first is already finishing after back.
        WebViewActivity swiped = openThread();
        Viewers.swipeFromLeftEdge(swiped);
        assertTrue(swiped.isFinishing());
    }
}
