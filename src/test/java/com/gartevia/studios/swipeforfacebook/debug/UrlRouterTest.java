/*
 * Drives the feed's link routing from the two ways a page reaches it. One is calls on the
 * ComposerBridge registered as "HTML"; the other is the feed WebViewClient and its long-press
 * listener. Each test then reads which activity or service was started, and with which extras.
 * openFeed must run first in each test. It drains every intent started during setup, so opened
 * reports only what a test's own tap caused. Preferences changed mid-test affect later taps.
 */
package com.gartevia.studios.swipeforfacebook.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartevia.studios.swipeforfacebook.activities.AlbumActivity;
import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.activities.MessengerActivity;
import com.gartevia.studios.swipeforfacebook.activities.PeekActivity;
import com.gartevia.studios.swipeforfacebook.activities.PhotoActivity;
import com.gartevia.studios.swipeforfacebook.activities.VideoActivity;
import com.gartevia.studios.swipeforfacebook.activities.WebViewActivity;
import com.gartevia.studios.swipeforfacebook.jsbridge.ComposerBridge;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.ChatHeadService;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Taps in the feed, delivered as the page delivers them: through the "HTML" bridge the click
 * listener script calls, or as a navigation to the feed's WebView client.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlRouterTest {

    /**
     * Handed to onPageFinished so the client treats the feed page as loaded. Until then, as the
     * last test shows, navigations are treated as the page's own.
     */
    private static final String HOME = "https://m.facebook.com/home.php?sk=h_chr";

    /**
     * Kept so a test can pause and resume the activity after changing a preference.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView feed;
    private ComposerBridge page;

    private void openFeed() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ViewGroup refresh = main.findViewById(R.id.refresh_feed);
        // Keeps the last WebView among refresh_feed's children.
        for (int i = 0; i < refresh.getChildCount(); i++)
            if (refresh.getChildAt(i) instanceof WebView) feed = (WebView) refresh.getChildAt(i);
        page = (ComposerBridge) shadowOf(feed).getJavascriptInterface("HTML");
        // Runs work posted during setup first, so any launches it makes are queued before the
        // empty loop below discards them all.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
    }

    /**
     * Runs the looper so launches the router posts are recorded, then takes one intent, or null if
     * nothing was started. Each call consumes the intent it returns.
     */
    private Intent opened() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void photoOpensPhotoViewer() {
        openFeed();
        // The router is expected to take the image address from url('...') in the style text and
        // the page address from after "photo:", dropping the " , " separator.
        page.handlePhotoClick("photo: https://m.facebook.com/photo.php?fbid=10&id=4 , "
                + "background-image: url('https://scontent.xx.fbcdn.net/v/10_n.jpg?oh=1');");
        Intent photo = opened();
        assertEquals(PhotoActivity.class.getName(), className(photo));
        assertEquals("https://scontent.xx.fbcdn.net/v/10_n.jpg?oh=1", photo.getStringExtra("imageUrl"));
        assertEquals("https://m.facebook.com/photo.php?fbid=10&id=4", photo.getStringExtra("pageUrl"));

        WebViewClient client = shadowOf(feed).getWebViewClient();
        // An image address the feed navigates to is taken over (true) and opened in the photo
        // viewer.
        assertTrue(client.shouldOverrideUrlLoading(feed, "https://scontent.xx.fbcdn.net/v/11_n.jpg"));
        assertEquals("https://scontent.xx.fbcdn.net/v/11_n.jpg", opened().getStringExtra("imageUrl"));

        // A photo of a set opens as a page; while that set is browsed, the page keeps its photos.
        client.onPageFinished(feed, HOME);
        // A photo in a set opens as a page. Once the feed itself has loaded that address, another
        // photo of the same set stays in the feed (false).
        String inSet = "https://m.facebook.com/photo.php?fbid=12&set=a.5";
        assertTrue(client.shouldOverrideUrlLoading(feed, inSet));
        assertEquals(inSet, opened().getStringExtra("url"));
        feed.loadUrl(inSet);
        assertFalse(client.shouldOverrideUrlLoading(feed, "https://m.facebook.com/photo.php?fbid=13&set=a.5"));
    }

    @Test
    public void albumOpensAlbumViewer() {
        openFeed();
        // The payload is "album:" with the tapped image, followed by the post's HTML. Both img
        // sources in the _i81 block are expected as albumImageUrls, and the post text with the
        // tapped image as albumItem.
        page.handlePhotoClick("album: https://scontent.xx.fbcdn.net/v/2.jpg , <article>"
                + "<div class=\"_i81\"><img src=\"https://scontent.xx.fbcdn.net/v/1.jpg\"><img src=\"https://scontent.xx.fbcdn.net/v/2.jpg\"></div>"
                + "<div class=\"_tmc\"><a href=\"/ann\">Ann</a><abbr>Yesterday</abbr><div class=\"_26p9\"><span>Our trip</span></div></div></article>");
        Intent album = opened();
        assertEquals(AlbumActivity.class.getName(), className(album));
        assertEquals(2, album.getStringArrayListExtra("albumImageUrls").size());
        assertTrue(album.getStringExtra("albumItem").contains("Our trip"));
        assertTrue(album.getStringExtra("albumItem").contains("https://scontent.xx.fbcdn.net/v/2.jpg"));
    }

    @Test
    public void videoAndLiveOpenVideoPlayer() {
        openFeed();
        // The source arrives as JSON with \/ and &amp;, and the player gets a plain URL. The
        // relative story path gains the mobile host.
        page.handleVideoClick("video: {\"src\":\"https:\\/\\/video.xx.fbcdn.net\\/v\\/5.mp4?a=1&amp;b=2\"} , /story.php?id=5");
        Intent video = opened();
        assertEquals(VideoActivity.class.getName(), className(video));
        assertEquals("https://video.xx.fbcdn.net/v/5.mp4?a=1&b=2", video.getStringExtra("url"));
        assertEquals("https://m.facebook.com/story.php?id=5", video.getStringExtra("pageUrl"));

        // A live tap carries only a page path, so the intent has no url extra, only pageUrl.
        page.handleVideoClick("live: /ann/videos/7/");
        Intent live = opened();
        assertEquals(VideoActivity.class.getName(), className(live));
        assertNull(live.getStringExtra("url"));
        assertEquals("https://m.facebook.com/ann/videos/7/", live.getStringExtra("pageUrl"));

        // A video_redirect link opens the player with its src parameter percent-decoded.
        page.handleLinkClick("/video_redirect/?src=https%3A%2F%2Fvideo.xx.fbcdn.net%2Fv%2F6.mp4%3Fx%3D1");
        Intent redirect = opened();
        assertEquals(VideoActivity.class.getName(), className(redirect));
        assertEquals("https://video.xx.fbcdn.net/v/6.mp4?x=1", redirect.getStringExtra("url"));
    }

    @Test
    public void profileOrPageOpensPeekPerPeekSetting() {
        openFeed();
        page.handleLinkClick("/ann");
        Intent tap = opened();
        assertEquals(PeekActivity.class.getName(), className(tap));
        assertEquals("https://m.facebook.com/ann", tap.getStringExtra("url"));
        assertTrue(tap.getBooleanExtra("fullscreen", false));

        // Long press: a peek card while peek is on, nothing while it is off.
        shadowOf(feed).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://m.facebook.com/pages/Bakery/9"));
        // The listener reads the hit test set just above, an anchor to a page, and reports the
        // press as handled.
        assertTrue(shadowOf(feed).getOnLongClickListener().onLongClick(feed));
        Intent card = opened();
        assertEquals(PeekActivity.class.getName(), className(card));
        assertEquals("https://m.facebook.com/pages/Bakery/9", card.getStringExtra("url"));

        UserPrefs.setPeekEnabled(main, false);
        // Pausing and resuming lets the activity pick up the changed peek setting. The opened call
        // after it discards anything the resume started.
        controller.pause().resume();
        opened();
        assertTrue(shadowOf(feed).getOnLongClickListener().onLongClick(feed));
        assertNull(opened());
    }

    @Test
    public void messageThreadOpensChosenMessagingClient() {
        openFeed();
        // The page hands the user's id over with its HTML; read URLs name both ids.
        page.handleHtml("<script>{\"USER_ID\":\"100\",\"x\":1}</script>");
        // With the default client, the thread opens in WebViewActivity with %3A decoded to a
        // colon. A bare /messages opens MessengerActivity instead.
        page.handleLinkClick("/messages/read/?tid=cid.c.100%3A200");
        Intent web = opened();
        assertEquals(WebViewActivity.class.getName(), className(web));
        assertEquals("https://m.facebook.com/messages/read/?tid=cid.c.100:200", web.getStringExtra("url"));

        page.handleLinkClick("/messages");
        assertEquals(MessengerActivity.class.getName(), className(opened()));

        // Without the Messenger app its store page opens; with it, the thread.
        Preferences.setUserMessagingClient(main, 3);
        // After setUserMessagingClient(3), with no com.facebook.orca package present, the link
        // goes to that package's store page. Once the package is registered, the link goes to a
        // VIEW of the thread on the other user's id.
        page.handleLinkClick("/messages/read/?tid=cid.c.100%3A200");
        assertEquals("market://details?id=com.facebook.orca", opened().getDataString());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.facebook.orca");
        page.handleLinkClick("/messages/read/?tid=cid.c.100%3A200");
        Intent messenger = opened();
        assertEquals(Intent.ACTION_VIEW, messenger.getAction());
        assertEquals(Uri.parse("https://www.messenger.com/t/200"), messenger.getData());

        // Long press on a thread: a chat head only while chat heads are on.
        shadowOf(feed).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://m.facebook.com/messages/read/?tid=cid.c.100%3A200"));
        // A long press on a thread starts no service while chat heads are off. Once they are on,
        // it starts ChatHeadService with the decoded thread URL.
        Preferences.setChatHeadsEnabled(main, false);
        shadowOf(feed).getOnLongClickListener().onLongClick(feed);
        assertNull(shadowOf(main).getNextStartedService());
        Preferences.setChatHeadsEnabled(main, true);
        shadowOf(feed).getOnLongClickListener().onLongClick(feed);
        Intent chatHead = shadowOf(main).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), className(chatHead));
        assertEquals("https://m.facebook.com/messages/read/?tid=cid.c.100:200", chatHead.getStringExtra("url"));
    }

    @Test
    public void externalLinkIsUnwrappedToCustomTabBrowserOrApp() {
        // Absolute links are not taken by the click listener: the feed's page navigates to them.
        String wrapped = "https://lm.facebook.com/l.php?u=https%3A%2F%2Fexample.com%2Fnews%3Fid%3D3&h=AT0abc";
        // The target is the wrapped link's u parameter, decoded; the h token is dropped.
        Uri target = Uri.parse("https://example.com/news?id=3");
        openFeed();
        WebViewClient client = shadowOf(feed).getWebViewClient();
        // Marks the page loaded so the client routes navigations instead of leaving them in the
        // feed.
        client.onPageFinished(feed, HOME);
        assertTrue(client.shouldOverrideUrlLoading(feed, "https://m.facebook.com/groups/3"));
        assertEquals("https://m.facebook.com/groups/3", opened().getStringExtra("url"));
        client.shouldOverrideUrlLoading(feed, "about:blank");
        assertNull(opened());

        // With the default open-links setting, the unwrapped target opens as a custom tab,
        // recognised by its session extra. Under value 1 it becomes a plain VIEW intent without
        // that extra. Under value 2, a link given through the bridge opens in a peek.
        assertTrue(client.shouldOverrideUrlLoading(feed, wrapped));
        Intent tab = opened();
        assertEquals(target, tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        Preferences.setOpenLinksWith(main, 1);
        assertTrue(client.shouldOverrideUrlLoading(feed, wrapped));
        Intent browser = opened();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(target, browser.getData());
        assertFalse(browser.hasExtra("android.support.customtabs.extra.SESSION"));

        Preferences.setOpenLinksWith(main, 2);
        page.handleLinkClick(wrapped);
        Intent inApp = opened();
        assertEquals(PeekActivity.class.getName(), className(inApp));
        assertEquals(target.toString(), inApp.getStringExtra("url"));
    }

    @Test
    public void unknownOrMalformedUrlIsLeftToWebView() {
        openFeed();
        WebViewClient client = shadowOf(feed).getWebViewClient();
        // While the page loads, its own redirects stay in the feed.
        client.onPageStarted(feed, HOME, null);
        // While the page is loading, a redirect of the feed page stays in the WebView even though
        // its query has an undecodable escape.
        assertFalse(client.shouldOverrideUrlLoading(feed, "https://m.facebook.com/home.php?_rdr&x=%zz"));
        client.onPageFinished(feed, HOME);
        // After loading, URLs whose percent escapes cannot be decoded are left to the WebView
        // (false) and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(feed, "https://m.facebook.com/a/like.php?ft_ent_identifier=1&av=%zz"));
        assertFalse(client.shouldOverrideUrlLoading(feed, "https://m.facebook.com/sharer.php?u=%"));
        assertNull(opened());

        // An in-page anchor sent through the bridge loads in the feed itself.
        page.handleLinkClick("#");
        // A bare "#" from the bridge starts nothing. It is loaded in the feed, appended to the
        // mobile host with no slash between.
        assertNull(opened());
        assertEquals("https://m.facebook.com#", shadowOf(feed).getLastLoadedUrl());
    }
}
