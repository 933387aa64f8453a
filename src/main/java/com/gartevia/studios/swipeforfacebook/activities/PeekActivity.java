/*
 * Shows a Facebook mobile page in a WebView inside a card that can be dragged away or expanded to
 * a full page. onCreate sets up the theme and swipe-back and then calls super.onCreate. It calls
 * loadIntentUrl last, which normalises the intent URL and loads it into the WebView and refresh
 * layout built in setupViews. In card mode, SwipeTouchListener moves the card whenever the page
 * sits at an edge, then either dismisses it or snaps it back. The FAB or the "fullscreen" extra
 * calls expandToFullscreen instead, which drops that listener and enables swipe-back. onPause
 * saves a view snapshot and, when finishing, destroys the WebView.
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
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.data.PostDraft;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.jsbridge.ComposerBridge;
import com.gartevia.studios.swipeforfacebook.jsbridge.ComposerListener;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebook.theme.ThemeUtils;
import com.gartevia.studios.swipeforfacebook.webview.FacebookWebViewClient2;
import com.gartevia.studios.swipeforfacebook.webview.PageScripts;
import com.gartevia.studios.swipeforfacebook.views.PeekWebView;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.jude.swipbackhelper.SwipeBackHelper;

import java.util.ArrayList;

/**
 * Receives pull-to-refresh events and the ComposerListener page callbacks; the callbacks that
 * touch views move their work onto the UI thread with runOnUiThread or webView.post.
 */
public class PeekActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ComposerListener {

    public PeekWebView webView;
    /**
     * Kept as a field so onBackPressed can read its firstLoadDone flag.
     */
    private FacebookWebViewClient2 webViewClient;
    public WebSettings webSettings;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Filled from the "comments" extra in setupFab and cleared after the first expansion, so the
     * comments style is removed only once.
     */
    public boolean openComments = false;
    /**
     * Normalised start URL; copyPageUrl falls back to it and onCreateOptionsMenu compares it to
     * decide which items to hide.
     */
    public String currentUrl = null;
    /**
     * Set when the home button opens MainActivity, so that onPause resets
     * MyApplication.currentIndex to 0 when finishing.
     */
    private boolean returningHome = false;
    private LinearLayout cardHolder;
    /**
     * Only exists in card mode; expandToFullscreen detaches it and sets it to null.
     */
    private SwipeTouchListener touchListener;

    /**
     * Turns the "url" extra into an absolute mobile URL, strips bookmark referral markers, and
     * finishes at once for a null URL or a save-device or logout page.
     */
    private void loadIntentUrl() {
        Intent intent = getIntent();

        if (intent.getStringExtra("title") != null) {
            setToolbarTitle(intent.getStringExtra("title"));
        }

        currentUrl = intent.getStringExtra("url");

        if (currentUrl != null) {

            // A relative path such as "/groups/1" gets the mobile host prepended; anything
            // starting with "http" is kept as it is.
            if (!currentUrl.startsWith("http")) {
                currentUrl = "https://m.facebook.com" + currentUrl;
            }
            currentUrl = UrlRouter.toMobileUrl(currentUrl);

            // Only the first matching marker is handled, and the cut drops everything from the
            // marker on, e.g. ".../groups/1?ref=bookmarks&x=1" becomes ".../groups/1".
            if (currentUrl.contains("?ref=bookmarks")) {
                currentUrl = currentUrl.substring(0, currentUrl.indexOf("?ref=bookmarks"));
            } else if (currentUrl.contains("&ref=bookmarks")) {
                currentUrl = currentUrl.substring(0, currentUrl.indexOf("&ref=bookmarks"));
            } else if (currentUrl.contains("?ref_type=bookmark")) {
                String temp = currentUrl.substring(0, currentUrl.indexOf("?ref_type=bookmark"));
                currentUrl = temp;
            }
            // Any language page with a query collapses to the bare language.php URL, which
            // onCreateOptionsMenu recognises exactly.
            if (currentUrl.contains("facebook.com/language.php?n=")) {
                currentUrl = "https://m.facebook.com/language.php";
            } else if (currentUrl.contains("login/save-device/") || currentUrl.contains("logout")) {
                finish();
                // Returning here skips loadUrl, so a finishing activity never loads these pages.
                return;
            }
            swipeRefresh.setBackgroundColor(Color.parseColor(themeColors[8]));
            // The WebView is hidden behind the themed background colour while the page loads.
            webView.setVisibility(View.INVISIBLE);
            webView.loadUrl(currentUrl);
        } else {
            finish();
        }
    }

    @Override
    public void shareToFacebook() {
        // Shares the page the WebView shows now, which may differ from the start URL after
        // navigation.
        openPopup("https://www.facebook.com/sharer.php?u=" + Uri.encode(webView.getUrl()));
    }

    @Override
    public void updateForwardButton() {
        super.updateForwardButton();

        // Forward is opaque only if a bookmark exists after the shared current index; e.g. index 2
        // in a 3-entry list gives 3 < 3, false, so the button is dimmed to 0.25.
        if (bookmarkList != null && !bookmarkList.isEmpty() && (MyApplication.getCurrentIndex() + 1) < bookmarkList.size()) {
            findViewById(R.id.action_forward).setAlpha(1f);
        } else {
            findViewById(R.id.action_forward).setAlpha(0.25f);
        }
    }

    @Override
    public void applyWebTheme() {
        super.applyWebTheme();
        Helpers.themeWebView(this, webView, swipeRefresh);
    }


    /**
     * There are two exit styles. A collapsed card (app bar height 0) shrinks and fades for 400 ms
     * and then finishes with no transition. An expanded page finishes at once and slides out to
     * the right.
     */
    public void closePeek() {

        if (!isPeekOpen()) {

            // For a smooth animation, first we fade out the slid up card, then call finish (no anim) with a delay
            drawerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.TRANSPARENT));
            cardHolder.animate().scaleX(0.25f).scaleY(0.25f).alpha(0).setDuration(400).start();

            // The delay equals the 400 ms animation, so finish runs only after the card has
            // vanished.
            new Handler().postDelayed(new Runnable() {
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

    /**
     * Drops the card past the bottom edge (bottom plus card height plus 100 px). It finishes after
     * 200 ms, half the animation time, while the card is still moving.
     */
    public void slideAwayAndFinish() {
        drawerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.TRANSPARENT));
        cardHolder.animate().y(drawerLayout.getBottom() + cardHolder.getHeight() + 100).setDuration(400).start();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
                overridePendingTransition(R.anim.stay, R.anim.stay);
            }
        }, 200);
    }

    public boolean isPeekOpen() {
        // A zero-height app bar means card mode; expandToFullscreen gives the app bar WRAP_CONTENT
        // params, so after expansion this normally reports true.
        return appBar.getHeight() != 0;
    }

    @Override
    public void IsTextAreaSelected(final boolean selected) {
        // Runs on the UI thread because it changes views. Focusing a text area turns
        // pull-to-refresh off. It is turned back on only when the app bar has height, so refresh
        // stays off in card mode.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (selected) {
                    swipeRefresh.setEnabled(false);
                } else if (appBar != null && appBar.getHeight() > 0) {
                    swipeRefresh.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void OnLinkClicked(String url) {

        // Null or empty URLs are ignored.
        if (url != null && !url.isEmpty()) {
            url = UrlRouter.toMobileUrl(url);

            // Every non-intent URL gets the mobile host prepended, so this expects a relative path
            // from the page script.
            if (!UrlRouter.isIntentUrl(url)) {
                url = "https://m.facebook.com" + url;
            }

            // Loads in this WebView only when the router did not handle the URL; the load is
            // posted to the WebView's thread.
            if (!UrlRouter.handleUrlLoading(this, webView, url)) {

                final String url2 = url;
                webView.post(new Runnable() {
                    public void run() {
                        webView.loadUrl(url2);
                    }
                });
            }
        }
    }

    @Override
    public void OnVideoClicked(String videoId) {
        if (videoId != null && !videoId.isEmpty()) {
            UrlRouter.handleVideoMessage(this, videoId);
        }
    }

    @Override
    public void OnPhotoClicked(String photoId) {
        if (photoId != null && !photoId.isEmpty()) {
            // The photo id is handed to the router's JS message handling together with this
            // WebView.
            UrlRouter.handleJsMessage(this, webView, photoId);
        }
    }

    @Override
    public void OnHtmlReceived(String html) {
    }

    @Override
    public void OnMessageSent(String url) {
    }

    @Override
    public void scrollToTop() {
        if (webView != null) Helpers.scrollToTop(webView);
    }

    @Override
    public void onTitleReceived(String tag) {
        super.onTitleReceived(tag);
        setToolbarTitle(tag);
    }

    @Override
    public void setupActionButtons() {
        // Hides the main screen's pokes, chat and settings actions and shows bookmark-add and
        // open-in-browser, both routed through the shared menuClickListener.
        super.setupActionButtons();
        findViewById(R.id.action_pokes).setVisibility(View.GONE);
        findViewById(R.id.action_chat).setVisibility(View.GONE);
        findViewById(R.id.action_settings).setVisibility(View.GONE);
        findViewById(R.id.action_bookmark_add).setVisibility(View.VISIBLE);
        findViewById(R.id.action_bookmark_add).setOnClickListener(menuClickListener);
        findViewById(R.id.action_open_browser).setVisibility(View.VISIBLE);
        findViewById(R.id.action_open_browser).setOnClickListener(menuClickListener);
    }

    @Override
    public void addBookmark() {
        super.addBookmark();

        // Stores the page as a PostDraft, with the page title as its title and the URL as its
        // body, appended to the saved list; the whole list is then written back.
        ArrayList<PostDraft> draftsList = UserPrefs2.getUserBookmarks(this);

        PostDraft draft = new PostDraft();
        draft.setTitle(webView.getTitle());
        draft.setBody(webView.getUrl());

        draftsList.add(draft);

        UserPrefs2.setUserBookmarks(this, draftsList);
        // 128278 is the bookmark emoji
        Toast.makeText(this, new String(Character.toChars(128278)) + " " + draft.getTitle(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void copyPageUrl() {
        // Falls back from the live WebView URL to the start URL and then to an empty string, so
        // the clipboard always gets non-null text.
        String url = webView != null && webView.getUrl() != null ? webView.getUrl() : (currentUrl != null ? currentUrl : "");
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Page URL", url));
        Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void goForward() {
        // Opens the bookmark after the shared current index. Its title string is used as the URL
        // and gets the mobile host when it is relative. A null WebView is passed, leaving
        // UrlRouter to decide where it opens.
        if (bookmarkList != null && !bookmarkList.isEmpty()) {
            int position = MyApplication.getCurrentIndex();

            if ((position + 1) < bookmarkList.size()) {
                String url = bookmarkList.get(position + 1).getTitle();
                if (url != null && !url.isEmpty()) {
                    if (!url.startsWith("http")) {
                        url = "https://m.facebook.com" + url;
                    }
                    UrlRouter.handleUrlLoading(this, null, url);
                }
            }
        }
    }

    @Override
    public void onRefreshAction() {
        super.onRefreshAction();
        onReload();
    }

    @Override
    public void openInBrowser() {
        // Does nothing without a loaded URL; a missing browser is only logged.
        if (webView != null && webView.getUrl() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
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
        webView.reload();
    }

    @Override
    public void sharePageUrl() {
        // Sends the current URL as plain text through a chooser; nothing happens before a page has
        // loaded.
        if (webView != null && webView.getUrl() != null) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, webView.getUrl());
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.context_share)));
        }
    }

    /*
     * Lifecycle
     */

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Theme
        themeColors = ThemeHelper.getThemeColorNames((Context) this);
        // themeColors is filled first because setupViews and loadIntentUrl index into it (entries
        // 1 and 8).
        ThemeHelper.applyPeekTheme(this);

        // Swipe back
        SwipeBackHelper.onCreate(this);
        // Swipe-back starts disabled, so a card can only be dismissed by dragging;
        // expandToFullscreen enables it, with a 15% edge area.
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(false).setSwipeEdgePercent(0.15f);
        ThemeUtils.registerSwipeBackListener(this);
        super.onCreate(savedInstanceState);
        setToolbarTitle("");
        // Comes after super.onCreate because it uses swipeRefresh and webView built in setupViews.
        loadIntentUrl();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        updateSharePageItem(true);
        hideMenuItems();
        // The normalised language page and the audio settings page get no share item, and menuItem
        // is hidden.
        if (currentUrl != null && (currentUrl.equals("https://m.facebook.com/language.php") || currentUrl.equals("https://m.facebook.com/settings/audio"))) {
            updateSharePageItem(false);
            setItemVisible(menuItem, false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();

        // Home opens MainActivity with CLEAR_TOP instead of calling finish here, and marks
        // returningHome for onPause.
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            returningHome = true;
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        // Both branches save a base64 snapshot of main_view under the current index and fall back
        // to slot 0 if that call throws. Only a finishing activity destroys the WebView; otherwise
        // the WebView is just paused.
        if (isFinishing()) {

            if (webView != null) {
                try {
                    UserPrefs2.updateNavigationItem(this, MyApplication.getCurrentIndex(), Helpers.viewToBase64(findViewById(R.id.main_view)));
                } catch (Exception e) {
                    UserPrefs2.updateNavigationItem(this, 0, Helpers.viewToBase64(findViewById(R.id.main_view)));
                }

                // Leaving an expanded language page (facebook.com with language.php, or
                // settings/language) flags a restart and notifies UserPrefs2 of the language
                // change.
                if (webView.getUrl() != null && (webView.getUrl().contains("facebook.com") && webView.getUrl().contains("language.php") || webView.getUrl().contains("settings/language")) && isPeekOpen()) {
                    Preferences.setShouldRestart(this, true);
                    UserPrefs2.clearUserData(this);
                }
                // The page is blanked and the history, cache and child views are cleared before
                // destroy; the WebView must not be used after this.
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.clearCache(true);
                webView.removeAllViews();
                webView.destroy();
            }
            // A home exit resets the shared index to 0 before onPageClosed runs.
            if (returningHome) {
                MyApplication.currentIndex = 0;
            }
            MyApplication.onPageClosed();
        } else if (webView != null) {
            try {
                UserPrefs2.updateNavigationItem(this, MyApplication.getCurrentIndex(), Helpers.viewToBase64(findViewById(R.id.main_view)));
            } catch (Exception e) {
                UserPrefs2.updateNavigationItem(this, 0, Helpers.viewToBase64(findViewById(R.id.main_view)));
            }
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    public void onRefresh() {
        onReload();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu, then steps back through WebView history, and closes the
        // peek only when there is no history.
        if (mainMenu != null && mainMenu.getVisibility() == View.VISIBLE) {
            hideMenu(true);
            return;
        }

        if (webView != null && webView.canGoBack()) {
            // While the client reports its first load as not done, back closes the peek even
            // though history exists.
            if (webViewClient != null && !webViewClient.firstLoadDone) {
                closePeek();
                return;
            }
            webView.goBack();
            // Refresh is enabled and its spinner shown for one second as a loading cue, even in
            // card mode where refresh was off.
            swipeRefresh.setEnabled(true);
            swipeRefresh.setRefreshing(true);
            swipeRefresh.postDelayed(new Runnable() {
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            }, 1000);
        } else {
            closePeek();
        }
    }

    @Override
    protected void onResume() {

        // A pending video URI saved in UserPrefs2 is copied to BaseActivity.pendingVideoUri. If
        // the page is over 90% loaded, a script clicks the file input in the form around the
        // focused element.
        if (UserPrefs2.getGifUri(this) != null) {
            BaseActivity.pendingVideoUri = Uri.parse(UserPrefs2.getGifUri(this));
            if (BaseActivity.pendingVideoUri != null && webView != null && webView.getProgress() > 90) {
                String js = "javascript:document.activeElement.closest('form').querySelector('input[type=\"file\"]').click();";
                webView.loadUrl(js);
            }
        }

        if (webView != null) {
            // Matches the webView.onPause call in the non-finishing branch of onPause.
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    public void setupViews() {
        super.setupViews();
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeColors(Color.parseColor(themeColors[1]));
        // Refresh starts disabled; expandToFullscreen, IsTextAreaSelected or a back navigation
        // turn it on.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(this);

        // The WebView is built in code and added inside the refresh layout, so pull-to-refresh
        // wraps it.
        webView = new PeekWebView(this);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        swipeRefresh.addView(webView);

        webSettings = webView.getSettings();
        // The user agent comes from remoteConfig key "user_agent_browse" and is set before the shared
        // settings helper runs.
        webSettings.setUserAgentString(remoteConfig.getString("user_agent_browse"));
        Helpers.configureWebSettings(this, webSettings);

        Helpers.attachDownloadListener(this, webView);

        webViewClient = new FacebookWebViewClient2(this, swipeRefresh);
        webView.setWebViewClient(webViewClient);

        webView.setWebChromeClient(new PopupChromeClient(webView));

        // JS interface for the page callbacks
        webView.addJavascriptInterface(new ComposerBridge(this), "HTML");

        cardHolder = (LinearLayout) findViewById(R.id.peek_card_holder);

        // The "fullscreen" extra skips card mode. Otherwise the drag listener is attached, and it
        // is created only after cardHolder is found because its constructor reads the card's Y.
        if (getIntent().getBooleanExtra("fullscreen", false)) {
            expandToFullscreen();
        } else {
            touchListener = new SwipeTouchListener();
            webView.setOnTouchListener(touchListener);
        }
    }

    /**
     * Turns the card into a normal page. It clears the root background, enables refresh, gives the
     * app bar real height (so isPeekOpen turns true), flattens the card and removes its margins.
     * It also enables swipe-back and replaces card dragging with long-press handling.
     */
    public void expandToFullscreen() {

        findViewById(R.id.root_main).setBackgroundResource(0);
        swipeRefresh.setEnabled(true);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        appBar.setLayoutParams(layoutParams);

        CardView cardView = (CardView) findViewById(R.id.peek_card);
        cardView.setRadius(0);
        cardView.setCardElevation(0);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        cardView.setLayoutParams(params);

        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(true);

        webView.setOnTouchListener(null);
        touchListener = null;

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press is consumed if the WebView sets longClickDisabled (a drag is under
                // way) or the router handles the hit-test result.
                return webView.longClickDisabled || UrlRouter.handleHitTest(PeekActivity.this, webView);
            }
        });
    }

    @Override
    public void setupFab() {
        super.setupFab();
        final FloatingActionButton openFab = (FloatingActionButton) findViewById(R.id.openFAB);
        // With this flag set, the first FAB expansion also removes the comments style and scrolls
        // to the top; the flag is then cleared.
        openComments = getIntent().getBooleanExtra("comments", false);

        // A fullscreen start has no card to expand, so the FAB is hidden.
        if (getIntent().getBooleanExtra("fullscreen", false)) {
            openFab.setVisibility(View.GONE);
        } else {
            openFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expandToFullscreen();
                    openFab.setVisibility(View.GONE);
                    if (openComments) {
                        PageScripts.removeCommentsStyle(webView);
                        Helpers.scrollToTop(webView);
                        openComments = false;
                    }
                }
            });
        }
    }

    /**
     * Drags the card only while the page reports reachedTop or reachedBottom; otherwise touches
     * fall through to the WebView for normal scrolling.
     */
    class SwipeTouchListener implements View.OnTouchListener {

        /**
         * Offset between the view's Y and the finger's raw Y at touch down, so rawY + touchStartY
         * is the card position that follows the finger.
         */
        float touchStartY;
        final float cardStartY; // keep the first Y of the peek card (before swiping), used for the snap-back motion
        boolean moved = false;

        public SwipeTouchListener() {
            // Captured once at construction as the snap-back target.
            this.cardStartY = cardHolder.getY();
        }

        @Override
        public boolean onTouch(View v, MotionEvent evt) {

            // Computed before the switch using the stored offset; e.g. touchStartY = 0 - 300 =
            // -300 and rawY 800 give 800 - 300 = 500.
            float distance = Math.abs(evt.getRawY()) - Math.abs(touchStartY);

            switch (evt.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = v.getY() - evt.getRawY();
                    moved = false;
                    break;

                case MotionEvent.ACTION_MOVE:

                    if (webView.reachedTop || webView.reachedBottom) {

                        // Zero-distance moves are ignored; returning true takes the gesture away
                        // from the WebView once dragging starts.
                        if (distance != 0) {
                            cardHolder.animate().y(evt.getRawY() + touchStartY).setDuration(0).start();
                            moved = true;
                            return true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    // Edge flags reset on every lift, so the next drag needs the page to reach an
                    // edge again.
                    webView.reachedTop = false;
                    webView.reachedBottom = false;

                    if (moved) {
                        // Past 400 the card is thrown out; e.g. distance 500 dismisses it, while
                        // 350 snaps it back.
                        if (distance > 400)
                            slideAwayAndFinish();
                        else { // snap back to the start position
                            // Snap-back waits 100 ms, then restores full alpha and the starting Y
                            // over 500 ms.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    cardHolder.animate().alpha(1).y(cardStartY).setDuration(500).start();
                                }
                            }, 100);
                        }
                        return true;
                    }
                    break;
            }
            // Gestures that never moved the card return false, so taps and scrolls reach the
            // WebView.
            return false;
        }
    }
}
