/*
 * Shows a web page in a card that floats over the app and can later expand to fill the screen.
 * onCreate sets the theme and swipe-back, the base class builds the views, and loadIntentUrl
 * normalises the intent's URL and loads it. In card mode a touch listener drags the card and
 * dismisses it up or down. goFullscreen flattens the card, enables pull-to-refresh and swipe-back,
 * and drops that listener. JavaScript callbacks report photo, video, link and message events, and
 * the menu and FAB actions act on the web view's current URL.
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
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.javascript.HtmlJavaScriptInterface;
import com.gartevia.studios.swipeforfacebookpro.javascript.HtmlListener;
import com.gartevia.studios.swipeforfacebookpro.javascript.MessageJavaScriptInterface;
import com.gartevia.studios.swipeforfacebookpro.javascript.MessageListener;
import com.gartevia.studios.swipeforfacebookpro.models.Bookmark;
import com.gartevia.studios.swipeforfacebookpro.preferences.AppPreferences;
import com.gartevia.studios.swipeforfacebookpro.preferences.DataPreferences;
import com.gartevia.studios.swipeforfacebookpro.utils.LinkUtils;
import com.gartevia.studios.swipeforfacebookpro.utils.ThemeUtils;
import com.gartevia.studios.swipeforfacebookpro.utils.WebViewUtils;
import com.gartevia.studios.swipeforfacebookpro.views.PeekWebView;
import com.gartevia.studios.swipeforfacebookpro.web.JavaScriptHelper;
import com.gartevia.studios.swipeforfacebookpro.web.PageWebViewClient;
import com.jude.swipbackhelper.SwipeBackHelper;

import java.util.ArrayList;

public class PeekActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, HtmlListener, MessageListener {

    /**
     * Created in initViews, so it is null until then; lifecycle and menu methods check for null
     * before touching it.
     */
    public PeekWebView webView;
    public WebSettings webSettings;

    public SwipeRefreshLayout swipeRefresh;
    public FloatingActionButton messageButton;
    public String messageLink;

    /**
     * True between onPause and onResume, and also set for 400 ms by pauseRefreshBriefly.
     */
    public boolean paused;
    /**
     * Read from the "comments" extra in setupFab and cleared after the comments are loaded once,
     * so the open button loads them at most one time.
     */
    public boolean showComments = false;
    /**
     * The URL as loaded from the intent after normalisation; copyUrl falls back to it when the web
     * view has no URL.
     */
    public String currentUrl = null;

    private LinearLayout cardHolder;
    /**
     * Only set in card mode; goFullscreen nulls it so drag gestures stop moving the card.
     */
    private SwipeTouchListener swipeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and swipe-back setup run before super.onCreate. Swipe-back starts disabled so edge
        // swipes don't fight the card drag, and goFullscreen turns it on.
        ThemeUtils.applyTheme(this);
        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(false)
                .setSwipeEdgePercent(0.15f);
        super.onCreate(savedInstanceState);
        setToolbarTitle("");
        g().a(true);
        // Runs after super.onCreate because it calls webView.getSettings(), which needs the web
        // view to exist.
        loadIntentUrl();
    }

    /**
     * dismissBack, showFabMenu, OnMessagePossible and onPause branch on whether the app bar has
     * been laid out with a non-zero height.
     */
    public boolean hasLayoutHeight() {
        return appBarLayout.getHeight() != 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Menu items are shown and refreshed each time the options menu is created.
        showMenu(Boolean.valueOf(true));
        refreshMenu();
        return true;
    }

    @Override
    public void initViews() {
        super.initViews();
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeColors(ThemeUtils.getRefreshColors((Context) this));
        // Pull-to-refresh stays off in card mode; goFullscreen and showFabMenu turn it on.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(this);

        // The web view is built in code and added as the refresh layout's child, so the layout's
        // pull gesture reloads it through onRefresh.
        webView = new PeekWebView(this);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        swipeRefresh.addView(webView);

        webSettings = webView.getSettings();
        WebViewUtils.applySettings(this, webSettings);

        webView.setWebViewClient(new PageWebViewClient(this, swipeRefresh));
        webView.setWebChromeClient(new ChromeClient(webView));
        // The names "HTML" and "MESSAGE" are the global objects that page JavaScript calls; the
        // callbacks arrive at the listener methods on this activity.
        webView.addJavascriptInterface(new HtmlJavaScriptInterface(this), "HTML");
        webView.addJavascriptInterface(new MessageJavaScriptInterface(this), "MESSAGE");

        cardHolder = (LinearLayout) findViewById(R.id.peek_card_holder);

        // A "fullscreen" extra skips card mode entirely. Otherwise the swipe listener is built
        // here, after cardHolder is assigned, because its initialY field reads cardHolder.getY()
        // at construction.
        if(getIntent().getBooleanExtra("fullscreen", false)) {
            goFullscreen();
        } else {
            swipeListener = new SwipeTouchListener();
            webView.setOnTouchListener(swipeListener);
        }
    }

    @Override
    public void setupFab() {
        super.setupFab();

        final FloatingActionButton openFab = (FloatingActionButton) findViewById(R.id.openFAB);
        showComments = getIntent().getBooleanExtra("comments", false);

        if(getIntent().getBooleanExtra("fullscreen", false)) {
            openFab.setVisibility(View.GONE);
        } else {
            // In card mode the open button expands the page and hides itself, and it loads
            // comments only if the intent asked for them.
            openFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goFullscreen();
                    openFab.setVisibility(View.GONE);
                    if (showComments) {
                        JavaScriptHelper.loadComments(webView);
                        WebViewUtils.updateWebView(webView);
                        showComments = false;
                    }
                }
            });
        }

        messageButton = (FloatingActionButton) findViewById(R.id.messageFAB);
        // A tap opens the message target only after OnMessagePossible has stored a link; when it
        // is null the tap does nothing.
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messageLink != null) {
                    LinkUtils.openMessage(PeekActivity.this, messageLink);
                }
            }
        });

        if (AppPreferences.isMessageLongClickEnabled(this)) {
            messageButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (messageLink != null) {
                        if (!messageLink.contains(".facebook.com")) {
                            loadUrl("https://m.facebook.com" + messageLink);
                        } else {
                            loadUrl(messageLink);
                        }
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void setupBookmarkActions() {
        super.setupBookmarkActions();

        // Make Me, Pokes, Chat, Settings invisible
        findViewById(R.id.action_me).setVisibility(View.GONE);
        findViewById(R.id.action_pokes).setVisibility(View.GONE);
        findViewById(R.id.action_chat).setVisibility(View.GONE);
        findViewById(R.id.action_settings).setVisibility(View.GONE);

        // Make Add New, Open in Browser visible
        findViewById(R.id.action_bookmark_add).setVisibility(View.VISIBLE);
        // Both visible actions share the same click listener inherited from the base class.
        findViewById(R.id.action_bookmark_add).setOnClickListener(menuClickListener);
        findViewById(R.id.action_open_browser).setVisibility(View.VISIBLE);
        findViewById(R.id.action_open_browser).setOnClickListener(menuClickListener);
    }

    public void goFullscreen() {
        // The root background is removed and the card loses its corners, elevation and margins, so
        // it fills the screen edge to edge.
        findViewById(R.id.root_main).setBackgroundResource(0);
        swipeRefresh.setEnabled(true);
        // The app bar gets fresh full-width, wrap-content layout params instead of the card-mode
        // ones.
        appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        CardView card = (CardView) findViewById(R.id.peek_card);
        card.setRadius(0f);
        card.setCardElevation(0f);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) card.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        card.setLayoutParams(params);

        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(true);
        // Removing the touch listener ends card dragging; swipe-back, enabled just above, handles
        // leaving the page instead.
        webView.setOnTouchListener(null);
        swipeListener = null;

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press: the page's blocked flag wins first,
                // otherwise LinkUtils decides whether it handled the press.
                return (webView.longClickBlocked) || LinkUtils.handleLongClick(PeekActivity.this, webView);
            }
        });

        JavaScriptHelper.setupFullscreen(webView);
    }

    private void loadIntentUrl() {
        Intent intent = getIntent();

        if (intent.getStringExtra("title") != null) {
            setToolbarTitle(intent.getStringExtra("title"));
        }
        currentUrl = intent.getStringExtra("url");

        // No "url" extra means nothing to show, so the activity closes before loading anything.
        if (currentUrl == null) {
            finish();
            return;
        }

        // Relative links get the mobile host
        if (!currentUrl.startsWith("http")) {
            currentUrl = "https://m.facebook.com" + currentUrl;
        }
        currentUrl = LinkUtils.cleanUrl(currentUrl);

        // Strip bookmark refs from the URL
        if (currentUrl.contains("?ref=bookmarks")) {
            currentUrl = currentUrl.substring(0, currentUrl.indexOf("?ref=bookmarks"));
        } else if (currentUrl.contains("&ref=bookmarks")) {
            currentUrl = currentUrl.substring(0, currentUrl.indexOf("&ref=bookmarks"));
        } else if (currentUrl.contains("?ref_type=bookmark")) {
            currentUrl = currentUrl.substring(0, currentUrl.indexOf("?ref_type=bookmark"));
        }

        // Language links open the plain language page, login and logout pages close the peek
        if (currentUrl.contains("facebook.com/language.php?n=")) {
            currentUrl = "https://m.facebook.com/language.php";
        } else if (currentUrl.contains("login/save-device/") || currentUrl.contains("logout")) {
            finish();
            return;
        }

        // Per-URL settings are applied before loadUrl so that they affect this first load.
        LinkUtils.applySettingsForUrl(this, webView.getSettings(), currentUrl);

        // Load URL
        webView.loadUrl(currentUrl);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // SwipeBackHelper needs its onCreate, onPostCreate and onDestroy hooks called in step with
        // the activity lifecycle.
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
    }

    @Override
    public void hideFabMenu() {
        super.hideFabMenu();
        // Pull-to-refresh is tied to the FAB menu: hiding the menu turns it off, and showing it
        // turns it back on only when the app bar has a height.
        swipeRefresh.setEnabled(false);
    }

    @Override
    public void showFabMenu() {
        super.showFabMenu();
        if (hasLayoutHeight()) {
            swipeRefresh.setEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        paused = false;
        if(webView != null) {
            // WebView.resumeTimers and pauseTimers act on all web views in the process, not just
            // this one.
            webView.resumeTimers();
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        paused = true;
        if(isFinishing()) {
            if(webView != null) {
                // A page that closes on a language page while the app bar has height is taken to
                // mean the language setting may have changed, so the flag is stored before
                // teardown.
                if (webView.getUrl() != null && (webView.getUrl().contains("language.php") || webView.getUrl().contains("settings/language")) && hasLayoutHeight()) {
                    AppPreferences.setLanguageChanged(this, true);
                    DataPreferences.onLanguageChanged(this);
                }

                // Loading a blank page first stops any playing media before history and cache are
                // cleared and the view is destroyed.
                webView.loadUrl("about:blank"); // Disconnect from Media source

                webView.clearHistory();
                webView.clearCache(true);
                webView.removeAllViews();
                webView.destroy();
            }
            // Only a finishing peek clears the active flag; a plain pause keeps it and just pauses
            // the web view.
            AppPreferences.setPeekActive(this, false);
        } else {
            if(webView != null) {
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
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            hideOverlay(true);
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
            // The refresh spinner is shown for a fixed 1000 ms as feedback for going back,
            // whatever the page load actually takes.
            swipeRefresh.setRefreshing(true);
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            }, 1000);
        } else {
            // With no overlay and no back history, the activity closes through the same animated
            // path as dismissBack.
            dismissBack();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == android.R.id.home) {
            // The up button clears both peek flags and goes to MainActivity.
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity instance in the task and
            // finishes the activities above it.
            AppPreferences.setPeekActive(this, false);
            AppPreferences.setPeekPending(this, false);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void dismissUp() {
        AppPreferences.setPeekActive(this, false);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTransparent));
        // The card slides to its own height plus 100 px above the root's top over 400 ms. finish
        // is posted after 200 ms, and the "stay" transitions keep the system from adding a second
        // animation.
        cardHolder.animate().y(rootLayout.getTop() - cardHolder.getHeight() - 100).setDuration(400).start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(R.anim.stay, R.anim.stay);
            }
        }, 200);
    }

    public void dismissBack() {
        AppPreferences.setPeekActive(this, false);

        // With no app bar height the card shrinks to 25% and fades out over 400 ms, and the
        // activity finishes when that ends. Otherwise it finishes at once with a slide-out to the
        // right.
        if(!hasLayoutHeight()) {
            rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTransparent));
            cardHolder.animate().scaleX(0.25f).scaleY(0.25f).alpha(0f).setDuration(400).start();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    overridePendingTransition(R.anim.stay, R.anim.stay);
                }
            }, 400);
        } else {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
        }

    }

    public void dismissDown() {
        AppPreferences.setPeekActive(this, false);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTransparent));
        // This mirrors dismissUp, moving the card past the bottom by its height plus 100 px.
        cardHolder.animate().y(rootLayout.getBottom() + cardHolder.getHeight() + 100).setDuration(400).start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(R.anim.stay, R.anim.stay);
            }
        }, 200);
    }

    @Override
    public void onRefresh() {
        reloadPage();
    }

    @Override
    public void OnHtmlReceived(String htmlSource) {

    }

    @Override
    public void OnPhotoClicked(final String link) {
        // Null or empty links are ignored in this and the other JavaScript callbacks.
        if(link != null && !link.isEmpty()) {
            LinkUtils.openPhoto(PeekActivity.this, webView, link);
        }
    }

    @Override
    public void OnLinkClicked(final String link) {
        if(link != null && !link.isEmpty()) {
            String url = LinkUtils.cleanUrl(link);

            // A link with no scheme is treated as a path on the mobile host. If LinkUtils does not
            // handle the URL itself, it loads in this web view, posted so the load runs on the
            // view's thread whichever thread calls this.
            if (!url.contains("://")) {
                url = "https://m.facebook.com" + url;
            }
            if (!LinkUtils.handleLink(this, webView, url)) {
                final String target = url;
                webView.post(new Runnable() {
                    public void run() {
                        webView.loadUrl(target);
                    }
                });
            }
        }
    }

    @Override
    public void OnVideoClicked(final String link) {
        if(link != null && !link.isEmpty()) {
            LinkUtils.openVideo(PeekActivity.this, link);
        }
    }

    @Override
    public void OnMessagePossible(boolean possible, final String messageLink) {
        // The button is shown only when a message is possible and the app bar has height; in every
        // other case it is hidden and the stored link is cleared, so a tap does nothing.
        if(possible && hasLayoutHeight()) {
            // The visibility change is posted to the button so it runs on the UI thread.
            messageButton.post(new Runnable() {
                @Override
                public void run() {
                    messageButton.setVisibility(View.VISIBLE);
                }
            });
            this.messageLink = messageLink;

        } else {
            messageButton.post(new Runnable() {
                @Override
                public void run() {
                    messageButton.setVisibility(View.GONE);
                }
            });
            this.messageLink = null;
        }
    }

    @Override
    public void applyTitle(String url) {
        super.applyTitle(url);
        setToolbarTitle(url);
    }

    @Override
    public void prepareWebView() {
        // The web view is set up here before the base class's own preparation runs.
        WebViewUtils.setupWebView(this, webView, swipeRefresh);
        super.prepareWebView();
    }

    @Override
    public void stopWebView() {
        if(webView != null) {
            WebViewUtils.updateWebView(webView);
        }
    }

    @Override
    public void shareOnFacebook() {
        openLink("https://www.facebook.com/sharer.php?u=" + Uri.encode(webView.getUrl()));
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
            startActivity(Intent.createChooser(share, getResources().getString(R.string.context_share)));
        }
    }

    @Override public void copyUrl() {
        // The URL falls back from the web view's URL to currentUrl and finally to an empty string,
        // and the toast is shown in every case.
        String url = "";

        if (webView != null && webView.getUrl() != null) {
            url = webView.getUrl();
        } else if (currentUrl != null) {
            url = currentUrl;
        }

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Page URL", url);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updateForwardButton() {
        super.updateForwardButton();

        // Forward is drawn at full opacity if there is forward history or a stored forwardUrl, and
        // dimmed to 0.25 otherwise. goForwardOrSearch follows the same order.
        if ((webView != null && webView.canGoForward()) || forwardUrl != null) {
            findViewById(R.id.action_forward).setAlpha(1f);
        } else {
            findViewById(R.id.action_forward).setAlpha(0.25f);
        }
    }

    @Override
    public void goForwardOrSearch() {
        if (webView.canGoForward()) {
            webView.goForward();
        } else {
            LinkUtils.handleLink(this, webView, forwardUrl);
        }
    }

    @Override
    public void openInBrowser() {
        if (webView != null && webView.getUrl() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("photoActivity" , "" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void addBookmark() {
        super.addBookmark();
        // The saved list is read, this page's title and URL are appended, and the whole list is
        // written back.
        ArrayList<Bookmark> bookmarks = DataPreferences.getBookmarks(this);
        Bookmark bookmark = new Bookmark();
        bookmark.setTitle(webView.getTitle());
        bookmark.setUrl(webView.getUrl());
        bookmarks.add(bookmark);
        DataPreferences.saveBookmarks(this, bookmarks);
        // The toast prefix is built with Character.toChars because the code point lies above
        // U+FFFF and needs a surrogate pair.
        Toast.makeText(this, new String(Character.toChars(0x1F516)) + " " + bookmark.getTitle(), Toast.LENGTH_SHORT).show();
    }


    // Marks the page as paused for 400 ms
    public void pauseRefreshBriefly() {
        paused = true;
        // The Handler is created without a looper argument, so the reset runs on the thread that
        // called this method.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                paused = false;
            }
        }, 400);
    }

    /**
     * Drags the card with the finger while the page is scrolled to its top or bottom, then on
     * release either dismisses it or springs it back.
     */
    class SwipeTouchListener implements View.OnTouchListener {

        float startRawY;
        /**
         * Captured once, when the listener is built in initViews, as the resting position the card
         * returns to.
         */
        final float initialY = cardHolder.getY();
        boolean dragging = false;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Computed before the switch on every event, so ACTION_UP sees the total travel from
            // the last down event.
            float distanceMoved = Math.abs(motionEvent.getRawY()) -  Math.abs(startRawY);

            switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stores an offset, not a position. With the web view at y 0, touching down at raw
                // y 500 stores -500; moving to 700 then places the card at 200, and distanceMoved
                // is 700 - 500 = 200.
                startRawY = view.getY() - motionEvent.getRawY();
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // A drag moves the card only when pulling down at the page top or up at the page
                // bottom. Returning true consumes the move so the web view does not scroll at the
                // same time.
                if(webView.reachedTop && distanceMoved > 0 || webView.reachedBottom && distanceMoved < 0) {
                    cardHolder.animate()
                            .y(motionEvent.getRawY() + startRawY)
                            .setDuration(0)
                            .start();
                    dragging = true;
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP: {
                    // The edge flags are cleared on every release, so the next drag needs the page
                    // to report reaching an edge again.
                    webView.reachedTop = false;
                    webView.reachedBottom = false;
                    if(dragging) {
                        // Past 400 px down the card is dismissed down, and past 400 px up it is
                        // dismissed up. A shorter drag animates the card back to initialY over 500
                        // ms after a 100 ms delay.
                        if (distanceMoved > 400) {
                            dismissDown();
                            return true;
                        } else if (distanceMoved < -400) {
                            dismissUp();
                            return true;
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    cardHolder.animate()
                                            .alpha(1f)
                                            .y(initialY)
                                            .setDuration(500)
                                            .start();
                                }
                            }, 100);
                            return true;
                        }
                    }
                }

            // A release without dragging has no return in its case, so it falls through here and
            // returns false, leaving the touch to the web view.
            default:
                return false;
            }

            return false;
        }
    }
}
