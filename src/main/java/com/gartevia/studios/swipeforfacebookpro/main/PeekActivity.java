/*
 * Hosts a single web page in a card that floats over the previous screen and can be dragged away,
 * or expanded into a full page with a toolbar and swipe-back. onCreate applies the theme and
 * swipe-back hook, then the base class builds the views; handleIntents rewrites the "url" extra
 * into a final address and loads it. Until expansion, PeekListener drags the card when the web
 * view reports overscroll at its top or bottom, and a long enough drag ends in exitUp or exitDown.
 * The exit methods all clear the password override before finishing, and expansion swaps the drag
 * listener for the shared gesture listener.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.interfaces.OnPhotoPageCheck;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.Bookmark;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.ImageJavascriptInterfaces;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.PeekWebView;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;

import java.util.ArrayList;

/**
 * Implements OnPhotoPageCheck so the page client can toggle the image FABs, and OnRefreshListener
 * so pull-to-refresh reloads the page.
 */
public class PeekActivity extends BaseActivity implements OnPhotoPageCheck, SwipeRefreshLayout.OnRefreshListener {

    public PeekWebView webView; //The MAIN webView
    public WebSettings webSettings;
    public SwipeRefreshLayout refreshLayout; //The refresh Layout
    /**
     * Non-null only while the card is in peek mode; setViewExpanded drops it when the gesture
     * listener takes over.
     */
    private PeekListener peekListener;
    private RelativeLayout cardHolder;
    public RelativeLayout imageExtrasFABHolder;
    public FrameLayout webViewHolder;
    /**
     * Set from the "comments" extra in setUpContentView; when true the open FAB and the image FABs
     * stay hidden.
     */
    private boolean comments = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Theme and layout and the swipe-back hook are set up before super.onCreate, so they are
        // in place when the base class inflates the views.
        AppCustomizer.setPeekThemeAndLayout(this);
        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this)
                .addListener(new SwipeListener() {
                    @Override
                    public void onScroll(float percentage, int px) {
                        // Fades the whole page as it is swiped away, e.g. 30% swiped gives alpha
                        // 0.7.
                        rootView.setAlpha(1.0f - percentage);
                    }

                    @Override
                    public void onEdgeTouch() {

                    }

                    @Override
                    public void onScrollToClose() {
                        // On a swipe close, leaving a language settings page flags the app for a
                        // restart, and the page is blanked and its cache cleared before the
                        // activity goes.
                        if (webView != null) {
                            if (webView.getUrl() != null && (webView.getUrl().contains("language.php") || webView.getUrl().contains("settings/language")))
                                UserPrefs.setShouldRestart(PeekActivity.this, true);
                            webView.loadUrl("about:blank");
                            webView.clearCache(true);
                        }
                        UserPrefs.saveOverridePasswordRequired(PeekActivity.this, false);
                    }
                })
                .setSwipeBackEnable(false);
        super.onCreate(savedInstanceState);
        updateToolbarTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // handleIntents loads through webView and refreshLayout, so it has to run after
        // super.onCreate, which leads to prepareWebView finding those views.
        handleIntents();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Shows the share toolbar and strips the items this screen does not offer.
        toggleShareToolbar(true);
        removeToolbarItems();
        return true;
    }

    @Override
    public void prepareWebView() {
        super.prepareWebView();
        webView = (PeekWebView) findViewById(R.id.webView);
        webView.setBackgroundColor(AppCustomizer.getColorBg(this));
        webViewHolder = (FrameLayout) findViewById(R.id.webViewHolder);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        refreshLayout.setColorSchemeColors(AppCustomizer.getColorPrimaryDark(this));
        // Pull-to-refresh stays off while peeking, so a downward drag moves the card instead;
        // setViewExpanded enables it.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(this);
        webSettings = webView.getSettings();
        Helpers.setUpWebViewSettings(this, webSettings);
        Helpers.updateWebViewSettings(this, webSettings);
        webView.setWebViewClient(new PeekWebViewClient(this, refreshLayout, this));
        webView.setWebChromeClient(new MyWebChromeClient());
        // The "IMAGE" name is the object that onDownloadImage's script calls into.
        webView.addJavascriptInterface(new ImageJavascriptInterfaces(this), "IMAGE");
        // cardHolder must be found before PeekListener is built, because its constructor records
        // the card's resting Y.
        cardHolder = (RelativeLayout) findViewById(R.id.peek_card_holder);
        if (getIntent().getBooleanExtra("fullscreen", false))
            setViewExpanded();
        else {
            peekListener = new PeekListener();
            webView.setOnTouchListener(peekListener);
        }
    }

    @Override
    public void setUpContentView() {
        super.setUpContentView();
        final FloatingActionButton openFab = (FloatingActionButton) findViewById(R.id.openFAB);
        comments = getIntent().getBooleanExtra("comments", false);
        // Comment views and full-screen launches have nothing to expand, so the open FAB is hidden
        // for them.
        if (comments || getIntent().getBooleanExtra("fullscreen", false)) {
            openFab.setVisibility(View.GONE);
        } else {
            openFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setViewExpanded();
                    openFab.setVisibility(View.GONE);
                }
            });
        }

        // Hides the main-screen toolbar actions that do not apply to a single peeked page, then
        // shows bookmark and open-in-browser, both routed to the base click listener.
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
        findViewById(R.id.fullImageFAB).setOnClickListener(baseClickListener);
        findViewById(R.id.downloadImageFAB).setOnClickListener(baseClickListener);
    }

    /**
     * Turns the peek card into a normal full page: the app bar gets a real height, the card loses
     * its corners and margins, and swipe-back and refresh are enabled.
     */
    public void setViewExpanded() {
        refreshLayout.setEnabled(true);
        appBar.setLayoutParams(new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // With toolbar collapsing turned off in preferences, clearing the scroll flags keeps the
        // toolbar fixed.
        if (!UserPrefs.getIsCollapseToolbarEnabled(this)) {
            toolbarParams.setScrollFlags(0);
            toolbar.setLayoutParams(toolbarParams);
        }
        CardView cardView = (CardView) findViewById(R.id.peek_card);
        cardView.setRadius(0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        cardView.setLayoutParams(lp);
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(true);

        // Replaces the drag listener with the shared gesture listener, so touches no longer move
        // the card.
        webView.setOnTouchListener(Helpers.getWebViewClickListener(new GestureDetector(this, new Helpers.WebViewGestureDetector(this,
                webView))));
        peekListener = null;
    }

    private void handleIntents() {
        Intent intent = getIntent();
        if (intent.getStringExtra("title") != null)
            updateToolbarTitle(intent.getStringExtra("title"));

        // With no "url" extra nothing can be shown, so the else branch finishes the activity.
        String urlToLoad = intent.getStringExtra("url");
        if (urlToLoad != null) {
            if (!urlToLoad.startsWith("http"))
                urlToLoad = "https://mobile.facebook.com" + urlToLoad;
            if (urlToLoad.contains("photos/viewer/?photoset"))
                urlToLoad = Helpers.processAlbumUrltoPhotoUrl(urlToLoad);
            else if (urlToLoad.contains("/messages")) {
                // Only message links that carry some digit and no "pageID" are rewritten; the
                // digit check also ensures the stripping loop below stops before the string runs
                // out.
                if (!urlToLoad.contains("pageID") && urlToLoad.matches(".*\\d.*")) {
                    if (urlToLoad.contains("/messages/read/?")) {
                        // Read links keep their path and query, and the host chosen by the
                        // messaging client preference is put in front; in case 4 the path is
                        // dropped and the site root is loaded.
                        urlToLoad = urlToLoad.replace("https://mobile.facebook.com/", "");
                        switch (UserPrefs.getMessagingClient(this)) {
                            case 2:
                                urlToLoad = "https://touch.facebook.com/" + urlToLoad;
                                break;
                            case 3:
                                urlToLoad = "https://mbasic.facebook.com/" + urlToLoad;
                                break;
                            case 4:
                                urlToLoad = "https://www.messenger.com/";
                                break;
                            case 5:
                                // Checks whether the package is installed; if the lookup throws,
                                // an intent to its store page is built instead.
                                Intent messengerIntent;
                                try {
                                    messengerIntent = new Intent(Intent.ACTION_VIEW);
                                    // Throws if Messenger isn't installed
                                    getPackageManager()
                                            .getPackageInfo("com.facebook.orca", 0);
                                } catch (Exception e) {
                                    try {
                                        messengerIntent = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=com.facebook.orca")
                                        );
                                    } catch (ActivityNotFoundException anfe) {
                                        messengerIntent = new Intent(
                                                Intent.ACTION_VIEW, Uri.parse(
                                                "https://play.google.com/store/apps/details?id=com.facebook.orca"
                                        )
                                        );
                                    }
                                }

                                // Hands off to another app and closes this card.
                                startActivity(messengerIntent);
                                exit();
                                break;
                            default:
                                urlToLoad = "https://mobile.facebook.com/" + urlToLoad;
                                break;
                        }
                    } else {
                        while (!Character.isDigit(urlToLoad.charAt(0)))
                            urlToLoad = urlToLoad.substring(1);

                        switch (UserPrefs.getMessagingClient(this)) {
                            case 2:
                                urlToLoad = "https://touch.facebook.com/messages/thread/" + urlToLoad;
                                break;
                            case 3:
                                urlToLoad = "https://mbasic.facebook.com/messages/thread/" + urlToLoad;
                                break;
                            case 4:
                                urlToLoad = "https://www.messenger.com/t/" + urlToLoad;
                                break;
                            case 5:
                                Intent messengerIntent;
                                try {
                                    messengerIntent = new Intent(Intent.ACTION_VIEW);
                                    // Throws if Messenger isn't installed
                                    getPackageManager()
                                            .getPackageInfo("com.facebook.orca", 0);
                                } catch (Exception e) {
                                    try {
                                        messengerIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=com.facebook.orca"));
                                    } catch (ActivityNotFoundException anfe) {
                                        messengerIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                                    }
                                }

                                // The thread id becomes the data of the outgoing view intent.
                                messengerIntent.setData(Uri.parse("https://www.messenger.com/t/" + urlToLoad));
                                startActivity(messengerIntent);
                                exit();
                                break;
                            default:
                                urlToLoad = "https://mobile.facebook.com/messages/thread/" + urlToLoad;
                                break;
                        }
                    }
                }
            } else if (urlToLoad.contains("facebook.com/language.php?n="))
                urlToLoad = "https://mobile.facebook.com/language.php";
            // Lets the helper adjust settings and the refresh layout for the final address before
            // it is loaded.
            Helpers.handleMessagingClient(this, webView.getSettings(), urlToLoad, refreshLayout);
            webView.loadUrl(urlToLoad);
        }
        else
            finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The web view is destroyed after super.onDestroy, and the swipe-back hook is released
            // last.
            webView.destroy();
            webView.removeAllViews();
        }
        SwipeBackHelper.onDestroy(this);
    }

    /**
     * setViewExpanded gives the app bar WRAP_CONTENT height, so a nonzero height after layout is
     * read as the expanded state.
     */
    public boolean isFullScreen() {
        return (appBar.getHeight() != 0);
    }

    @Override
    public void onKeyBoardShown() {
        super.onKeyBoardShown();
        // Refresh and the image FABs are suppressed while typing, so a scroll in a text field
        // cannot trigger a reload.
        refreshLayout.setEnabled(false);
        imageExtrasFABHolder.setVisibility(View.GONE);
    }

    @Override
    public void onKeyBoardHidden() {
        super.onKeyBoardHidden();
        // Refresh comes back only when expanded, since peek mode keeps it off.
        if (isFullScreen()) {
            refreshLayout.setEnabled(true);
        }

        if (webView != null && webView.getUrl() != null)
            OnPhotoPage(((webView.getUrl().contains("facebook.com/photo.php?") || webView.getUrl().contains("/photos/")) && !webView.getUrl().contains("?photoset")));
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // Web view timers are global, so they are resumed and paused along with the activity.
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
        // Reloads so the page can retry its location request once permission is granted.
        onReload();
    }

    @Override
    public void onBackPressed() {
        // Back closes the overflow menu first, then walks back through web history, and only exits
        // when there is none.
        if(overflowMenu.getVisibility() == View.VISIBLE)
            hideMenu();
        else if (webView.canGoBack()) {
            webView.goBack();
            // Shows the refresh spinner for 500 ms as feedback for the back step.
            refreshLayout.setRefreshing(true);
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            }, 500);
        } else
            exit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The toolbar up arrow exits through the same animated path as back.
        if (item.getItemId() == android.R.id.home) {
            exit();
            handled = true;
        }
        else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Slides the card 3000 px up over 200 ms, then finishes once the animation is done, using the
     * stay animation so no second transition plays.
     */
    public void exitUp() {
        UserPrefs.saveOverridePasswordRequired(this, false);
        cardHolder.animate()
                .y(-3000)
                .setDuration(200)
                .start();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                finish();
                overridePendingTransition(R.anim.stay, R.anim.stay);
            }
        }, 200);
    }

    /**
     * Peeked cards slide down; expanded pages finish through swipe-back with a right slide-out.
     */
    public void exit() {
        UserPrefs.saveOverridePasswordRequired(this, false);
        if (!isFullScreen()) {
            exitDown();
        } else {
            SwipeBackHelper.finish(this);
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
        }
    }

    /**
     * The downward twin of exitUp, with the same 200 ms timing.
     */
    public void exitDown() {
        UserPrefs.saveOverridePasswordRequired(this, false);
        cardHolder.animate()
                .y(3000)
                .setDuration(200)
                .start();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                finish();
                overridePendingTransition(R.anim.stay, R.anim.stay);
            }
        }, 200);
    }

    @Override
    public void OnPhotoPage(boolean onPhotoPage) {
        // The FABs appear one second after a photo page is reported, and never on a comments view;
        // any other call hides them at once.
        if (onPhotoPage && !comments) imageExtrasFABHolder.postDelayed(new Runnable() {
            @Override
            public void run() {
                imageExtrasFABHolder.setVisibility(View.VISIBLE);
            }
        }, 1000);
        else imageExtrasFABHolder.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh uses the same reload path as the menu, so settings are reapplied first.
        onReload();
    }

    @Override
    public void onTitleReceived(String title) {
        super.onTitleReceived(title);
        updateToolbarTitle(title);
    }

    @Override
    public void switchTheme(int from, int to) {
        super.switchTheme(from, to);
        // The helper restyles the web view and refresh layout for the new theme.
        Helpers.switchTheme(this, webView, refreshLayout, this, from, to);
    }

    @Override
    public void sharePageOnFb() {
        // The current address is URL-encoded so its own query string stays inside the u parameter.
        createPopUpWebView("https://www.facebook.com/sharer.php?u=" + Uri.encode(webView.getUrl()));
    }

    @Override
    public void onFullImage() {
        // Opens the full-size photo by clicking the first link whose href contains ".jpg".
        webView.loadUrl("javascript:document.querySelector(\"a[href*='.jpg']\").click();");
    }

    @Override
    public void onDownloadImage() {
        // Sends that same first ".jpg" link to the "IMAGE" interface, which handles the download.
        webView.loadUrl("javascript:window.IMAGE.getPhotoUrl(document.querySelector(\"a[href*='.jpg']\").getAttribute(\"href\"));");
    }

    @Override
    public void onReload() {
        // Settings are reapplied before the reload so preference changes take effect on this page.
        Helpers.updateWebViewSettings(this, webSettings);
        webView.reload();
    }

    @Override
    public void onShareUrl() {
        // Share, copy and open-in-browser all do nothing while the web view has no URL.
        if (webView.getUrl() != null) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.context_share)));
        }
    }

    @Override
    public void onCopyUrl() {
        if (webView.getUrl() != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Page URL", webView.getUrl());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    public void showMenu(){
        // The forward item is dimmed to 25% when there is no forward history, while still showing
        // the menu.
        if (webView.canGoForward())
            findViewById(R.id.action_forward).setAlpha(1.0f);
        else
            findViewById(R.id.action_forward).setAlpha(0.25f);
        super.showMenu();
    }

    @Override
    public void onForward(){
        webView.goForward();
    }

    @Override
    public void onOpenBrowser(){
        if(webView.getUrl() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // With no app to handle the address, the error is only logged and the card stays
                // open.
                Log.e("photoActivity", ex.getMessage() + "");
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void onBookmarkAdded(){
        super.onBookmarkAdded();
        // Reads the saved list, appends the current page's title and URL, and writes the whole
        // list back.
        ArrayList<Bookmark> listBookmarks = UserPrefs.getBookmarks(PeekActivity.this);
        Bookmark bookmark = new Bookmark();
        bookmark.setTitle(webView.getTitle());
        bookmark.setUrl(webView.getUrl());
        listBookmarks.add(bookmark);
        UserPrefs.saveBookmarks(PeekActivity.this, listBookmarks);
    }

    /**
     * Drags the peek card vertically once the web view is overscrolled, and on release dismisses
     * it or springs it back.
     */
    class PeekListener implements View.OnTouchListener {
        /**
         * Offset from the finger's raw Y to the touched view's Y, recorded on ACTION_DOWN.
         */
        float dY;
        /**
         * Card position at construction, used as the spring-back target.
         */
        final float originalY;
        /**
         * Records whether this gesture moved the card, so a plain tap can still reach the web
         * view.
         */
        boolean moved = false;

        PeekListener() {
            originalY = cardHolder.getY();
        }

        public boolean onTouch(View view, MotionEvent event) {
            // Computed before the switch from the dY of the last ACTION_DOWN: with view Y 0 and a
            // press at raw Y 500, dY is -500, so a finger at raw Y 700 gives deltaY 200, meaning a
            // downward move.
            float deltaY = (Math.abs(event.getRawY()) - Math.abs(dY));
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dY = view.getY() - event.getRawY();
                    moved = false;
                    // Returning false leaves the press to the web view, so pages still scroll and
                    // take clicks.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // The card moves only when the page is already at its top and the finger goes
                    // down, or at its bottom and the finger goes up; any other move returns false
                    // and scrolls the page.
                    if ((webView.overscrollTop && deltaY > 0) || (webView.overscrollBottom && deltaY < 0)) {
                        cardHolder.animate()
                                .alpha(1.0f - Math.abs(cardHolder.getTranslationY()) / 1000)
                                .y(event.getRawY() + dY)
                                .setDuration(0)
                                .start();
                        moved = true;
                    } else {
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Both overscroll flags are cleared on every release, so the next gesture must
                    // overscroll again before it can move the card.
                    webView.overscrollTop = false;
                    webView.overscrollBottom = false;
                    if (!moved) return false;
                    // A drag beyond 400 px either way dismisses the card in that direction; e.g. a
                    // release at raw Y 950 after a press at 500 gives 450 and slides it down.
                    if (deltaY > 400)
                        exitDown();
                    else if (deltaY < -400)
                        exitUp();
                    else {
                        // Shorter drags restore the card to full opacity and its recorded Y over
                        // 500 ms, after a 100 ms pause.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                cardHolder.animate()
                                        .alpha(1.0f)
                                        .y(originalY)
                                        .setDuration(500)
                                        .start();
                            }
                        }, 100);
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }
    }
}
