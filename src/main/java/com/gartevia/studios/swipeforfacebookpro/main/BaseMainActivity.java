/*
 * Shared base for the app's main screen: it sets up a bottom tab bar with tinted icons and count
 * badges, a floating action menu, a bookmarks drawer and a messages button in the toolbar, and
 * routes incoming intents to page and pop-up web views. On each resume it either replaces itself
 * with a fresh launch when preferences ask for it, or starts the BadgeUpdater service and waits
 * for one 'onBadgeUpdate' broadcast to fill the four badges. onPause removes that listener and
 * saves the bookmarks. setUpContentView must run before the first onResume, because onResume uses
 * the bookmarks adapter it creates. Intents are handled only after onCreateOptionsMenu has built
 * the messages button and set ifLaunched.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.interfaces.OnBadgeCountUpdate;
import com.gartevia.studios.swipeforfacebookpro.service.BadgeUpdater;
import com.gartevia.studios.swipeforfacebookpro.service.Notifications;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.Bookmark;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public abstract class BaseMainActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, OnBadgeCountUpdate, AdapterBookmarks.onBookmarkSelected {

    /**
     * Tab icons by position; setTabColorAndLayout indexes this array by tab position, so the tab
     * bar must not have more than these four tabs.
     */
    private int[] imageResId = {R.drawable.ic_newsfeed_24dp, R.drawable.ic_group_white_24dp, R.drawable.ic_public_white_24dp, R.drawable.ic_menu_white_24dp};
    /**
     * Tab labels loaded from a string array in setUpContentView and indexed by tab position, like
     * imageResId, when custom tab views are used.
     */
    public String titles[] = null;
    public boolean reselectTab = true;
    /**
     * Read from AppCustomizer in setTabColorAndLayout and reused by selectTab and unselectTab, so
     * those two only apply the right colours after that method has run.
     */
    private int TabColorSelected, TabColorUnselected;
    public TabLayout tabLayout;
    protected RelativeLayout tabHolder;
    public FloatingActionMenu floatingActionMenu;
    /**
     * True from the point where onCreateOptionsMenu has handled the launch intent until onDestroy;
     * onNewIntent ignores intents while it is false.
     */
    private boolean ifLaunched;
    public NavigationView bookmarksDrawer;
    /**
     * Bookmarks read from UserPrefs; onPause saves the adapter's own list, not this field.
     */
    private ArrayList<Bookmark> listBookmarks = new ArrayList<>();
    private RecyclerView recyclerBookmarks;
    public AdapterBookmarks adapterBookmarks;
    /**
     * Created in onCreateOptionsMenu and null until then, which checkPreferences guards against.
     */
    private ImageButton messagesIconView;
    public BadgeView feedBadge;
    public BadgeView friendBadge;
    public BadgeView notifBadge;
    /**
     * Attached to the messages button, so it also exists only after onCreateOptionsMenu.
     */
    private BadgeView messagesBadge;
    public Boolean confirmClose = false;
    /**
     * Non-null only while a badge refresh is pending; onReceive and onPause each unregister it and
     * reset it to null, so only one of them unregisters it.
     */
    private BroadcastReceiver badgeReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserPrefs.saveLastOpened(this);

        Helpers.makeReviewDialog(this);
    }

    @Override
    protected void onResume() {

        // When preferences request a relaunch or restart, the activity swaps itself for a fresh
        // launch instead of refreshing.
        if (UserPrefs.getShouldRelaunch(this) || UserPrefs.getShouldRestart(this)) {

            // Both flags are cleared before finishing, so the new instance's onResume does not
            // take this branch again in a loop.
            UserPrefs.setShouldRelaunch(this, false);
            UserPrefs.setShouldRestart(this, false);

            finish();

            startActivity(Helpers.getLaunchIntent(this));
            overridePendingTransition(R.anim.stay, R.anim.stay);

            // super.onResume is still called on this branch because the framework requires it in
            // every onResume.
            super.onResume();

        } else {
            super.onResume();

            // Badges refresh only when preferences allow it and the device is online; otherwise
            // they keep their current state.
            if (UserPrefs.shouldRefresh(this) && Helpers.isConnected(this)) {
                // One-shot receiver: the first broadcast unregisters it, applies all four counts
                // only when the 'success' extra is true, and stops the service in either case.
                badgeReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        unregisterReceiver(badgeReceiver);
                        if (intent.getBooleanExtra("success", false)) {
                            BaseMainActivity.this.OnNewFeedCount(intent.getStringExtra("feedBadge"));
                            BaseMainActivity.this.OnNewFriendsCount(intent.getStringExtra("requestsBadge"));
                            BaseMainActivity.this.OnNewNotifCount(intent.getStringExtra("notificationsBadge"));
                            BaseMainActivity.this.OnNewMessagesCount(intent.getStringExtra("messagesBadge"));
                        }
                        badgeReceiver = null;
                        getApplicationContext().stopService(new Intent(BaseMainActivity.this, BadgeUpdater.class));
                    }
                };
                // Registered before the service is started, so the result cannot arrive before
                // anything is listening.
                registerReceiver(badgeReceiver, new IntentFilter("onBadgeUpdate"));
                getApplicationContext().startService(new Intent(this, BadgeUpdater.class));
            }

            // Reloaded on every resume so the drawer shows what UserPrefs currently holds,
            // including what onPause saved.
            listBookmarks = UserPrefs.getBookmarks(this);
            adapterBookmarks.notifyDatasetUpdated(listBookmarks);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops a refresh that has not reported yet, so the receiver does not stay registered
        // while the activity is paused.
        if (badgeReceiver != null) {
            unregisterReceiver(badgeReceiver);
            badgeReceiver = null;
        }
        // Stopped whether or not a refresh was started; stopping a service that is not running has
        // no effect.
        getApplicationContext().stopService(new Intent(this, BadgeUpdater.class));

        UserPrefs.saveLastOpened(this);
        // Saves the adapter's list, which holds the drawer's current state, rather than
        // listBookmarks.
        UserPrefs.saveBookmarks(this, adapterBookmarks.getListBookmarks());
    }

    @Override
    protected void onDestroy() {
        // Reset so that intents reaching a destroyed instance are not handled.
        ifLaunched = false;
        super.onDestroy();
    }

    /**
     * Handles one intent, checking in this order: a shared stream image, then 'share' text, then a
     * valid 'view' URL, then a 'start' action. Each handled extra is removed from the intent, so
     * handling the same intent again finds nothing to act on.
     */
    private void handleIntents(Intent intent) {
        if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            // The URI is kept in galleryImageUri, and the pop-up web view is then opened with a
            // fixed javascript: URL.
            galleryImageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            intent.removeExtra(Intent.EXTRA_STREAM);
            if (galleryImageUri != null)
                createPopUpWebView("javascript:(function()%7Btry%7Bdocument.querySelector('button%5Bname%3D%22view_photo%22%5D').click()%7Dcatch(_)%7Bwindow.location.href%3D%22https%3A%2F%2Fmobile.facebook.com%2F%3Fpageload%3Dcomposer_photo%22%7D%7D)()");
        } else if (intent.getStringExtra("share") != null) {
            String shareUrl = intent.getStringExtra("share");
            intent.removeExtra("share");
            if (!Patterns.WEB_URL.matcher(shareUrl.toLowerCase()).matches() && shareUrl.contains("http")) {
                shareUrl = shareUrl.substring(shareUrl.indexOf("http"));
                if (shareUrl.contains(" "))
                    shareUrl = shareUrl.substring(0, shareUrl.indexOf(" "));
            }
            // Text that is still not a URL after trimming, or that never contained 'http', ends in
            // an error toast.
            if (!Patterns.WEB_URL.matcher(shareUrl.toLowerCase()).matches())
                Toast.makeText(this, getResources().getString(R.string.error_share), Toast.LENGTH_SHORT).show();
            else {
                try {
                    // Encoded as a query value, so characters such as & or ? in the shared link
                    // stay part of the u parameter.
                    createPopUpWebView("https://www.facebook.com/sharer.php?u=" + URLEncoder.encode(shareUrl, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    // On failure it shows two toasts, a generic share error and the lower-cased
                    // URL.
                    e.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.error_share), Toast.LENGTH_SHORT).show();
                    Toast.makeText(this, shareUrl.toLowerCase() + " ", Toast.LENGTH_LONG).show();
                }
            }
        } else if ((intent.getStringExtra("view") != null) && URLUtil.isValidUrl(intent.getStringExtra("view"))) {
            // Closes any pop-up, then loads the URL as a peek with an empty title.
            removePopUpWebView();
            loadPeek(intent.getStringExtra("view"), "");
            intent.removeExtra("view");
        } else {
            String start = intent.getStringExtra("start");
            if (start != null) {
                removePopUpWebView();
                // A start value mentioning messages or messenger opens that page under the
                // messages title and clears message notifications. 'status' and 'photos' open the
                // pop-up with fixed scripts, and any other value is handled as a notification
                // intent.
                if (start.contains("messages") || start.contains("messenger")) {
                    loadPage(start, getResources().getString(R.string.action_messages));
                    Notifications.clearMessages();
                } else if (start.equals("status"))
                    createPopUpWebView("javascript:(function()%7Btry%7Bdocument.querySelector('button%5Bname%3D%22view_overview%22%5D').click()%7Dcatch(_)%7Bwindow.location.href%3D%22https%3A%2F%2Fmobile.facebook.com%2F%3Fpageload%3Dcomposer%22%7D%7D)()");
                else if (start.equals("photos"))
                    createPopUpWebView("javascript:(function()%7Btry%7Bdocument.querySelector('button%5Bname%3D%22view_photo%22%5D').click()%7Dcatch(_)%7Bwindow.location.href%3D%22https%3A%2F%2Fmobile.facebook.com%2F%3Fpageload%3Dcomposer_photo%22%7D%7D)()");
                else {
                    onNotifsIntent(intent);
                    Notifications.clearNotifications();
                }
            }
            intent.removeExtra("start");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Ignored until onCreateOptionsMenu has handled the launch intent and set ifLaunched.
        if (ifLaunched) handleIntents(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void setUpContentView() {
        super.setUpContentView();

        getSupportActionBar().setTitle(getResources().getString(R.string.main_title_feed));

        titles = getResources().getStringArray(R.array.bottom_tabs);
        setTabColorAndLayout();
        tabLayout.setOnTabSelectedListener(this);

        floatingActionMenu = (FloatingActionMenu) findViewById(R.id.menuFAB);
        findViewById(R.id.textFAB).setOnClickListener(baseClickListener);
        findViewById(R.id.photoFAB).setOnClickListener(baseClickListener);
        findViewById(R.id.checkinFAB).setOnClickListener(baseClickListener);
        findViewById(R.id.shareFAB).setOnClickListener(baseClickListener);

        // Bookmarks
        findViewById(R.id.bookmark_add).setOnClickListener(baseClickListener);
        findViewById(R.id.action_forward).setAlpha(0.25f);

        // Badges sit on the first three tabs (feed, friend requests, notifications), each with a
        // red 0xFFFF0000 background and size-10 text.
        feedBadge = new BadgeView(this, findViewById(R.id.tab0));
        feedBadge.setBadgeBackgroundColor(0xFFFF0000);
        feedBadge.setTextSize(10);

        friendBadge = new BadgeView(this, findViewById(R.id.tab1));
        friendBadge.setBadgeBackgroundColor(0xFFFF0000);
        friendBadge.setTextSize(10);

        notifBadge = new BadgeView(this, findViewById(R.id.tab2));
        notifBadge.setBadgeBackgroundColor(0xFFFF0000);
        notifBadge.setTextSize(10);

        listBookmarks = UserPrefs.getBookmarks(this);
        recyclerBookmarks = (RecyclerView) findViewById(R.id.recycler_bookmarks);
        recyclerBookmarks.setLayoutManager(new LinearLayoutManager(this));
        adapterBookmarks = new AdapterBookmarks(this, listBookmarks, this);
        recyclerBookmarks.setAdapter(adapterBookmarks);
        bookmarksDrawer = (NavigationView) findViewById(R.id.bookmarks_drawer);

        // Shows an update snackbar after 2000 ms when the stored app version differs from 6.0.0.
        if (!UserPrefs.getAppVersion(this).equals("6.0.0")) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(findViewById(R.id.coordinator_layout), "Swipe updated to 6.0.0", Snackbar.LENGTH_INDEFINITE)
                            .setAction("What's New", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Helpers.buildUpdatesDialog(BaseMainActivity.this);
                                }
                            }).show();
                    // Saved only after the snackbar appears, so leaving within the two-second
                    // delay means the check runs again next time.
                    UserPrefs.saveAppVersion(BaseMainActivity.this);
                }
            }, 2000);
        }
    }

    /**
     * Tints each tab icon with the selected or unselected colour. When the look-and-feel setting
     * is above 1, it puts the icon and label into a bottom_tab custom view instead of the plain
     * tab icon. It can be called again, as after a theme switch, because an existing custom view
     * is reused.
     */
    public void setTabColorAndLayout() {
        TabColorSelected = AppCustomizer.getColorTabSelected();
        TabColorUnselected = AppCustomizer.getColorTabUnselected();

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            Drawable d = getResources().getDrawable(imageResId[i]);

            if (i != tabLayout.getSelectedTabPosition() && d != null) {
                d.setColorFilter(TabColorUnselected, PorterDuff.Mode.SRC_IN);
            } else if (i == tabLayout.getSelectedTabPosition() && d != null)
                d.setColorFilter(TabColorSelected, PorterDuff.Mode.SRC_IN);

            if (UserPrefs.getLookFeel(this) > 1) {
                // Created only once per tab and reused on later calls.
                if (tabLayout.getTabAt(i).getCustomView() == null)
                    tabLayout.getTabAt(i).setCustomView(R.layout.bottom_tab);

                View bottomTab = tabLayout.getTabAt(i).getCustomView();

                ImageView bottomTabIcon = (ImageView) bottomTab.findViewById(R.id.bottom_tab_icon);
                bottomTabIcon.setImageDrawable(d);
                TextView bottomTabText = (TextView) bottomTab.findViewById(R.id.bottom_tab_text);
                bottomTabText.setText(titles[i]);

                if (i != tabLayout.getSelectedTabPosition() && d != null) {
                    bottomTabIcon.setColorFilter(TabColorUnselected, PorterDuff.Mode.SRC_IN);
                    bottomTabText.setTextColor(TabColorUnselected);
                } else if (i == tabLayout.getSelectedTabPosition() && d != null) {
                    bottomTabIcon.setColorFilter(TabColorSelected, PorterDuff.Mode.SRC_IN);
                    bottomTabText.setTextColor(TabColorSelected);
                } else tabLayout.getTabAt(i).setIcon(d);
            } else tabLayout.getTabAt(i).setIcon(d);
        }
    }

    @Override
    public void checkPreferences() {
        super.checkPreferences();

        if (messagesIconView != null)
            messagesIconView.setImageDrawable(getResources().getDrawable(AppCustomizer.getMessagesIcon(this)));

        // FAB visibility follows the preference and changes without animation.
        if (UserPrefs.getIsFabEnabled(this)) floatingActionMenu.showMenuButton(false);
        else floatingActionMenu.hideMenuButton(false);

        // While notifications are running, the scheduling helper is run again after the
        // preferences are checked.
        if (Notifications.isRunning) {
            Helpers.scheduleNotificationsIfEnabled(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Replaces the messages menu item's view with a button that carries a badge, then handles
        // the launch intent. ifLaunched is set only after this, so onNewIntent waits for it.
        super.onCreateOptionsMenu(menu);

        messagesIconView = new ImageButton(this, null);
        // Tinting with colour 0 in SRC_IN mode makes the button background fully transparent.
        messagesIconView.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_IN);
        messagesIconView.setImageDrawable(messages.getIcon());
        messagesIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helpers.launchMessagesOrChat(BaseMainActivity.this, true);
            }
        });

        // The button is wrapped in a container, which becomes the item's action view; the badge
        // attaches to the button itself.
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerParams);
        container.addView(messagesIconView);

        messagesBadge = new BadgeView(this, messagesIconView);
        messagesBadge.setBadgeBackgroundColor(0xFFFF0000);
        messagesBadge.setTextSize(10);

        messages.setActionView(container);

        if (getIntent() != null) handleIntents(getIntent());

        ifLaunched = true;

        return true;
    }

    @Override
    public void loadBookmark(String title, String url) {
        loadPeek(url, title);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Clears reselectTab before tinting the tab back to the unselected colour.
        reselectTab = false;
        unselectTab(tab);
    }

    /**
     * Tints the plain icon when the look-and-feel value is 1 or less. Otherwise it tints the
     * custom bottom_tab view's icon and label, which setTabColorAndLayout must already have
     * installed.
     */
    public void selectTab(TabLayout.Tab tab) {
        if (tab.getIcon() != null && UserPrefs.getLookFeel(this) <= 1)
            tab.getIcon().setColorFilter(TabColorSelected, PorterDuff.Mode.SRC_IN);
        else {
            View customView = tab.getCustomView();
            ImageView icon = (ImageView) customView.findViewById(R.id.bottom_tab_icon);
            icon.setColorFilter(TabColorSelected, PorterDuff.Mode.SRC_IN);
            TextView title = (TextView) customView.findViewById(R.id.bottom_tab_text);
            title.setTextColor(TabColorSelected);
        }
    }

    /**
     * Mirror of selectTab, using the unselected colour.
     */
    public void unselectTab(TabLayout.Tab tab) {
        if (tab.getIcon() != null && UserPrefs.getLookFeel(this) <= 1)
            tab.getIcon().setColorFilter(TabColorUnselected, PorterDuff.Mode.SRC_IN);
        else {
            View customView = tab.getCustomView();
            ImageView icon = (ImageView) customView.findViewById(R.id.bottom_tab_icon);
            icon.setColorFilter(TabColorUnselected, PorterDuff.Mode.SRC_IN);
            TextView title = (TextView) customView.findViewById(R.id.bottom_tab_text);
            title.setTextColor(TabColorUnselected);
        }
    }

    @Override
    public void OnNewFeedCount(final String count) {
        updateBadge(feedBadge, count);
    }

    @Override
    public void OnNewFriendsCount(final String count) {
        updateBadge(friendBadge, count);
    }

    @Override
    public void OnNewMessagesCount(final String count) {
        updateBadge(messagesBadge, count);
    }

    @Override
    public void OnNewNotifCount(final String count) {
        updateBadge(notifBadge, count);
    }

    /**
     * Posts to the UI thread so it can be called from any thread. Only the first character decides
     * visibility: '3' shows '3', and '12' (first digit 1) shows '12'. '05' hides because only its
     * leading 0 is read, and null, empty, or text starting with a non-digit such as '+' also hides
     * the badge.
     */
    public void updateBadge(final BadgeView badge, final String count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (count != null && count.length() > 0) {
                    if (Character.isDigit(count.charAt(0))) {
                        int badgeCount = Character.getNumericValue(count.charAt(0));
                        if (badgeCount <= 0) {
                            badge.hide();
                        } else {
                            badge.setText(count);
                            badge.show();
                        }
                    } else badge.hide();
                } else badge.hide();
            }
        });
    }

    @Override
    public void createPopUpWebView(String URL) {
        // Collapses the FAB menu with animation before the pop-up opens.
        floatingActionMenu.close(true);
        super.createPopUpWebView(URL);
    }

    @Override
    public void switchTheme(int currentTheme, int shouldTheme) {
        // Tab tints depend on the theme, so they are applied again after switching.
        super.switchTheme(currentTheme, shouldTheme);
        setTabColorAndLayout();
    }

}
