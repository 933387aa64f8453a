package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

        assertEquals(View.INVISIBLE, web.webView.getVisibility());
        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        client.onPageStarted(web.webView, THREAD, null);
        client.onPageFinished(web.webView, THREAD);
        assertEquals(View.VISIBLE, web.webView.getVisibility());
    }

    @Test
    public void actionsPanelCopiesSharesAndOpensThePageInTheBrowser() {
        WebViewActivity web = openThread();
        web.optionsMenu.performIdentifierAction(R.id.action_menu, 0);
        assertEquals(View.VISIBLE, web.mainMenu.getVisibility());

        web.findViewById(R.id.action_copy_url).performClick();
        assertEquals(THREAD, Viewers.clipboardText(web));

        web.optionsMenu.performIdentifierAction(R.id.action_menu, 0);
        web.findViewById(R.id.action_share_url).performClick();
        assertEquals(THREAD, Viewers.shared(shadowOf(web).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));

        web.optionsMenu.performIdentifierAction(R.id.action_menu, 0);
        web.findViewById(R.id.action_open_browser).performClick();
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(THREAD, browser.getDataString());
    }

    @Test
    public void backAndEdgeSwipeCloseIt() {
        WebViewActivity web = openThread();
        web.onBackPressed();
        assertTrue(web.isFinishing());

        WebViewActivity swiped = openThread();
        Viewers.swipeFromLeftEdge(swiped);
        assertTrue(swiped.isFinishing());
    }
}
