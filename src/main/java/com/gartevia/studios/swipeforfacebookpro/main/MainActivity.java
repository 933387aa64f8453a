/*
 * Hosts the main screen as a swipeable pager of web-view tabs and routes the base activity's
 * events (keyboard, back, reload, share, copy, bookmark, video, theme, cache) to the pager
 * adapter, usually for the tab currently shown. setUpContentView creates the pager and adapter, so
 * the handlers that dereference adapterWebView depend on it having run first. Switching tabs goes
 * through onTabSelected, which tells the adapter to load and change page, moves the pager and sets
 * the toolbar title. The inherited reselectTab and confirmClose flags carry state between calls.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.interfaces.OnBadgeCountUpdate;
import com.gartevia.studios.swipeforfacebookpro.interfaces.OnFullscreenVideoCallback;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.Bookmark;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.utils.MyViewPager;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;

public class MainActivity extends BaseMainActivity implements
        TabLayout.OnTabSelectedListener,
        OnBadgeCountUpdate,
        OnFullscreenVideoCallback,
        AdapterBookmarks.onBookmarkSelected {

    public PagerAdapterWebView adapterWebView;
    public MyViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // In both branches the customizer runs before super.onCreate, so whatever it applies is in
        // place before the base class builds the screen. Only the power-saving branch passes the
        // launch intent on to Helpers.handleIncomingIntents, after super.onCreate.
        if (UserPrefs.getIsPowerSavingModerEnabled(this)) {
            AppCustomizer.setMainThemeAndLayout(this);
            super.onCreate(savedInstanceState);
            Helpers.handleIncomingIntents(this);
        } else {
            AppCustomizer.setMainThemeAndLayout(this);
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onAppbarSlide(AppBarLayout appBarLayout, int verticalOffset) {
        super.onAppbarSlide(appBarLayout, verticalOffset);

        // AppBarLayout reports offsets from 0 down to minus its scroll range. For an offset of
        // -50, look-and-feel 2 or higher moves the tab holder down 50 px and the FAB menu down 150
        // px; otherwise the menu moves down 100 px.
        int lookFeel = UserPrefs.getLookFeel(this);
        if (lookFeel > 1) {
            tabHolder.setTranslationY(Math.round(-verticalOffset));
            floatingActionMenu.setTranslationY(-3 * verticalOffset);
        } else {
            floatingActionMenu.setTranslationY(-2 * verticalOffset);
        }

        // Closing without animation keeps an open menu from trailing behind while the bar slides.
        if (floatingActionMenu.isOpened()) {
            floatingActionMenu.close(false);
        }
    }

    @Override
    public void onKeyBoardShown() {
        super.onKeyBoardShown();

        // Refresh stays off while the keyboard is up; onKeyBoardHidden turns it back on.
        adapterWebView.enableRefresh(false);

        if (UserPrefs.getIsFabEnabled(this)) floatingActionMenu.hideMenuButton(true);
    }

    @Override
    public void onKeyBoardHidden() {
        super.onKeyBoardHidden();

        adapterWebView.enableRefresh(true);

        if (UserPrefs.getIsFabEnabled(this)) floatingActionMenu.showMenuButton(true);
    }

    @Override
    public void onNotifsIntent(Intent intent) {
        super.onNotifsIntent(intent);
        // The null check comes first because getAction() may return null. Index 2 is the
        // notifications tab, as the titles in onTabSelected show.
        if (intent.getAction() != null
                && intent.getAction().equals("ALL_NOTIFICATIONS_ACTION")) {
            // show all notifications
            onTabUnselected(tabLayout.getTabAt(pager.getCurrentItem()));
            // The tab handlers are called directly, so they run even when tab 2 is already the
            // current tab.
            onTabSelected(tabLayout.getTabAt(2));
            // Resetting the tab makes it show the full notifications list rather than where it
            // last was.
            adapterWebView.resetTab(2);
        } else {
            // Any other notification intent opens its "start" URL in a peek view.
            loadPeek(intent.getStringExtra("start"), "");
        }
    }

    @Override
    public void setUpContentView() {
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabHolder = (RelativeLayout) findViewById(R.id.tabs_holder);

        pager = (MyViewPager) findViewById(R.id.pager);
        // A limit of 4 keeps pages within four positions of the current one alive, which covers
        // positions 0 to 3 titled in onTabSelected. A swipe then never destroys another tab's web
        // view.
        pager.setOffscreenPageLimit(4);
        adapterWebView = new PagerAdapterWebView(getSupportFragmentManager(), this);
        pager.setAdapter(adapterWebView);

        tabLayout.setupWithViewPager(pager);
        // The tabs are rebuilt from the adapter right after being linked to the pager.
        tabLayout.setTabsFromPagerAdapter(adapterWebView);

        // The views and the adapter are assigned before the base setup runs.
        super.setUpContentView();
    }

    @Override
    public void checkPreferences() {
        super.checkPreferences();

        adapterWebView.toggleImageBlock();

        // Look-and-feel 2 and 3 pad the pager's bottom by the toolbar height unless the toolbar
        // collapses. Every other value uses no padding.
        switch (UserPrefs.getLookFeel(this)) {
            case 2:
            case 3:
                if (UserPrefs.getIsCollapseToolbarEnabled(this)) {
                    pager.setPadding(0, 0, 0, 0);
                } else {
                    pager.setPadding(0, 0, 0, toolbar.getHeight());
                }
                break;
            case 0:
            case 1:
            default:
                pager.setPadding(0, 0, 0, 0);
                break;
        }

        // The user preference turns tab swiping on or off.
        pager.setPagingEnabled(UserPrefs.getIsSwipeTabsEnabled(this));
    }

    @Override
    public void onLocationGranted() {
        super.onLocationGranted();

        adapterWebView.reloadPage(pager.getCurrentItem());
    }

    @Override
    public void clearWebViewCache() {
        super.clearWebViewCache();

        adapterWebView.clearCaches();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back closes the top-most overlay first: overflow menu, then the bookmarks drawer, then
        // the FAB menu. Only after that does it act on the page.
        if (overflowMenu.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else if (bookmarksDrawer.isShown()) {
            ((DrawerLayout) rootView).closeDrawer(bookmarksDrawer);
        } else if (floatingActionMenu.isOpened()) {
            floatingActionMenu.close(true);
        } else {
            // go back on webpage
            if (adapterWebView != null && !adapterWebView.goBack(pager.getCurrentItem())) {
                if (pager.getCurrentItem() != 0) {
                    onTabUnselected(tabLayout.getTabAt(pager.getCurrentItem()));
                    onTabSelected(tabLayout.getTabAt(0));
                } else {
                    if (UserPrefs.getIsConfirmCloseEnabled(this)) {
                        if (confirmClose) {
                            finish();
                        } else {
                            // The first press only arms confirmClose and shows a toast. A second
                            // press within 2000 ms finishes the activity; after that the delayed
                            // runnable disarms the flag again.
                            confirmClose = true;
                            Toast.makeText(this, getResources().getString(R.string.toast_confirm_close), Toast.LENGTH_SHORT).show();
                            rootView.postDelayed(new Runnable() {
                                public void run() {
                                    confirmClose = false;
                                }
                            }, 2000);
                        }
                    } else {
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The adapter is told to load and switch pages before the pager moves, so the target page
        // is ready when it appears.
        adapterWebView.setShouldLoad(tab.getPosition());
        adapterWebView.onPageChange(tab.getPosition());
        pager.setCurrentItem(tab.getPosition());
        // Setting the flag lets a later tap on the same tab reset it in onTabReselected.
        reselectTab = true;

        selectTab(tab);

        // Positions outside 0 to 3 leave the toolbar title unchanged.
        switch (tab.getPosition()) {
            case 0:
                updateToolbarTitle(getResources().getString(R.string.main_title_feed));
                break;
            case 1:
                updateToolbarTitle(getResources().getString(R.string.main_title_friends));
                break;
            case 2:
                updateToolbarTitle(getResources().getString(R.string.main_title_notifications));
                break;
            case 3:
                updateToolbarTitle(getResources().getString(R.string.main_title_more));
                break;
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // A reselect resets the tab to its start page and expands the app bar, but only while
        // reselectTab is set.
        if (reselectTab) {
            adapterWebView.resetTab(tab.getPosition());

            appBar.setExpanded(true, true);
        }

        reselectTab = true;
    }

    @Override
    public void switchTheme(int currentTheme, int shouldTheme) {
        super.switchTheme(currentTheme, shouldTheme);
        adapterWebView.switchTheme(currentTheme, shouldTheme);
    }

    @Override
    public void OnPhotoPage(boolean isPhotoPage) {
    }

    @Override
    public void onReloadAll() {
        // Reloads every page from 0 to getCount() - 1, including tabs not on screen.
        for (int i = 0; i < adapterWebView.getCount(); i++) {
            adapterWebView.reloadPage(i);
        }
    }

    @Override
    public void sharePageOnFb() {
        // The current page's share URL is URL-encoded so it fits safely in the sharer's u query
        // parameter.
        createPopUpWebView("https://www.facebook.com/sharer.php?u=" + Uri.encode(adapterWebView.getUrlForShare(pager.getCurrentItem())));
    }

    @Override
    public void onReload() {
        adapterWebView.reloadPage(pager.getCurrentItem());
    }

    @Override
    public void onShareUrl() {
        // Nothing happens when the current page has no share URL. The URL is read again for the
        // intent extra.
        if (adapterWebView.getUrlForShare(pager.getCurrentItem()) != null) {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, adapterWebView.getUrlForShare(pager.getCurrentItem()));
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.context_share)));
        }
    }

    @Override
    public void onCopyUrl() {
        if (adapterWebView.getUrlForShare(pager.getCurrentItem()) != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The copied text is the same share URL, with "Page URL" as the clip label.
            ClipData clip = ClipData.newPlainText("Page URL", adapterWebView.getUrlForShare(pager.getCurrentItem()));
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onForward() {
        adapterWebView.goForward(pager.getCurrentItem());
    }

    @Override
    public void onBookmarkAdded() {
        super.onBookmarkAdded();
        // The bookmark takes the current tab's title and share URL and is appended to the
        // inherited bookmarks adapter.
        Bookmark bookmark = new Bookmark();
        bookmark.setTitle(adapterWebView.getPageTitle(pager.getCurrentItem()));
        bookmark.setUrl(adapterWebView.getUrlForShare(pager.getCurrentItem()));
        adapterBookmarks.addItem(bookmark);
    }

    @Override
    public void onVideo(String url) {
        super.onVideo(url);
        // The video URL is handed to the page of the current tab.
        adapterWebView.onVideoDownloadUrl(pager.getCurrentItem(), url);
    }
}
