/*
 * Drives the main WebView's page lifecycle. Each navigation either stays in this WebView or is
 * passed to LinkUtils.handleKitKatSingleClicks. Styling is injected through CSSInjector at several
 * load stages, and the SwipeRefreshLayout spinner is turned on when a page starts and off when it
 * finishes or enough resources have loaded. The timesInjected counter is shared: onPageStarted
 * resets it and onLoadResource counts resources with it to time injections. Visited URLs are
 * written to the activity's lastUrl, and the activity's clearHistory flag is consumed once a page
 * finishes.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.LinkUtils;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.CSSInjector;

public class MainKitKatWebViewClient extends WebViewClient {
    private final BaseMainActivity activity;
    /**
     * Counts resources loaded since the current page started; onPageStarted resets it to 0 and
     * onLoadResource stops it at 11.
     */
    private int timesInjected = 0;
    /**
     * URL this client was created for; URLs matching it are loaded in place rather than handed to
     * LinkUtils, unless they carry ref=bookmarks.
     */
    private final String origUrl;
    private final SwipeRefreshLayout swipeRefreshLayout;

    public MainKitKatWebViewClient(BaseMainActivity activity, SwipeRefreshLayout refreshLayout, String origUrl) {
        this.activity = activity;
        this.swipeRefreshLayout = refreshLayout;
        this.origUrl = origUrl;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        CSSInjector.injectWhenFinished(view, url);

        // Because && binds tighter than ||, a URL stays in this WebView if it contains login.php,
        // or matches origUrl without ref=bookmarks, or is one of the listed home, friends,
        // notifications, settings or soft= pages without ref=bookmarks. Any other URL goes to
        // handleKitKatSingleClicks; for example, a home.php URL carrying ref=bookmarks (and no
        // login.php) fails every branch and is handed off.
        if (!(
                url.contains("login.php") ||
                        LinkUtils.urlMatches(origUrl, url) && !url.contains("ref=bookmarks") ||
                        (url.contains("home.php") ||
                                url.contains("facebook.com/home.php") ||
                                url.contains("facebook.com/friends/center") ||
                                url.contains("facebook.com/notifications") ||
                                url.contains("facebook.com/settings") ||
                                url.contains("soft=requests") ||
                                url.contains("soft=notifications") ||
                                url.contains("soft=bookmarks")) && !url.contains("ref=bookmarks"))) {
            // Passes true here, while shouldOverrideUrlLoading makes the same test and passes
            // false.
            LinkUtils.handleKitKatSingleClicks(activity, view, url, true);
        }

        // Recorded for every visited URL, whichever branch was taken above.
        activity.lastUrl = url;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        CSSInjector.injectWhenFinished(view, url);
        // once the settings page has loaded, press the 'bookmarks' button
        if (url.contains("facebook.com/settings")) {
            // Clicks the first element matching #bookmarks_jewel > a through a javascript: URL;
            // onPageCommitVisible runs the same click earlier in the load.
            view.loadUrl("javascript:document.querySelector(\"#bookmarks_jewel > a\").click();");
        }

        // One-shot request from the activity: history is cleared after the next finished page,
        // then the flag is reset so later pages keep their history.
        if (activity.clearHistory) {
            view.clearHistory();
            activity.clearHistory = false;
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        CSSInjector.injectWhileLoading(activity, view);

        if (url.contains("facebook.com/settings")) {
            view.loadUrl("javascript:document.querySelector(\"#bookmarks_jewel > a\").click();");
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        view.setBackgroundColor(AppCustomizer.getColorBg(activity));
        // Restarts the resource count so each new page gets a fresh round of injections.
        timesInjected = 0;
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        //check css injections
        if (timesInjected < 5 || timesInjected == 10) {
            // Runs while the counter is 0 to 4 and again at exactly 10, so the first five
            // resources and the eleventh resource of a page trigger injection. The counter then
            // stops at 11, so the second round happens once per page load.
            CSSInjector.injectWhileLoading(activity, view);
            CSSInjector.injectTheme(activity, view);

            // By the eleventh resource the spinner is cleared, even if onPageFinished has not
            // fired yet.
            if (timesInjected == 10) swipeRefreshLayout.setRefreshing(false);
        }

        // check for notification counts
        if (view.getUrl() != null) {
            // Runs on every resource while the view has a URL. It reads the text of the first
            // _59tg element inside each jewel and passes it to the matching window.BADGE function.
            view.loadUrl("javascript:window.BADGE.processFeedCount(document.getElementById('feed_jewel').getElementsByClassName('_59tg')[0].innerText);");
            view.loadUrl("javascript:window.BADGE.processFriendsCount(document.getElementById('requests_jewel').getElementsByClassName('_59tg')[0].innerText);");
            view.loadUrl("javascript:window.BADGE.processMessagesCount(document.getElementById('messages_jewel').getElementsByClassName('_59tg')[0].innerText);");
            view.loadUrl("javascript:window.BADGE.processNotifCount(document.getElementById('notifications_jewel').getElementsByClassName('_59tg')[0].innerText);");
        }

        // check for a video
        if (url.startsWith("https://video.") || url.startsWith("https://video.") || url.contains(".mp4")) {
            if (url.contains("https://m.facebook.com/video_redirect/?src=")) {
                url = url.replace("https://m.facebook.com/video_redirect/?src=", "");
                view.goBack();
            }
            activity.onVideo(url);
            // Pauses the first video element, clears its source and removes it from the page after
            // the URL has been handed to onVideo.
            view.loadUrl("javascript: var elements = document.getElementsByTagName('video'); elements[0].pause(); elements[0].src=\"\"; elements[0].load(); elements[0].parentNode.removeChild(elements[0]);");
        }

        // Counting stops once the value goes from 10 to 11, which keeps timesInjected == 10 true
        // for a single resource.
        if (timesInjected <= 10)
            timesInjected++;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Same keep-in-place test as doUpdateVisitedHistory. URLs that fail it are handed to
        // LinkUtils, and its result decides whether the WebView skips its own load.
        if (!(url.contains("login.php") ||
                LinkUtils.urlMatches(origUrl, url) && !url.contains("ref=bookmarks") ||
                (url.contains("home.php") ||
                        url.contains("facebook.com/home.php") ||
                        url.contains("facebook.com/friends/center") ||
                        url.contains("facebook.com/notifications") ||
                        url.contains("facebook.com/settings") ||
                        url.contains("soft=requests") ||
                        url.contains("soft=notifications") ||
                        url.contains("soft=bookmarks")) && !url.contains("ref=bookmarks"))) {
            return LinkUtils.handleKitKatSingleClicks(activity, view, url, false);
        }

        // False lets the WebView load the URL itself.
        return false;
    }
}
