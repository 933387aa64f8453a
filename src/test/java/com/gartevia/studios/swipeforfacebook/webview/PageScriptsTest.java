/*
 * Robolectric tests of what the app's WebView clients inject into pages and how the pages' answers
 * through the JavaScript bridges change the screen. Page is a WebView that records every URL and
 * script it is given instead of running them, so the client callbacks can be driven by hand and
 * their output checked. The feed tests take the feed WebView's client from MainActivity. The
 * messenger and navigation tests take theirs from WebViewActivity. Bridge methods are called
 * directly, and the main looper is idled afterwards so that UI updates they post have run before
 * the assertions.
 */
package com.gartevia.studios.swipeforfacebook.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.activities.WebViewActivity;
import com.gartevia.studios.swipeforfacebook.jsbridge.ComposerBridge;
import com.gartevia.studios.swipeforfacebook.jsbridge.MessengerReadyBridge;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.readystatesoftware.viewbadger.BadgeView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.FacebookServer;

/**
 * The scripts and styles the page clients inject, and the page's answers through the bridges.
 */
@RunWith(RobolectricTestRunner.class)
public class PageScriptsTest {

    /** A page that keeps every script and style it is given. */
    private static class Page extends WebView {
        /**
         * Every loadUrl and evaluateJavascript call in order; evaluated scripts get a
         * "javascript:" prefix so both kinds are compared the same way.
         */
        final List<String> loaded = new ArrayList<>();
        final String url;

        Page(Context context, String url) {
            super(context);
            this.url = url;
        }

        @Override
        public void loadUrl(String url) {
            loaded.add(url);
        }

        @Override
        public void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            loaded.add("javascript:" + script);
        }

        @Override
        public String getUrl() {
            // Reports the URL fixed at construction, since the overridden loadUrl never navigates.
            return url;
        }

        @Override
        public int getProgress() {
            // A fixed 30 instead of the real progress.
            return 30;
        }
    }

    /**
     * Returns the first WebView among refresh_feed's direct children, or null if there is none.
     */
    private static WebView feedOf(MainActivity main) {
        ViewGroup refresh = main.findViewById(R.id.refresh_feed);
        for (int i = 0; i < refresh.getChildCount(); i++)
            if (refresh.getChildAt(i) instanceof WebView) return (WebView) refresh.getChildAt(i);
        return null;
    }

    @Test
    public void feedPageGetsClickListenerAndStylesFromRemoteConfig() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewClient client = shadowOf(feedOf(main)).getWebViewClient();
        // The WebView client is handed this recording page instead of the real feed, with a feed
        // URL that has a query.
        Page page = new Page(main, "https://m.facebook.com/home.php?sk=h_chr");

        client.onPageFinished(page, page.url);
        String listener = FirebaseRemoteConfig.getInstance().getString("js_click_listener");
        assertTrue(listener.contains("window.HTML.handleLinkClick("));
        // A video tap names the video's own page (not the page shown); a live player is sent as live.
        assertTrue(listener.contains("\"live: \" + post"));
        // The remote config listener must name the video's own page and must not read the shown
        // page's path.
        assertFalse(listener.contains("location.pathname"));
        assertTrue(page.loaded.contains("javascript:" + listener));
        // The injected styles include one for the "._129-" class selector.
        assertTrue(page.loaded.stream().anyMatch(s -> s.contains("addStyleString('._129-{")));

        // A loaded resource sets off the theme script, which must carry the activity's ninth theme
        // colour and no '$'.
        client.onLoadResource(page, "https://static.xx.fbcdn.net/rsrc.php/a.js");
        String theme = page.loaded.stream().filter(s -> s.contains("'swipeTheme'")).findFirst().get();
        assertTrue(theme.contains("background-color: " + main.themeColors[8]));
        assertFalse(theme.contains("$"));
    }

    @Test
    public void jewelCountsAndUserIdOfTheHomePageShowOnTabs() throws Exception {
        // FacebookServer is started and emptied, then filled with two friend requests, one unread
        // and one read notification, and one thread.
        FacebookServer.start();
        FacebookServer.clear();
        FacebookServer.friendRequests.add(new FacebookServer.Person("300", "Dana Fox", ""));
        FacebookServer.friendRequests.add(new FacebookServer.Person("301", "Eli Park", ""));
        FacebookServer.notifications.add(new FacebookServer.Notification("1", "200", "Ann Lee liked your photo.", "2 hrs"));
        FacebookServer.Notification read = new FacebookServer.Notification("2", "201", "Bob Stone commented on your post.", "5 hrs");
        // A read notification must not add to the notifications badge, which is expected to show 1
        // of the 2.
        read.unread = false;
        FacebookServer.notifications.add(read);
        FacebookServer.threads.add(new FacebookServer.Thread("600", "Hal Ito", "See you at 8", "10:41"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView feed = feedOf(main);

        // The script the feed runs on the home page hands the bridge the outerHTML of one element:
        // the home page is fetched as the WebView does, and that element taken from it.
        Page page = new Page(main, "https://m.facebook.com/home.php");
        PageScripts.grabJewelNav(page);
        // grabJewelNav loads exactly one script, and the regex takes the id of the element whose
        // outerHTML it hands to the bridge.
        String script = page.loaded.get(0);
        Matcher element = Pattern.compile("getElementById\\('(\\w+)'\\)\\.outerHTML").matcher(script);
        // The script itself is the failure message, so a mismatch shows what was loaded.
        assertTrue(script, script.contains("window.HTML.handleHtml(") && element.find());
        // The page is fetched with the feed's user agent string, so the server sees the same
        // client as the WebView does.
        Document home = Jsoup.connect(page.url).userAgent(feed.getSettings().getUserAgentString()).get();
        ((ComposerBridge) shadowOf(feed).getJavascriptInterface("HTML")).handleHtml(home.getElementById(element.group(1)).outerHtml());
        // Idle so the badge updates the bridge posted to the main thread have run.
        shadowOf(Looper.getMainLooper()).idle();

        TextView requests = badgeOf(main, R.id.tab1);
        TextView notifications = badgeOf(main, R.id.tab2);
        assertEquals(View.VISIBLE, requests.getVisibility());
        // Two pending friend requests give "2" on the first tab.
        assertEquals("2", requests.getText().toString());
        assertEquals(View.VISIBLE, notifications.getVisibility());
        assertEquals("1", notifications.getText().toString());
        // The one thread gives "1" on the toolbar's messages badge.
        assertEquals("1", messagesBadge(main.toolbar).getText().toString());
        assertEquals(FacebookServer.userId, UserPrefs2.getUserId(main));
    }

    /** The badge on the messages button of the toolbar. */
    private static BadgeView messagesBadge(View view) {
        if (view instanceof BadgeView) return (BadgeView) view;
        // Depth first: the first BadgeView found anywhere under the view is returned, and null if
        // there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BadgeView found = messagesBadge(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static TextView badgeOf(MainActivity main, int tabId) {
        // The badge is the tab's sibling at index 1 in the tab's parent.
        ViewGroup holder = (ViewGroup) main.findViewById(tabId).getParent();
        return (TextView) holder.getChildAt(1);
    }

    @Test
    public void messengerPageIsStyledAndShownWhenReady() {
        // Sets the messaging client preference to 1 before the activity reads it.
        Preferences.setUserMessagingClient(RuntimeEnvironment.getApplication(), 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "https://m.facebook.com/messages");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        Page page = new Page(activity, "https://www.facebook.com/messages");

        // Only scripts may be loaded for this resource; any plain URL load fails the loop below
        // with that URL as the message.
        client.onLoadResource(page, "https://static.xx.fbcdn.net/rsrc.php/a.js");
        assertFalse(page.loaded.isEmpty());
        for (String load : page.loaded) assertTrue(load, load.startsWith("javascript:"));

        // Hidden while the page loads; the page's own script reports when it is ready.
        client.onPageStarted(activity.webView, "https://www.facebook.com/messages", null);
        // The real WebView is hidden as soon as the messages page starts loading.
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertTrue(FirebaseRemoteConfig.getInstance().getString("js_messenger_remove_nav").contains("window.MSGT.messengerReady()"));
        ((MessengerReadyBridge) shadowOf(activity.webView).getJavascriptInterface("MSGT")).messengerReady();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void navigationInPageWithoutUrlIsLeftToWebView() {
        // No "url" extra, so the activity starts with no page of its own.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // false leaves the navigation to the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://m.facebook.com/ann"));
    }
}
