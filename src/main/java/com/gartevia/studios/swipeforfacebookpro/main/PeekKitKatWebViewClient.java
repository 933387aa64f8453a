/*
 * Handles page events for a secondary WebView whose host is a BaseActivity that may be a
 * WebViewActivity or a PeekActivity; behaviour branches on which one it is and on its urlToLoad.
 * Navigations away from urlToLoad are passed to LinkUtils.handleKitKatSingleClicks, and for a
 * PeekActivity this happens only when its intent has the fullscreen extra set. Each visited URL is
 * also classified as a photo page for OnPhotoPageCheck and given to
 * LinkUtils.handleMessagingClient. Most CSS injection is limited to facebook.com pages and paced
 * by a timesInjected counter that onPageStarted resets.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartevia.studios.swipeforfacebookpro.interfaces.OnPhotoPageCheck;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.LinkUtils;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.CSSInjector;

public class PeekKitKatWebViewClient extends WebViewClient {
    private final SwipeRefreshLayout swipeRefreshLayout;
    private final OnPhotoPageCheck onPhotoPageCheck;
    private final BaseActivity activity;

    /**
     * Resources loaded since the page started; drives injection timing and stops at 11.
     */
    private int timesInjected = 0;

    public PeekKitKatWebViewClient(BaseActivity activity, SwipeRefreshLayout swipeRefreshLayout, OnPhotoPageCheck onPhotoPageCheck) {
        this.activity = activity;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.onPhotoPageCheck = onPhotoPageCheck;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        view.setBackgroundColor(AppCustomizer.getColorBg(activity));
        // Fresh count per page so injection restarts for each load.
        timesInjected = 0;
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        // Clears history on every visit to the language settings page, dropping the earlier
        // entries.
        if (url.contains("facebook.com/settings/language")) {
            view.clearHistory();
        }

        // True for photo.php? or /photos/ URLs unless they contain ?photoset; for example, a
        // /photos/ URL ending in ?photoset gives false. It is reported on each history update, so
        // the listener hears about both entering and leaving photo pages.
        boolean isPhotoPage = (url.contains("facebook.com/photo.php?") || url.contains("/photos/")) && !url.contains("?photoset");
        onPhotoPageCheck.OnPhotoPage(isPhotoPage);

        if (url.contains("facebook.com"))
            CSSInjector.injectWhenFinished(view, url);

        // Runs for every URL before the routing below, receiving the view's WebSettings and the
        // refresh layout.
        LinkUtils.handleMessagingClient(activity, view.getSettings(), url, swipeRefreshLayout);
        // For a WebViewActivity with a target URL, URLs ending in soft=messages or soft=search
        // stay here, as do URLs containing compose and URLs matching urlToLoad; everything else is
        // handed off.
        if (activity instanceof WebViewActivity && ((WebViewActivity) activity).urlToLoad != null) {
            if (!url.endsWith("soft=messages") && !url.endsWith("soft=search") && !url.contains("compose"))
                if (!LinkUtils.urlMatches(((WebViewActivity) activity).urlToLoad, url))
                    LinkUtils.handleKitKatSingleClicks(activity, view, url, true);
        } else if (activity instanceof PeekActivity && ((PeekActivity) activity).urlToLoad != null) {
            // A PeekActivity hands off only when opened with fullscreen set to true and the URL no
            // longer matches urlToLoad; the extra defaults to false.
            boolean full = activity.getIntent().getBooleanExtra("fullscreen", false);
            if (full && !LinkUtils.urlMatches(((PeekActivity) activity).urlToLoad, url))
                LinkUtils.handleKitKatSingleClicks(activity, view, url, true);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (url.contains("facebook.com"))
            CSSInjector.injectWhenFinished(view, url);

        // Only on the first page of a WebViewActivity opened for the search URL, with nothing to
        // go back to, this clicks the search jewel; onPageCommitVisible tries the same click
        // earlier.
        if (activity instanceof WebViewActivity && !view.canGoBack() && "https://m.facebook.com/search?_rdr".equals(((WebViewActivity) activity).urlToLoad)) {
            view.loadUrl("javascript:document.querySelector('#search_jewel > a').click();");
        }

        // Ends the spinner started in onPageStarted.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Injection, sharer handling and video detection run only while the current page is on
        // .facebook.com; a resource loaded while view.getUrl() is null skips all of them.
        if (view.getUrl() != null && view.getUrl().contains(".facebook.com")) {
            //check css injections
            if (timesInjected < 5 || timesInjected == 10) {
                CSSInjector.injectWhileLoading(activity, view);
                CSSInjector.injectTheme(activity, view);

                // When a PeekActivity was opened with the comments extra set to true,
                // comment-specific CSS is added in the same rounds as the theme.
                if (activity instanceof PeekActivity && activity.getIntent().getBooleanExtra("comments", false))
                    CSSInjector.injectForComments(view);
            }

            // Sharer resources get the finished-page injection right away instead of waiting for
            // onPageFinished.
            if (url.contains("sharer"))
                CSSInjector.injectWhenFinished(view, url); // inject right away for sharer resources

            // check for a video
            if (url.startsWith("https://video.") || url.startsWith("https://video.") || url.contains(".mp4")) {
                // A video_redirect wrapper has its prefix removed before the URL goes to onVideo,
                // and the view steps back off the redirect page.
                if (url.contains("https://m.facebook.com/video_redirect/?src=")) {
                    url = url.replace("https://m.facebook.com/video_redirect/?src=", "");
                    view.goBack();
                }
                activity.onVideo(url);
                view.loadUrl("javascript: var elements = document.getElementsByTagName('video'); elements[0].pause(); elements[0].src=\"\"; elements[0].load(); elements[0].parentNode.removeChild(elements[0]);");
            }
        }

        // Unlike the injection above, the counter and the spinner timeout run for every page, so a
        // page off facebook.com also clears the spinner at the eleventh resource.
        if (timesInjected == 10)
            swipeRefreshLayout.setRefreshing(false);

        if (timesInjected <= 10)
            timesInjected++;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        if (url.contains("facebook.com"))
            CSSInjector.injectWhileLoading(activity, view);

        // Same first-page search click as onPageFinished, fired as soon as the page becomes
        // visible.
        if (activity instanceof WebViewActivity && !view.canGoBack() && "https://m.facebook.com/search?_rdr".equals(((WebViewActivity) activity).urlToLoad))
            view.loadUrl("javascript:document.querySelector('#search_jewel > a').click();");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Mirrors the routing in doUpdateVisitedHistory but passes false; returning true from this
        // method stops the WebView from loading the URL itself.
        if (activity instanceof WebViewActivity && ((WebViewActivity) activity).urlToLoad != null) {
            if(!(url.endsWith("soft=messages") || url.endsWith("soft=search") || url.contains("compose"))) {
                if (!LinkUtils.urlMatches(((WebViewActivity) activity).urlToLoad, url)) {
                    return LinkUtils.handleKitKatSingleClicks(activity, view, url, false);
                }
            }
        } else if (activity instanceof PeekActivity && ((PeekActivity) activity).urlToLoad != null) {
            boolean full = activity.getIntent().getBooleanExtra("fullscreen", false);
            if (full) {
                if (!LinkUtils.urlMatches(((PeekActivity) activity).urlToLoad, url))
                    return LinkUtils.handleKitKatSingleClicks(activity, view, url, false);
            }
        }

        // Any URL not handed off, and any activity without a urlToLoad, loads in this WebView.
        return false;
    }
}
