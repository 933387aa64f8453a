/*
 * Shows one mobile-site page, given by the "url" intent extra, in a NestedWebView inside a
 * pull-to-refresh layout, with the shared toolbar cut down to bookmark and open-in-browser
 * actions. onCreate applies the theme before the base setup, then loadInitialUrl normalizes the
 * URL and loads it; that step dereferences webView, so initViews must have built it first. Link,
 * photo and video callbacks from the page go through BrowserUtils, and the toolbar actions work on
 * the web view's current URL, falling back to pageUrl. The lifecycle either pauses the web view or
 * tears it down when finishing, and keeps the SettingsPrefs foreground flag in step.
 */
package com.gartevia.studios.swipeforfacebookpro.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.callbacks.ActionCallbacks;
import com.gartevia.studios.swipeforfacebookpro.callbacks.ContentCallbacks;
import com.gartevia.studios.swipeforfacebookpro.callbacks.HtmlBridge;
import com.gartevia.studios.swipeforfacebookpro.models.Bookmark;
import com.gartevia.studios.swipeforfacebookpro.preferences.BookmarkStore;
import com.gartevia.studios.swipeforfacebookpro.preferences.SettingsPrefs;
import com.gartevia.studios.swipeforfacebookpro.utils.ActionHelper;
import com.gartevia.studios.swipeforfacebookpro.utils.BrowserUtils;
import com.gartevia.studios.swipeforfacebookpro.utils.ThemeHelper;
import com.gartevia.studios.swipeforfacebookpro.views.NestedWebView;
import com.gartevia.studios.swipeforfacebookpro.webclients.PageWebViewClient;
import com.jude.swipbackhelper.SwipeBackHelper;

import java.util.ArrayList;

public class WebViewActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ContentCallbacks, ActionCallbacks {
    /**
     * Normalized starting URL, used as a fallback wherever webView.getUrl() is null.
     */
    public String pageUrl = null;
    private boolean pendingSwipe = false;
    /**
     * True from onPause until onResume, and for 400 ms after markPausedBriefly.
     */
    public boolean paused;
    public NestedWebView webView;
    public WebSettings webSettings;
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the views are built with it.
        ThemeHelper.applyTheme(this);

        super.onCreate(savedInstanceState);

        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this).setSwipeEdgePercent(0.15f);

        g().a(true);

        loadInitialUrl();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        Intent i = getIntent();
        // An explicit "title" extra wins; otherwise the page title is used. A messages or
        // messenger.com URL switches on messages mode.
        if (i.getStringExtra("title") != null) {
            onTitleProvided();
        } else {
            setTitleFromPage(true);
        }
        if (i.getStringExtra("url") != null
                && (i.getStringExtra("url").contains("/messages") || i.getStringExtra("url").contains("messenger.com"))) {
            setMessagesMode(true);

            if (SettingsPrefs.isMessengerLaunchEnabled(this) && SettingsPrefs.isMessengerLaunchPending(this)) {
                // The pending flag is cleared before Messenger starts, so the launch happens once
                // per pending request.
                SettingsPrefs.clearMessengerLaunchPending(this);
                ActionHelper.startMessenger(this);
            }
        }
        return true;
    }

    @Override
    public void initViews() {
        super.initViews();
        refreshLayout = findViewById(R.id.swipeRefresh);
        refreshLayout.setColorSchemeColors(ThemeHelper.getAccentColor(this));
        refreshLayout.setOnRefreshListener(this);

        // Built in code and added to the refresh layout so that pull-to-refresh wraps the page.
        webView = new NestedWebView(this);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        refreshLayout.addView(webView);

        // Various settings
        webSettings = webView.getSettings();
        ActionHelper.applyWebSettings(this, webSettings);

        webView.setWebViewClient(new PageWebViewClient(this, refreshLayout));
        webView.setWebChromeClient(new BaseActivity.ChromeClient(webView));
        // Exposed to page scripts under the name "HTML".
        webView.addJavascriptInterface(new HtmlBridge(this), "HTML");

        /* link long press */
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // While the view is being dragged the long press is consumed and ignored;
                // otherwise BrowserUtils decides whether it is handled.
                return webView.isDragging || BrowserUtils.handleLongClick(WebViewActivity.this, webView);
            }
        });
    }

    @Override
    public void setupToolbarActions() {
        super.setupToolbarActions();
        findViewById(R.id.action_me).setVisibility(View.GONE);
        findViewById(R.id.action_pokes).setVisibility(View.GONE);
        findViewById(R.id.action_chat).setVisibility(View.GONE);
        findViewById(R.id.action_settings).setVisibility(View.GONE);
        findViewById(R.id.action_bookmark_add).setVisibility(View.VISIBLE);
        findViewById(R.id.action_bookmark_add).setOnClickListener(actionClickListener);
        findViewById(R.id.action_open_browser).setVisibility(View.VISIBLE);
        findViewById(R.id.action_open_browser).setOnClickListener(actionClickListener);
    }

    private void loadInitialUrl() { // load the content
        Intent i = getIntent();

        if (i.getStringExtra("title") != null) {
            setToolbarTitle(i.getStringExtra("title"));
        }

        pageUrl = i.getStringExtra("url");

        // load URL into webview
        if (pageUrl != null) {
            // Anything starting with "http", "https" included, is kept as given.
            if (!pageUrl.startsWith("http"))
                pageUrl = "https://m.facebook.com" + pageUrl;

            pageUrl = BrowserUtils.cleanUrl(pageUrl);

            if (pageUrl.contains("?ref=bookmarks")) {
                pageUrl = pageUrl.substring(0, pageUrl.indexOf("?ref=bookmarks"));
            } else if (pageUrl.contains("&ref=bookmarks")) {
                pageUrl = pageUrl.substring(0, pageUrl.indexOf("&ref=bookmarks"));
            } else if (pageUrl.contains("?ref_type=bookmark")) {
                pageUrl = pageUrl.substring(0, pageUrl.indexOf("?ref_type=bookmark"));
            }

            BrowserUtils.applyUrlSettings(WebViewActivity.this, webView.getSettings(), pageUrl);
            webView.loadUrl(pageUrl);
        } else {
            // With no URL there is nothing to show, so the activity closes at once.
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
    }

    @Override
    public void lockRefresh() {
        super.lockRefresh();
        refreshLayout.setEnabled(false);
    }

    @Override
    public void unlockRefresh() {
        super.unlockRefresh();
        refreshLayout.setEnabled(true);
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();

        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        paused = true;
        // A finishing pause blanks the page, clears history and cache, and destroys the web view,
        // which must not be used after this. A plain pause only stops timers; pauseTimers applies
        // to every WebView in the process.
        if (WebViewActivity.this.isFinishing()) {
            if (webView != null) {
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.clearCache(true);
                webView.removeAllViews();
                webView.destroy();
            }
            SettingsPrefs.setAppInForeground(this, false);
        } else { // not finishing: only pause the page so it can resume as it was
            if (webView != null) {
                webView.pauseTimers();
                webView.onPause();
            }
        }
        super.onPause();
    }

    @Override
    public void onReloadRequested() {
        super.onReloadRequested();
        reloadPage();
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible overlay, then walks the web history with a one-second
        // refresh spinner as feedback, and only then closes the activity.
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            hideOverlay(true);
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
            refreshLayout.setRefreshing(true);
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            }, 1000);
        } else {
            closeActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow clears both flags and returns to the existing MainActivity with
        // CLEAR_TOP.
        if (item.getItemId() == android.R.id.home) {
            SettingsPrefs.setAppInForeground(WebViewActivity.this, false);
            SettingsPrefs.setInAppNavigation(WebViewActivity.this, false);

            // go back to the main activity
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void closeActivity() {
        SettingsPrefs.setAppInForeground(WebViewActivity.this, false);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
    }

    @Override
    public void onRefresh() {
        reloadPage();
    }

    @Override
    public void onTitleReceived(String title) {
        super.onTitleReceived(title);
        setToolbarTitle(title);
    }

    @Override
    public void applyWebViewStyle() {
        ActionHelper.applyPageStyle(this, webView, refreshLayout);
        super.applyWebViewStyle();
    }

    @Override
    public void OnHtmlReceived(String html) {
    }

    @Override
    public void OnLinkClicked(String url) {
        // Relative links are detected by the missing "://", unlike loadInitialUrl's "http" check.
        // Posting the load runs it on the view's thread, whatever thread delivered the callback.
        if (url != null && !url.isEmpty()) {
            url = BrowserUtils.cleanUrl(url);

            if (!url.contains("://"))
                url = "https://m.facebook.com" + url;

            if (!BrowserUtils.interceptUrl(WebViewActivity.this, webView, url)) {
                final String finalUrl = url;
                webView.post(new Runnable() {
                    public void run() {
                        webView.loadUrl(finalUrl);
                    }
                });
            }
        }
    }

    @Override
    public void OnPhotoClicked(String url) {
        if (url != null && !url.isEmpty())
            BrowserUtils.openPhoto(WebViewActivity.this, webView, url);
    }

    @Override
    public void OnVideoClicked(String link) {
        if (link != null && !link.isEmpty())
            BrowserUtils.openVideo(WebViewActivity.this, link);
    }

    @Override
    public void handleCurrentUrl() {
        // A message-thread URL first triggers back navigation, and handleUrl still runs for it
        // afterwards.
        if (webView != null && webView.getUrl() != null) {
            if (webView.getUrl().contains("messages/read/") || webView.getUrl().contains("messages/thread/"))
                onBackPressed();

            handleUrl(webView.getUrl());
        } else if (pageUrl != null) {
            if (pageUrl.contains("messages/read/") || pageUrl.contains("messages/thread/"))
                onBackPressed();

            handleUrl(pageUrl);
        }
    }

    @Override
    public void OnMessagePossible(boolean messagePossible, String messageRecipientId) {

    }

    @Override
    public void scrollToTop() {
        if (webView != null)
            ActionHelper.scrollToTop(webView);
    }

    @Override
    public void shareOnFacebook() {
        // Builds the sharer URL from the web view's current URL, so webView must be non-null here.
        openSharePage("https://www.facebook.com/sharer.php?u=" + Uri.encode(webView.getUrl()));
    }

    @Override
    public void reloadPage() {
        webView.reload();
    }

    @Override
    public void shareUrl() {
        if (webView != null && webView.getUrl() != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
            startActivity(Intent.createChooser(share, WebViewActivity.this.getResources().getString(R.string.context_share)));
        }
    }

    @Override
    public void copyUrl() {
        // Copies the live URL, else pageUrl, else an empty string.
        String urlToCopy = webView != null && webView.getUrl() != null ? webView.getUrl() : pageUrl != null ? pageUrl : "";
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Page URL", urlToCopy);
        clipboardManager.setPrimaryClip(clip);
        Toast.makeText(WebViewActivity.this, this.getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updateNavigationButtons() {
        super.updateNavigationButtons();
        // Full opacity when there is forward history or a stored forwardUrl; dimmed to 0.25
        // otherwise.
        if ((webView != null && webView.canGoForward()) || forwardUrl != null) {
            findViewById(R.id.action_forward).setAlpha(1f);
        } else {
            findViewById(R.id.action_forward).setAlpha(0.25f);
        }
    }

    @Override
    public void goForward() {
        // History comes first; with none, the stored forwardUrl goes through interceptUrl.
        if (webView.canGoForward()) {
            webView.goForward();
        } else {
            BrowserUtils.interceptUrl(WebViewActivity.this, webView, forwardUrl);
        }
    }

    @Override
    public void openInBrowser() {
        if (webView != null && webView.getUrl() != null) {
            Intent openInOtherBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
            try {
                startActivity(openInOtherBrowser);
            } catch (ActivityNotFoundException anfe) {
                Log.e("photoActivity", "" + anfe.getMessage());
                anfe.printStackTrace();
            }
        }
    }

    @Override
    public void addBookmark() {
        // Appends the page's current title and URL to the stored list without checking for
        // duplicates, then saves the whole list.
        super.addBookmark();
        // save url to bookmarks
        ArrayList<Bookmark> current = BookmarkStore.getBookmarks(WebViewActivity.this);
        Bookmark newBookmark = new Bookmark();
        newBookmark.setTitle(webView.getTitle());
        newBookmark.setUrl(webView.getUrl());
        current.add(newBookmark);
        BookmarkStore.saveBookmarks(WebViewActivity.this, current);
        Toast.makeText(WebViewActivity.this, new String(Character.toChars(0x1F516)) + " " + newBookmark.getTitle(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Each call posts its own reset, so with overlapping calls the flag clears 400 ms after the
     * first one.
     */
    public void markPausedBriefly() {
        paused = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                paused = false;
            }
        }, 400);
    }
}
