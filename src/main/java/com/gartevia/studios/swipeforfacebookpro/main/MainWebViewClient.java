/*
 * Web view client for the main page of BaseMainActivity. It shows the swipe-refresh spinner during
 * each load, re-injects CSS and the theme on early resource loads, and on every resource load
 * reads the four badge counts from the page through a page-side BADGE object. It also clears back
 * history for most pages, hands video resources to the activity instead of playing them inline,
 * and blocks navigation while the network is unavailable. timesInjected is reset in onPageStarted
 * and counts resource loads until the next page starts.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.CSSInjector;

public class MainWebViewClient extends WebViewClient {
    private final BaseMainActivity activity;
    private final SwipeRefreshLayout swipeRefreshLayout;
    private int timesInjected = 0;

    public MainWebViewClient(BaseMainActivity activity, SwipeRefreshLayout swipeRefreshLayout) {
        this.activity = activity;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);

        // Single-click link processing is skipped for login, bookmarks, notifications,
        // friend-request and the two home.php feed pages; every other URL goes through
        // Helpers.processSingleClickLinks.
        if (!(url.contains("login.php") || url.contains("facebook.com/bookmarks") || url.endsWith("soft=bookmarks") || url.contains("facebook.com/notifications") || url.endsWith("soft=notifications") || url.contains("facebook.com/friends/center/requests") || url.endsWith("soft=requests") || url.contains("facebook.com/home.php?sk=h_nor") || url.contains("facebook.com/home.php?sk=h_chr")))
            Helpers.processSingleClickLinks(activity, view, url);

        // History is kept only while on a share page or a URL ending in '#'.
        if (!url.contains("sharer") && !url.endsWith("#")) view.clearHistory();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        CSSInjector.injectWhenFinished(view, url);

        // On the bookmarks page, a script clicks the bookmarks link and loads the mobile bookmarks
        // URL if that fails.
        if (url.contains("facebook.com/bookmarks"))
            view.loadUrl("javascript:try{document.querySelector('#bookmarks_jewel > a').click();}catch(e){window.location.href='https://mobile.facebook.com/bookmarks';}");

        if (!url.contains("sharer") && !url.endsWith("#")) view.clearHistory();

        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        view.setBackgroundColor(AppCustomizer.getColorBg(activity));
        timesInjected = 0;
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Injection runs when the counter is 0 to 4 and again at 10, so loads 5 to 9 and 11 onward
        // skip it. Reaching 10 also hides the spinner without waiting for onPageFinished.
        if (timesInjected < 5 || timesInjected == 10) {
            CSSInjector.injectWhileLoading(activity, view);
            CSSInjector.injectTheme(activity, view);
            if (timesInjected == 10) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        // Each resource load runs four separate scripts, one per badge, that pass the badge text
        // to BADGE; a missing element makes only that script fail.
        if (view.getUrl() != null) {
            view.loadUrl("javascript:window.BADGE.processFeedCount(document.getElementById('feed_jewel').getElementsByClassName('_59tg')[0].innerText);");
            view.loadUrl("javascript:window.BADGE.processFriendsCount(document.getElementById('requests_jewel').getElementsByClassName('_59tg')[0].innerText);");
            view.loadUrl("javascript:window.BADGE.processMessagesCount(document.getElementById('messages_jewel').getElementsByClassName('_59tg')[0].innerText);");
            view.loadUrl("javascript:window.BADGE.processNotifCount(document.getElementById('notifications_jewel').getElementsByClassName('_59tg')[0].innerText);");
        }

        // Video resources are intercepted. A redirect URL is cut down to what follows its src=
        // prefix and the view steps back. The URL goes to activity.onVideo, and the first video
        // element in the page is stopped and removed.
        if (url.startsWith("https://video.") || url.contains(".mp4")) {
            if (url.contains("https://mobile.facebook.com/video_redirect/?src=")) {
                url = url.replace("https://mobile.facebook.com/video_redirect/?src=", "");
                view.goBack();
            }

            activity.onVideo(url);
            view.loadUrl("javascript: var elements = document.getElementsByTagName('video'); elements[0].pause(); elements[0].src=\"\"; elements[0].load(); elements[0].parentNode.removeChild(elements[0]);");
        }
        timesInjected++;
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return super.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true while offline stops the web view from navigating; online it returns
        // false, so the web view loads the URL itself.
        return !Helpers.isNetworkAvailable(activity);
    }
}
