/*
 * Runs the main screen: a pager of four web pages with a tab bar, a floating action menu, red
 * count badges, a messages toolbar button and a search overlay that is built on first use. Tab
 * taps go through onTabSelected, onTabUnselected and onTabReselected, which share the
 * tabChangedByUser flag and call the PageAdapter to move, scroll or reload pages. Incoming intents
 * go through handleIntent, which removes each extra once it is used and turns it into a page load,
 * a share, a messenger call or a switch to the notifications tab. Search text goes to
 * performSearch and SearchFetcher.fetch; a receiver for the "onSearchFetched" broadcast then reads
 * the results from BookmarkStore and fills up to five result rows. The navigation mode stored in
 * SettingsPrefs decides whether tabs use plain icons or a custom bottom-tab layout, and how the
 * pager is padded and the bars are moved when the app bar scrolls.
 */
package com.gartevia.studios.swipeforfacebookpro.activities;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SearchView;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.c_2;
import com.bumptech.glide.f.f;
import com.github.clans.fab.FloatingActionMenu;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.adapters.PageAdapter;
import com.gartevia.studios.swipeforfacebookpro.network.RequestQueueHolder;
import com.gartevia.studios.swipeforfacebookpro.network.SearchFetcher;
import com.gartevia.studios.swipeforfacebookpro.models.SearchResult;
import com.gartevia.studios.swipeforfacebookpro.preferences.BookmarkStore;
import com.gartevia.studios.swipeforfacebookpro.preferences.SettingsPrefs;
import com.gartevia.studios.swipeforfacebookpro.utils.ActionHelper;
import com.gartevia.studios.swipeforfacebookpro.utils.BrowserUtils;
import com.gartevia.studios.swipeforfacebookpro.utils.RevealUtils;
import com.gartevia.studios.swipeforfacebookpro.utils.ThemeHelper;
import com.gartevia.studios.swipeforfacebookpro.service.NotificationService;
import com.gartevia.studios.swipeforfacebookpro.views.MyViewPager;
import com.readystatesoftware.viewbadger.BadgeView;

import io.codetail.widget.RevealFrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Takes tab events itself as the TabLayout listener, and overrides many base-class hooks to add
 * per-tab behaviour based on viewPager.getCurrentItem().
 */
public class MainActivity extends BaseActivity implements TabLayout.OnTabSelectedListener
{
    /**
     * Icon resources indexed by tab position. updateTabIcons reads tabIcons[i] for every tab, so
     * the adapter must not create more tabs than there are entries here (four).
     */
    private int[] tabIcons = {
            R.drawable.ic_newsfeed_24dp,
            R.drawable.ic_group_white_24dp,
            R.drawable.ic_public_white_24dp,
            R.drawable.ic_menu_white_24dp
    };

    protected RelativeLayout tabsHolder;
    /**
     * Loaded in initViews before updateTabIcons first runs. updateTabIcons indexes it by tab
     * position in the custom-view navigation modes, so it must be set before that call.
     */
    public String[] tabTitles = null;
    public PageAdapter pagerAdapter;
    /**
     * Cleared in onDestroy and set to true at the end of onCreateOptionsMenu. onNewIntent handles
     * an intent only while this is true.
     */
    private boolean active = true;

    public TabLayout tabLayout;
    public MyViewPager viewPager;

    public FloatingActionMenu fabMenu;

    /**
     * Badges on the tab views, created in initViews and null until then. updateBadges and
     * refreshTabBadge check tab1Badge and tab2Badge for null before using them.
     */
    public BadgeView tab0Badge;
    public BadgeView tab1Badge;
    public BadgeView tab2Badge;
    /**
     * Created in onCreateOptionsMenu around messagesButton. Both of the button's listeners hide
     * it. updateBadges only ever shows it.
     */
    private BadgeView menuBadge;

    /**
     * Set to false by onTabUnselected and back to true by onTabSelected and onTabReselected.
     * onTabReselected scrolls to the top only while it is true, so a reselect that comes straight
     * after an unselect with no select in between is ignored once.
     */
    public boolean tabChangedByUser = true;

    private ImageButton messagesButton;

    /**
     * Prefix for the search requests sent from performSearch. updateSearchUrl rewrites it from the
     * filter checkboxes before every fetch, so this starting value matters only until the first
     * search.
     */
    public String searchUrlBase = "https://m.facebook.com/search/?q=";

    /**
     * Set by the first back press on tab 0 when exit confirmation is on. A runnable posted for
     * 2000 ms clears it, so only a second press within that window finishes the activity.
     */
    public Boolean backPressedOnce = false;

    private RevealFrameLayout searchLayout;
    /**
     * Its visibility is what onBackPressed checks to decide whether back should close search
     * first.
     */
    private CardView searchCard;

    private ImageView searchFilter;

    private LinearLayout filterLayout;
    private ProgressBar searchProgress;
    /**
     * The last result list read from BookmarkStore when the receiver fires.
     */
    private ArrayList<SearchResult> searchResults;
    private RelativeLayout searchItem0;
    private RelativeLayout searchItem1;
    private RelativeLayout searchItem2;
    private RelativeLayout searchItem3;
    private RelativeLayout searchItem4;
    private RelativeLayout searchMore;

    /**
     * Non-null only while it is registered. unregisterSearchReceiver uses null to mean "not
     * registered", because Context.unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private BroadcastReceiver searchReceiver;

    //Holds the urls for the tabs
    public String friendsUrl = null;
    /**
     * Read with friendsUrl and menuUrl by updateForwardButton and openCurrentInBrowser for the
     * matching tab. A null value dims the forward action and makes the browser action do nothing.
     */
    public String notificationsUrl = null;
    public String menuUrl = null;
    public boolean searchFocusPending = false;

    public boolean mainTabsShown = false;

    /**
     * Cached by updateTabIcons from ThemeHelper. applyActiveTabColor and applyInactiveTabColor
     * reuse these values, so they depend on updateTabIcons having run (it runs in initViews and
     * refreshTabsAndPages).
     */
    private int activeColor;
    private int inactiveColor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate because Android applies a theme only to views
        // inflated after it is set.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Records the activity as last active, resets the refreshing and loading flags in
        // BookmarkStore so they start out false on each creation, and then runs the shared startup
        // tasks.
        SettingsPrefs.saveLastActive(this);
        BookmarkStore.setRefreshing(this, false);
        BookmarkStore.setLoading(this, false);
        ActionHelper.runStartupTasks(this);
    }

    /**
     * Finds the pager and tab views and attaches the adapter, then calls super.initViews. After
     * that it sets the feed title and tints the tabs. It then wires the four FAB actions to the
     * shared clickListener, builds badges on tabs 0 to 2, and schedules an update notice if the
     * stored version differs.
     */
    @Override
    public void initViews()
    {
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabsHolder = (RelativeLayout) findViewById(R.id.tabs_holder);
        viewPager = (MyViewPager) findViewById(R.id.pager);

        // Keeps up to four pages alive beside the current one. With four tabs, no page is torn
        // down when the user switches tabs.
        viewPager.setOffscreenPageLimit(4);

        pagerAdapter = new PageAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        //Set up the tab layout
        tabLayout.setupWithViewPager(viewPager);
        // Both calls create one tab per adapter page. updateTabIcons later walks
        // tabLayout.getTabCount() to style each of them.
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        super.initViews();

        //Set title
        setToolbarTitle(getResources().getString(R.string.main_title_feed));

        // Must come before updateTabIcons just below, which reads tabTitles[i] in the custom-tab
        // modes.
        tabTitles = getResources().getStringArray(R.array.bottom_tabs);

        //Refresh and set up icons
        tabLayout.setOnTabSelectedListener(this);
        // Caches the active and inactive theme colours and styles every tab. Later tint calls in
        // onTabSelected and onTabUnselected depend on those cached colours.
        updateTabIcons();

        // The four FAB entries share clickListener from the base class. handleIntent later
        // triggers photoFAB through callOnClick.
        fabMenu = (FloatingActionMenu) findViewById(R.id.menuFAB);
        findViewById(R.id.textFAB).setOnClickListener(clickListener);
        findViewById(R.id.photoFAB).setOnClickListener(clickListener);
        findViewById(R.id.checkinFAB).setOnClickListener(clickListener);
        findViewById(R.id.shareFAB).setOnClickListener(clickListener);

        //Set up badge for tab 0
        tab0Badge = new BadgeView(this, findViewById(R.id.tab0));
        tab0Badge.setBadgeBackgroundColor(Color.RED);
        tab0Badge.setTextSize(10);

        //Set up badge for tab 1
        tab1Badge = new BadgeView(this, findViewById(R.id.tab1));
        tab1Badge.setBadgeBackgroundColor(Color.RED);
        tab1Badge.setTextSize(10);

        //Set up badge for tab 2
        tab2Badge = new BadgeView(this, findViewById(R.id.tab2));
        tab2Badge.setBadgeBackgroundColor(Color.RED);
        tab2Badge.setTextSize(10);

        // When the stored last version differs from the literal, a snackbar appears 2000 ms later
        // with a What's New action that opens the changelog.
        if (!SettingsPrefs.getLastVersion(this).equals("7.2.3"))
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Snackbar.make(findViewById(R.id.coordinator_layout),
                            "Swipe updated to 7.2.3", Snackbar.LENGTH_INDEFINITE)
                            .setAction("What's New", new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    ActionHelper.showChangelog(MainActivity.this);
                                }
                            })
                            .show();
                    // The current version is saved only when the delayed runnable runs, after the
                    // snackbar is shown, not when the check is made.
                    SettingsPrefs.saveCurrentVersion(MainActivity.this);
                }
            }, 2000);
        }
    }

    /**
     * Reloads the theme colours, then for every tab fetches its icon drawable and tints it with
     * activeColor if it is the selected tab and inactiveColor otherwise. In navigation modes 1, 4
     * and 6 the tab gets the bottom_tab custom view once, and its icon and title text are tinted.
     * In every other mode only the tab's own icon is set. Calling it again re-tints the existing
     * custom views instead of building new ones.
     */
    public void updateTabIcons()
    {
        activeColor = ThemeHelper.getActiveColor(this);
        inactiveColor = ThemeHelper.getInactiveColor(this);

        for (int i = 0; i < tabLayout.getTabCount(); i++)
        {
            // tabIcons is indexed by tab position, so the tab count must stay within its four
            // entries.
            Drawable icon = getResources().getDrawable(tabIcons[i]);

            if (i != tabLayout.getSelectedTabPosition() && icon != null)
                icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            else if (i == tabLayout.getSelectedTabPosition() && icon != null)
                icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

            // Modes 1, 4 and 6 are the only ones that use the icon-plus-title custom layout.
            // applyActiveTabColor and applyInactiveTabColor must pick the same modes when they
            // decide whether a custom view exists.
            if (SettingsPrefs.getNavigationMode(this) != 1
                    && SettingsPrefs.getNavigationMode(this) != 4 && SettingsPrefs.getNavigationMode(this) != 6)
                tabLayout.getTabAt(i).setIcon(icon);
            else
            {
                // The custom view is inflated only the first time, so repeat calls after a theme
                // change reuse it.
                if (tabLayout.getTabAt(i).getCustomView() == null)
                    tabLayout.getTabAt(i).setCustomView(R.layout.bottom_tab);

                View customTab = tabLayout.getTabAt(i).getCustomView();
                ImageView iconView = (ImageView) customTab.findViewById(R.id.bottom_tab_icon);
                iconView.setImageDrawable(icon);
                TextView title = (TextView) customTab.findViewById(R.id.bottom_tab_text);
                // Titles come from tabTitles by the same index as the icon, so the string array
                // must have an entry for every tab.
                title.setText(tabTitles[i]);

                if (i != tabLayout.getSelectedTabPosition() && icon != null)
                {
                    iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    title.setTextColor(inactiveColor);
                } else if (i == tabLayout.getSelectedTabPosition() && icon != null)
                {
                    iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    title.setTextColor(activeColor);
                } else
                    tabLayout.getTabAt(i).setIcon(icon);
            }
        }
    }

    /**
     * When a restart or recreate was requested, both flags are cleared before finishing so the new
     * instance does not restart again. The restart intent is then started with the stay animation
     * for enter and exit. super.onResume is called in both branches because Android requires it.
     */
    @Override
    protected void onResume()
    {
        if (SettingsPrefs.isRestartPending(this) || SettingsPrefs.isRecreatePending(this))
        {
            SettingsPrefs.setRestartPending(this, false);
            SettingsPrefs.setRecreatePending(this, false);
            finish();
            startActivity(ActionHelper.getRestartIntent(this));
            overridePendingTransition(R.anim.stay, R.anim.stay);
            super.onResume();
        } else
        {
            super.onResume();

            // Registers the search receiver again (onPause removed it), but only while the search
            // view is on screen.
            if (searchView != null && searchView.getVisibility() == View.VISIBLE)
                registerSearchReceiver();
        }
    }

    /**
     * Applies the base layout settings, then sets FAB visibility, screen settings, the pager's
     * bottom padding and whether swiping is allowed, all from SettingsPrefs.
     */
    @Override
    public void applyLayoutSettings()
    {
        super.applyLayoutSettings();

        if (SettingsPrefs.isFabEnabled(this))
        {
            // With the FAB enabled, the menu button is shown only when the search view exists and
            // is not visible. If search was never inflated, this branch leaves the button as it
            // is.
            if (searchView != null && searchView.getVisibility() != View.VISIBLE)
                fabMenu.showMenuButton(false);
        } else
            fabMenu.hideMenuButton(false);

        ActionHelper.applyScreenSettings(this);


        //Inner Content (for bottom navigation bar)
        switch (SettingsPrefs.getNavigationMode(this))
        {
            // Modes 1, 2, 4, 5, 6 and 7 put the tab bar at the bottom. onOffsetChanged uses the
            // same set of modes to move tabsHolder.
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                //Resize the container
                if (!SettingsPrefs.isTabsOverlay(this))
                    viewPager.setPadding(0, 0, 0, toolbar.getHeight());
                else
                    viewPager.setPadding(0, 0, 0, 0);
                break;
            default:
                viewPager.setPadding(0, 0, 0, 0);
                break;
        }

        //Page swiping
        viewPager.setPagingEnabled(SettingsPrefs.isSwipeEnabled(this));
    }

    /**
     * The search receiver is dropped on every pause so it is never left registered in the
     * background. onResume registers it again if search is still open.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterSearchReceiver();

        SettingsPrefs.saveLastActive(this);
    }

    @Override
    protected void onDestroy()
    {
        // Marks this instance as gone before the base teardown, so onNewIntent stops handling
        // intents.
        active = false;
        super.onDestroy();
    }

    /**
     * The offset i is 0 when the app bar is fully expanded and goes negative as it collapses. In
     * bottom-bar modes the tab holder and its shadow move down by -i, and the FAB moves by 3 × -i.
     * In other modes the FAB moves by 2 × -i. Example: at i = -56 the tabs move 56 px and the FAB
     * moves 168 px, or 112 px in top-tab modes. Any open FAB menu closes without animation.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i)
    {
        super.onOffsetChanged(appBarLayout, i);

        if (SettingsPrefs.getNavigationMode(this) == 1
                || SettingsPrefs.getNavigationMode(this) == 2
                || SettingsPrefs.getNavigationMode(this) == 4
                || SettingsPrefs.getNavigationMode(this) == 5
                || SettingsPrefs.getNavigationMode(this) == 6
                || SettingsPrefs.getNavigationMode(this) == 7)
        {
            if (hasTabsShadow)
                tabsShadow.setTranslationY(Math.round(-i));

            tabsHolder.setTranslationY(Math.round(-i));

            //Move the FAB
            fabMenu.setTranslationY(i * -3);
        } else
            fabMenu.setTranslationY(i * -2);

        //Close the fab menu
        if (fabMenu.isOpened())
            fabMenu.close(false);
    }

    /**
     * Runs the base hide, then animates the menu button away only when the FAB setting is on, so a
     * disabled FAB is never touched.
     */
    @Override
    public void hideFabMenu()
    {
        super.hideFabMenu();

        if (SettingsPrefs.isFabEnabled(this))
            fabMenu.hideMenuButton(true);
    }

    /**
     * Mirrors hideFabMenu. The menu button is shown again only when the FAB setting is on.
     */
    @Override
    public void showFabMenu()
    {
        super.showFabMenu();

        if (SettingsPrefs.isFabEnabled(this))
            fabMenu.showMenuButton(true);
    }

    /**
     * Asks the adapter to reload every page, not just the one on screen.
     */
    public void reloadAllTabs()
    {
        pagerAdapter.reloadAll();
    }

    /**
     * Runs the base reload, then reloads the page at the pager's current index.
     */
    @Override
    public void reloadCurrentItem()
    {
        super.reloadCurrentItem();

        pagerAdapter.reloadPage(viewPager.getCurrentItem());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles back in a fixed order, taking the first case that applies: close open search, close
     * an open overlay, close an open FAB menu, let the current page go back in its own history,
     * return from another tab to tab 0, then either confirm exit or finish.
     */
    @Override
    public void onBackPressed()
    {
        if (searchCard != null && searchCard.getVisibility() == View.VISIBLE)
            hideSearch();
        else if (overlayView != null && overlayView.getVisibility() == View.VISIBLE)
            closeOverlay(true);
        else if (fabMenu != null && fabMenu.isOpened())
            fabMenu.close(true);
        else if (pagerAdapter == null || pagerAdapter.goBack(viewPager.getCurrentItem()))
            return;
        else if (viewPager.getCurrentItem() != 0)
        {
            // Calls the listener methods directly rather than selecting through TabLayout.
            // Unselect clears tabChangedByUser, and select moves the pager to tab 0, re-tints it
            // and sets the feed title.
            onTabUnselected(tabLayout.getTabAt(viewPager.getCurrentItem()));
            onTabSelected(tabLayout.getTabAt(0));
        } else if (SettingsPrefs.isConfirmExitEnabled(this))
        {
            if (backPressedOnce)
                finish();
            else
            {
                backPressedOnce = true;
                Toast.makeText(this, getResources().
                        getString(R.string.toast_confirm_close), Toast.LENGTH_SHORT).show();

                // Uses the base-class handler. Two seconds after the first press the flag resets,
                // and a later press shows the toast again.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        } else
            finish();
    }

    /**
     * Tells the adapter which page is current, refreshes that tab's badge page, moves the pager
     * using viewPager.smoothScroll, marks the change as user-driven, tints the tab and sets the
     * title. Positions other than 0 to 3 keep the current title.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        //Update current fragment
        pagerAdapter.setCurrentPage(tab.getPosition());

        // Runs before the pager moves. Tabs 1 and 2 are updated here only when their badge is
        // showing.
        refreshTabBadge(tab.getPosition());

        viewPager.moveToPage(tab.getPosition(), viewPager.smoothScroll);

        tabChangedByUser = true;
        //Update color
        applyActiveTabColor(tab);

        //Update title
        switch (tab.getPosition())
        {
            case 0:
                setToolbarTitle(getResources().getString(R.string.main_title_feed));
                break;
            case 1:
                setToolbarTitle(getResources().getString(R.string.main_title_friends));
                break;
            case 2:
                setToolbarTitle(getResources().getString(R.string.main_title_notifications));
                break;
            case 3:
                setToolbarTitle(getResources().getString(R.string.main_title_more));
                break;
            default:
                break;
        }
    }

    /**
     * Clearing the flag lets onTabReselected tell a real reselect apart from the unselect and
     * select pair that a tab switch produces.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {
        tabChangedByUser = false;

        applyInactiveTabColor(tab);
    }

    /**
     * Reselecting the current tab scrolls its page to the top and expands the app bar with
     * animation. Example: on tab 2, tapping tab 2 with the flag true scrolls. The flag is then set
     * to true so every later reselect scrolls too.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {
        if (tabChangedByUser)
        {
            pagerAdapter.scrollToTop(tab.getPosition());
            appBarLayout.setExpanded(true, true);
        }
        tabChangedByUser = true;
    }

    /**
     * Tints the tab's plain icon in modes 0, 2, 3, 5 and 7 when it has one. Otherwise it tints the
     * icon and title in the bottom_tab custom view, which must already exist (updateTabIcons
     * creates it in modes 1, 4 and 6).
     */
    public void applyActiveTabColor(TabLayout.Tab tab)
    {
        int navMode = SettingsPrefs.getNavigationMode(this);

        if (tab.getIcon() != null && (navMode == 0
                || navMode == 2 || navMode == 3 || navMode == 5 || navMode == 7))
            tab.getIcon().setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        else
        {
            View custom = tab.getCustomView();
            ImageView customIcon = (ImageView) custom.findViewById(
                    R.id.bottom_tab_icon);
            TextView customText = (TextView) custom.findViewById(
                    R.id.bottom_tab_text);
            customIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            customText.setTextColor(activeColor);
        }
    }

    /**
     * Same choice between plain icon and custom view as applyActiveTabColor, using inactiveColor.
     * Both lists of modes must match the modes in updateTabIcons.
     */
    public void applyInactiveTabColor(TabLayout.Tab tab)
    {
        int navMode = SettingsPrefs.getNavigationMode(this);

        if (tab.getIcon() != null && (navMode == 0
                || navMode == 2 || navMode == 3 || navMode == 5 || navMode == 7))
            tab.getIcon().setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        else
        {
            View custom = tab.getCustomView();
            ImageView customIcon = (ImageView) custom.findViewById(
                    R.id.bottom_tab_icon);
            TextView customText = (TextView) custom.findViewById(
                    R.id.bottom_tab_text);
            customIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            customText.setTextColor(inactiveColor);
        }
    }

    /**
     * Builds the messages toolbar button as the action view of the base-class messagesMenuItem. A
     * tap hides the badge and opens messenger. An optional long press opens the messages page.
     * Once the menu exists, it processes the launch intent and marks the activity active.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        //Create the Messages button
        messagesButton = new ImageButton(this, null);
        // Colour 0 is fully transparent, so with SRC_IN the button's default background draws as
        // nothing and only the icon shows.
        messagesButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_IN);
        messagesButton.setImageDrawable(messagesMenuItem.getIcon());
        messagesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                menuBadge.hide();
                BrowserUtils.openMessenger(MainActivity.this, true);
            }
        });

        // The long-press handler is added only when the setting is on when the menu is built. A
        // later change to the setting takes effect the next time the menu is created.
        if (SettingsPrefs.isMessagesLongClickEnabled(this))
        {
            messagesButton.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    menuBadge.hide();
                    MainActivity.this.openLink("https://m.facebook.com/messages");
                    return true;
                }
            });
        }

        LinearLayout toLoad = new LinearLayout(this);
        toLoad.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // messagesButton gets a parent, toLoad, before menuBadge is attached to it.
        toLoad.addView(messagesButton);

        menuBadge = new BadgeView(this, messagesButton);
        menuBadge.setBadgeBackgroundColor(Color.RED);
        menuBadge.setTextSize(10);

        messagesMenuItem.setActionView(toLoad);

        // The launch intent is handled here rather than in onCreate, once the menu and views
        // exist. handleIntent removes each extra it uses, so rebuilding the menu does not repeat
        // the same action.
        if (getIntent() != null)
            handleIntent(getIntent());

        active = true;

        return true;
    }

    /**
     * setIntent is not called, so getIntent() keeps returning the launch intent. A new intent is
     * handled only while active is true.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (active)
            handleIntent(intent);
    }

    /**
     * Skips intents relaunched from the recent-apps list, so an old share or link is not replayed.
     * Otherwise it checks extras in this order: a single shared image, several images, shared
     * text, a URL to view, then a start target. Only the first that is present is handled and then
     * removed from the intent.
     */
    private void handleIntent(Intent intent)
    {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
        {
            if (intent.getParcelableExtra("singleUri") != null)
            {
                // The URI goes into the base-class sharedImageUri field, and the current page
                // loads the fixed javascript: URL that the multi-image branch also uses.
                sharedImageUri = intent.getParcelableExtra("singleUri");
                intent.removeExtra("singleUri");
                if (sharedImageUri != null)
                    loadUrl("javascript:(function()%7Btry%7Bdocument.querySelector('button%5Bname%3D%22view_photo%22%5D').click()%7Dcatch(_)%7Bwindow.location.href%3D%22https%3A%2F%2Fmobile.facebook.com%2F%3Fpageload%3Dcomposer_photo%22%7D%7D)()");
            } else if (intent.getParcelableArrayListExtra("multipleUri") != null)
            {
                sharedImageUris = intent.getParcelableArrayListExtra("multipleUri");
                intent.removeExtra("multipleUri");
                if (sharedImageUris != null && !sharedImageUris.isEmpty())
                {
                    // Keeps at most three images by removing from the end. Example: five URIs lose
                    // indices 4 and 3, and the first three stay.
                    if (sharedImageUris.size() > 3)
                    {
                        while (sharedImageUris.size() > 3)
                            sharedImageUris.remove(sharedImageUris.size() - 1);
                    }
                    loadUrl("javascript:(function()%7Btry%7Bdocument.querySelector('button%5Bname%3D%22view_photo%22%5D').click()%7Dcatch(_)%7Bwindow.location.href%3D%22https%3A%2F%2Fmobile.facebook.com%2F%3Fpageload%3Dcomposer_photo%22%7D%7D)()");
                }
            } else if (intent.getStringExtra("share") != null)
            {
                String url = intent.getStringExtra("share");
                intent.removeExtra("share");

                if (!Patterns.WEB_URL.matcher(url.toLowerCase()).matches() &&
                        url.contains("http"))
                {
                    url = url.substring(url.indexOf("http"));

                    if (url.contains(" "))
                        url = url.substring(0, url.indexOf(" "));
                }

                // Text that still fails the check only shows an error toast. A valid URL is
                // URL-encoded into the u parameter of sharer.php.
                if (!Patterns.WEB_URL.matcher(url.toLowerCase()).matches())
                {
                    Toast.makeText(this, getResources().getString(R.string.error_share), Toast.LENGTH_SHORT).show();
                } else
                {
                    try
                    {
                        // Every Java platform must support UTF-8, so the catch branch is not
                        // expected to run.
                        loadUrl("https://www.facebook.com/sharer.php?u="
                                + URLEncoder.encode(url, "utf-8"));
                    } catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        Toast.makeText(this, getResources().getString(R.string.error_share), Toast.LENGTH_SHORT).show();
                        Toast.makeText(this, url.toLowerCase() + " ", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (intent.getStringExtra("view") != null && URLUtil.isValidUrl(intent.getStringExtra("view"))
                    && !URLUtil.isJavaScriptUrl(intent.getStringExtra("view")))
            {
                // Accepts the view extra only if URLUtil calls it valid and not a javascript: URL.
                // A link containing ".mp4" opens as a video. Any other link is opened as a page
                // after its host is rewritten.
                prepareForLink();

                String url = intent.getStringExtra("view");

                if (url.contains(".mp4"))
                    openVideo(BrowserUtils.toVideoUrl(url));
                else
                {
                    //Always load URLs in mobile format
                    url = url.replace("https://www.facebook.com", "https://m.facebook.com");
                    url = url.replace("http://www.facebook.com", "https://m.facebook.com");
                    url = url.replace("https://web.facebook.com", "https://m.facebook.com");
                    url = url.replace("http://web.facebook.com", "https://m.facebook.com");
                    url = url.replace("https://mobile.facebook.com", "https://m.facebook.com");
                    url = url.replace("http://mobile.facebook.com", "https://m.facebook.com");
                    url = url.replace("https://mbasic.facebook.com", "https://m.facebook.com");
                    url = url.replace("http://mbasic.facebook.com", "https://m.facebook.com");

                    openPage(url, "");
                }

                // Removed only after handling, so the extra stays on the intent during
                // prepareForLink and openPage.
                intent.removeExtra("view");
            } else
            {
                // Fallback branch. The start extra is removed at once, and nothing happens if it
                // is absent. The ALL_NOTIFICATIONS_ACTION check below is reached only when a start
                // value is present.
                String url = intent.getStringExtra("start");
                intent.removeExtra("start");

                if (url != null)
                {
                    prepareForLink();
                    if (url.contains("messages") || url.contains("messenger"))
                    {
                        if (url.endsWith("facebook.com/messages") || url.endsWith("messenger.com"))
                            BrowserUtils.openMessenger(this, true);
                        else
                            BrowserUtils.openMessage(this, url);

                        NotificationService.clearMessages();
                    } else if (url.equals("status"))
                        loadUrl("javascript:(function()%7Btry%7Bdocument.querySelector('button%5Bname%3D%22view_overview%22%5D').click()%7Dcatch(_)%7Bwindow.location.href%3D%22https%3A%2F%2Fmobile.facebook.com%2F%3Fpageload%3Dcomposer%22%7D%7D)()");
                    else if (url.equals("photos"))
                        findViewById(R.id.photoFAB).callOnClick();
                    else if ("ALL_NOTIFICATIONS_ACTION".equals(intent.getAction()))
                    {
                        // Switches to the notifications tab the same way onBackPressed switches to
                        // tab 0, then scrolls that page to the top and clears pending
                        // notifications.
                        onTabUnselected(tabLayout.getTabAt(viewPager.getCurrentItem()));
                        onTabSelected(tabLayout.getTabAt(2));

                        pagerAdapter.scrollToTop(2);
                        NotificationService.clearNotifications();
                    } else if (url.equals("https://m.facebook.com/notifications")
                            || url.equals("https://m.facebook.com/notifications.php"))
                    {
                        onTabUnselected(tabLayout.getTabAt(viewPager.getCurrentItem()));
                        onTabSelected(tabLayout.getTabAt(2));

                        pagerAdapter.scrollToTop(2);
                        NotificationService.clearNotifications();
                    } else if (!URLUtil.isJavaScriptUrl(url))
                        openPage(url, "");
                }
            }
        }
    }

    /**
     * Picks the stored URL for the current tab (the base-class feedUrl for tab 0) and shows the
     * forward action at full opacity when it is set, or at 0.25 alpha when it is null. Positions
     * outside 0 to 3 leave it null, so the action is dimmed.
     */
    @Override
    public void updateForwardButton()
    {
        super.updateForwardButton();

        String currentUrl = null;
        switch (viewPager.getCurrentItem())
        {
            case 0:
                currentUrl = feedUrl;
                break;
            case 1:
                currentUrl = friendsUrl;
                break;
            case 2:
                currentUrl = notificationsUrl;
                break;
            case 3:
                currentUrl = menuUrl;
                break;
        }

        if (currentUrl != null)
            findViewById(R.id.action_forward).setAlpha(1f);
        else
            findViewById(R.id.action_forward).setAlpha(0.25f);
    }

    /**
     * Re-tints the tabs first so the new theme colours are cached, then runs the base refresh and
     * refreshes every page.
     */
    @Override
    public void refreshTabsAndPages()
    {
        updateTabIcons();
        super.refreshTabsAndPages();

        pagerAdapter.refreshAll();
    }

    /**
     * Refreshes only the page at the pager's current index.
     */
    @Override
    public void refreshCurrentPage()
    {
        pagerAdapter.refreshPage(viewPager.getCurrentItem());
    }

    /**
     * Opens the sharer URL for the current page's address. String.valueOf turns a null page URL
     * into the text "null" before encoding.
     */
    @Override
    public void shareCurrentPageOnFacebook()
    {
        try
        {
            loadUrl("https://www.facebook.com/sharer.php?u="
                    + URLEncoder.encode(String.valueOf(pagerAdapter.getPageUrl(viewPager.getCurrentItem())), "utf-8"));
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void reloadCurrentTab()
    {
        pagerAdapter.reloadPage(viewPager.getCurrentItem());
    }

    /**
     * Does nothing when the current page has no URL. Otherwise it sends the URL as plain text
     * through a chooser.
     */
    @Override
    public void shareCurrentUrl()
    {
        if (pagerAdapter.getPageUrl(viewPager.getCurrentItem()) != null)
        {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, pagerAdapter.getPageUrl(viewPager.getCurrentItem()));
            startActivity(Intent.createChooser(i, getResources().
                    getString(R.string.context_share)));
        }
    }

    /**
     * Same null guard as shareCurrentUrl. Copies the URL to the clipboard with the label "Page
     * URL" and confirms with a toast.
     */
    @Override
    public void copyCurrentUrl()
    {
        if (pagerAdapter.getPageUrl(viewPager.getCurrentItem()) != null)
        {
            ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Page URL", pagerAdapter.getPageUrl(viewPager.getCurrentItem()));
            manager.setPrimaryClip(clip);

            Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same tab-to-URL mapping as updateForwardButton and does nothing for a null URL.
     */
    @Override
    public void openCurrentInBrowser()
    {
        String currentUrl = null;
        switch (viewPager.getCurrentItem())
        {
            case 0:
                currentUrl = feedUrl;
                break;
            case 1:
                currentUrl = friendsUrl;
                break;
            case 2:
                currentUrl = notificationsUrl;
                break;
            case 3:
                currentUrl = menuUrl;
                break;
        }

        if (currentUrl != null)
            BrowserUtils.openInBrowser(this, null, currentUrl);
    }

    /**
     * Inflates the search stub and binds its views and listeners. It sets searchInflated so that
     * showSearch calls this only once; a ViewStub leaves the hierarchy when it inflates, so it
     * cannot be found or inflated a second time.
     */
    private void initSearchViews()
    {
        ViewStub viewStub = (ViewStub) findViewById(R.id.stub_search);
        viewStub.inflate();
        ThemeHelper.styleSearch(this);
        searchLayout = (RevealFrameLayout) findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(clickListener);

        searchCard = (CardView) findViewById(R.id.search_card);
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String text)
            {
                // If encoding fails, the raw text is used. Example: "a b&c" encodes to "a+b%26c"
                // before it is appended to the search URL.
                String query = text;
                try
                {
                    query = URLEncoder.encode(text, "utf-8");
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                openLinkWithTitle("https://m.facebook.com/search?q=" + query,
                        getResources()
                                .getString(R.string.action_search));

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Every edit, including clearing the field, runs performSearch, so results follow
                // the text as it is typed.
                performSearch(newText);

                return true;
            }
        });

        findViewById(R.id.search_back).setOnClickListener(clickListener);

        //Setup filter button
        searchFilter = (ImageView) findViewById(R.id.search_filter);
        searchFilter.setOnClickListener(clickListener);
        filterLayout = (LinearLayout) findViewById(R.id.filter_layout);

        //Progress
        searchProgress = (ProgressBar) findViewById(R.id.search_loading);

        searchItem0 = (RelativeLayout) findViewById(R.id.search_item0);
        searchItem0.setOnClickListener(clickListener);
        searchItem1 = (RelativeLayout) findViewById(R.id.search_item1);
        searchItem1.setOnClickListener(clickListener);
        searchItem2 = (RelativeLayout) findViewById(R.id.search_item2);
        searchItem2.setOnClickListener(clickListener);
        searchItem3 = (RelativeLayout) findViewById(R.id.search_item3);
        searchItem3.setOnClickListener(clickListener);
        searchItem4 = (RelativeLayout) findViewById(R.id.search_item4);
        searchItem4.setOnClickListener(clickListener);
        searchMore = (RelativeLayout) findViewById(R.id.search_more);
        searchMore.setOnClickListener(clickListener);

        //Filter buttons
        findViewById(R.id.filter_people_check).setOnClickListener(clickListener);
        findViewById(R.id.filter_pages_check).setOnClickListener(clickListener);
        findViewById(R.id.filter_events_check).setOnClickListener(clickListener);
        findViewById(R.id.filter_groups_check).setOnClickListener(clickListener);
        searchInflated = true;
    }

    /**
     * On first use this inflates the search views. It then reveals the card, opens and focuses the
     * search field, hides the FAB, and registers the receiver so fetched results reach the list.
     */
    @Override
    public void showSearch()
    {
        if (!searchInflated)
            initSearchViews();

        searchLayout.setVisibility(View.VISIBLE);
        searchLayout.setClickable(true);
        RevealUtils.reveal(this, searchCard);
        searchCard.setClickable(true);
        searchView.setIconified(false);
        hideFabMenu();
        registerSearchReceiver();
    }

    /**
     * For non-empty text it refreshes the URL prefix from the filters, starts a fetch, shows the
     * spinner and a "Search: query" row, and hides the filter button while loading. Empty text
     * cancels queued requests tagged "searchQuery" and hides every result row.
     */
    @Override
    public void performSearch(String query)
    {
        if (query.length() > 0)
        {
            updateSearchUrl();

            SearchFetcher.fetch(this, searchUrlBase, query);

            searchProgress.setVisibility(View.VISIBLE);
            searchMore.setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.search_more_title)).setText(
                    getResources().getString(R.string.action_search)
                            + ": " + query);

            searchFilter.setVisibility(View.GONE);
        } else
        {
            RequestQueueHolder.getInstance(this).getRequestQueue().cancelAll("searchQuery");
            searchProgress.setVisibility(View.GONE);

            searchFilter.setVisibility(View.VISIBLE);
            searchItem0.setVisibility(View.GONE);
            searchItem1.setVisibility(View.GONE);
            searchItem2.setVisibility(View.GONE);
            searchItem3.setVisibility(View.GONE);
            searchItem4.setVisibility(View.GONE);
            searchMore.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the spinner, shows the filter button again, and fills one row per result up to five,
     * hiding the rest. Example: 3 results fill rows 0 to 2 and hide rows 3 and 4; 7 results fill
     * only the first five. A null list leaves the rows as they were, and searchMore is never
     * changed here.
     */
    private void showSearchResults(ArrayList<SearchResult> results)
    {
        searchProgress.setVisibility(View.GONE);
        searchFilter.setVisibility(View.VISIBLE);

        if (results != null)
        {
            switch (results.size())
            {
                case 0:
                    searchItem0.setVisibility(View.GONE);
                    searchItem1.setVisibility(View.GONE);
                    searchItem2.setVisibility(View.GONE);
                    searchItem3.setVisibility(View.GONE);
                    searchItem4.setVisibility(View.GONE);
                    break;
                case 1:
                    searchItem0.setVisibility(View.VISIBLE);
                    searchItem1.setVisibility(View.GONE);
                    searchItem2.setVisibility(View.GONE);
                    searchItem3.setVisibility(View.GONE);
                    searchItem4.setVisibility(View.GONE);

                    ((TextView) findViewById(R.id.search_title0)).setText(results.get(0).getTitle());
                    // A description view is shown only for a non-null description. setText still
                    // runs afterwards, with null in the hidden case.
                    if (results.get(0).getDescription() != null)
                    {
                        findViewById(R.id.search_description0).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description0).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description0)).setText(results.get(0).getDescription());
                    // The image call chain is given the result's image URL, the ic_facebook_logo
                    // resource and the row's ImageView.
                    c_2.a(this).a(results.get(0).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo)
                            )
                            .a(((ImageView) findViewById(R.id.search_image0)));
                    break;
                case 2:
                    searchItem0.setVisibility(View.VISIBLE);
                    searchItem1.setVisibility(View.VISIBLE);
                    searchItem2.setVisibility(View.GONE);
                    searchItem3.setVisibility(View.GONE);
                    searchItem4.setVisibility(View.GONE);

                    ((TextView) findViewById(R.id.search_title0)).setText(results.get(0).getTitle());
                    if (results.get(0).getDescription() != null)
                        findViewById(R.id.search_description0).setVisibility(View.VISIBLE);
                    else
                        findViewById(R.id.search_description0).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.search_description0)).setText(results.get(0).getDescription());
                    c_2.a(this).a(results.get(0).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo)
                            )
                            .a(((ImageView) findViewById(R.id.search_image0)));

                    ((TextView) findViewById(R.id.search_title1)).setText(results.get(1).getTitle());
                    if (results.get(1).getDescription() != null)
                    {
                        findViewById(R.id.search_description1).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description1).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description1)).setText(results.get(1).getDescription());
                    c_2.a(this).a(results.get(1).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo))
                            .a(((ImageView) findViewById(R.id.search_image1)));
                    break;
                case 3:
                    searchItem0.setVisibility(View.VISIBLE);
                    searchItem1.setVisibility(View.VISIBLE);
                    searchItem2.setVisibility(View.VISIBLE);
                    searchItem3.setVisibility(View.GONE);
                    searchItem4.setVisibility(View.GONE);

                    ((TextView) findViewById(R.id.search_title0)).setText(results.get(0).getTitle());
                    if (results.get(0).getDescription() != null)
                    {
                        findViewById(R.id.search_description0).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description0).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description0)).setText(results.get(0).getDescription());
                    c_2.a(this).a(results.get(0).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo)
                            )
                            .a(((ImageView) findViewById(R.id.search_image0)));

                    ((TextView) findViewById(R.id.search_title1)).setText(results.get(1).getTitle());
                    if (results.get(1).getDescription() != null)
                    {
                        findViewById(R.id.search_description1).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description1).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description1)).setText(results.get(1).getDescription());
                    c_2.a(this).a(results.get(1).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo))
                            .a(((ImageView) findViewById(R.id.search_image1)));

                    ((TextView) findViewById(R.id.search_title2)).setText(results.get(2).getTitle());
                    if (results.get(2).getDescription() != null)
                    {
                        findViewById(R.id.search_description2).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description2).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description2)).setText(results.get(2).getDescription());
                    c_2.a(this).a(results.get(2).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo))
                            .a(((ImageView) findViewById(R.id.search_image2)));
                    break;
                case 4:
                    searchItem0.setVisibility(View.VISIBLE);
                    searchItem1.setVisibility(View.VISIBLE);
                    searchItem2.setVisibility(View.VISIBLE);
                    searchItem3.setVisibility(View.VISIBLE);
                    searchItem4.setVisibility(View.GONE);

                    ((TextView) findViewById(R.id.search_title0)).setText(results.get(0).getTitle());
                    if (results.get(0).getDescription() != null)
                    {
                        findViewById(R.id.search_description0).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description0).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description0)).setText(results.get(0).getDescription());
                    c_2.a(this).a(results.get(0).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo)
                            )
                            .a(((ImageView) findViewById(R.id.search_image0)));

                    ((TextView) findViewById(R.id.search_title1)).setText(results.get(1).getTitle());
                    if (results.get(1).getDescription() != null)
                    {
                        findViewById(R.id.search_description1).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description1).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description1)).setText(results.get(1).getDescription());
                    c_2.a(this).a(results.get(1).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo))
                            .a(((ImageView) findViewById(R.id.search_image1)));

                    ((TextView) findViewById(R.id.search_title2)).setText(results.get(2).getTitle());
                    if (results.get(2).getDescription() != null)
                    {
                        findViewById(R.id.search_description2).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description2).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description2)).setText(results.get(2).getDescription());
                    c_2.a(this).a(results.get(2).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo))
                            .a(((ImageView) findViewById(R.id.search_image2)));

                    ((TextView) findViewById(R.id.search_title3)).setText(results.get(3).getTitle());
                    if (results.get(3).getDescription() != null)
                    {
                        findViewById(R.id.search_description3).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description3).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description3)).setText(results.get(3).getDescription());
                    c_2.a(this).a(results.get(3).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo))
                            .a(((ImageView) findViewById(R.id.search_image3)));
                    break;
                default:
                    searchItem0.setVisibility(View.VISIBLE);
                    searchItem1.setVisibility(View.VISIBLE);
                    searchItem2.setVisibility(View.VISIBLE);
                    searchItem3.setVisibility(View.VISIBLE);
                    searchItem4.setVisibility(View.VISIBLE);

                    ((TextView) findViewById(R.id.search_title0)).setText(results.get(0).getTitle());
                    if (results.get(0).getDescription() != null)
                    {
                        findViewById(R.id.search_description0).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description0).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description0)).setText(results.get(0).getDescription());
                    c_2.a(this).a(results.get(0).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo)
                            )
                            .a(((ImageView) findViewById(R.id.search_image0)));

                    ((TextView) findViewById(R.id.search_title1)).setText(results.get(1).getTitle());
                    if (results.get(1).getDescription() != null)
                    {
                        findViewById(R.id.search_description1).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description1).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description1)).setText(results.get(1).getDescription());
                    c_2.a(this).a(results.get(1).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo))
                            .a(((ImageView) findViewById(R.id.search_image1)));

                    ((TextView) findViewById(R.id.search_title2)).setText(results.get(2).getTitle());
                    if (results.get(2).getDescription() != null)
                    {
                        findViewById(R.id.search_description2).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description2).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description2)).setText(results.get(2).getDescription());
                    c_2.a(this).a(results.get(2).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo))
                            .a(((ImageView) findViewById(R.id.search_image2)));

                    ((TextView) findViewById(R.id.search_title3)).setText(results.get(3).getTitle());
                    if (results.get(3).getDescription() != null)
                    {
                        findViewById(R.id.search_description3).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description3).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description3)).setText(results.get(3).getDescription());
                    c_2.a(this).a(results.get(3).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo))
                            .a(((ImageView) findViewById(R.id.search_image3)));

                    ((TextView) findViewById(R.id.search_title4)).setText(results.get(4).getTitle());
                    if (results.get(4).getDescription() != null)
                    {
                        findViewById(R.id.search_description4).setVisibility(View.VISIBLE);
                    } else
                    {
                        findViewById(R.id.search_description4).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.search_description4)).setText(results.get(4).getDescription());
                    c_2.a(this).a(results.get(4).getImageUrl())
                            .a(f.b(R.mipmap.ic_facebook_logo))
                            .a(((ImageView) findViewById(R.id.search_image4)));
                    break;
            }
        }
    }

    /**
     * The first checked filter wins, in the order people, pages, events, groups. Example: with
     * pages and groups both checked, the pages URL is used. A filtered search uses the mbasic
     * host, and an unfiltered one the m host. It needs the search views to be inflated.
     */
    private void updateSearchUrl()
    {
        if (((AppCompatCheckBox) findViewById(R.id.filter_people_check)).isChecked())
            searchUrlBase = "https://mbasic.facebook.com/search/people/?q=";
        else if (((AppCompatCheckBox) findViewById(R.id.filter_pages_check)).isChecked())
            searchUrlBase = "https://mbasic.facebook.com/search/pages/?q=";
        else if (((AppCompatCheckBox) findViewById(R.id.filter_events_check)).isChecked())
            searchUrlBase = "https://mbasic.facebook.com/search/events/?q=";
        else if (((AppCompatCheckBox) findViewById(R.id.filter_groups_check)).isChecked())
            searchUrlBase = "https://mbasic.facebook.com/search/groups/?q=";
        else
            searchUrlBase = "https://m.facebook.com/search/?q=";
    }

    /**
     * Flips the filter panel between gone and visible. hideSearch always resets it to gone.
     */
    @Override
    public void toggleFilters()
    {
        if (filterLayout.getVisibility() == View.GONE)
            filterLayout.setVisibility(View.VISIBLE);
        else
            filterLayout.setVisibility(View.GONE);
    }

    /**
     * Removes any existing receiver first, because onResume and showSearch can both call this, and
     * two registrations would each redraw the results. A receiver registered without a Handler
     * runs on the main thread, so it can update views directly.
     */
    public void registerSearchReceiver()
    {
        unregisterSearchReceiver();
        searchReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A missing success extra counts as success. On a failed fetch, the rows and
                // spinner are left as they are.
                boolean success = intent.getBooleanExtra("success", true);
                if (success)
                {
                    // Results are read from BookmarkStore, not from the broadcast, so the stored
                    // list is what the rows show.
                    searchResults = BookmarkStore.getSearchResults(MainActivity.this);
                    showSearchResults(searchResults);
                }
            }
        };
        registerReceiver(searchReceiver, new IntentFilter("onSearchFetched"));
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
     */
    public void unregisterSearchReceiver()
    {
        if (searchReceiver != null)
        {
            unregisterReceiver(searchReceiver);
            searchReceiver = null;
        }
    }

    /**
     * Cancels pending search requests and makes the views unclickable before the conceal
     * animation. It then shows the FAB, drops the receiver, clears the query without submitting
     * it, and resets every row, the filter panel and the spinner, so the next showSearch starts
     * empty.
     */
    @Override
    public void hideSearch()
    {
        RequestQueueHolder.getInstance(this).getRequestQueue().cancelAll("searchQuery");

        searchLayout.setClickable(false);
        searchCard.setClickable(false);

        RevealUtils.conceal(this, searchCard, searchLayout);

        showFabMenu();
        unregisterSearchReceiver();

        searchView.setQuery("", false);

        searchItem0.setVisibility(View.GONE);
        searchItem1.setVisibility(View.GONE);
        searchItem2.setVisibility(View.GONE);
        searchItem3.setVisibility(View.GONE);
        searchItem4.setVisibility(View.GONE);
        searchMore.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        searchProgress.setVisibility(View.GONE);
        searchFilter.setVisibility(View.VISIBLE);
    }

    /**
     * Only tabs 1 and 2 with a visible badge ask the adapter to update their page. Tabs 0 and 3
     * never do.
     */
    private void refreshTabBadge(int i)
    {
        if ((i == 1 && tab1Badge != null
                && tab1Badge.isShown())
                || (i == 2 && tab2Badge != null
                && tab2Badge.isShown()))
            pagerAdapter.updatePage(i);
    }

    /**
     * The arguments are in the order tab 2, tab 1, menu. The menuBadge parameter hides the field
     * of the same name, which is reached as this.menuBadge. A null argument leaves its badge
     * alone. Empty text or text starting with "0" hides a tab badge; for example "0" and "05" hide
     * it while "3" shows it. Pages update only when a badge appears, when its text changes, or
     * when any menu count arrives.
     */
    public void updateBadges(String badge2, String badge1, String menuBadge)
    {
        boolean updateFragments = false;
        boolean showMenuBadge = false;

        if (badge2 != null)
        {
            if (tab2Badge != null)
            {
                if (badge2.isEmpty() || badge2.startsWith("0"))
                    tab2Badge.hide();
                else
                {
                    // Example: tab2Badge already showing "3" with badge2 "3" causes no update,
                    // while "4" does.
                    if (!tab2Badge.isShown())
                        updateFragments = true;
                    else if (tab2Badge.isShown()
                            && !badge2.contentEquals(tab2Badge.getText()))
                        updateFragments = true;

                    tab2Badge.setText(badge2);
                    tab2Badge.show();
                }
            }
        }

        if (badge1 != null)
        {
            if (tab1Badge != null)
            {
                if (badge1.isEmpty() || badge1.startsWith("0"))
                    tab1Badge.hide();
                else
                {
                    if (!tab1Badge.isShown())
                        updateFragments = true;
                    else if (tab1Badge.isShown()
                            && !badge1.contentEquals(tab1Badge.getText()))
                        updateFragments = true;

                    tab1Badge.setText(badge1);
                    tab1Badge.show();
                }
            }
        }

        if (menuBadge != null)
        {
            if (this.menuBadge != null)
            {
                // A zero or empty menu count is ignored here rather than hiding the badge. Only
                // the messages button's listeners hide it.
                if (!menuBadge.isEmpty() && !menuBadge.startsWith("0"))
                {
                    updateFragments = true;
                    showMenuBadge = true;

                    this.menuBadge.setText(menuBadge);
                    this.menuBadge.show();
                }
            }
        }

        if (updateFragments)
            pagerAdapter.updateBadges(showMenuBadge);
    }

    /**
     * Closes the FAB menu with animation before loading, so loads started from a FAB action leave
     * the menu closed.
     */
    @Override
    public void loadUrl(String url)
    {
        fabMenu.close(true);
        super.loadUrl(url);
    }

    /**
     * Puts the screen into a bare state: page 0, no swiping, no tabs or FAB, the app-name title,
     * and the messages, forward, notifications, search and overflow menu items hidden. The
     * base-class menu items must already exist.
     */
    public void hideMainUi()
    {
        viewPager.setCurrentItem(0);
        viewPager.setPagingEnabled(false);
        tabsHolder.setVisibility(View.GONE);
        fabMenu.setVisibility(View.GONE);

        setToolbarTitle(getResources().getString(R.string.app_name));

        messagesMenuItem.setVisible(false);
        forwardMenuItem.setVisible(false);
        notificationsMenuItem.setVisible(false);
        searchMenuItem.setVisible(false);

        overflowMenuItem.setVisible(false);
    }

    /**
     * Does nothing while SettingsPrefs reports a logged-out state. Otherwise it restores the feed
     * title and page 0, turns swiping and the FAB back on only if their settings allow, shows the
     * tabs, records the logged-in state, and shows the overflow item before updateMenu(false).
     */
    public void showMainUi()
    {
        if (!SettingsPrefs.isLoggedOut(this))
        {
            setToolbarTitle(getResources().getString(R.string.main_title_feed));
            viewPager.setCurrentItem(0);
            if (SettingsPrefs.isSwipeEnabled(this))
                viewPager.setPagingEnabled(true);
            if (SettingsPrefs.isFabEnabled(this))
                fabMenu.setVisibility(View.VISIBLE);
            tabsHolder.setVisibility(View.VISIBLE);

            SettingsPrefs.setLoggedIn(this, true);

            overflowMenuItem.setVisible(true);
            updateMenu(false);
        }
    }

    /**
     * Returns a new base-class ChromeClient bound to the given WebView.
     */
    public BaseActivity.ChromeClient createWebClient(WebView view)
    {
        return new ChromeClient(view);
    }
}
