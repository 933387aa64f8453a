/*
 * Routes URLs that the app's WebViews report as clicked or long-pressed to the right viewer, app
 * or browser, and tunes WebView settings for messaging pages. The click handlers share one shape:
 * they stop early when the activity is hidden or offline, skip in-page actions by substring, store
 * the URL in activity.nextUrl, then dispatch by scheme or content. The targets are a dial, mail or
 * map intent, the messages router, BaseActivity's photo, video or peek loaders, or the
 * external-link opener. When asked, goBackAfterClick steps the WebView back while pausing and
 * resuming it on timers, and CSS is reinjected 500 ms later. A true result means the click was
 * consumed here; false reports it as not handled.
 */
package com.gartevia.studios.swipeforfacebookpro.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.main.BaseActivity;
import com.gartevia.studios.swipeforfacebookpro.main.LiteActivity;
import com.gartevia.studios.swipeforfacebookpro.main.MainActivity;
import com.gartevia.studios.swipeforfacebookpro.main.PeekActivity;
import com.gartevia.studios.swipeforfacebookpro.main.WebViewActivity;
import com.gartevia.studios.swipeforfacebookpro.service.Notifications;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.CSSInjector;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * This class is used for handling URL clicks within the app's activities
 */

public class LinkUtils {

    /**
     * Returns false only when the URL matches the skip filter below; every other path returns
     * true, including the early return for a hidden activity or lost connection. Unlike the KitKat
     * variant, the go-back runs before the target is opened. External links count as handled
     * whatever the launch outcome, because handleExternalLinks returns nothing.
     */
    public static boolean handleSingleClicks(final BaseActivity activity, final WebView webView, String url, boolean shouldGoBack) {
        // if the activity isn't visible or a network connection isn't available, report the url as handled without opening it

        boolean handled = true;

        if (!activity.isVisible || !Helpers.isNetworkAvailable(activity)) {
            return handled;
        }

        //don't try to handle anything like onClick handler, a link to "#", a share link, pagination, comment/like http requests, etc
        if (!url.startsWith("javascript") && !url.endsWith("#") && !url.contains("&p=") && !url.contains("sharer") && !url.contains("messages/?folder") && !url.contains("/reaction/") && !url.contains("pagination") && !url.contains("action_redirect") && !url.contains("/graphsearch/") && !url.contains("like.php") && !url.contains("a/comment.php") && !url.contains("a/like") && !url.contains("like_")) {
            // nextUrl is written for each URL that passes the filter, before any branch runs, so
            // it holds the target even for tel:, mailto: and geo: links.
            activity.nextUrl = url;

            // Going back here comes before the dispatch, so the WebView is already stepping away
            // from the clicked page while the target opens; if startActivity below throws, the
            // go-back has still happened.
            if (shouldGoBack) {
                goBackAfterClick(activity, webView, url);
            }

            if (url.startsWith("tel:")) { // if the link is a tel: number, handle it like so
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                activity.startActivity(i);
            } else if (url.startsWith("mailto:")) { // if the link is a mailto: address, handle it like so
                // ACTION_SENDTO with a mailto: URI offers only apps that can compose a message to
                // that address.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                activity.startActivity(i);
            } else if (url.startsWith("geo:")) { // if the link is a geo: address, handle it like so
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(i);
            } else if ((!url.contains("facebook.com/photo.php?") && !url.contains("photo.php?") && !url.contains("/photos/a.")) || url.contains("fs=1") || url.contains("ref=m_notif")) {
                if (url.contains("/messages")) { // "messages" button gets its own handling
                    handleMessagesClicks(activity, url);
                } else if (url.contains("jpg")) { //if it's a jpg, load it as a photo
                    activity.loadPhoto(url, webView.getUrl());
                } else if (url.startsWith("https://video") || url.startsWith("http://video") || url.contains(".mp4") || url.contains(".avi") || url.contains(".mkv") || url.contains(".wav")) {
                    if (url.contains("https://m.facebook.com/video_redirect/?src=")) { //unwrap the redirected video URL
                        url = url.replace("https://m.facebook.com/video_redirect/?src=", "");
                        webView.goBack();
                    }

                    // The script pauses the first video element on the page, empties and reloads
                    // its source and removes it from the document, so inline playback stops before
                    // loadVideo opens the URL.
                    webView.loadUrl("javascript: var elements = document.getElementsByTagName('video'); elements[0].pause(); elements[0].src=\"\"; elements[0].load(); elements[0].parentNode.removeChild(elements[0]);");
                    activity.loadVideo(url);
                } else if (url.endsWith(".gif") || Uri.parse(url).getHost().endsWith("giphy.com")) {

                    if (!url.contains(".gif")) {
                        final String giphyURL = "http://media.giphy.com/media/%s/giphy.gif";

                        if (url.contains("-")) {
                            String[] gifID = url.split("-");
                            String gifURL = gifID[gifID.length - 1];
                            url = String.format(giphyURL, gifURL);
                        } else if (url.contains("http://giphy.com/gifs/")) {
                            String gifURL = url.replace("http://giphy.com/gifs/", "");
                            url = String.format(giphyURL, gifURL);
                        }
                    }

                    // The page argument is null here, unlike the jpg branch, which passes the
                    // current page.
                    activity.loadPhoto(url, null);
                } else {
                    // Anything not matched above, such as an ordinary web page, goes to
                    // handleExternalLinks; since it returns nothing, this path still reports true.
                    handleExternalLinks(activity, url);
                }
            } else {
                // Photo pages reach loadPhoto as the second argument, with a null image URL.
                String pageUrl = url;

                activity.loadPhoto(null, pageUrl);
            }

            // The delayed check reads getUrl when it runs, after any go-back, and injects CSS only
            // when that page is on facebook.com or messenger.com; posting on the WebView runs it
            // on the UI thread.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView.getUrl() != null && (webView.getUrl().contains("facebook.com") || webView.getUrl().contains("messenger.com"))) {
                        CSSInjector.injectWhenFinished(webView, webView.getUrl());
                    }
                }
            }, 500);
        } else {
            // URLs caught by the filter, for example javascript: calls or like.php requests,
            // return false.
            handled = false;
        }

        return handled;
    }

    public static boolean handleKitKatSingleClicks(final BaseActivity activity, final WebView webView, String url, boolean shouldGoBack) {
        // if the activity isn't visible or a network connection isn't available, report the url as handled without opening it

        boolean handled = true;

        if (!activity.isVisible || !Helpers.isNetworkAvailable(activity)) {
            return handled;
        }

        //don't try to handle anything like onClick handler, a link to "#", a share link, pagination, comment/like http requests, etc
        if (!url.startsWith("javascript") && !url.endsWith("#") && !url.contains("&p=") && !url.contains("sharer") && !url.contains("messages/?folder") && !url.contains("/reaction/") && !url.contains("pagination") && !url.contains("action_redirect") && !url.contains("/graphsearch/") && !url.contains("like.php") && !url.contains("a/comment.php") && !url.contains("a/like") && !url.contains("like_")) {
            // Recorded before dispatch here too, so nextUrl changes even when the method ends up
            // returning false.
            activity.nextUrl = url;

            //inject CSS into the current page once it has finished loading
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // As in the click handler above, the page shown when the timer fires decides,
                    // not the clicked URL.
                    if (webView.getUrl() != null && (webView.getUrl().contains("facebook.com") || webView.getUrl().contains("messenger.com"))) {
                        CSSInjector.injectWhenFinished(webView, webView.getUrl());
                    }
                }
            }, 500);

            if (url.startsWith("tel:")) { // if the link is a tel: number, handle it like so
                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                activity.startActivity(i);

                // Each branch goes back only after its action returns, so an exception from
                // startActivity leaves the WebView on the current page.
                if (shouldGoBack) {
                    goBackAfterClick(activity, webView, url);
                }
            } else if (url.startsWith("mailto:")) { // if the link is a mailto: address, handle it like so
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                activity.startActivity(i);

                if (shouldGoBack) {
                    goBackAfterClick(activity, webView, url);
                }
            } else if (url.startsWith("geo:")) { // if the link is a geo: address, handle it like so
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(i);

                if (shouldGoBack) {
                    goBackAfterClick(activity, webView, url);
                }
            } else if ((!url.contains("facebook.com/photo.php?") && !url.contains("photo.php?") && !url.contains("/photos/a.")) || url.contains("fs=1") || url.contains("ref=m_notif")) {
                if (url.contains("/messages")) { // "messages" button gets its own handling
                    handleMessagesClicks(activity, url);

                    if (shouldGoBack) {
                        goBackAfterClick(activity, webView, url);
                    }
                } else if (url.contains("jpg")) { //if it's a jpg, load it as a photo
                    activity.loadPhoto(url, webView.getUrl());

                    if (shouldGoBack) {
                        goBackAfterClick(activity, webView, url);
                    }
                } else if (url.startsWith("https://video") || url.startsWith("http://video") || url.contains(".mp4") || url.contains(".avi") || url.contains(".mkv") || url.contains(".wav")) {
                    if (url.contains("https://m.facebook.com/video_redirect/?src=")) { //unwrap the redirected video URL
                        url = url.replace("https://m.facebook.com/video_redirect/?src=", "");
                        webView.goBack();
                    }

                    webView.loadUrl("javascript: var elements = document.getElementsByTagName('video'); elements[0].pause(); elements[0].src=\"\"; elements[0].load(); elements[0].parentNode.removeChild(elements[0]);");
                    activity.loadVideo(url);

                    if (shouldGoBack) {
                        goBackAfterClick(activity, webView, url);
                    }
                } else if (url.endsWith(".gif") || Uri.parse(url).getHost().endsWith("giphy.com")) {
                    if (!url.contains(".gif")) {
                        final String giphyURL = "http://media.giphy.com/media/%s/giphy.gif";

                        if (url.contains("-")) {
                            String[] gifID = url.split("-");
                            String gifURL = gifID[gifID.length - 1];
                            url = String.format(giphyURL, gifURL);
                        } else if (url.contains("http://giphy.com/gifs/")) {
                            String gifURL = url.replace("http://giphy.com/gifs/", "");
                            url = String.format(giphyURL, gifURL);
                        }
                    }

                    activity.loadPhoto(url, null);

                    if (shouldGoBack) {
                        goBackAfterClick(activity, webView, url);
                    }
                } else {
                    // Open link in the system intent, Chrome Custom Tabs integration or in PeekActivity
                    if (handleKitKatExternalLinks(activity, url)) {
                        // Going back happens only when the external opener reports success.
                        if (shouldGoBack) {
                            goBackAfterClick(activity, webView, url);
                        }
                    } else {
                        // A false here covers plain facebook.com links, an open-links value other
                        // than 0, 1 or 2, and a failed Custom Tabs or browser launch; the go-back
                        // is skipped in each case.
                        handled = false;
                    }
                }
            } else {
                String pageUrl = url;

                activity.loadPhoto(null, pageUrl);

                if (shouldGoBack) {
                    goBackAfterClick(activity, webView, url);
                }
            }

        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Has no photo page check, so photo.php URLs go through the same messages, jpg, video and gif
     * checks as other links. External links are opened only when the activity is a PeekActivity or
     * WebViewActivity whose isFbUrl() returns true. Links containing .facebook.com or
     * messenger.com, and links from every other activity type, return false.
     */
    public static boolean handlePeekActivitySingleClicks(final BaseActivity activity, final WebView webView, String url, boolean shouldGoBack) {
        // if the activity isn't visible or a network connection isn't available, report the url as handled without opening it

        boolean handled = true;

        // The hidden and offline checks are split in two here but lead to the same true result.
        if (!activity.isVisible) {
            return handled;
        }

        if (!Helpers.isNetworkAvailable(activity)) {
            return handled;
        }

        //don't try to handle anything like onClick handler, a link to "#", a share link, pagination, comment/like http requests, etc
        if (!url.startsWith("javascript") && !url.endsWith("#") && !url.contains("&p=") && !url.contains("sharer") && !url.contains("messages/?folder") && !url.contains("/reaction/") && !url.contains("pagination") && !url.contains("action_redirect") && !url.contains("/graphsearch/") && !url.contains("like.php") && !url.contains("a/comment.php") && !url.contains("a/like") && !url.contains("like_")) {
            // Set for every URL past the filter, including URLs that end with a false result
            // further down.
            activity.nextUrl = url;

            if (url.startsWith("tel:")) { // if the link is a tel: number, handle it like so
                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                activity.startActivity(i);

                if (shouldGoBack) {
                    goBackAfterClick(activity, webView, url);
                }
            } else if (url.startsWith("mailto:")) { // if the link is a mailto: address, handle it like so
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                activity.startActivity(i);

                if (shouldGoBack) {
                    goBackAfterClick(activity, webView, url);
                }
            } else if (url.startsWith("geo:")) { // if the link is a geo: address, handle it like so
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(i);

                if (shouldGoBack) {
                    goBackAfterClick(activity, webView, url);
                }
            } else if (url.contains("/messages")) { // "messages" button gets its own handling
                handleMessagesClicks(activity, url);

                if (shouldGoBack) {
                    goBackAfterClick(activity, webView, url);
                }
            } else if (url.contains("jpg")) { //if it's a jpg, load it as a photo
                activity.loadPhoto(url, webView.getUrl());

                if (shouldGoBack) {
                    goBackAfterClick(activity, webView, url);
                }
            } else if (url.startsWith("https://video") || url.startsWith("http://video") || url.contains(".mp4") || url.contains(".avi") || url.contains(".mkv") || url.contains(".wav")) {
                if (url.contains("https://m.facebook.com/video_redirect/?src=")) { //unwrap the redirected video URL
                    url = url.replace("https://m.facebook.com/video_redirect/?src=", "");
                    webView.goBack();
                }
                webView.loadUrl("javascript: var elements = document.getElementsByTagName('video'); elements[0].pause(); elements[0].src=\"\"; elements[0].load(); elements[0].parentNode.removeChild(elements[0]);");
                activity.loadVideo(url);

                if (shouldGoBack) {
                    goBackAfterClick(activity, webView, url);
                }
            } else if (url.endsWith(".gif") || Uri.parse(url).getHost().endsWith("giphy.com")) {

                if (!url.contains(".gif")) {
                    final String giphyURL = "http://media.giphy.com/media/%s/giphy.gif";

                    if (url.contains("-")) {
                        String[] gifID = url.split("-");
                        String gifURL = gifID[gifID.length - 1];
                        url = String.format(giphyURL, gifURL);
                    } else if (url.contains("http://giphy.com/gifs/")) {
                        String gifURL = url.replace("http://giphy.com/gifs/", "");
                        url = String.format(giphyURL, gifURL);
                    }
                }

                activity.loadPhoto(url, null);

                if (shouldGoBack) {
                    goBackAfterClick(activity, webView, url);
                }
            } else { // external links are only handled while the activity shows a fb page
                if (url.contains(".facebook.com") || url.contains("messenger.com")) {
                    handled = false;
                } else {
                    // The activity's own isFbUrl() decides whether an outside link is opened
                    // externally; when it returns false, the method returns false.
                    if (activity instanceof PeekActivity) {
                        if (((PeekActivity) activity).isFbUrl()) {
                            handleExternalLinks(activity, url);

                            if (shouldGoBack) {
                                goBackAfterClick(activity, webView, url);
                            }
                        } else {
                            handled = false;
                        }
                    } else if (activity instanceof WebViewActivity) {
                        if (((WebViewActivity) activity).isFbUrl()) {
                            handleExternalLinks(activity, url);

                            if (shouldGoBack) {
                                goBackAfterClick(activity, webView, url);
                            }
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                }
            }
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Steps the WebView back after a click has opened something elsewhere, pausing the view around
     * the step. It does nothing in one case only: the URL ends with facebook.com/messages, the
     * activity is a WebViewActivity and the WebView has history. Otherwise the order is: pause, go
     * back as the activity type needs, resume after 200 ms, pause again 3 s later if the activity
     * is hidden, and inject CSS after 500 ms.
     */
    private static void goBackAfterClick(final BaseActivity activity, final WebView webView, final String url) {

        // The block is skipped only when all three conditions hold; a MainActivity click on a URL
        // ending with facebook.com/messages still goes back.
        if (!url.endsWith("facebook.com/messages") || !(activity instanceof WebViewActivity) || !webView.canGoBack()) {
            //pause webview

            activity.shouldPause = false;
            // shouldPause is cleared just above and set back to true in this method only by the
            // delayed check below, when the activity is hidden by then. pauseTimers acts on every
            // WebView in the process, not just this one, and is undone by resumeTimers in the 200
            // ms runnable.
            webView.onPause();
            webView.pauseTimers();

            if (activity instanceof MainActivity) {
                // stopLoading halts any load in progress before goBack moves to the previous
                // history entry.
                webView.stopLoading();
                webView.goBack();

                // When tab position 3 is selected, a script clicks the element matching
                // #bookmarks_jewel > a half a second after going back.
                if (((MainActivity) activity).tabLayout.getSelectedTabPosition() == 3) {
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:document.querySelector(\"#bookmarks_jewel > a\").click();");
                        }
                    }, 500);
                }
            } else if (activity instanceof LiteActivity) {
                // Both branches go back. On any tab other than position 0, a lastUrl containing
                // soft= makes the activity rerun onTabSelected for the currently selected tab 500
                // ms later.
                if (((LiteActivity) activity).tabLayout.getSelectedTabPosition() == 0) {
                    webView.goBack();
                } else {
                    webView.goBack();

                    if (((LiteActivity) activity).lastUrl.contains("soft=")) {
                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((LiteActivity) activity).onTabSelected(((LiteActivity) activity).tabLayout.getTabAt(((LiteActivity) activity).tabLayout.getSelectedTabPosition()));
                            }
                        }, 500);
                    }
                }
            } else {
                webView.goBack();
            }

            //resume webview

            webView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    webView.onResume();
                    webView.resumeTimers();

                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //put the webview back in "paused" status after 3 seconds
                            if (!activity.isVisible) {
                                webView.onPause();
                                activity.shouldPause = true;
                            }
                        }
                    }, 3000);
                }
            }, 200);

            // Unlike the click handlers' own check, this one injects CSS only for facebook.com
            // pages, not messenger.com.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView.getUrl() != null && webView.getUrl().contains("facebook.com")) {
                        CSSInjector.injectWhenFinished(webView, webView.getUrl());
                    }
                }
            }, 500);
        }
    }

    /**
     * Works from the WebView's hit test of the last touch instead of a URL argument. Only the
     * network is checked, not visibility; nextUrl is not set and goBackAfterClick is not called.
     * Returns true for a null hit result, a null or filtered URL and every opened target, and
     * false for edit text, unknown and other non-image, non-link hit types.
     */
    public static boolean handleLongClicks(BaseActivity activity, WebView webView) {

        boolean handled = true;

        if (!Helpers.isNetworkAvailable(activity)) {
            return handled;
        }

        WebView.HitTestResult result = webView.getHitTestResult();

        if (result == null) {
            return handled;
        } else if (result.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE || result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
            handled = false;
        } else {
            // getExtra holds the image source for image hits and the link target for anchor hits,
            // and may be null.
            String url = result.getExtra();

            // This filter lacks the javascript, sharer and graphsearch checks of the click
            // handlers, and a null URL is swallowed with true.
            if (url == null || url.endsWith("#") || url.contains("&p=") || url.contains("messages/?folder") || url.contains("/reaction/") || url.contains("pagination") || url.contains("action_redirect") || url.contains("like.php") || url.contains("a/comment.php") || url.contains("a/like") || url.contains("like_")) {
                return handled;
            }

            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) { // if it's an image, load it as a photo
                activity.loadPhoto(url, webView.getUrl());
            } else if (result.getType() == WebView.HitTestResult.ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) { // if it's a link, handle it by its target
                if (url.startsWith("tel:")) { // if the link is a tel: number, handle it like so
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    activity.startActivity(i);
                } else if (url.startsWith("mailto:")) { // if the link is a mailto: address, handle it like so
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    activity.startActivity(i);
                } else if (url.startsWith("geo:")) { // if the link is a geo: address, handle it like so
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(i);
                } else if ((!url.contains("facebook.com/photo.php?") && !url.contains("photo.php?") && !url.contains("/photos/a.")) || url.contains("fs=1")) {

                    // Album viewer URLs are rewritten by processAlbumUrltoPhotoUrl and passed as
                    // the page argument with no image URL.
                    if (url.contains("photos/viewer/?photoset")) {
                        String imageUrl = processAlbumUrltoPhotoUrl(url);
                        activity.loadPhoto(null, imageUrl);
                    } else if (url.contains("jpg")) { //if it's a jpg, load it as a photo

                        activity.loadPhoto(url, webView.getUrl());
                    } else if (url.startsWith("https://video") || url.startsWith("http://video") || url.contains(".mp4") || url.contains(".avi") || url.contains(".mkv") || url.contains(".wav")) {
                        if (url.contains("https://m.facebook.com/video_redirect/?src=")) { //unwrap the redirected video URL
                            url = url.replace("https://m.facebook.com/video_redirect/?src=", "");
                            webView.goBack();
                        }

                        webView.loadUrl("javascript: var elements = document.getElementsByTagName('video'); elements[0].pause(); elements[0].src=\"\"; elements[0].load(); elements[0].parentNode.removeChild(elements[0]);");
                        activity.loadVideo(url);
                    } else if (url.endsWith(".gif") || Uri.parse(url).getHost().endsWith("giphy.com")) {
                        if (!url.contains(".gif")) {
                            final String giphyURL = "http://media.giphy.com/media/%s/giphy.gif";

                            if (url.contains("-")) {
                                String[] gifID = url.split("-");
                                String gifURL = gifID[gifID.length - 1];
                                url = String.format(giphyURL, gifURL);
                            } else if (url.contains("http://giphy.com/gifs/")) {
                                String gifURL = url.replace("http://giphy.com/gifs/", "");
                                url = String.format(giphyURL, gifURL);
                            }
                        }

                        activity.loadPhoto(url, null);
                    } else {
                        // Ordinary links open in PeekActivity, with the URL as the "url" extra and
                        // a slide-up transition; the open-links preference is not consulted here,
                        // and the override password flag is cleared before the transition is set.
                        Intent peekIntent = new Intent(activity, PeekActivity.class);
                        peekIntent.putExtra("url", url);
                        activity.startActivity(peekIntent);
                        UserPrefs.saveOverridePasswordRequired(activity, false);
                        activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
                    }
                } else {
                    // Photo page URLs that skipped the branch above become the page argument.
                    activity.loadPhoto(null, url);
                }
            } else {
                // Other hit types, such as phone, email, geo or an image inside a link, fall here
                // and return false.
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Returns true only when a preference case opened the link. A plain facebook.com URL, an
     * open-links value other than 0, 1 or 2, a failed launch and the decode fallback all return
     * false.
     */
    public static boolean handleKitKatExternalLinks(final BaseActivity activity, String url) {

        boolean handled = false;

        if (url.contains("l.facebook.com") || url.contains("lm.facebook.com") || !url.contains("facebook.com")) {
            String linkUrl = url;

            if (url.startsWith("http://lm.")) {
                linkUrl = url.replace("http://lm.facebook.com/l.php?u=", "");
            } else if (url.startsWith("https://lm.")) {
                linkUrl = url.replace("https://lm.facebook.com/l.php?u=", "");
            } else if (url.startsWith("http://l.")) {
                linkUrl = url.replace("http://l.facebook.com/?u=", "");
            } else if (url.startsWith("https://l.")) {
                linkUrl = url.replace("https://l.facebook.com/?u=", "");
            }

            try {
                // Links that were never wrapped are decoded as well, so a %20 or a + in an
                // ordinary URL becomes a space before Uri.parse.
                linkUrl = URLDecoder.decode(linkUrl, "UTF-8");

                if (linkUrl.contains("?h=")) {
                    linkUrl = linkUrl.substring(0, linkUrl.indexOf("?h="));
                }

                if (linkUrl.contains("&h=")) {
                    linkUrl = linkUrl.substring(0, linkUrl.indexOf("&h="));
                }

                // 0 launches a Custom Tab, 1 an ACTION_VIEW intent for the system's handler and 2
                // the in-app peek view; any other value opens nothing.
                switch (UserPrefs.getOpenLinksWith(activity)) {
                    case 0:
                        final Uri uri = Uri.parse(linkUrl);

                        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                        // The tab is tinted with the app's primary color and slides in from the
                        // right over the still activity, then out to the right.
                        intentBuilder.setToolbarColor(AppCustomizer.getColorPrimary(activity));
                        intentBuilder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.stay);
                        intentBuilder.setExitAnimations(activity, R.anim.stay, R.anim.slide_out_right);
                        intentBuilder.setShowTitle(true);

                        try {
                            CustomTabsIntent intent = intentBuilder.build();
                            intent.launchUrl(activity, uri);
                            // A Custom Tab clears the override password flag, while the system
                            // browser path sets it; in both cases the flag is written only after
                            // the launch call returns.
                            UserPrefs.saveOverridePasswordRequired(activity, false);
                            handled = true;
                        } catch (Exception e) {
                            Log.e("shouldOverrideUrlLoad", "" + e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                        try {
                            activity.startActivity(browser);
                            UserPrefs.saveOverridePasswordRequired(activity, true);
                            handled = true;
                        } catch (ActivityNotFoundException e) {
                            Log.e("peekActivity", "" + e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        // The peek view gets the cleaned URL with an empty second argument and
                        // counts as handled at once.
                        activity.loadPeek(linkUrl, "");
                        handled = true;
                        break;
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this path is not
                // expected to run; if it does, the original wrapped URL goes to the peek view and
                // the result stays false.
                e.printStackTrace();

                activity.loadPeek(url, "");
            }
        }

        return handled;
    }

    /**
     * Uses the same unwrapping and open-links switch as handleKitKatExternalLinks but returns no
     * result, and launch failures are only logged. It adds two branches the KitKat version lacks:
     * links starting with a cdn.fb host go to the system handler, and other facebook.com URLs load
     * unchanged in the peek view.
     */
    public static void handleExternalLinks(final BaseActivity activity, String url) {
        if (url.contains("l.facebook.com") || url.contains("lm.facebook.com") || !url.contains("facebook.com")) { // if it's an external link, unwrap it (get rid of FB's external link wrapper)
            String linkUrl = url;

            if (url.startsWith("http://lm.")) {
                linkUrl = url.replace("http://lm.facebook.com/l.php?u=", "");
            } else if (url.startsWith("https://lm.")) {
                linkUrl = url.replace("https://lm.facebook.com/l.php?u=", "");
            } else if (url.startsWith("http://l.")) {
                linkUrl = url.replace("http://l.facebook.com/?u=", "");
            } else if (url.startsWith("https://l.")) {
                linkUrl = url.replace("https://l.facebook.com/?u=", "");
            }

            try {
                linkUrl = URLDecoder.decode(linkUrl, "UTF-8");

                //remove the h= parameter at the end of URLs
                if (linkUrl.contains("?h=")) {
                    linkUrl = linkUrl.substring(0, linkUrl.indexOf("?h="));
                }

                if (linkUrl.contains("&h=")) {
                    linkUrl = linkUrl.substring(0, linkUrl.indexOf("&h="));
                }

                // Values other than 0 to 2 open nothing, and callers of this method have no way to
                // learn that.
                switch (UserPrefs.getOpenLinksWith(activity)) { // determine how the user wants to load links
                    case 0:
                        final Uri uri = Uri.parse(linkUrl);

                        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                        intentBuilder.setToolbarColor(AppCustomizer.getColorPrimary(activity));
                        intentBuilder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.stay);
                        intentBuilder.setExitAnimations(activity, R.anim.stay, R.anim.slide_out_right);
                        intentBuilder.setShowTitle(true);

                        try {
                            CustomTabsIntent intent = intentBuilder.build();
                            intent.launchUrl(activity, uri);
                            UserPrefs.saveOverridePasswordRequired(activity, false);
                        } catch (Exception e) {
                            Log.e("shouldOverrideUrlLoad", "" + e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                        try {
                            activity.startActivity(browser);
                            UserPrefs.saveOverridePasswordRequired(activity, true);
                        } catch (ActivityNotFoundException e) {
                            Log.e("peekActivity", "" + e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        activity.loadPeek(linkUrl, "");
                        break;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

                activity.loadPeek(url, "");
            }
        } else if (url.startsWith("https://cdn.fb") || url.startsWith("http://cdn.fb")) { // Open fb cdn links in the system app
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(browser);
                UserPrefs.saveOverridePasswordRequired(activity, true);
            } catch (ActivityNotFoundException e) {
                Log.e("peekActivity", "" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            // open internal links
            activity.loadPeek(url, "");
        }
    }

    public static boolean urlMatches(String origUrl, String newUrl) {
        boolean matches = true;

        if (newUrl.endsWith("/")) {
            newUrl = newUrl.substring(0, newUrl.length() - 1);
        }

        if (origUrl.endsWith("/")) {
            origUrl = origUrl.substring(0, origUrl.length() - 1);
        }

        // The ?_rdr and &_rdr suffixes are appended to newUrl, not stripped from origUrl, so they
        // help only when origUrl carries the marker.
        if (newUrl.contains(origUrl) || (newUrl + "?_rdr").contains(origUrl) || (newUrl + "&_rdr").contains(origUrl)) {
            return matches;
        }

        return false;
    }

    /**
     * Routes a /messages URL by what follows it. Account switcher pages (pageID) reload on the
     * host of the chosen client, ref=bookmarks opens the messages screen, and thread links are
     * trimmed to an id and opened in the chosen client. Paths with no digit left after trimming do
     * nothing.
     */
    private static void handleMessagesClicks(BaseActivity activity, String url) {

        // Callers reach this only after checking for /messages, so indexOf finds it and the path
        // starts there; a URL without it would make substring throw.
        String path = url.substring(url.indexOf("/messages"));

        // Client 2 uses the touch host, 3 the mbasic host and every other value the m host, with
        // the messages string as the title.
        if (path.contains("pageID")) { // handle the "sender account changer" page

            switch (UserPrefs.getMessagingClient(activity)) {
                case 2:
                    activity.loadPage("https://touch.facebook.com" + path, activity.getResources().getString(R.string.action_messages));
                    break;
                case 3:
                    activity.loadPage("https://mbasic.facebook.com" + path, activity.getResources().getString(R.string.action_messages));
                    break;
                default:
                    activity.loadPage("https://m.facebook.com" + path, activity.getResources().getString(R.string.action_messages));
            }
        } else if (path.contains("ref=bookmarks")) {
            launchMessagesOrChat(activity, true);
        } else {

            // Everything from the first & is dropped, then any ?refid or ?_rdr tail; for example
            // /messages/read/?tid=123&refid=11 becomes /messages/read/?tid=123.
            if (path.contains("&")) {
                path = path.substring(0, path.indexOf("&"));
            }

            if (path.contains("?refid")) {
                path = path.substring(0, path.indexOf("?refid"));
            }

            if (path.contains("&refid")) {
                path = path.substring(0, path.indexOf("&refid"));
            }

            if (path.contains("?_rdr")) {
                path = path.substring(0, path.indexOf("?_rdr"));
            }

            if (path.contains("&_rdr")) {
                path = path.substring(0, path.indexOf("&_rdr"));
            }

            // Only paths containing a digit are opened; /messages/?ref=x, for instance, ends here
            // with nothing loaded.
            if (path.matches(".*\\d.*")) {
                if (path.contains("/messages/read/?")) { // handle links to /messages/read/?fbid=...&threadid=...
                    // Read links keep their query, and only the host changes with the client:
                    // touch, mbasic or m. Client 4 opens the messenger.com root and drops the
                    // thread.
                    String path1 = path.replace("https://", "").replace("http://", "").replace("m.facebook.com/", "").replace("mbasic.facebook.com/", "").replace("touch.facebook.com/", "");

                    switch (UserPrefs.getMessagingClient(activity)) {
                        case 2:
                            activity.loadPage("https://touch.facebook.com" + path1, "");
                            break;
                        case 3:
                            activity.loadPage("https://mbasic.facebook.com" + path1, "");
                            break;
                        case 4:
                            activity.loadPage("https://www.messenger.com", "");
                            break;
                        case 5:
                            Intent messengerIntent;

                            // The package lookup throws when the package is not installed, which
                            // switches the intent to a market: URI for that package.
                            try {
                                messengerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.messenger.com/t/"));
                                activity.getPackageManager().getPackageInfo("com.facebook.orca", 0);
                            } catch (Exception e) {
                                try {
                                    messengerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca"));
                                } catch (ActivityNotFoundException exception3) {
                                    messengerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                                }
                            }

                            activity.startActivity(messengerIntent);
                            break;
                        default:
                            activity.loadPage("https://m.facebook.com" + path1, "");
                    }
                } else {
                    if (path.contains("?click=_type=buddylist")) {
                        path = path.replace("?click=_type=buddylist", "");
                    }

                    // Leading characters are dropped up to the first digit, and the digit check
                    // above ensures the loop stops. /messages/thread/987?click=_type=buddylist
                    // loses its suffix and becomes 987.
                    while (!Character.isDigit(path.charAt(0))) { //trim off anything until the thread id begins
                        path = path.substring(1);
                    }

                    // Thread ids go to /messages/thread/ on the touch, mbasic or m host, or to /t/
                    // on messenger.com for client 4.
                    switch (UserPrefs.getMessagingClient(activity)) {
                        case 2:
                            activity.loadPage("https://touch.facebook.com/messages/thread/" + path, "");
                            break;
                        case 3:
                            activity.loadPage("https://mbasic.facebook.com/messages/thread/" + path, "");
                            break;
                        case 4:
                            activity.loadPage("https://www.messenger.com/t/" + path, "");
                            break;
                        case 5:
                            Intent messengerIntent;

                            try {
                                messengerIntent = new Intent(Intent.ACTION_VIEW);
                                activity.getPackageManager().getPackageInfo("com.facebook.orca", 0);
                            } catch (Exception e) {
                                try {
                                    messengerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca"));
                                } catch (ActivityNotFoundException exception3) {
                                    messengerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                                }
                            }

                            messengerIntent.setData(Uri.parse("https://www.messenger.com/t/"));
                            activity.startActivity(messengerIntent);
                            break;
                        default:
                            activity.loadPage("https://m.facebook.com/messages/thread/" + path, "");
                    }
                }
            }
        }
    }

    /**
     * Opens the messages screen or, when messages is false, the online-friends page in the chosen
     * client. Clients 5, 6 and 7 launch an installed app by package name, falling back to a
     * market: link and then a web store link. Every other value opens WebViewActivity at the URL
     * picked below. The Boolean is unboxed in the default case, so a null argument would throw
     * there.
     */
    public static void launchMessagesOrChat(Activity activity, Boolean messages) {
        String messagesUrl;
        String chatUrl;

        // Client 4 uses messenger.com for both screens; 3 and 2 use the mbasic and touch hosts,
        // and any other value uses the m host, with a trailing # on each URL.
        if (UserPrefs.getMessagingClient(activity) == 4) {
            messagesUrl = "https://www.messenger.com";
            chatUrl = "https://www.messenger.com";
        } else if (UserPrefs.getMessagingClient(activity) == 3) {
            messagesUrl = "https://mbasic.facebook.com/messages#";
            chatUrl = "https://mbasic.facebook.com/buddylist.php#";
        } else if (UserPrefs.getMessagingClient(activity) == 2) {
            messagesUrl = "https://touch.facebook.com/messages#";
            chatUrl = "https://touch.facebook.com/buddylist.php#";
        } else {
            messagesUrl = "https://m.facebook.com/messages#";
            chatUrl = "https://m.facebook.com/buddylist.php#";
        }

        // Notification scheduling runs before any launch, for every client.
        Helpers.scheduleNotificationsIfEnabled(activity);

        switch (UserPrefs.getMessagingClient(activity)) {
            case 5:
                try {
                    // Any exception from looking up or starting the app's launch intent falls back
                    // to the store listing.
                    Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.facebook.orca");
                    activity.startActivity(LaunchIntent);
                } catch (Exception e1) {
                    Uri uri = Uri.parse("market://details?id=com.facebook.orca");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store activity from staying in the history stack after
                    // the user leaves it.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    try {
                        activity.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e3) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.facebook.orca")));
                    }
                }
                break;
            case 6:
                try {
                    Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.facebook.mlite");
                    activity.startActivity(LaunchIntent);
                } catch (Exception e) {
                    Uri uri = Uri.parse("market://details?id=com.facebook.mlite");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    try {
                        activity.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e1) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.facebook.mlite")));
                    }
                }
                break;
            case 7:

                try {
                    Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.disa");
                    activity.startActivity(LaunchIntent);
                } catch (Exception e1) {
                    Uri uri = Uri.parse("market://details?id=com.disa");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    try {
                        activity.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e3) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.disa")));
                    }
                }
                break;
            default:
                // The messages path clears message notifications and, when both message
                // preferences are on, stores the time messages were opened; the chat path does
                // neither.
                if (messages) {
                    Intent peekIntent = new Intent(activity, WebViewActivity.class);
                    peekIntent.putExtra("url", messagesUrl);
                    peekIntent.putExtra("title", activity.getResources().getString(R.string.action_messages));
                    activity.startActivity(peekIntent);
                    UserPrefs.saveOverridePasswordRequired(activity, false);
                    activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                    Notifications.clearMessages();

                    if (UserPrefs.getIsMessagesEnabled(activity) && UserPrefs.getIsMessagesOptimized(activity)) {
                        UserPrefs.saveLastTimeMessagesOpened(activity);
                    }
                } else {
                    Intent peekIntent = new Intent(activity, WebViewActivity.class);
                    peekIntent.putExtra("url", chatUrl);
                    peekIntent.putExtra("title", activity.getResources().getString(R.string.action_friends_online));
                    activity.startActivity(peekIntent);
                    UserPrefs.saveOverridePasswordRequired(activity, false);
                    activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                }
                break;
        }
    }

    /**
     * Adjusts the WebView's user agent, wide viewport and swipe-to-refresh for the URL about to
     * load, in three tiers. Messaging URLs follow the messaging-client preference, other
     * .facebook.com pages depend on whether they match a fixed list of paths, and any other site
     * gets the WebView's default agent.
     */
    public static void handleMessagingClient(Activity activity, WebSettings webSettings, String url, SwipeRefreshLayout refreshLayout) {
        // messenger.com, facebook.com/messages and buddylist.php URLs are checked before the
        // general .facebook.com case, so they never reach it.
        if (url.contains("messenger.com") || url.contains("facebook.com/messages") || url.contains("buddylist.php")) {
            switch (UserPrefs.getMessagingClient(activity)) {
                case 2:
                    webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1");
                    webSettings.setUseWideViewPort(false);
                    refreshLayout.setEnabled(true);
                    break;
                case 3:
                    webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                    webSettings.setUseWideViewPort(false);
                    refreshLayout.setEnabled(true);
                    break;
                case 4: // swipe to refresh is disabled for messenger.com
                    webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                    webSettings.setUseWideViewPort(false);
                    refreshLayout.setEnabled(false);
                    break;
                default:
                    // On a low resolution device, the default client keeps the stored default
                    // agent with a wide viewport; otherwise it gets the same fixed agent as
                    // clients 3 and 4.
                    if (Helpers.deviceIsLowRes(activity)) {
                        webSettings.setUserAgentString(UserPrefs.getDefaultUserAgent(activity));
                        webSettings.setUseWideViewPort(true);
                        refreshLayout.setEnabled(true);
                    } else {
                        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                        webSettings.setUseWideViewPort(false);
                        refreshLayout.setEnabled(true);
                    }
            }
        } else if (url.contains(".facebook.com")) {
            // Pages in this list get the fixed agent with a normal viewport; any other
            // .facebook.com page uses the stored default agent with a wide viewport.
            if (url.contains("home.php") || url.contains("facebook.com/home.php") || url.contains("facebook.com/friends/center") || url.contains("facebook.com/notifications") || url.contains("facebook.com/settings") || url.contains("soft=requests") || url.contains("soft=notifications") || url.contains("soft=bookmarks")) {
                webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                webSettings.setUseWideViewPort(false);
                refreshLayout.setEnabled(true);
            } else {
                webSettings.setUserAgentString(UserPrefs.getDefaultUserAgent(activity));
                webSettings.setUseWideViewPort(true);
                refreshLayout.setEnabled(true);
            }
        } else {
            // Passing null restores the WebView's built-in user agent; refresh stays enabled for
            // outside sites.
            webSettings.setUserAgentString(null);
            webSettings.setUseWideViewPort(false);
            refreshLayout.setEnabled(true);
        }
    }

    public static String processAlbumUrltoPhotoUrl(String url) {
        String storyId = null;
        String profileId = null;

        // photo= wins over pcb. when both are present.
        if (url.contains("photo=")) {
            String url1 = url.substring(url.indexOf("photo="));
            // Each value runs from its key to the next & or to the end of the URL.
            storyId = url1.split("&")[0].replace("photo=", "");
        } else if (url.contains("pcb.")) {
            String url1 = url.substring(url.indexOf("pcb."));
            storyId = url1.split("&")[0].replace("pcb.", "");
        }

        if (url.contains("profileid=")) {
            String url1 = url.substring(url.indexOf("profileid="));
            profileId = url1.split("&")[0].replace("profileid=", "");
        }

        if (storyId != null && profileId != null) {
            url = "https://m.facebook.com/story.php?story_fbid=" + storyId + "&id=" + profileId;
        }

        return url;
    }

}
