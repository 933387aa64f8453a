/*
 * Shows one Facebook page, named by the intent extras "url" and "title", in a NestedWebView that
 * fills a pull-to-refresh layout. onCreate decides Messenger mode before anything else, because
 * setupToolbar reads that flag to choose the WebView client and JavaScript bridges. setupToolbar
 * must have created webView and swipeRefresh before loadUrlFromIntent runs, since that method uses
 * both. Page scripts call back through the "HTML" and "MSGT" JavaScript interfaces into the
 * ComposerListener and MessengerReadyListener methods. The app-wide history index in MyApplication
 * drives forward navigation, the page snapshots saved in onPause, and the history reset when the
 * activity finishes.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.data.FacebookParser;
import com.gartevia.studios.swipeforfacebook.data.PostDraft;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.jsbridge.ComposerBridge;
import com.gartevia.studios.swipeforfacebook.jsbridge.ComposerListener;
import com.gartevia.studios.swipeforfacebook.jsbridge.MessengerReadyBridge;
import com.gartevia.studios.swipeforfacebook.jsbridge.MessengerReadyListener;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebook.theme.ThemeUtils;
import com.gartevia.studios.swipeforfacebook.views.NestedWebView;
import com.gartevia.studios.swipeforfacebook.webview.FacebookWebViewClient2;
import com.gartevia.studios.swipeforfacebook.webview.PageScripts;
import com.gartevia.studios.swipeforfacebook.webview.WebViewActivityClient;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.jude.swipbackhelper.SwipeBackHelper;

import java.util.ArrayList;

/**
 * Activité WebView : affiche une page Facebook dans une {@link NestedWebView}.
 * Étend {@link BaseActivity} avec les spécificités WebView :
 * - Instance {@link NestedWebView} dans le {@link SwipeRefreshLayout}
 * - {@link FacebookWebViewClient2} hors mode Messenger
 * - {@link ComposerListener} qui reçoit les callbacks JS (lien, photo, vidéo, message envoyé)
 * - {@link MessengerReadyListener} qui signale quand Messenger a fini de charger
 * - Mode Messenger si l'URL contient "/messages" et que le client de messagerie choisi vaut 1
 *
 * Note : initialisée via les extras d'intent {@code "url"} et {@code "title"}.
 */
public class WebViewActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ComposerListener, MessengerReadyListener {

    /** Instance WebView principale */
    public NestedWebView webView;
    /** URL en cours de chargement (initialisée depuis l'intent "url") */
    public String url = null;
    /** true si on navigue vers MainActivity — l'index d'historique est alors remis à zéro */
    private boolean navigatingHome = false;
    /** true si le bouton de chat doit être affiché */
    private boolean hasChat = false;
    /** Dernier message envoyé, enregistré à la fermeture */
    private String pendingMessage = null;
    /** true si cette activité affiche Messenger */
    public boolean isMessenger = false;
    /** WebViewClient utilisé quand on n'est pas en mode Messenger */
    private FacebookWebViewClient2 pageClient;

    /** SwipeRefreshLayout enveloppant la WebView */
    private SwipeRefreshLayout swipeRefresh;
    /** Réglages de la WebView */
    public WebSettings webSettings;

    /** WebViewClient pour le mode Messenger */
    private WebViewActivityClient messengerClient;

    /**
     * Charge l'URL transmise par l'intent dans la WebView.
     *
     * Si l'URL est null : on ferme l'activité.
     */
    private void loadUrlFromIntent() {
        Intent i = getIntent();

        // The title is applied even when the url extra is missing, and that case finishes the
        // activity.
        if (i.getStringExtra("title") != null)
            setToolbarTitle(i.getStringExtra("title"));

        url = i.getStringExtra("url");

        if (url != null) {
            if (url.contains("facebook.com")) {
                url = url.substring(url.indexOf("facebook.com"));
                if (isMessenger) {
                    url = "https://www." + url;
                } else {
                    url = "https://m." + url;
                }
            }
            // Runs for every non-null URL, including those without "facebook.com" that were left
            // untouched above.
            url = UrlRouter.toMobileUrl(url);

            // Strip bookmark params avant de charger l'URL
            if (url.contains("?ref=bookmarks")) {
                url = url.substring(0, url.indexOf("?ref=bookmarks"));
            } else if (url.contains("&ref=bookmarks")) {
                url = url.substring(0, url.indexOf("&ref=bookmarks"));
            } else if (url.contains("?ref_type=bookmark")) {
                url = url.substring(0, url.indexOf("?ref_type=bookmark"));
            }

            // The user agent is chosen from the final URL and applied after the default browsing
            // agent that setupToolbar set.
            UrlRouter.applyUserAgent(this, webView.getSettings(), url);
            swipeRefresh.setBackgroundColor(Color.parseColor(themeColors[8]));
            // The WebView stays hidden while loading, with only the themed background of
            // swipeRefresh showing; in Messenger mode OnMessengerReady makes it visible again.
            webView.setVisibility(View.INVISIBLE);
            webView.loadUrl(url);
        } else {
            // URL null — on ferme l'activité
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    public void share() {
        // Opens the Facebook sharer page for whatever URL the WebView currently shows, not the URL
        // from the intent.
        String mURL = "https://www.facebook.com/sharer.php?u=" + Uri.encode(webView.getUrl());

        openPopup(mURL);
    }

    @Override
    public void updateForwardButton() {
        super.updateForwardButton();

        View v;

        // The forward action is dimmed to 25% unless a history entry exists after the current
        // index; for example index 2 with 4 entries gives 3 < 4, so it is fully opaque, while
        // index 3 dims it.
        if (bookmarkList == null || bookmarkList.isEmpty()) {
            v = findViewById(R.id.action_forward);
            v.setAlpha(.25f);
        } else if (MyApplication.getHistoryIndex() + 1 < bookmarkList.size()) {
            v = findViewById(R.id.action_forward);
            v.setAlpha(1f);
        } else {
            v = findViewById(R.id.action_forward);
            v.setAlpha(.25f);
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        Helpers.themeWebView(this, webView, swipeRefresh);
    }

    @Override
    public void goBackOrClose() {
        // In Messenger mode this action never navigates back or closes; it only turns off toolbar
        // scrolling.
        if (isMessenger)
            disableToolbarScroll();
        else
            super.goBackOrClose();
    }

    public void finishWithTransition() {
        finish();
        // The transition is set after finish() so that it applies to this activity's exit.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
    }

    @Override
    public void IsTextAreaSelected(final boolean selected) {
        // JavaScript interface callbacks arrive on a background thread, so the change is posted to
        // the UI thread. Pull-to-refresh stays off while a text area is selected, so dragging
        // inside it does not reload the page.
        this.runOnUiThread(new Runnable() {
            public void run() {
                swipeRefresh.setEnabled(!selected);
            }
        });
    }

    @Override
    public void OnHtmlReceived(String html) {
        // Only HTML that contains the "threadlist_rows" marker is parsed for message threads; any
        // other page is ignored.
        if (html != null && !html.isEmpty() && html.contains("threadlist_rows")) {
            FacebookParser.parseAndSaveThreads(this, html);
        }
    }

    @Override
    public void OnLinkClicked(String url) {
        if (url == null || url.isEmpty()) return;
        String mobileUrl = UrlRouter.toMobileUrl(url);
        // Relative paths get the mobile Facebook domain prepended
        String loadUrl = UrlRouter.isIntentUrl(mobileUrl) ? mobileUrl : "https://m.facebook.com" + mobileUrl;
        // A false result means the router did not take the URL, so it loads here. The load is
        // posted because this callback runs off the UI thread.
        if (!UrlRouter.handleUrlLoading(this, webView, loadUrl)) {
            // Load on the WebView's thread
            final String target = loadUrl;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(target);
                }
            });
        }
    }

    @Override
    public void OnMessageSent(String message) {
        if (message != null && !message.isEmpty()) {
            // Only the most recent non-empty message is kept, and onPause stores it when the
            // activity finishes.
            pendingMessage = message;
        }
    }

    @Override
    public void OnMessengerReady() {
        // Stops the spinner that setupToolbar or onReload started, turns pull-to-refresh off and
        // reveals the WebView that loadUrlFromIntent hid.
        runOnUiThread(() -> {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(false);
            webView.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void OnPhotoClicked(String url) {
        if (url == null || url.isEmpty()) return;
        // The chat-head photo handler gets the URL first; the general JavaScript message handler
        // sees it only when that handler returns false.
        if (UrlRouter.openChatHeadPhoto(this, url)) return;
        UrlRouter.handleJsMessage(this, webView, url);
    }

    @Override
    public void OnVideoClicked(String url) {
        if (url == null || url.isEmpty()) return;
        UrlRouter.handleVideoMessage(this, url);
    }

    @Override
    public void scrollToTop() {
        if (webView != null) {
            Helpers.scrollToTop(webView);
        }
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

        if (isMessenger) {
            // In Messenger mode page titles never replace a toolbar title that is already set; an
            // empty toolbar title gets the messages label instead of the page title.
            if (!getActionBarTitle().isEmpty())
                return;
            title = getString(R.string.action_messages);
        }

        setToolbarTitle(title);
    }

    @Override
    public void inflateMenu() {
        super.inflateMenu();

        findViewById(R.id.action_pokes).setVisibility(View.GONE);
        findViewById(R.id.action_settings).setVisibility(View.GONE);
        findViewById(R.id.action_bookmark_add).setVisibility(View.VISIBLE);
        findViewById(R.id.action_bookmark_add).setOnClickListener(clickListener);

        findViewById(R.id.action_open_browser).setVisibility(View.VISIBLE);
        findViewById(R.id.action_open_browser).setOnClickListener(clickListener);

        // Reflects hasChat at call time, which onCreateOptionsMenu sets for messages or
        // messenger.com URLs.
        if (hasChat)
            findViewById(R.id.action_chat).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.action_chat).setVisibility(View.GONE);
    }

    @Override
    public void onBookmarkAdd() {
        super.onBookmarkAdd();

        ArrayList<PostDraft> browserBookmarkList = null;
        // The whole stored bookmark list is read, extended with the page title, which carries the
        // current URL in its body, and written back.
        browserBookmarkList = UserPrefs2.getUserBookmarks(this);

        PostDraft newBookmark = new PostDraft();
        newBookmark.setTitle(webView.getTitle());
        newBookmark.setBody(webView.getUrl());

        browserBookmarkList.add(newBookmark);
        UserPrefs2.setUserBookmarks(this, browserBookmarkList);

        Toast.makeText(this, new String(Character.toChars(0x1F516)) + " " + newBookmark.getTitle(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onChatHead() {
        String dataURL = null;

        // The live WebView URL is preferred and the intent URL is the fallback. On a
        // message-thread page, back is pressed first, which can go back in the WebView or finish
        // this activity, and the chat head then opens with the URL read afterwards.
        if (webView != null && webView.getUrl() != null) {
            if (webView.getUrl().contains("messages/read/") || webView.getUrl().contains("messages/thread/")) {
                onBackPressed();
            }

            dataURL = webView.getUrl();
        } else if (url != null) {
            if (url.contains("messages/read/") || url.contains("messages/thread/")) {
                onBackPressed();
            }

            dataURL = url;
        } else
            return;

        openChatHead(dataURL);
    }

    @Override
    public void onCopyPageUrl() {
        // When neither the WebView nor the intent has a URL, an empty string is copied and the
        // toast still appears.
        String copiedURL = "";

        if (webView != null && webView.getUrl() != null)
            copiedURL = webView.getUrl();
        else if (url != null) {
            copiedURL = url;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Page URL", copiedURL);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onForward() {
        if (bookmarkList != null && !bookmarkList.isEmpty()) {
            // The forward target is the next history entry, whose title field holds its URL; a
            // relative value is prefixed with the mobile site, and the router gets no WebView to
            // load into.
            int forwardIndex = MyApplication.getHistoryIndex() + 1;
            if (forwardIndex < bookmarkList.size()) {
                String target = bookmarkList.get(forwardIndex).getTitle();
                if (target != null && !target.isEmpty()) {
                    if (!target.startsWith("http")) {
                        target = "https://m.facebook.com" + target;
                    }
                    UrlRouter.handleUrlLoading(this, null, target);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the main menu is open, back only closes the menu.
        if (mainMenu != null && mainMenu.getVisibility() == View.VISIBLE)
            hideMenu(true);
        else {
            if (webView != null && webView.canGoBack()) {
                // Until the page client has finished its first load, back closes the activity
                // rather than stepping back in WebView history.
                if (pageClient != null && !pageClient.firstLoadDone) {
                    finishWithTransition();
                } else {
                    webView.goBack();
                    // Pull-to-refresh is re-enabled first, because Messenger mode or a selected
                    // text area may have turned it off. The spinner then shows for 1000 ms as
                    // feedback for the back step.
                    swipeRefresh.setEnabled(true);
                    swipeRefresh.setRefreshing(true);
                    swipeRefresh.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.setRefreshing(false);
                        }
                    }, 1000);
                }
            } else {
                finishWithTransition();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Theme colours are read before super.onCreate, since setupToolbar and loadUrlFromIntent
        // index into themeColors.
        themeColors = ThemeHelper.getThemeColorNames(this);
        ThemeHelper.applyWebViewTheme(this);

        String urlStr = getIntent().getStringExtra("url");
        // Messenger mode needs messaging-client preference 1 and "/messages" in the raw intent
        // URL. It is decided before super.onCreate so the flag is already set when the base setup
        // runs.
        isMessenger = Preferences.getUserMessagingClient(this) == 1 && urlStr != null && urlStr.contains("/messages");

        super.onCreate(savedInstanceState);

        SwipeBackHelper.onCreate(this);
        // The swipe-back gesture is limited to an edge region of 15% of the page.
        SwipeBackHelper.getCurrentPage(this).setSwipeEdgePercent(0.15f);
        ThemeUtils.registerSwipeBackListener(this);

        loadUrlFromIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        Intent i = getIntent();

        // With a title extra, menu items are hidden; otherwise the share-page item is updated.
        if (i.getStringExtra("title") != null) {
            hideMenuItems();
        } else {
            updateSharePageItem(true);
        }

        // Either "/messages" or "messenger.com" in the intent URL enables the chat action, which
        // is a wider test than the one for Messenger mode in onCreate.
        if (i.getStringExtra("url") != null
                && (i.getStringExtra("url").contains("/messages")
                || i.getStringExtra("url").contains("messenger.com"))) {
            updateMenuItems(true);
            hasChat = true;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            // CLEAR_TOP returns to an existing MainActivity. navigatingHome tells onPause to reset
            // the history index to 0 when this activity finishes.
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

            navigatingHome = true;
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (isFinishing()) {
            // Saves the last message the page reported, which is null if none was reported.
            UserPrefs2.addSentMessage(this, pendingMessage);

            if (webView != null) {
                try {
                    // Stores a Base64 snapshot of main_view under the current history index; if
                    // that throws, the snapshot is stored at index 0.
                    UserPrefs2.updateNavigationItem(this, MyApplication.getHistoryIndex(), Helpers.viewToBase64(findViewById(R.id.main_view)));
                } catch (Exception e) {
                    UserPrefs2.updateNavigationItem(this, 0, Helpers.viewToBase64(findViewById(R.id.main_view)));
                }

                // Clears the page, history and cache before destroy(). This runs only while
                // finishing, because the WebView is unusable afterwards.
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.clearCache(true);
                webView.removeAllViews();
                webView.destroy();
            }

            if (navigatingHome) {
                MyApplication.currentIndex = 0;
            }

            // If opened some messages, update messages now (url is null when the extra was missing)
            if (url != null && url.contains("facebook.com/messages")) {
                // A message sync starts only when both message preferences are on, and the opened
                // time is recorded before the sync starts.
                if (Preferences.isMessagesEnabled(this) && Preferences.isMessagesOptimized(this)) {
                    Preferences.markMessagesOpenedNow(this);

                    Helpers.startMessagesSync(this);
                }
            }

            // Runs after the snapshot above has read the history index, so the snapshot still goes
            // to the right entry.
            MyApplication.resetHistory();
        } else {
            if (webView != null) {
                try {
                    // While not finishing, the snapshot is stored the same way and the WebView is
                    // only paused, so it keeps its page for onResume.
                    UserPrefs2.updateNavigationItem(this, MyApplication.getHistoryIndex(), Helpers.viewToBase64(findViewById(R.id.main_view)));
                } catch (Exception e) {
                    UserPrefs2.updateNavigationItem(this, 0, Helpers.viewToBase64(findViewById(R.id.main_view)));
                }

                webView.onPause();
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Pass a stored picked file URI on to the page's file input
        if (UserPrefs2.getGifUri(this) != null) {
            // The stored URI is handed over through the shared pendingVideoUri field. The file
            // input is clicked again only when load progress is above 90, meaning 91 to 100; at
            // lower progress the URI stays pending without a click.
            BaseActivity.pendingVideoUri = Uri.parse(UserPrefs2.getGifUri(this));

            if (BaseActivity.pendingVideoUri != null && webView != null) {
                if (webView.getProgress() > 90) {
                    webView.loadUrl("javascript:" +
                            "document.activeElement.closest('form').querySelector('input[type=\"file\"]').click();"
                    );
                }
            }
        }

        super.onResume();

        if (webView != null) {
            webView.onResume();

            // The Messenger page clean-up scripts run again on every resume.
            if (isMessenger) {
                PageScripts.removeMessengerBanner(this, webView);
                PageScripts.removeMessengerNav(this, webView);
            }
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();

        // Reloads so the page can request location again now that the permission is granted.
        onReload();
    }

    @Override
    public void onOpenBrowser() {
        if (webView != null && webView.getUrl() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
            // When no app can open the URL, the error is only logged.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("photoActivity", "" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReload() {
        if (isMessenger) {
            // Turns on the spinner that OnMessengerReady turned off; the next ready callback stops
            // it again.
            swipeRefresh.setEnabled(true);
            swipeRefresh.setRefreshing(true);
        }
        webView.reload();
    }

    @Override
    public void onRefresh() {
        onReload();
    }

    @Override
    public void onShare() {
        if (webView != null && webView.getUrl() != null) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.context_share)));
        }
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();

        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeColors(Color.parseColor(themeColors[1]));
        swipeRefresh.setOnRefreshListener(this);

        // The WebView is created in code and fills the refresh layout, so pull-to-refresh wraps
        // the whole page.
        webView = new NestedWebView(this);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        swipeRefresh.addView(webView);

        webSettings = webView.getSettings();
        // This is the default browsing user agent; loadUrlFromIntent later applies one chosen from
        // the final URL.
        webSettings.setUserAgentString(remoteConfig.getString("user_agent_browse"));
        Helpers.configureWebSettings(this, webSettings);

        Helpers.attachDownloadListener(this, webView);

        // Messenger mode uses its own client and the "MSGT" bridge, which calls OnMessengerReady,
        // and the spinner shows from the start until then. Otherwise FacebookWebViewClient2 is
        // used; onBackPressed checks its firstLoadDone flag.
        if (isMessenger) {
            messengerClient = new WebViewActivityClient(this);
            webView.setWebViewClient(messengerClient);
            webView.addJavascriptInterface(new MessengerReadyBridge(this), "MSGT");
            swipeRefresh.setRefreshing(true);
            disableToolbarScroll();
        } else {
            pageClient = new FacebookWebViewClient2(this, swipeRefresh);
            webView.setWebViewClient(pageClient);
        }

        webView.setWebChromeClient(new PopupChromeClient(webView));

        // In both modes the "HTML" bridge delivers the ComposerListener callbacks, such as links,
        // photos, videos, HTML and sent messages.
        webView.addJavascriptInterface(new ComposerBridge(this), "HTML");

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // When longClickDisabled is set, the long press is consumed with no action;
                // otherwise the router's hit test decides whether it is handled.
                if (webView.longClickDisabled)
                    return true;

                return UrlRouter.handleHitTest(WebViewActivity.this, webView);
            }
        });
    }
}
