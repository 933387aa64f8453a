/*
 * Manages page loads for a chat-head messages WebView. From onPageStarted, the page stays hidden
 * behind a refreshing SwipeRefreshLayout until the eleventh resource loads or onPageFinished runs,
 * and chat-head and theme CSS are injected along the way. Thread links become chat heads, and
 * other links go to UrlRouter. resourceLoadCount and pageLoaded track the current page and are
 * reset in onPageStarted.
 */
package com.gartevia.studios.swipeforfacebook.views.ChatHeads;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.ChatHeadController;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.arrangement.ChatHeadEvent;
import com.gartevia.studios.swipeforfacebook.webview.PageScripts;

public class ChatHeadWebViewClient extends WebViewClient {

    private final ChatHeadService service;
    private final ChatHeadController controller;
    private final WebView webView;
    private final SwipeRefreshLayout refreshLayout;
    private final String accountId;
    private int resourceLoadCount = 0;
    private boolean pageLoaded = false;

    public ChatHeadWebViewClient(ChatHeadService service, ChatHeadController controller, WebView webView, SwipeRefreshLayout refreshLayout) {
        super();
        this.service = service;
        this.controller = controller;
        this.webView = webView;
        this.refreshLayout = refreshLayout;
        accountId = UserPrefs2.getUserId(service);
    }

    /**
     * Returns shouldOverrideUrlLoading's answer, where true stops the WebView from loading the
     * URL. Thread links after the page has loaded open a chat head keyed by the URL and are
     * blocked. Earlier thread links load normally, except a send_success redirect, which is undone
     * with goBack. Other "messages" URLs load, and every other URL is blocked.
     */
    private boolean handleUrl(String url) {
        if (url.contains("messages")) {
            /// We clicked on a chat from the home page, or got a redirect after sending a message
            if (url.contains("messages/read/") || url.contains("messages/thread/")) { // Check if we can process the URL
                if (controller == null || !pageLoaded) {
                    // These flags here are to catch messages send redirect after sending a message
                    if (url.contains("request_type=send_success")) {
                        webView.goBack();
                        return true;
                    } else {
                        return false;
                    }
                }
                controller.addChatHead(url, false, true, null);
                controller.bringToFront(controller.findChatHeadByKey(url + ""));
            } else {
                return false;
            }
        } else {
            // Without a controller, non-message links are blocked and nothing else happens.
            if (controller != null) {
                // Links to .jpg images leave the arrangement unchanged; the 500 ms delay lets any
                // arrangement change start before UrlRouter opens the link.
                if (!url.contains(".jpg"))
                    controller.setArrangement(ChatHeadEvent.class, (Bundle) null);
                webView.postDelayed(() -> UrlRouter.openUrl(service, url), 500);

                if (url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png"))
                    webView.goBack();
            }
        }
        return true;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        // Resets the user agent from the service config after every history update.
        view.getSettings().setUserAgentString(service.remoteConfig.getString("user_agent_fb_messages"));
    }

    @Override
    public void onLoadResource(WebView wV, String url) {
        if (wV.getUrl() != null && wV.getUrl().contains(".facebook.com")) {
            // Only update CSS for the first few resources
            if (resourceLoadCount < 5 || resourceLoadCount == 10) {

                PageScripts.injectChatHeadCss(service, wV);
                PageScripts.injectThemeCss(service, wV);
                if (resourceLoadCount == 10) {
                    PageScripts.runChatHeadClickListener(service, wV);
                    PageScripts.sendHtmlToPage(wV, accountId);
                }
            }
        }
        // The counter stops at 11, so the count-10 reveal runs at most once per page.
        if (resourceLoadCount <= 10) {
            if (resourceLoadCount == 10) {
                refreshLayout.setBackground(null);
                wV.setBackground(null);
                wV.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
            }
            resourceLoadCount++;
        }

        // getProgress runs from 0 to 100. The first resource seen after passing 70 sends the HTML
        // and, on the messages home page, grabs the thread list; pageLoaded stops this from
        // repeating until the next page starts.
        if (!pageLoaded && wV.getProgress() > 70) {
            PageScripts.sendHtmlToPage(wV, accountId);
            if (UrlRouter.isMessagesHome(wV.getUrl()))
                PageScripts.grabThreadList(wV);
            pageLoaded = true;
        }
    }

    @Override
    public void onPageCommitVisible(WebView wV, String url) {
        super.onPageCommitVisible(wV, url);

        if (url.contains("facebook.com")) {
            PageScripts.injectChatHeadCss(service, wV);
            wV.scrollTo(0, 0);
        }
    }

    @Override
    public void onPageFinished(WebView wV, String url) {
        if (url.contains("facebook.com")) {
            PageScripts.injectPageCss(wV, url);
            PageScripts.runChatHeadClickListener(service, wV);
            if (url.contains("messages/read") || url.contains("messages/thread")) {
                if (!url.contains("cid.g"))
                    PageScripts.sendHtmlToPage(wV, accountId);
            }
        }

        // Reveals the page even when it loaded fewer than 11 resources, and marks it loaded so
        // thread links become chat heads.
        pageLoaded = true;
        refreshLayout.setBackground(null);
        wV.setBackground(null);
        wV.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onPageStarted(WebView wV, String url, Bitmap favicon) {
        super.onPageStarted(wV, url, favicon);

        // Hides the WebView and restarts the per-page counters so the reveal logic runs again for
        // the new page.
        pageLoaded = false;
        refreshLayout.setBackgroundColor(ThemeColors.getDividerColor(service));
        wV.setVisibility(View.GONE);
        resourceLoadCount = 0;
        refreshLayout.setRefreshing(true);
    }

    /**
     * The request-based overload exists only from API 24; both overloads share handleUrl.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView wV, WebResourceRequest wRR) {
        return handleUrl(wRR.getUrl().toString());
    }

    @Override
    @Deprecated
    public boolean shouldOverrideUrlLoading(WebView wV, String url) {
        return handleUrl(url);
    }


}
