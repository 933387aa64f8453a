/*
 * Shows one page, given by the "url" intent extra, in a NestedWebView, and finishes at once when
 * no URL is given. handleIntents turns relative paths into mobile-site URLs. For message links it
 * rewrites the URL to match the saved messaging client, or hands the link to an outside app. The
 * overridden setUpContentView and prepareWebView set up the buttons, web settings and web client.
 * Toolbar, overflow menu and floating-button callbacks then act on the loaded page. exit() and the
 * swipe-to-close listener both blank the page, clear the cache and reset the override-password
 * flag.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.interfaces.OnPhotoPageCheck;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.Bookmark;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.ImageJavascriptInterfaces;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.NestedWebView;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;

import java.util.ArrayList;

/**
 * Implements OnPhotoPageCheck, whose OnPhotoPage shows or hides the image buttons, and
 * OnRefreshListener, whose pull gesture calls onReload.
 */
public class WebViewActivity extends BaseActivity implements OnPhotoPageCheck,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Starts disabled in prepareWebView; onKeyBoardHidden turns it on and onKeyBoardShown turns it
     * off again.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Holds the full-image and download buttons; visible only after OnPhotoPage(true).
     */
    private RelativeLayout imageExtrasFABHolder;
    private boolean albumImage = false;
    public NestedWebView webView;
    public FrameLayout webViewHolder;
    public WebSettings webSettings;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Applied before super.onCreate, so the theme is in place before the superclass creates
        // any views.
        AppCustomizer.setWebThemeAndLayout(WebViewActivity.this);

        super.onCreate(savedInstanceState);
        SwipeBackHelper.onCreate(this);
        // The page fades as it is dragged: at 40% of the way, alpha is 1.0 - 0.4 = 0.6.
        SwipeBackHelper.getCurrentPage(this)
                .addListener(new SwipeListener() {
                    @Override
                    public void onScroll(float percent, int px) {
                        rootView.setAlpha(1.0f - percent);
                    }

                    @Override
                    public void onEdgeTouch() {
                    }

                    @Override
                    public void onScrollToClose() {
                        // A completed swipe-close does what exit() does, except for finish() and
                        // the transition.
                        webView.loadUrl("about:blank");
                        webView.clearCache(true);
                        UserPrefs.saveOverridePasswordRequired(WebViewActivity.this,
                                false);
                    }
                });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        handleIntents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Intent i = getIntent();
        // A "title" extra removes the toolbar items; otherwise the share toolbar is shown. The
        // messages check reads the raw extra, before handleIntents adds any host.
        if (i.getStringExtra("title") != null) {
            removeToolbarItems();
        } else {
            toggleShareToolbar(true);
        }

        if (i.getStringExtra("url") != null
                && i.getStringExtra("url").contains("/messages"))
            toggleMessagesToolbar(true);

        return true;
    }

    @Override
    public void prepareWebView() {
        super.prepareWebView();
        webView = (NestedWebView) findViewById(R.id.webView);
        webView.setBackgroundColor(AppCustomizer.getColorBg(this));
        webViewHolder = (FrameLayout) findViewById(R.id.webViewHolder);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        mSwipeRefreshLayout.setColorSchemeColors(AppCustomizer
                .getColorPrimaryDark(this));
        // Pull-to-refresh stays off until the keyboard-hidden callback enables it.
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        webSettings = webView.getSettings();
        // Both helpers run here; onReload repeats only updateWebViewSettings before each reload.
        Helpers.setUpWebViewSettings(WebViewActivity.this, webSettings);
        Helpers.updateWebViewSettings(WebViewActivity.this, webSettings);

        webView.setWebViewClient(new PeekWebViewClient(this, mSwipeRefreshLayout, this));
        webView.setWebChromeClient(new MyWebChromeClient());
        // Touches pass through a GestureDetector driven by Helpers.WebViewGestureDetector for this
        // web view.
        webView.setOnTouchListener(Helpers.getWebViewClickListener(new GestureDetector(this, new Helpers.WebViewGestureDetector(this, webView))));

        // Exposed to page scripts as window.IMAGE; onDownloadImage calls its getPhotoUrl from
        // injected JavaScript.
        webView.addJavascriptInterface(new ImageJavascriptInterfaces(this), "IMAGE");
    }

    @Override
    public void setUpContentView() {
        super.setUpContentView();
        // Actions meant for other screens are hidden. Only bookmark and open-in-browser are shown,
        // and both are routed through baseClickListener.
        findViewById(R.id.holder_action_images_enabled).setVisibility(View.GONE);
        findViewById(R.id.action_reload_all).setVisibility(View.GONE);
        findViewById(R.id.action_me).setVisibility(View.GONE);
        findViewById(R.id.action_pokes).setVisibility(View.GONE);
        findViewById(R.id.action_chat).setVisibility(View.GONE);
        findViewById(R.id.action_video).setVisibility(View.GONE);
        findViewById(R.id.action_settings).setVisibility(View.GONE);
        findViewById(R.id.action_bookmark_add).setVisibility(View.VISIBLE);
        findViewById(R.id.action_bookmark_add).setOnClickListener(baseClickListener);
        findViewById(R.id.action_open_browser).setVisibility(View.VISIBLE);
        findViewById(R.id.action_open_browser).setOnClickListener(baseClickListener);

        imageExtrasFABHolder = (RelativeLayout) findViewById(R.id.imageExtrasFABHolder);
        // The two image buttons also go through baseClickListener; their holder stays hidden until
        // a photo page is reported.
        findViewById(R.id.fullImageFAB).setOnClickListener(baseClickListener);
        findViewById(R.id.downloadImageFAB).setOnClickListener(baseClickListener);
    }

    /**
     * Resolves and loads the URL from the intent; with no "url" extra the activity finishes at
     * once. A message link must contain "/messages", have no "pageID" and hold at least one digit.
     * Read links keep their path, and other message links are cut down to the part from the first
     * digit onward. Either kind is then prefixed by the host for the saved messaging client.
     */
    private void handleIntents() {
        Intent intent = getIntent();
        if (intent.getStringExtra("title") != null) {
            updateToolbarTitle(intent.getStringExtra("title"));
        }

        String urlToLoad = intent.getStringExtra("url");
        if (urlToLoad != null) {
            if (!urlToLoad.startsWith("http"))
                urlToLoad = "https://mobile.facebook.com" + urlToLoad;

            if (urlToLoad.contains("/messages") && !urlToLoad.contains("pageID") && urlToLoad.matches(".*\\d.*")) {
                if (urlToLoad.contains("/messages/read/?")) {
                    urlToLoad = urlToLoad.replace("https://mobile.facebook.com/", "");
                    switch (UserPrefs.getMessagingClient(this)) {
                        case 2://mtouch
                            urlToLoad = "https://touch.facebook.com/" + urlToLoad;
                            break;
                        case 3://mbasic
                            urlToLoad = "https://mbasic.facebook.com/" + urlToLoad;
                            break;
                        case 4://messenger.com
                            // Client 4 drops the path and opens the messenger.com start page.
                            urlToLoad = "https://www.messenger.com/";
                            break;
                        case 5://app
                            Intent intent1;
                            try {
                                intent1 = new Intent(Intent.ACTION_VIEW);
                                getPackageManager().getPackageInfo("com.facebook.orca", 0);
                                intent1.setData(Uri
                                        .parse("https://www.messenger.com/t/" + urlToLoad));
                            } catch (Exception e1) {
                                try {
                                    intent1 = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.facebook.orca"));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    intent1 = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                                }
                            }
                            try {
                                startActivity(intent1);
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca")));
                            }
                            exit();
                            break;
                        default://default
                            urlToLoad = "https://mobile.facebook.com/" + urlToLoad;
                            break;
                    }
                } else {
                    if (!Character.isDigit(urlToLoad.charAt(0))) {
                        while (!Character.isDigit(urlToLoad.charAt(0))) {
                            urlToLoad = urlToLoad.substring(1);
                        }
                    }

                    // The id is appended to the chosen client's thread path, or to
                    // messenger.com/t/ for client 4; case 5 works as in the read branch.
                    switch (UserPrefs.getMessagingClient(this)) {
                        case 2://mtouch
                            urlToLoad = "https://touch.facebook.com/messages/thread/" + urlToLoad;
                            break;
                        case 3://mbasic
                            urlToLoad = "https://mbasic.facebook.com/messages/thread/" + urlToLoad;
                            break;
                        case 4://messenger.com
                            urlToLoad = "https://www.messenger.com/t/" + urlToLoad;
                            break;
                        case 5://app
                            Intent intent1;
                            try {
                                intent1 = new Intent(Intent.ACTION_VIEW);
                                getPackageManager().getPackageInfo("com.facebook.orca", 0);
                                intent1.setData(Uri
                                        .parse("https://www.messenger.com/t/" + urlToLoad));
                            } catch (Exception e1) {
                                try {
                                    intent1 = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.facebook.orca"));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    intent1 = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                                }
                            }
                            try {
                                startActivity(intent1);
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca")));
                            }
                            exit();
                            break;
                        default://default
                            urlToLoad = "https://mobile.facebook.com/messages/thread/" + urlToLoad;
                            break;
                    }
                }
            }

            // Helpers.handleMessagingClient receives the final URL, settings and refresh layout
            // before the page is loaded.
            Helpers.handleMessagingClient(this, webView.getSettings(), urlToLoad, mSwipeRefreshLayout);
            webView.loadUrl(urlToLoad);
        } else {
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
        // Guarded because webView stays null if prepareWebView never ran.
        if (webView != null) {
            webView.destroy();
            webView.removeAllViews();
        }
        SwipeBackHelper.onDestroy(this);
    }

    @Override
    public void onKeyBoardShown() {
        super.onKeyBoardShown();
        mSwipeRefreshLayout.setEnabled(false);
        imageExtrasFABHolder.setVisibility(View.GONE);
    }

    @Override
    public void onKeyBoardHidden() {
        super.onKeyBoardHidden();
        mSwipeRefreshLayout.setEnabled(true);
        if (webView != null && webView.getUrl() != null)
            OnPhotoPage((webView.getUrl().contains("facebook.com/photo.php?") || webView.getUrl().contains("/photos/")) && !webView.getUrl().contains("?photoset"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // resumeTimers and pauseTimers act on every WebView in the process, so they are paired
            // with this activity's resume and pause.
            webView.resumeTimers();
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.pauseTimers();
            webView.onPause();
        }
    }

    @Override
    public void onLocationGranted() {
        super.onLocationGranted();
        // After location permission is granted, the page is reloaded with reapplied settings.
        onReload();
    }

    @Override
    public void onBackPressed() {
        // Back closes the overflow menu first, then walks the page history, and exits only when no
        // history is left. The spinner is cleared after 500 ms whatever the load state.
        if (overflowMenu.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else if (webView.canGoBack()) {
            webView.goBack();
            mSwipeRefreshLayout.setRefreshing(true);
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }, 500);
        } else {
            exit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The toolbar up arrow exits, as Back does when there is no history; every other item goes
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            exit();
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public void exit() {
        // The page is blanked and the cache cleared before finishing; overridePendingTransition
        // follows finish() to swap the default close animation for the slide-out.
        UserPrefs.saveOverridePasswordRequired(this, false);
        webView.loadUrl("about:blank");
        webView.clearCache(true);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
    }

    @Override
    public void OnPhotoPage(boolean isPhotoPage) {
        // The image buttons appear 1 second after a photo page is reported, and disappear at once
        // otherwise.
        if (isPhotoPage) {
            imageExtrasFABHolder.postDelayed(new Runnable() {
                public void run() {
                    imageExtrasFABHolder.setVisibility(View.VISIBLE);
                }
            }, 1000);
        } else {
            imageExtrasFABHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        onReload();
    }

    @Override
    public void onTitleReceived(String title) {
        super.onTitleReceived(title);
        updateToolbarTitle(title);
    }

    @Override
    public void switchTheme(int currentTheme, int shouldTheme) {
        super.switchTheme(currentTheme, shouldTheme);
        // Besides the base switch, Helpers.switchTheme gets the web view, refresh layout and this
        // activity.
        Helpers.switchTheme(this, webView, mSwipeRefreshLayout, this, currentTheme, shouldTheme);
    }

    @Override
    public void sharePageOnFb() {
        // The current URL is encoded so its own query characters stay inside the sharer's u
        // parameter; the sharer opens in a pop-up web view.
        createPopUpWebView("https://www.facebook.com/sharer.php?u=" + Uri.encode(webView.getUrl()));
    }

    @Override
    public void onFullImage() {
        // Clicks the first link whose href contains ".jpg". If there is none, querySelector
        // returns null and the script throws, so nothing happens.
        webView.loadUrl("javascript:document.querySelector(\"a[href*='.jpg']\").click();");
    }

    @Override
    public void onDownloadImage() {
        // Sends the href of that same first ".jpg" link to the IMAGE interface added in
        // prepareWebView.
        webView.loadUrl("javascript:window.IMAGE.getPhotoUrl(document.querySelector(\"a[href*='.jpg']\").getAttribute(\"href\"));");
    }

    @Override
    public void onReload() {
        // Settings are reapplied first, so preference changes take effect on this reload.
        Helpers.updateWebViewSettings(WebViewActivity.this, webSettings);
        webView.reload();
    }

    @Override
    public void onShareUrl() {
        // Does nothing while no page has a URL yet.
        if (webView.getUrl() != null) {
            Intent sharingIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    webView.getUrl());
            startActivity(Intent.createChooser(sharingIntent, getResources()
                    .getString(R.string.context_share)));
        }
    }

    @Override
    public void onCopyUrl() {
        if (webView.getUrl() != null) {
            // "clipboard" is the value of Context.CLIPBOARD_SERVICE; the clip is labelled "Page
            // URL", and a toast confirms the copy.
            ClipboardManager clipboard = (ClipboardManager) getSystemService("clipboard");
            ClipData clip = ClipData.newPlainText("Page URL",
                    webView.getUrl());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(
                    this,
                    getResources().getString(R.string.toast_url_copied),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showMenu() {
        // Before the base menu opens, the forward action is set to 25% opacity when there is no
        // forward history, and to full opacity otherwise.
        if (webView.canGoForward()) {
            findViewById(R.id.action_forward).setAlpha(1.0f);
        } else {
            findViewById(R.id.action_forward).setAlpha(0.25f);
        }
        super.showMenu();
    }

    @Override
    public void onForward() {
        webView.goForward();
    }

    @Override
    public void onOpenBrowser() {
        // If no app can open the URL, the error is only logged and the user sees nothing.
        if (webView.getUrl() != null) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(webView.getUrl()));
            try {
                startActivity(webIntent);
            } catch (ActivityNotFoundException ex) {
                Log.e("photoActivity", "" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onBookmarkAdded() {
        super.onBookmarkAdded();
        // The whole stored list is read, the current title and URL are appended, and the list is
        // saved back. There is no duplicate check, so adding a page twice stores two entries.
        ArrayList<Bookmark> listBookmarks = UserPrefs.getBookmarks(this);
        Bookmark bookmark = new Bookmark();
        bookmark.setTitle(webView.getTitle());
        bookmark.setUrl(webView.getUrl());
        listBookmarks.add(bookmark);
        UserPrefs.saveBookmarks(this, listBookmarks);
    }
}
