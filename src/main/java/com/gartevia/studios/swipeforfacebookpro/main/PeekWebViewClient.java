/*
 * Drives the in-app browser used by BaseActivity screens and decides where each navigation goes.
 * Page loads reset an injection counter and show the refresh spinner. Resource loads then
 * repeatedly inject styling, hand video streams to the activity and eventually stop the spinner.
 * History updates report photo pages through OnPhotoPageCheck. URL overrides split links between
 * the dialer, mail apps, PhotoActivity, Custom Tabs and the WebView itself. Before launching an
 * in-app screen, the password-override flag is cleared so that the screen's onResume skips the
 * security lock.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.interfaces.OnPhotoPageCheck;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.CSSInjector;

public class PeekWebViewClient extends WebViewClient {

    private final BaseActivity activity;
    private final SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Counts resource loads since the last onPageStarted. It stops growing at 11, so the injection
     * and spinner checks in onLoadResource go quiet for the rest of the page.
     */
    private int timesInjected = 0;
    /**
     * Receives a photo or non-photo verdict on every history update.
     */
    private final OnPhotoPageCheck onPhotoPageCheck;

    public PeekWebViewClient(BaseActivity activity, SwipeRefreshLayout swipeRefreshLayout, OnPhotoPageCheck listener) {
        this.activity = activity;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.onPhotoPageCheck = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Paints the themed background before content arrives, so a blank page takes the app
        // colour instead of the WebView default.
        view.setBackgroundColor(AppCustomizer.getColorBg(activity));
        CSSInjector.injectWhenFinished(view, url);
        // Reset here so every new page gets its own early injection burst in onLoadResource.
        timesInjected = 0;
        // Only cleared by onPageFinished or by the tenth resource load, whichever comes first.
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        // Clearing history here keeps Back from returning to the language settings page.
        if (url.contains("facebook.com/settings/language")) {
            view.clearHistory();
        }

        // A URL counts as a photo page if it has the photo.php query or a /photos/ segment, but
        // not if it carries a ?photoset parameter.
        onPhotoPageCheck.OnPhotoPage((url.contains("facebook.com/photo.php?") || url.contains("/photos/")) && !url.contains("?photoset"));

        // Index 0 is the first entry, so a typeahead result is only redirected after a navigation
        // inside this WebView, never for the page the view was opened with.
        if (view.copyBackForwardList().getCurrentIndex() > 0) {
            if (url.contains("source=typeahead")) {
                Helpers.processSingleClickLinks(activity, view, url);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        if (url.contains("facebook.com")) {
            CSSInjector.injectWhenFinished(view, url);
        }

        // Matches any URL containing "search", except one reached from a search result with
        // ref=search.
        if (url.contains("search") && !url.contains("ref=search")) {
            view.requestFocus();

            // Tries to open the site's search field by clicking its jewel link. If that element is
            // missing, the catch navigates to the mobile search page instead.
            view.loadUrl("javascript:try{document.querySelector('#search_jewel > a').click();}" +
                    "catch(e){window.location.href='https://mobile.facebook.com/search#';}");
            // Stops Back from stepping through the intermediate search navigation.
            view.clearHistory();
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (view.getUrl() != null && view.getUrl().contains(".facebook.com")) {
            // inject css for the first 5 loaded resources, then once more at the 10th
            // as some resources load later
            if (timesInjected < 5 || timesInjected == 10) {

                // Checks use the page URL, not the resource URL. For the count 0..4 and at 10,
                // styling is injected; with the increment below, that is six injections per page.
                CSSInjector.injectWhileLoading(activity, view);
                CSSInjector.injectTheme(activity, view);

                // The comments styling applies only when the screen was opened with the "comments"
                // extra, as PhotoActivity's comments button does.
                if (activity instanceof PeekActivity) {
                    if (activity.getIntent().getBooleanExtra("comments", false)) {
                        CSSInjector.injectForComments(view);
                    }
                }

            }

            if (url.contains("sharer")) {
                CSSInjector.injectWhenFinished(view, url);
            }

            if (url.startsWith("https://video.") || url.contains(".mp4")) {
                // hand the video to the activity and remove the page's video element
                if(url.contains("https://mobile.facebook.com/video_redirect/?src=")){
                    // Strips the redirect prefix so the activity receives the bare video source,
                    // then steps back off the redirect page.
                    url = url.replace("https://mobile.facebook.com/video_redirect/?src=", "");
                    view.goBack();
                }

                activity.onVideo(url);
                // Pauses, empties and removes the first video element so the page does not play
                // the stream alongside the activity's player.
                view.loadUrl("javascript: var elements = document.getElementsByTagName('video'); elements[0].pause(); elements[0].src=\"\"; elements[0].load(); elements[0].parentNode.removeChild(elements[0]);");
            }

        }

        // The tenth resource stops the spinner even if onPageFinished has not fired yet.
        if (timesInjected == 10) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // The counter climbs to 11 and stays there, so neither the ==10 branch nor the <5 branch
        // fires again until the next page start.
        if (timesInjected <= 10) {
            timesInjected++;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Returning true cancels the navigation, so links do nothing while offline.
        if (!Helpers.isNetworkAvailable(activity)) {
            return true;
        }

        // tel: and mailto: are handed to the system dialer and mail apps; returning true keeps the
        // WebView from trying to load them.
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        } else if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        } else if (url.endsWith(".gif") || Uri.parse(url).getHost().endsWith("giphy.com")) {
            // A Giphy page link (no .gif) is rewritten to the direct media URL. For example,
            // ".../gifs/funny-cat-abc123" splits on "-" and keeps the last piece, "abc123".
            if(!url.contains(".gif")){
                final String giphyURL = "http://media.giphy.com/media/%s/giphy.gif";
                if(url.contains("-")){
                    String[] gifID = url.split("-");
                    String gifURL = gifID[gifID.length - 1];
                    url = String.format(giphyURL, gifURL);
                }else if( url.contains("http://giphy.com/gifs/")){
                    // A link with no dash uses everything after the gifs/ prefix as the id.
                    String gifURL = url.replace("http://giphy.com/gifs/", "");
                    url = String.format(giphyURL, gifURL);
                }
            }
            Intent intent = new Intent(activity, PhotoActivity.class);
            intent.putExtra("imageUrl", url);
            intent.putExtra("pageUrl", view.getUrl());
            activity.startActivity(intent);
            // Clearing the override flag lets PhotoActivity open without the lock screen appearing
            // on the way.
            UserPrefs.saveOverridePasswordRequired(activity, false);
            activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
            return true;
        } else if (!Uri.parse(url).getHost().endsWith("facebook.com")
                && !Uri.parse(url).getHost().endsWith("messenger.com")
                && !Uri.parse(url).getHost().endsWith("mobile.facebook.com")
                && !Uri.parse(url).getHost().endsWith("mobile.facebook.com")
                && !Uri.parse(url).getHost().endsWith("www.facebook.com")
                && !Uri.parse(url).getHost().endsWith("h.facebook.com")
                && !Uri.parse(url).getHost().endsWith("l.facebook.com")
                && !Uri.parse(url).getHost().endsWith("0.facebook.com")
                && !Uri.parse(url).getHost().endsWith("zero.facebook.com")
                && !Uri.parse(url).getHost().endsWith("fbcdn.net")
                && !Uri.parse(url).getHost().endsWith("akamaihd.net")
                && !Uri.parse(url).getHost().endsWith("fb.com")
                && !Uri.parse(url).getHost().endsWith("fb.me")
                || url.contains("lsr.php?u=http")
                ) {

            // This branch covers hosts outside the listed domains, plus link-shim URLs wrapping an
            // http target. Returning false lets the WebView load them itself.
            if (UserPrefs.getIsChromeCustomTabsEnabled(activity)) {
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    if (activity instanceof PeekActivity) {
                        // A PeekActivity that is not full screen keeps external pages inside its
                        // own WebView.
                        if (!((PeekActivity) activity).isFullScreen()) {
                            return false;
                        }
                    }

                    Uri uri = Uri.parse(url);
                    CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                    intentBuilder.setToolbarColor(AppCustomizer.getColorPrimary(activity));
                    intentBuilder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.stay);
                    intentBuilder.setExitAnimations(activity, R.anim.stay, R.anim.slide_out_right);
                    intentBuilder.setShowTitle(true);
                    // If the tab fails to launch, the error is only logged, and the activity still
                    // finishes below.
                    try {
                        intentBuilder.build().launchUrl(activity, uri);
                        UserPrefs.saveOverridePasswordRequired(activity, false);
                    } catch (Exception e) {
                        Log.e("shouldOverrideUrlLoad", "" + e.getMessage());
                        e.printStackTrace();
                    }

                    // This activity finishes so that closing the tab returns to the screen beneath
                    // it.
                    activity.finish();
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (url.contains("jpg")) {
            // Images on the site's own hosts open in PhotoActivity, carrying the current page URL
            // so it can offer comments.
            Intent intent = new Intent(activity, PhotoActivity.class);
            intent.putExtra("imageUrl", url);
            intent.putExtra("pageUrl", view.getUrl());
            activity.startActivity(intent);
            UserPrefs.saveOverridePasswordRequired(activity, false);
            activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
            return true;
        }
        // For all other on-site URLs, the WebView loads the page after the messaging helper has
        // seen the URL.
        Helpers.handleMessagingClient(activity, view.getSettings(), url, swipeRefreshLayout);
        return false;
    }
}
