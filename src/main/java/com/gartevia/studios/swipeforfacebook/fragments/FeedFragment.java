/*
 * Hosts the mobile Facebook news feed in a WebView inside a pull-to-refresh layout, and serves as
 * the page's JavaScript bridge listener. onActivityCreated builds the WebView, wires its clients,
 * the "HTML" bridge, scroll tracking and long-click handling, then loads the home feed if the
 * network is up. Page scripts call back into the ComposerListener methods: OnHtmlReceived parses
 * the page for badge counts and the user ID, and the click callbacks route links, photos and
 * videos through UrlRouter. The fields homeUrl, scrollY and urlLoaded are shared between the
 * lifecycle callbacks and the public navigation methods the activity calls (back press, reload,
 * script injection).
 */
package com.gartevia.studios.swipeforfacebook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartevia.studios.swipeforfacebook.activities.BaseActivity;
import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.jsbridge.ComposerBridge;
import com.gartevia.studios.swipeforfacebook.jsbridge.ComposerListener;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.theme.ThemeUtils;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.views.HorizontalWebView;
import com.gartevia.studios.swipeforfacebook.views.NestedWebView;
import com.gartevia.studios.swipeforfacebook.webview.FacebookWebViewClient2;
import com.gartevia.studios.swipeforfacebook.webview.PageScripts;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class FeedFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        ComposerListener, View.OnClickListener {

    // Instance data
    private MainActivity activity;
    private FacebookWebViewClient2 webViewClient;
    private HorizontalWebView webView;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;

    /**
     * Placeholder until onActivityCreated, loadHome or onResume replaces it with the sk=h_nor (top
     * feed preferred) or sk=h_chr variant.
     */
    private String homeUrl = "https://m.facebook.com/home.php";
    /**
     * Last offset reported by the scroll callback; handleBackPress and reloadHome treat anything
     * above 10 as "scrolled away from the top".
     */
    private int scrollY = 0;
    /**
     * Set once a load has been issued, so onResume loads the feed only if creation skipped it for
     * lack of network.
     */
    private boolean urlLoaded = false;
    /**
     * Refreshed in onResume; when false OnHtmlReceived leaves the message count null.
     */
    private boolean messagesEnabled = true;

    public static FeedFragment newInstance() {
        return new FeedFragment();
    }

    // ComposerListener callbacks

    @Override
    public void IsTextAreaSelected(boolean close) {
        // Bridge callbacks can arrive off the UI thread, so the view change is posted to it.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Pull-to-refresh is disabled while the flag is true so a drag inside the text
                    // area does not trigger a reload.
                    refreshLayout.setEnabled(!close);
                }
            });
        }
    }

    @Override
    public void OnHtmlReceived(String html) {
        if (html == null || html.isEmpty()) return;

        long startTime = System.currentTimeMillis();
        // The first element matching each selector yields that badge's text; a missing element
        // leaves its count null.
        Document doc = Jsoup.parse(html);

        String notifCountText = null;
        Element notifElement = doc.select("#notifications_jewel ._59tg").first();
        if (notifElement != null) notifCountText = notifElement.text();

        String friendsCountText = null;
        Element friendsElement = doc.select("#requests_jewel ._59tg").first();
        if (friendsElement != null) friendsCountText = friendsElement.text();

        String msgCountText = null;
        Element msgElement = doc.select("#messages_jewel ._59tg").first();
        // The message count is taken only when messagesEnabled is true.
        if (msgElement != null && messagesEnabled) msgCountText = msgElement.text();

        if (activity != null) {
            // Final copies let the Runnable capture the values; the update itself must run on the
            // UI thread.
            final String notifCount = notifCountText;
            final String requestCount = friendsCountText;
            final String msgCount = msgCountText;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-checked because the fragment can detach between posting and running.
                    if (activity != null) {
                        try {
                            activity.updateBadgeCounts(notifCount, requestCount, msgCount);
                        } catch (Exception ex) {
                            Log.e("onHtmlReceived", ex.toString());
                        }
                    }
                }
            });
        }

        // Extract the user ID from the page HTML
        if (webViewClient != null && webViewClient.userId == null) {
            // The first key found, in this order, is used; the value after it is carved out by the
            // steps below.
            String user_id_string = null;

            if (html.contains("USER_ID")) {
                user_id_string = "USER_ID";
            } else if (html.contains("user_id")) {
                user_id_string = "user_id";
            } else if (html.contains("ACCOUNT_ID")) {
                user_id_string = "ACCOUNT_ID";
            } else if (html.contains("account_id")) {
                user_id_string = "account_id";
            }

            if (user_id_string != null) {
                // Worked example: for html containing USER_ID":"12345","NAME":"x"}, the substring
                // starts at USER_ID; removing every USER_ID leaves ":"12345","NAME":"x"}; cutting
                // at } gives ":"12345","NAME":"x"; removing every ":" gives 12345","NAME"x";
                // cutting at the first quote gives 12345.
                String sub = html.substring(html.indexOf(user_id_string));
                sub = sub.replace(user_id_string, "");
                if (sub.contains("}")) sub = sub.substring(0, sub.indexOf("}"));
                if (sub.contains("]")) sub = sub.substring(0, sub.indexOf("]"));
                if (sub.contains("\":\"")) sub = sub.replace("\":\"", "");
                // Leading characters are stripped only when a digit exists, which guarantees the
                // loop stops on one.
                if (sub.matches(".*\\d.*")) {
                    while (!Character.isDigit(sub.charAt(0))) {
                        sub = sub.substring(1);
                    }
                }
                if (sub.contains("\"")) sub = sub.substring(0, sub.indexOf("\""));
                if (sub.contains(",")) sub = sub.substring(0, sub.indexOf(","));
                // An empty or "0" result is discarded so the next HTML delivery tries again, since
                // extraction only runs while userId is null.
                if (!sub.isEmpty() && !sub.equals("0")) {
                    webViewClient.userId = sub;
                    UserPrefs2.setUserId(activity, sub);
                }
            }
        }
    }

    @Override
    public void OnLinkClicked(String url) {
        if (url == null || url.isEmpty()) return;

        url = UrlRouter.toMobileUrl(url);

        // Non-intent links arrive as paths, so the mobile host is prepended; intent URLs are used
        // unchanged.
        final String finalUrl = UrlRouter.isIntentUrl(url)
                ? url
                : "https://m.facebook.com" + url;

        // When UrlRouter does not take the link, it is loaded in this WebView, posted so loadUrl
        // runs on the view's thread.
        if (!UrlRouter.handleUrlLoading(activity, webView, finalUrl)) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(finalUrl);
                }
            });
        }
    }

    @Override
    public void OnPhotoClicked(String url) {
        if (url == null || url.isEmpty()) return;
        UrlRouter.handleJsMessage(activity, webView, url);
    }

    @Override
    public void OnVideoClicked(String videoUrl) {
        if (videoUrl == null || videoUrl.isEmpty()) return;
        UrlRouter.handleVideoMessage(activity, videoUrl);
    }

    @Override
    public void OnMessageSent(String msg) {
    }

    // Public API

    public void resetWebView() {
        Helpers.scrollToTop(webView);
    }

    public void goBackOrHome() {
        // Nothing is done until the WebView exists and has a URL.
        if (webView == null || webView.getUrl() == null) {
            return;
        }
        // Only pages whose URL contains "soft=" are left: back one step if history allows,
        // otherwise the home feed.
        if (webView.getUrl().contains("soft=")) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            webView.loadUrl(homeUrl);
                        }
                    }
                }
            });
        }
    }

    public void loadHome() {
        // When there is no network the spinner is stopped and nothing is loaded.
        if (!Helpers.checkNetworkAndRetry(activity)) {
            refreshLayout.setRefreshing(false);
            return;
        }
        homeUrl = Preferences.isTopFeedPreferred(activity) ?
                "https://m.facebook.com/home.php?sk=h_nor" : "https://m.facebook.com/home.php?sk=h_chr";
        webView.loadUrl(homeUrl);
        urlLoaded = true;
    }

    /**
     * If touching the WebView throws, for instance before onActivityCreated has created it,
     * homeUrl is returned instead.
     */
    public String getCurrentUrl() {
        try {
            return webView.getUrl();
        } catch (Exception e) {
            return homeUrl;
        }
    }

    /**
     * Handle back press. Returns true if consumed.
     */
    public Boolean handleBackPress() {
        if (webView.canGoBack()) {
            // Any of the three home feed URLs counts as home, so back on the feed scrolls up
            // rather than navigating.
            if ((webView.getUrl() != null && webView.getUrl().
                    endsWith("facebook.com/home.php?sk=h_nor"))
                    || (webView.getUrl() != null && webView.getUrl().
                    endsWith("https://m.facebook.com/home.php?sk=h_chr"))
                    || (webView.getUrl() != null && webView.getUrl().
                    endsWith("https://m.facebook.com/home.php"))) {
                // Scrolled more than 10 px: expand the app bar, scroll up and consume; at the top,
                // return false so the activity handles back.
                if (scrollY > 10) {
                    if (activity != null) {
                        activity.appBar.setExpanded(true, true);
                    }
                    Helpers.scrollToTop(webView);
                    return true;
                } else {
                    return false;
                }
            } else {
                // Going back shows the refresh spinner for a fixed 1000 ms as visual feedback,
                // whether or not the page has finished loading.
                webView.goBack();
                refreshLayout.setEnabled(true);
                refreshLayout.setRefreshing(true);
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 1000);
                return true;
            }
        } else {
            // With no history the same scroll-up-or-release rule applies to any page.
            if (scrollY > 10) {
                if (activity != null) {
                    activity.appBar.setExpanded(true, true);
                }
                Helpers.scrollToTop(webView);
                return true;
            } else {
                return false;
            }
        }
    }

    public void onHidden() {
    }

    public void injectScripts() {
        if (webView == null || webView.getUrl() == null) {
            return;
        }
        // The jewel navigation script runs only on home.php pages, once immediately and again 1000
        // ms later; the delayed run is skipped if the activity or WebView is gone.
        if (webView.getUrl().contains("home.php")) {
            PageScripts.grabJewelNav(webView);
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isDestroyed() && webView != null) {
                        PageScripts.grabJewelNav(webView);
                    }
                }
            }, 1000);
        }
    }

    public void reloadHome() {
        // A scrolled feed is scrolled to the top instead of reloaded; only at the top does a fresh
        // home load happen.
        if (scrollY > 10) {
            resetWebView();
        } else {
            if (!Helpers.checkNetworkAndRetry(activity)) {
                refreshLayout.setRefreshing(false);
                return;
            }
            // The WebView is hidden before loading, the same way onActivityCreated starts it.
            webView.setVisibility(View.INVISIBLE);
            webView.loadUrl(homeUrl);
            urlLoaded = true;
        }
    }

    public void applyPreferences() {
        // Theming is skipped once the activity is destroyed.
        if (activity != null && !activity.isDestroyed()) {
            ThemeUtils.setRefreshColor(activity, refreshLayout);
            Helpers.themeWebView(activity, webView, refreshLayout);
        }
    }

    @Override
    public void onClick(View view) {
    }

    // Lifecycle

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // SwipeRefreshLayout from the layout; the WebView is inserted into it
        refreshLayout = rootView.findViewById(R.id.refresh_feed);
        refreshLayout.setOnRefreshListener(this);

        // Computed here so the first load below uses the user's current feed-order preference.
        homeUrl = Preferences.isTopFeedPreferred(activity) ?
                "https://m.facebook.com/home.php?sk=h_nor" : "https://m.facebook.com/home.php?sk=h_chr";

        // WebView — created programmatically, child of SwipeRefreshLayout
        webView = new HorizontalWebView(activity);
        webView.setActivity((MainActivity) getActivity());
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setClipToPadding(false);
        refreshLayout.addView(webView);

        // Configure WebView
        webView.getSettings().setUserAgentString(activity.remoteConfig.getString("user_agent_browse"));
        Helpers.configureWebSettings(activity, webView.getSettings());
        Helpers.attachDownloadListener(activity, webView);

        // WebViewClient
        webViewClient = new FacebookWebViewClient2(activity, refreshLayout);
        webView.setWebViewClient(webViewClient);

        // WebChromeClient
        if (activity != null) {
            webView.setWebChromeClient(activity.wrapWebView(webView));
        }

        // JS bridge
        webView.addJavascriptInterface(new ComposerBridge(this), "HTML");

        // Scroll tracking
        webView.setOnScrollChangedCallback(new NestedWebView.ScrollListener() {
            @Override
            public void onScrollChanged(int scrollY, int oldScrollY) {
                // Stores the previous offset, which the 10 px checks in handleBackPress and
                // reloadHome read.
                FeedFragment.this.scrollY = oldScrollY;
            }
        });

        // Long click
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // While the view's longClickDisabled flag is set the long click is consumed
                // without action; otherwise UrlRouter decides from the hit-test result.
                if (webView.longClickDisabled) return true;
                return UrlRouter.handleHitTest(activity, webView);
            }
        });

        // Load if network available
        webView.setVisibility(View.INVISIBLE);
        if (Helpers.isNetworkAvailable(activity)) {
            webView.loadUrl(homeUrl);
            urlLoaded = true;
        }

        ThemeUtils.setRefreshColor(activity, refreshLayout);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onActivityCreated, so activity is set for them; the
        // cast throws if the host is not MainActivity.
        activity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if ("9.0.1".toLowerCase().contains("debug")) {
            UserPrefs2.clearDebugUrls(getActivity());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feed, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Loading a blank page and clearing history and cache before destroy releases the
            // feed's page state together with the view.
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (webView != null) {
            // Pausing the WebView stops its page activity while the fragment is not in the
            // foreground.
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRefresh() {
        if (!Helpers.checkNetworkAndRetry(activity)) {
            refreshLayout.setRefreshing(false);
            return;
        }
        // Resetting scrollY makes the next back press or reloadHome treat the page as at the top;
        // reload re-requests the current page, not necessarily home.
        scrollY = 0;
        webView.reload();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
            // First resume after a creation without network performs the deferred home load; later
            // resumes re-inject page styling and apply goBackOrHome.
            if (!urlLoaded) {
                webView.loadUrl(homeUrl);
                urlLoaded = true;
            } else {
                PageScripts.injectPageStyle((BaseActivity) getActivity(), webView);
                goBackOrHome();
            }
        }

        // Recomputed after the load above, so a changed feed-order preference takes effect on the
        // next home load.
        homeUrl = Preferences.isTopFeedPreferred(activity) ?
                "https://m.facebook.com/home.php?sk=h_nor" : "https://m.facebook.com/home.php?sk=h_chr";
        // Message badge counts are kept only when the messaging client setting is below 3.
        messagesEnabled = Preferences.getUserMessagingClient(activity) < 3;
    }
}
