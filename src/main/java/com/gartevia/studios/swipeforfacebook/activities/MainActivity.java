/*
 * Runs the app's main screen: a pager of tab pages tied to a tab bar, a search overlay with live
 * results, badge counters, a bottom-sheet or floating-button post menu, and routing of intents
 * that arrive at launch or later. initViews builds the pager, tabs, menu and badges.
 * onCreateOptionsMenu adds the messages button and then hands the launch intent to
 * handleIncomingIntent, which onNewIntent also feeds. Search runs as a loop: toggleSearch opens
 * the overlay and registers a receiver, onSearchQuery starts a fetch, and the broadcast that
 * follows leads to showSearchResults; onPause cancels both. menuStyle decides which menu fields
 * get set, and each method that touches those fields checks it first.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.adapters.FeedPagerAdapter;
import com.gartevia.studios.swipeforfacebook.data.AccountInfo;
import com.gartevia.studios.swipeforfacebook.data.ContentText;
import com.gartevia.studios.swipeforfacebook.jsbridge.VideoVisibilityListener;
import com.gartevia.studios.swipeforfacebook.network.FacebookFetcher;
import com.gartevia.studios.swipeforfacebook.network.RequestManager;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.service.NotificationSyncJob;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebook.theme.ThemeUtils;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.debug.RevealAnimator;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.views.MyViewPager;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.readystatesoftware.viewbadger.BadgeView;

import io.codetail.widget.RevealFrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Also serves as the listener for tabLayout. Tab switches made in code call onTabUnselected and
 * then onTabSelected directly, in that order, rather than selecting through the TabLayout.
 */
public class MainActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, VideoVisibilityListener {

    public TabLayout tabLayout;
    /**
     * When true, onAppBarOffsetChanged moves the tab holder along with the app bar, and
     * refreshToolbarScroll may pad the bottom of the pager.
     */
    public boolean bottomBarEnabled;
    /**
     * When true, each tab gets a bottom_tab custom view with an icon and a text, and tinting goes
     * to that view instead of the tab icon. When false, the menu sheet peeks 46 dp.
     */
    public boolean customTabViews;
    /**
     * 1 selects the bottom-sheet menu (menuSheetLayout, menuSheetBehavior) and 2 the floating
     * action menu (fabMenu). Any other value sets up neither, so those fields stay null.
     */
    public int menuStyle;
    public BadgeView feedBadge;
    public BadgeView notificationsBadge;
    public BadgeView friendRequestsBadge;
    public FloatingActionMenu fabMenu;
    public FrameLayout menuSheetLayout;
    public BottomSheetBehavior menuSheetBehavior;
    public FeedPagerAdapter pagerAdapter;
    public MyViewPager viewPager;
    /**
     * Prefix for live search fetches; the encoded query is appended to it. It starts at the
     * top-results search, and updateSearchUrl replaces it from the filter boxes before each fetch.
     */
    public String searchUrlPrefix = "https://mbasic.facebook.com/search/top/?q=";
    /**
     * True during the two-second window after the first back press on the feed while close
     * confirmation is on. A second press inside that window finishes the activity.
     */
    public Boolean exitPending = false;
    /**
     * Labels for the custom tab views. They are loaded in initViews before applyTabColors reads
     * them by tab index.
     */
    public String[] tabTitles = null;
    /**
     * Gates the page reset in onTabReselected. onTabUnselected clears it, and onTabSelected and
     * onTabReselected set it back.
     */
    public boolean userTabSelect = true;

    private LinearLayout filterLayout;
    private BadgeView menuButtonBadge;
    private CardView searchCard;
    private ProgressBar searchProgress;
    private RevealFrameLayout searchLayout;
    private int selectedTabColor;
    private RelativeLayout searchMoreLayout;
    private BroadcastReceiver searchReceiver;
    /**
     * Last results read from UserPrefs2 when a search broadcast reports success.
     */
    private ArrayList<AccountInfo> searchResults;
    private ImageView searchFilterButton;
    /**
     * Set false in onDestroy so that onNewIntent stops routing intents. It is set true again each
     * time the options menu is built.
     */
    private boolean isActive = true;
    private int unselectedTabColor;
    private ImageButton menuButton;
    private RelativeLayout searchItem4Layout;
    private RelativeLayout searchItem3Layout;
    private RelativeLayout searchItem2Layout;
    private RelativeLayout searchItem1Layout;
    private RelativeLayout searchItem0Layout;
    /**
     * Indexed by tab position. applyTabColors reads one entry per tab, so the tab count must not
     * exceed these four entries.
     */
    private int[] tabIcons = {R.drawable.ic_news_feed_tab_24dp, R.drawable.ic_requests_24dp, R.drawable.ic_notifications_tab_24dp, R.drawable.ic_more_24dp};
    protected RelativeLayout tabsHolder;

    /**
     * Inflates the search overlay from its ViewStub and wires every control to the shared
     * clickListener. A ViewStub can inflate only once and leaves the layout afterwards, so this
     * must run just once. toggleSearch guards it with isSearching, which is set at the end.
     */
    private void initSearchViews() {
        ViewStub stub = (ViewStub) findViewById(R.id.stub_search);
        stub.inflate();

        ThemeUtils.adjustTitleLayout(this);

        searchLayout = findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(clickListener);

        searchCard = findViewById(R.id.search_card);

        searchView = findViewById(R.id.search_view);

        // Each text change runs a live lookup. Submitting records the full search as navigation
        // item 0 and opens it in a web view. In both cases the query is percent-encoded with
        // Uri.encode.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                onSearchQuery(newText);
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                UserPrefs2.setNavigationItem(MainActivity.this, 0, "https://m.facebook.com/search/top?q=" + Uri.encode(query));
                openWebView("https://m.facebook.com/search/top?q=" + Uri.encode(query), getResources().getString(R.string.action_search));
                return true;
            }
        });

        findViewById(R.id.search_back).setOnClickListener(clickListener);

        searchFilterButton = (ImageView) findViewById(R.id.search_filter);
        searchFilterButton.setOnClickListener(clickListener);

        filterLayout = (LinearLayout) findViewById(R.id.filter_layout);

        searchProgress = (ProgressBar) findViewById(R.id.search_loading);

        searchItem0Layout = (RelativeLayout) findViewById(R.id.search_item0);
        searchItem0Layout.setOnClickListener(clickListener);

        searchItem1Layout = (RelativeLayout) findViewById(R.id.search_item1);
        searchItem1Layout.setOnClickListener(clickListener);

        searchItem2Layout = (RelativeLayout) findViewById(R.id.search_item2);
        searchItem2Layout.setOnClickListener(clickListener);

        searchItem3Layout = (RelativeLayout) findViewById(R.id.search_item3);
        searchItem3Layout.setOnClickListener(clickListener);

        searchItem4Layout = (RelativeLayout) findViewById(R.id.search_item4);
        searchItem4Layout.setOnClickListener(clickListener);

        searchMoreLayout = (RelativeLayout) findViewById(R.id.search_more);
        searchMoreLayout.setOnClickListener(clickListener);

        findViewById(R.id.filter_people_check).setOnClickListener(clickListener);
        findViewById(R.id.filter_pages_check).setOnClickListener(clickListener);
        findViewById(R.id.filter_events_check).setOnClickListener(clickListener);
        findViewById(R.id.filter_groups_check).setOnClickListener(clickListener);

        isSearching = true;
    }

    /**
     * Picks the prefix from the first checked filter in the order people, pages, events, groups,
     * and falls back to top results. For example, with pages and groups both checked the pages
     * prefix wins, because the chain stops at the first true test.
     */
    private void updateSearchUrl() {
        searchUrlPrefix = ((AppCompatCheckBox) findViewById(R.id.filter_people_check)).isChecked() ? "https://mbasic.facebook.com/search/people/?q="
                : ((AppCompatCheckBox) findViewById(R.id.filter_pages_check)).isChecked() ? "https://mbasic.facebook.com/search/pages/?q="
                : ((AppCompatCheckBox) findViewById(R.id.filter_events_check)).isChecked() ? "https://mbasic.facebook.com/search/events/?q="
                : ((AppCompatCheckBox) findViewById(R.id.filter_groups_check)).isChecked() ? "https://mbasic.facebook.com/search/groups/?q="
                : "https://mbasic.facebook.com/search/top/?q=";
    }

    /**
     * Tells the adapter a page became visible in three cases: the feed (position 0) every time,
     * friend requests (1) while its badge shows, and notifications (2) while its badge shows.
     * Position 3, and pages without a visible badge, are left alone. The null checks cover calls
     * made before initViews has created the badges.
     */
    private void refreshTabContent(int position) {
        if (position == 0 || (position == 1 && friendRequestsBadge != null && friendRequestsBadge.isShown()) || (position == 2 && notificationsBadge != null && notificationsBadge.isShown())) {
            pagerAdapter.onPageVisible(position);
        }
    }

    /**
     * Routes an intent by its extras in priority order: a single EXTRA_STREAM Uri, then a list of
     * them, then the string extras share, view and start. The share, view and start extras are
     * removed once read. That way a later call with the same Intent, such as onCreateOptionsMenu
     * running again on getIntent(), does not repeat the action. Only stream intents get past the
     * string branches to the popup at the end.
     */
    private void handleIncomingIntent(Intent intent) {

        // Check if this intent was called from Recents menu
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) ==
                Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            // A relaunch from Recents redelivers the old Intent with its extras. Returning here
            // keeps an earlier share or link from being replayed.
            return;
        }

        if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            // A single shared item is stored in the static BaseActivity.pendingVideoUri before the
            // popup at the end of this method opens.
            BaseActivity.pendingVideoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (BaseActivity.pendingVideoUri == null) {
                return;
            }
        } else if (intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) {
            BaseActivity.pendingPhotoUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (BaseActivity.pendingPhotoUris == null || BaseActivity.pendingPhotoUris.isEmpty()) {
                return;
            }

            // At most three photos are kept. Extras beyond the third are removed from the end, so
            // five shared images leave only the first three.
            if (BaseActivity.pendingPhotoUris.size() > 3) {
                while (BaseActivity.pendingPhotoUris.size() > 3) {
                    BaseActivity.pendingPhotoUris.remove(BaseActivity.pendingPhotoUris.size() - 1);
                }
            }
        } else {
            // The share text may hold a URL among other words. When the whole lowercased text is
            // not a URL, it is cut from the first "http" and then at the next space. So "read LINK
            // later" becomes "LINK later" and then "LINK".
            if (intent.getStringExtra("share") != null) {
                String shareLink = intent.getStringExtra("share");
                intent.removeExtra("share");

                if (!Patterns.WEB_URL.matcher(shareLink.toLowerCase()).matches()) {
                    if (shareLink.contains("http")) {
                        shareLink = shareLink.substring(shareLink.indexOf("http"));
                        if (shareLink.contains(" ")) {
                            shareLink = shareLink.substring(0, shareLink.indexOf(" "));
                        }
                    }
                }

                // A URL-shaped result is UTF-8 form-encoded into the sharer query and opened in a
                // popup. Anything else only shows the share error toast.
                if (Patterns.WEB_URL.matcher(shareLink.toLowerCase()).matches()) {
                    String url;
                    try {
                        url = "https://www.facebook.com/sharer.php?u=" + URLEncoder.encode(shareLink, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();

                        Toast.makeText(this, getResources().getString(R.string.error_share), Toast.LENGTH_SHORT).show();
                        Toast.makeText(this, shareLink.toLowerCase() + " ", Toast.LENGTH_LONG).show();
                        return;
                    }

                    openPopup(url);
                    return;
                }

                Toast.makeText(this, getResources().getString(R.string.error_share), Toast.LENGTH_SHORT).show();
                return;

            } else if (intent.getStringExtra("view") != null && URLUtil.isValidUrl(intent.getStringExtra("view"))) {
                dismissDialogs();
                String link = intent.getStringExtra("view");
                if (link.contains(".mp4")) {
                    openVideo(UrlRouter.cleanUrl(link), null);
                } else {
                    openPeek(link.replace("https://www.facebook.com", "https://m.facebook.com")
                            .replace("http://www.facebook.com", "https://m.facebook.com")
                            .replace("https://web.facebook.com", "https://m.facebook.com")
                            .replace("http://web.facebook.com", "https://m.facebook.com")
                            .replace("https://mobile.facebook.com", "https://m.facebook.com")
                            .replace("http://mobile.facebook.com", "https://m.facebook.com")
                            .replace("https://mbasic.facebook.com", "https://m.facebook.com")
                            .replace("http://mbasic.facebook.com", "https://m.facebook.com"), "");
                }
                intent.removeExtra("view");
                return;
            }

            // The start value picks one action. Messenger links, the keywords status and photos,
            // and the notifications page (or the ALL_NOTIFICATIONS_ACTION action, checked only
            // when start is present) each have their own branch. Any other value is treated as a
            // notification link to peek at.
            String link = intent.getStringExtra("start");
            intent.removeExtra("start");

            if (link != null) {
                dismissDialogs();

                if (link.contains("messages") || link.contains("messenger")) {
                    // Only the bare messages or messenger address opens the messenger screen and
                    // clears the message notification. A deeper messages link opens in-app.
                    if (link.endsWith("facebook.com/messages") || link.endsWith("messenger.com")) {
                        UrlRouter.openMessenger(MainActivity.this, true);
                        NotificationSyncJob.cancelMessageNotification();
                    } else {
                        UrlRouter.openInApp(MainActivity.this, link);
                    }
                } else if (link.equals("status")) {
                    // The keyword status opens a popup with a fixed percent-encoded javascript:
                    // URL.
                    openPopup("javascript:(function()%7Btry%7Bdocument.querySelector('button%5Bname%3D%22view_overview%22%5D').click()%7Dcatch(_)%7Bwindow.location.href%3D%22https%3A%2F%2Fmobile.facebook.com%2F%3Fpageload%3Dcomposer%22%7D%7D)()");
                } else if (link.equals("photos")) {
                    // photos simulates a tap on the photo button of whichever menu style is
                    // active. With any other style it does nothing.
                    if (menuStyle == 1) {
                        findViewById(R.id.photoSheetFAB).callOnClick();
                    } else if (menuStyle == 2) {
                        findViewById(R.id.photoFAB).callOnClick();
                    }
                } else if ("ALL_NOTIFICATIONS_ACTION".equals(intent.getAction()) || link.equals("https://m.facebook.com/notifications") || link.equals("https://m.facebook.com/notifications.php")) {
                    // Switches to the notifications tab by calling the tab callbacks directly,
                    // then resets that page and clears the notification.
                    onTabUnselected(tabLayout.getTabAt(viewPager.getCurrentItem()));
                    onTabSelected(tabLayout.getTabAt(2));
                    pagerAdapter.resetPage(2);
                    NotificationSyncJob.cancelNotification();
                } else {
                    try {
                        // Any other link is treated as a tapped notification. The first stored
                        // notification with the same link gets setVisible(true), the list is saved
                        // back, and the on-screen list is refreshed if its adapter exists.
                        // Exceptions from this bookkeeping are swallowed, and the link still opens
                        // in a peek view below.
                        ArrayList<ContentText> notifications = UserPrefs2.getNotifications(this);
                        for (ContentText temp : notifications) {
                            if (temp.getLink().equals(link)) {
                                temp.setVisible(true);
                                break;
                            }
                        }
                        UserPrefs2.setNotifications(MainActivity.this, notifications);

                        if (pagerAdapter != null) {
                            if (pagerAdapter.notifications != null) {
                                if (pagerAdapter.notifications.adapter != null) {
                                    pagerAdapter.notifications.adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        Helpers.checkNetworkAndRetry(MainActivity.this);
                        // The tapped notification is cleared; Main stays as it is.
                        NotificationSyncJob.cancelNotification();
                    } catch (Exception ignored) {
                    }

                    openPeek(link, "");
                }
            }
            return;
        }

        // Reached only for shared media. The stream extra is dropped, the URIs stored above stay
        // in BaseActivity, and a popup opens a fixed percent-encoded javascript: URL.
        intent.removeExtra(Intent.EXTRA_STREAM);
        openPopup("javascript:(function()%7Btry%7Bdocument.querySelector('button%5Bname%3D%22view_photo%22%5D').click()%7Dcatch(_)%7Bwindow.location.href%3D%22https%3A%2F%2Fmobile.facebook.com%2F%3Fpageload%3Dcomposer_photo%22%7D%7D)()");
    }

    /**
     * Shows up to five result rows. Each shown row gets the account's name, its description
     * (hidden when null) and its picture, which Glide crops to a circle. Rows past the result
     * count are hidden. With five or more results the default branch fills all five rows and
     * ignores the rest. For three results, rows 0 to 2 are filled and rows 3 and 4 are hidden.
     */
    private void showSearchResults(ArrayList<AccountInfo> accounts) {
        // Loading is over either way, so the spinner is swapped back for the filter button even
        // when the list is null. A null list leaves the rows unchanged.
        searchProgress.setVisibility(View.GONE);
        searchFilterButton.setVisibility(View.VISIBLE);

        if (accounts == null) {
            return;
        }

        switch (accounts.size()) {
            case 0:
                searchItem0Layout.setVisibility(View.GONE);
                searchItem1Layout.setVisibility(View.GONE);
                searchItem2Layout.setVisibility(View.GONE);
                searchItem3Layout.setVisibility(View.GONE);
                searchItem4Layout.setVisibility(View.GONE);
                break;
            case 1:
                searchItem0Layout.setVisibility(View.VISIBLE);
                searchItem1Layout.setVisibility(View.GONE);
                searchItem2Layout.setVisibility(View.GONE);
                searchItem3Layout.setVisibility(View.GONE);
                searchItem4Layout.setVisibility(View.GONE);

                ((TextView) findViewById(R.id.search_title0)).setText(accounts.get(0).getName());
                if (accounts.get(0).getDescription() != null) {
                    findViewById(R.id.search_description0).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description0).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description0)).setText(accounts.get(0).getDescription());
                RequestBuilder<Drawable> mResImg = Glide.with(this).load(accounts.get(0).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image0));
                break;
            case 2:
                searchItem0Layout.setVisibility(View.VISIBLE);
                searchItem1Layout.setVisibility(View.VISIBLE);
                searchItem2Layout.setVisibility(View.GONE);
                searchItem3Layout.setVisibility(View.GONE);
                searchItem4Layout.setVisibility(View.GONE);

                ((TextView) findViewById(R.id.search_title0)).setText(accounts.get(0).getName());
                if (accounts.get(0).getDescription() != null) {
                    findViewById(R.id.search_description0).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description0).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description0)).setText(accounts.get(0).getDescription());
                mResImg = Glide.with(this).load(accounts.get(0).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image0));

                ((TextView) findViewById(R.id.search_title1)).setText(accounts.get(1).getName());
                if (accounts.get(1).getDescription() != null) {
                    findViewById(R.id.search_description1).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description1).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description1)).setText(accounts.get(1).getDescription());
                mResImg = Glide.with(this).load(accounts.get(1).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image1));
                break;
            case 3:
                searchItem0Layout.setVisibility(View.VISIBLE);
                searchItem1Layout.setVisibility(View.VISIBLE);
                searchItem2Layout.setVisibility(View.VISIBLE);
                searchItem3Layout.setVisibility(View.GONE);
                searchItem4Layout.setVisibility(View.GONE);

                ((TextView) findViewById(R.id.search_title0)).setText(accounts.get(0).getName());
                if (accounts.get(0).getDescription() != null) {
                    findViewById(R.id.search_description0).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description0).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description0)).setText(accounts.get(0).getDescription());
                mResImg = Glide.with(this).load(accounts.get(0).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image0));

                ((TextView) findViewById(R.id.search_title1)).setText(accounts.get(1).getName());
                if (accounts.get(1).getDescription() != null) {
                    findViewById(R.id.search_description1).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description1).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description1)).setText(accounts.get(1).getDescription());
                mResImg = Glide.with(this).load(accounts.get(1).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image1));

                ((TextView) findViewById(R.id.search_title2)).setText(accounts.get(2).getName());
                if (accounts.get(2).getDescription() != null) {
                    findViewById(R.id.search_description2).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description2).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description2)).setText(accounts.get(2).getDescription());
                mResImg = Glide.with(this).load(accounts.get(2).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image2));
                break;
            case 4:
                searchItem0Layout.setVisibility(View.VISIBLE);
                searchItem1Layout.setVisibility(View.VISIBLE);
                searchItem2Layout.setVisibility(View.VISIBLE);
                searchItem3Layout.setVisibility(View.VISIBLE);
                searchItem4Layout.setVisibility(View.GONE);

                ((TextView) findViewById(R.id.search_title0)).setText(accounts.get(0).getName());
                if (accounts.get(0).getDescription() != null) {
                    findViewById(R.id.search_description0).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description0).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description0)).setText(accounts.get(0).getDescription());
                mResImg = Glide.with(this).load(accounts.get(0).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image0));

                ((TextView) findViewById(R.id.search_title1)).setText(accounts.get(1).getName());
                if (accounts.get(1).getDescription() != null) {
                    findViewById(R.id.search_description1).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description1).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description1)).setText(accounts.get(1).getDescription());
                mResImg = Glide.with(this).load(accounts.get(1).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image1));

                ((TextView) findViewById(R.id.search_title2)).setText(accounts.get(2).getName());
                if (accounts.get(2).getDescription() != null) {
                    findViewById(R.id.search_description2).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description2).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description2)).setText(accounts.get(2).getDescription());
                mResImg = Glide.with(this).load(accounts.get(2).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image2));

                ((TextView) findViewById(R.id.search_title3)).setText(accounts.get(3).getName());
                if (accounts.get(3).getDescription() != null) {
                    findViewById(R.id.search_description3).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description3).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description3)).setText(accounts.get(3).getDescription());
                mResImg = Glide.with(this).load(accounts.get(3).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image3));
                break;
            default:
                searchItem0Layout.setVisibility(View.VISIBLE);
                searchItem1Layout.setVisibility(View.VISIBLE);
                searchItem2Layout.setVisibility(View.VISIBLE);
                searchItem3Layout.setVisibility(View.VISIBLE);
                searchItem4Layout.setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.search_title0)).setText(accounts.get(0).getName());
                if (accounts.get(0).getDescription() != null) {
                    findViewById(R.id.search_description0).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description0).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description0)).setText(accounts.get(0).getDescription());
                mResImg = Glide.with(this).load(accounts.get(0).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image0));

                ((TextView) findViewById(R.id.search_title1)).setText(accounts.get(1).getName());
                if (accounts.get(1).getDescription() != null) {
                    findViewById(R.id.search_description1).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description1).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description1)).setText(accounts.get(1).getDescription());
                mResImg = Glide.with(this).load(accounts.get(1).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image1));

                ((TextView) findViewById(R.id.search_title2)).setText(accounts.get(2).getName());
                if (accounts.get(2).getDescription() != null) {
                    findViewById(R.id.search_description2).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description2).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description2)).setText(accounts.get(2).getDescription());
                mResImg = Glide.with(this).load(accounts.get(2).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image2));

                ((TextView) findViewById(R.id.search_title3)).setText(accounts.get(3).getName());
                if (accounts.get(3).getDescription() != null) {
                    findViewById(R.id.search_description3).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description3).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description3)).setText(accounts.get(3).getDescription());
                mResImg = Glide.with(this).load(accounts.get(3).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image3));

                ((TextView) findViewById(R.id.search_title4)).setText(accounts.get(4).getName());
                if (accounts.get(4).getDescription() != null) {
                    findViewById(R.id.search_description4).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_description4).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.search_description4)).setText(accounts.get(4).getDescription());
                mResImg = Glide.with(this).load(accounts.get(4).getPictureUrl());
                mResImg.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
                mResImg.into((ImageView) findViewById(R.id.search_image4));
                break;
        }
    }

    @Override
    public void shareCurrentPage() {
        // Opens the sharer popup for the current page's URL, encoded with Uri.encode.
        openPopup("https://www.facebook.com/sharer.php?u=" + Uri.encode(pagerAdapter.getPageUrl(viewPager.getCurrentItem())));
    }

    /**
     * The forward button is fully opaque only when a bookmark entry lies after MyApplication's
     * current index; otherwise it is dimmed to 25%. With three entries, index 1 enables it (2 < 3)
     * while index 2 dims it. onForward uses the same test.
     */
    @Override
    public void updateForwardButton() {
        super.updateForwardButton();

        if (bookmarkList != null && !bookmarkList.isEmpty() &&
                MyApplication.getCurrentIndex() + 1 < bookmarkList.size()) {
            findViewById(R.id.action_forward).setAlpha(1f);
        } else {
            findViewById(R.id.action_forward).setAlpha(.25f);
        }
    }

    /**
     * After the base refresh, the tab tints are reapplied from the current themeColors and the
     * adapter releases every page.
     */
    @Override
    public void refreshAll() {
        super.refreshAll();

        applyTabColors();

        pagerAdapter.releaseAll();
    }

    @Override
    public void toggleFilterLayout() {
        // Flips the filter checkbox row between shown and gone.
        filterLayout.setVisibility(filterLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    /**
     * Wires the post menu chosen by menuStyle. Style 1 binds the bottom sheet, its handle, the
     * recent and top feed cards and three action buttons. Style 2 finds the floating action menu
     * and its three buttons.
     */
    public void setupMenu() {
        if (menuStyle == 1) {
            menuSheetLayout = (FrameLayout) findViewById(R.id.menuSheet);
            menuSheetBehavior = BottomSheetBehavior.from(menuSheetLayout);

            if (!customTabViews) {
                // Without custom tab views the sheet gets no padding and peeks 46 dp, which
                // Helpers.dpToPx converts to pixels.
                findViewById(R.id.actionsSheet).setPadding(0, 0, 0, 0);
                menuSheetBehavior.setPeekHeight(Helpers.dpToPx(this, 46));
            }

            findViewById(R.id.menuSheet).setOnClickListener(clickListener);
            findViewById(R.id.handleSheet).setOnClickListener(clickListener);

            // Both feed cards share this listener. The tapped card gets themeColors[1] and the
            // other card themeColors[6], and the choice is saved as a top-feed preference. The
            // feed page is then resumed and shown, through the tab callbacks when another tab is
            // current, and the sheet collapses. refreshToolbarScroll applies the same colour
            // pairing from the saved preference.
            View.OnClickListener updateListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isRecentPreferred = false;
                    if (v.getId() == R.id.actionSheetRecentCard) {
                        ThemeUtils.setRecentIconColor(MainActivity.this, Color.parseColor(themeColors[1]));//recent
                        ThemeUtils.setActionSheetTopIconColor(MainActivity.this, Color.parseColor(themeColors[6]));//top

                        isRecentPreferred = true;
                    } else {
                        ThemeUtils.setRecentIconColor(MainActivity.this, Color.parseColor(themeColors[6]));//recent
                        ThemeUtils.setActionSheetTopIconColor(MainActivity.this, Color.parseColor(themeColors[1]));//top
                    }

                    Preferences.setTopFeedPreferred(MainActivity.this, !isRecentPreferred);

                    pagerAdapter.resumeFragment(0);

                    if (viewPager.getCurrentItem() != 0) {
                        onTabUnselected(tabLayout.getTabAt(viewPager.getCurrentItem()));
                        onTabSelected(tabLayout.getTabAt(0));
                    }

                    menuSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            };
            findViewById(R.id.actionSheetRecentCard).setOnClickListener(updateListener);
            findViewById(R.id.actionSheetTopCard).setOnClickListener(updateListener);

            findViewById(R.id.textSheetFAB).setOnClickListener(clickListener);
            findViewById(R.id.photoSheetFAB).setOnClickListener(clickListener);
            findViewById(R.id.checkinSheetFAB).setOnClickListener(clickListener);
        } else if (menuStyle == 2) {
            fabMenu = (FloatingActionMenu) findViewById(R.id.menuFAB);

            findViewById(R.id.textFAB).setOnClickListener(clickListener);
            findViewById(R.id.photoFAB).setOnClickListener(clickListener);
            findViewById(R.id.checkinFAB).setOnClickListener(clickListener);
        }
    }

    /**
     * Shows or hides the card by the centred-title preference, not by its current state. With a
     * centred title the card is revealed; otherwise RevealAnimator hides it.
     */
    public void toggleSearchCard() {
        if (UserPrefs.getToolbarTitleCentered(this)) {
            RevealAnimator.show(this, searchCard);
        } else {
            RevealAnimator.hide(this, searchCard);
        }
    }

    public void refreshFeed() {
        pagerAdapter.resumeFeed();
    }

    /**
     * Listens for the onSearchFetched broadcast. A broadcast without a success extra counts as
     * success. The results are then read from UserPrefs2, not from the intent, and shown.
     * cancelSearch undoes this registration.
     */
    public void registerSearchReceiver() {
        // A receiver left from an earlier registration is replaced, not leaked.
        if (searchReceiver != null) {
            unregisterReceiver(searchReceiver);
        }
        searchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("success", true)) {
                    searchResults = UserPrefs2.getSearches(MainActivity.this);
                    showSearchResults(searchResults);
                }
            }
        };
        // Not exported: only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(searchReceiver, new IntentFilter("onSearchFetched"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(searchReceiver, new IntentFilter("onSearchFetched"), Helpers.FETCH_BROADCAST_PERMISSION, null);
        }

        // 1st condition: search view is created
        // 2nd condition: there's a query active
        // 3rd condition: progress bar is being shown
        // 4th condition: filter button is not being shown
        if (searchView != null && searchView.getQuery() != null) {
            if (!searchView.getQuery().toString().isEmpty()) {
                if (searchProgress != null && searchProgress.getVisibility() == View.VISIBLE) {
                    if (searchFilterButton != null && searchFilterButton.getVisibility() == View.GONE) {
                        onSearchQuery(searchView.getQuery().toString());
                    }
                }
            }
        }
    }

    /**
     * Tints each tab's icon with themeColors[4] for the selected tab and themeColors[5] for the
     * rest. With customTabViews, the icon and a title from tabTitles go into a bottom_tab view
     * created on first use, and that view is tinted. Otherwise the tinted drawable becomes the tab
     * icon. This needs tabTitles loaded and at most four tabs.
     */
    public void applyTabColors() {
        selectedTabColor = Color.parseColor(themeColors[4]);//selectedTabColor
        unselectedTabColor = Color.parseColor(themeColors[5]);//unselectedTabColor

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // A drawable is fetched for each tab on every call. It is tinted with SRC_IN so the
            // theme colour fills its shape.
            Drawable icon = getResources().getDrawable(tabIcons[i]);

            if (i != tabLayout.getSelectedTabPosition() && icon != null) {
                icon.setColorFilter(unselectedTabColor, PorterDuff.Mode.SRC_IN);
            } else if (i == tabLayout.getSelectedTabPosition() && icon != null) {
                icon.setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
            }

            if (customTabViews) {
                if (tabLayout.getTabAt(i).getCustomView() == null) {
                    tabLayout.getTabAt(i).setCustomView(R.layout.bottom_tab);
                }

                View customTab = tabLayout.getTabAt(i).getCustomView();

                ImageView iconView = customTab.findViewById(R.id.bottom_tab_icon);
                iconView.setImageDrawable(icon);

                TextView textView = customTab.findViewById(R.id.bottom_tab_text);
                textView.setText(tabTitles[i]);

                // continue skips setIcon, so with custom views the tab's own icon is not set. A
                // null icon falls through and reaches setIcon(null).
                if (i != tabLayout.getSelectedTabPosition() && icon != null) {
                    iconView.setColorFilter(unselectedTabColor, PorterDuff.Mode.SRC_IN);
                    textView.setTextColor(unselectedTabColor);
                    continue;
                } else if (i == tabLayout.getSelectedTabPosition() && icon != null) {
                    iconView.setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
                    textView.setTextColor(selectedTabColor);
                    continue;
                }
            }

            tabLayout.getTabAt(i).setIcon(icon);
        }
    }

    /**
     * Unregisters the search receiver and cancels queued requests tagged searchQuery. Nulling the
     * field keeps a second call from unregistering again, which Android rejects with
     * IllegalArgumentException.
     */
    public void cancelSearch() {
        if (searchReceiver != null) {
            unregisterReceiver(searchReceiver);
            searchReceiver = null;
        }

        RequestManager.getInstance(this).getRequestQueue().cancelAll("searchQuery");
    }

    /**
     * Moves from the login state to the home state, and does nothing when the user is already
     * marked logged in. It resets the title and page to the feed and re-enables swipe paging if
     * the preference allows. It then shows the tabs and menu, stores the logged-in flag and starts
     * sync if needed.
     */
    public void showHomeScreen() {
        if (Preferences.isLoggedIn(this)) {
            return;
        }

        setToolbarTitle(getResources().getString(R.string.main_title_feed));
        viewPager.setCurrentItem(0);

        // With a centred title, setupBackButton is called with themeColors[2] and the up indicator
        // becomes the search icon.
        if (UserPrefs.getToolbarTitleCentered(this)) {
            ThemeUtils.setupBackButton((AppCompatActivity) this, Color.parseColor(themeColors[2]));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_search_white_24dp);
            }
        }

        if (UserPrefs.getSwipeTabsEnabled(this)) {
            viewPager.setPagingSettingEnabled(true);
        }

        tabsHolder.setVisibility(View.VISIBLE);

        if (menuStyle == 1) {
            menuSheetLayout.setVisibility(View.VISIBLE);
        } else if (menuStyle == 2) {
            fabMenu.setVisibility(View.VISIBLE);
        }

        Preferences.setLoggedIn(this, true);

        setItemVisible(menuItem, true);

        updateMenuItems(false);

        Helpers.startSyncIfNeeded(this);
    }

    /**
     * Reverses showHomeScreen. It returns to page 0, blocks paging, hides the tabs and the menu,
     * and titles the toolbar for login. It also clears the logged-in flag and hides the messages,
     * search, chat-head and menu items.
     */
    public void showLoginScreen() {
        viewPager.setCurrentItem(0);
        viewPager.setPagingSettingEnabled(false);
        tabsHolder.setVisibility(View.GONE);

        if (menuStyle == 1) {
            menuSheetLayout.setVisibility(View.GONE);
        } else if (menuStyle == 2) {
            fabMenu.setVisibility(View.GONE);
        }

        setToolbarTitle(getResources().getString(R.string.splash_login));
        Preferences.setLoggedIn(this, false);

        setItemVisible(messagesItem, false);
        setItemVisible(searchItem, false);
        setItemVisible(chatHeadItem, false);
        setItemVisible(menuItem, false);
    }

    /**
     * Empty hook, called from onCreate after the base setup.
     */
    public void prepareLayout() {
    }

    /**
     * Gives each popup web view a PopupChromeClient bound to it.
     */
    public PopupChromeClient wrapWebView(WebView webView) {
        return new PopupChromeClient(webView);
    }

    @Override
    public void onToolbarClick() {
        // A toolbar tap calls pauseFragment on the current page.
        pagerAdapter.pauseFragment(viewPager.getCurrentItem());
    }

    /**
     * AppBarLayout reports offsets from 0 (expanded) down to minus its scroll range, so -offset is
     * a positive distance. With a bottom bar, the tabs and the picture-in-picture player follow it
     * one to one and the menu moves three times as far. Without a bottom bar, the menu moves twice
     * as far. For an offset of -56, that is 168 px or 112 px. Any scroll also collapses the sheet
     * or closes the FAB menu.
     */
    @Override
    public void onAppBarOffsetChanged(AppBarLayout appBarLayout, int offset) {
        if (bottomBarEnabled) {
            if (pipInflated) {
                playerHolder.setTranslationY(Math.round(-offset));
            }

            tabsHolder.setTranslationY(Math.round(-offset));

            if (menuStyle == 1) {
                menuSheetLayout.setTranslationY(-offset * 3);
            } else if (menuStyle == 2) {
                fabMenu.setTranslationY(-offset * 3);
            }
        } else {
            if (menuStyle == 1) {
                menuSheetLayout.setTranslationY(-offset * 2);
            } else if (menuStyle == 2) {
                fabMenu.setTranslationY(-offset * 2);
            }
        }

        if (menuStyle == 1) {
            if (menuSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                menuSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        } else if (menuStyle == 2) {
            if (fabMenu.isOpened()) {
                fabMenu.close(false);
            }
        }
    }

    /**
     * Applies selectedTabColor to the custom view's icon and text, or to the plain tab icon. A
     * custom tab that has no view is left untinted. The colour must already have been set by
     * applyTabColors.
     */
    public void tintSelectedTab(TabLayout.Tab tab) {
        if (customTabViews) {
            View customTab = tab.getCustomView();
            if (customTab != null) {
                ((ImageView) customTab.findViewById(R.id.bottom_tab_icon)).setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
                ((TextView) customTab.findViewById(R.id.bottom_tab_text)).setTextColor(selectedTabColor);
            }
        } else {
            if (tab.getIcon() != null) {
                tab.getIcon().setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Collapses the sheet or closes the FAB menu before the base class opens the popup.
     */
    @Override
    public void openPopup(String url) {
        if (menuStyle == 1) {
            menuSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (menuStyle == 2) {
            fabMenu.close(true);
        }

        super.openPopup(url);
    }

    /**
     * Updates the notifications, friend requests and messages-button badges from count strings.
     * Null arguments and missing badges are skipped. An empty count, or one starting with 0 or the
     * Arabic-Indic digit zero, hides the badge. shouldRefresh is set when a badge goes from hidden
     * to shown, or is shown with unchanged text; pauseFeed is then called once. So hidden plus "3"
     * sets it, shown "3" plus "3" sets it, and shown "3" plus "5" does not.
     */
    public void updateBadgeCounts(String notificationBadges, String requestBadges, String badgeBadges) {
        boolean shouldRefresh = false;

        if (notificationBadges != null && notificationsBadge != null) {
            if (!notificationBadges.isEmpty() && !notificationBadges.startsWith("0") && !notificationBadges.startsWith("\u0660")) {
                // && binds tighter than ||, so this reads: not shown, or (shown and the same
                // text).
                if (!notificationsBadge.isShown() || notificationsBadge.isShown() && notificationBadges.equals(notificationsBadge.getText())) {
                    shouldRefresh = true;
                }

                notificationsBadge.setText(notificationBadges);
                notificationsBadge.show();
            } else {
                notificationsBadge.hide();
            }
        }

        if (requestBadges != null && friendRequestsBadge != null) {
            if (!requestBadges.isEmpty() && !requestBadges.startsWith("0") && !requestBadges.startsWith("\u0660")) {
                if (!friendRequestsBadge.isShown() || friendRequestsBadge.isShown() && requestBadges.equals(friendRequestsBadge.getText())) {
                    shouldRefresh = true;
                }

                friendRequestsBadge.setText(requestBadges);
                friendRequestsBadge.show();
            } else {
                friendRequestsBadge.hide();
            }
        }

        if (badgeBadges != null && menuButtonBadge != null) {
            if (!badgeBadges.isEmpty() && !badgeBadges.startsWith("0") && !badgeBadges.startsWith("\u0660")) {
                if (!menuButtonBadge.isShown() || menuButtonBadge.isShown() && badgeBadges.equals(menuButtonBadge.getText())) {
                    shouldRefresh = true;
                }

                menuButtonBadge.setText(badgeBadges);
                menuButtonBadge.show();
            } else {
                menuButtonBadge.hide();
            }
        }

        if (shouldRefresh) {
            pagerAdapter.pauseFeed();
        }
    }

    /**
     * Reapplies layout after the base class. It adjusts the title layout and sets the recent and
     * top icon colours from the saved feed preference (style 1). It pads the pager bottom by the
     * toolbar height when a bottom bar is on and toolbar collapsing is off. Finally it sets swipe
     * paging from its preference.
     */
    @Override
    public void refreshToolbarScroll() {
        super.refreshToolbarScroll();

        ThemeUtils.adjustTitleLayout(this);

        if (menuStyle == 1) {
            int recentColor;
            int topColor;
            if (Preferences.isTopFeedPreferred(this)) {
                recentColor = Color.parseColor(themeColors[6]);
                topColor = Color.parseColor(themeColors[1]);
            } else {
                recentColor = Color.parseColor(themeColors[1]);
                topColor = Color.parseColor(themeColors[6]);
            }
            ThemeUtils.setRecentIconColor(this, recentColor);
            ThemeUtils.setActionSheetTopIconColor(this, topColor);
        }

        if (bottomBarEnabled && !UserPrefs.getCollapseToolbarEnabled(this)) {
            viewPager.setPadding(0, 0, 0, toolbar.getHeight());
        } else {
            viewPager.setPadding(0, 0, 0, 0);
        }

        viewPager.setPagingSettingEnabled(UserPrefs.getSwipeTabsEnabled(this));
    }

    /**
     * Mirror of tintSelectedTab using unselectedTabColor. Leaving tab 0 also sets paging allowed
     * on the pager.
     */
    public void tintUnselectedTab(TabLayout.Tab tab) {
        if (customTabViews) {
            View customTab = tab.getCustomView();
            if (customTab != null) {
                ((ImageView) customTab.findViewById(R.id.bottom_tab_icon)).setColorFilter(unselectedTabColor, PorterDuff.Mode.SRC_IN);
                ((TextView) customTab.findViewById(R.id.bottom_tab_text)).setTextColor(unselectedTabColor);
            }
        } else {
            if (tab.getIcon() != null) {
                tab.getIcon().setColorFilter(unselectedTabColor, PorterDuff.Mode.SRC_IN);
            }
        }

        if (tab.getPosition() == 0) {
            viewPager.setPagingAllowed(true);
        }
    }

    /**
     * Tears down the search overlay. It cancels pending lookups, stops the layout and card from
     * catching taps, and animates the card by the centred-title preference. It restores the menu
     * through onExtraAction and unregisters the receiver. Last, it clears the query and hides
     * every result row, the more row, the filters and the spinner.
     */
    @Override
    public void onSearchClose() {
        RequestManager.getInstance(this).getRequestQueue().cancelAll("searchQuery");

        searchLayout.setClickable(false);
        searchCard.setClickable(false);

        if (UserPrefs.getToolbarTitleCentered(this)) {
            RevealAnimator.show(this, searchCard, searchLayout);
        } else {
            RevealAnimator.hide(this, searchCard, searchLayout);
        }

        onExtraAction();

        cancelSearch();

        searchView.setQuery("", false);

        searchItem0Layout.setVisibility(View.GONE);
        searchItem1Layout.setVisibility(View.GONE);
        searchItem2Layout.setVisibility(View.GONE);
        searchItem3Layout.setVisibility(View.GONE);
        searchItem4Layout.setVisibility(View.GONE);
        searchMoreLayout.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        searchProgress.setVisibility(View.GONE);
        searchFilterButton.setVisibility(View.VISIBLE);
    }

    /**
     * A non-empty query refreshes the prefix from the filters and starts a fetch. It shows the
     * spinner and a more row labelled with the query, and hides the filter button until results
     * arrive. An empty query cancels requests tagged searchQuery and hides the rows.
     * registerSearchReceiver tests for the spinner-shown, filter-hidden pair to resend a query.
     */
    @Override
    public void onSearchQuery(String query) {
        if (query.length() > 0) {
            updateSearchUrl();

            FacebookFetcher.fetchSearch(this, searchUrlPrefix, Uri.encode(query));

            searchProgress.setVisibility(View.VISIBLE);
            searchMoreLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.search_more_title)).setText(getResources().getString(R.string.action_search) + ": " + query);
            searchFilterButton.setVisibility(View.GONE);
        } else {
            RequestManager.getInstance(this).getRequestQueue().cancelAll("searchQuery");

            searchProgress.setVisibility(View.GONE);
            searchFilterButton.setVisibility(View.VISIBLE);

            searchItem0Layout.setVisibility(View.GONE);
            searchItem1Layout.setVisibility(View.GONE);
            searchItem2Layout.setVisibility(View.GONE);
            searchItem3Layout.setVisibility(View.GONE);
            searchItem4Layout.setVisibility(View.GONE);
            searchMoreLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCopyPageUrl() {
        // Copies the current page's URL as plain text and shows a toast. Nothing happens when the
        // adapter has no URL for that page.
        if (pagerAdapter.getPageUrl(viewPager.getCurrentItem()) != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Page URL", pagerAdapter.getPageUrl(viewPager.getCurrentItem())));
            Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onForward() {
        // Loads the bookmark after MyApplication's current index; its title holds the link. A link
        // that does not start with http is taken as a path on the m. host. Empty or null titles
        // are ignored.
        if (bookmarkList != null && !bookmarkList.isEmpty() &&
                MyApplication.getCurrentIndex() + 1 < bookmarkList.size()) {

            String link = bookmarkList.get(MyApplication.getCurrentIndex() + 1).getTitle();

            if (link != null && !link.isEmpty()) {
                if (!link.startsWith("http")) {
                    link = "https://m.facebook.com" + link;
                }

                UrlRouter.handleUrlLoading(MainActivity.this, null, link);
            }
        }
    }

    @Override
    public void onExtraAction() {
        // After the base action, shows the post menu again; onOptionalAction hides it.
        super.onExtraAction();

        if (menuStyle == 1) {
            menuSheetLayout.setVisibility(View.VISIBLE);
        } else if (menuStyle == 2) {
            fabMenu.showMenuButton(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Handles the first case that applies: an open search closes, an open main menu hides, an
        // open FAB menu closes. Otherwise, and only when the current page is not loading, a page
        // other than the feed goes back to the feed. On the feed, the activity finishes, after a
        // confirming press if that preference is on. While a page loads, back does nothing.
        if (searchCard != null && searchCard.getVisibility() == View.VISIBLE) {
            onSearchClose();
        } else if (mainMenu != null && mainMenu.getVisibility() == View.VISIBLE) {
            hideMenu(true);
        } else if (menuStyle == 2 && fabMenu != null && fabMenu.isOpened()) {
            fabMenu.close(true);
        } else if (pagerAdapter != null && !pagerAdapter.isPageLoading(viewPager.getCurrentItem())) {
            if (viewPager.getCurrentItem() != 0) {
                onTabUnselected(tabLayout.getTabAt(viewPager.getCurrentItem()));
                onTabSelected(tabLayout.getTabAt(0));
            } else {
                // The first press only arms exitPending and shows a toast; a second press within
                // 2000 ms finishes. After the delay the flag resets, so a press at 2.5 s arms it
                // again.
                if (UserPrefs.getConfirmCloseEnabled(this) && !exitPending) {
                    exitPending = true;

                    Toast.makeText(this, getResources().getString(R.string.toast_confirm_close), Toast.LENGTH_SHORT).show();

                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitPending = false;
                        }
                    }, 2000);
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme colours are read and the theme applied before super.onCreate, because Android
        // needs the theme set before views are created. The method then resets the notification
        // and friend fetch flags and the navigation list, and may show the rating dialog. It also
        // schedules the switch from logo to title: the logo hides at 4700 ms and the title shows
        // 300 ms later, about 5000 ms after creation.
        themeColors = ThemeHelper.getThemeColorNames(this);

        ThemeHelper.applyMainTheme(this);

        super.onCreate(savedInstanceState);

        UserPrefs2.setNotifsFetched(this, false);
        UserPrefs2.setFriendsFetched(this, false);
        UserPrefs2.clearNavigationList(this);
        Helpers.showRatingDialog(this);

        prepareLayout();

        new DelayHandler().postDelayed(new HideToolbarLogoTask(), 4700);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Replaces the messages item with a custom button inside a LinearLayout so that a
        // BadgeView can attach to it. A tap hides the badge and opens messenger. A long press,
        // wired only when chat heads were enabled at menu build time, hides the badge and opens a
        // chat head. The launch intent is routed here, after the menu is built, and isActive is
        // set.
        menuButton = new ImageButton(this, null);
        // Tinting the button background transparent with SRC_IN leaves only the icon visible.
        menuButton.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
        menuButton.setImageDrawable(messagesItem.getIcon());
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuButtonBadge.hide();
                UrlRouter.openMessenger(MainActivity.this, true);
            }
        });

        if (Preferences.isChatHeadsEnabled(this)) {
            menuButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    menuButtonBadge.hide();
                    openChatHead("https://m.facebook.com/messages");
                    return true;
                }
            });
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        layout.addView(menuButton);
        menuButtonBadge = new BadgeView(this, menuButton);
        menuButtonBadge.setBadgeBackgroundColor(Color.RED);
        menuButtonBadge.setTextSize(10);

        messagesItem.setActionView(layout);

        if (getIntent() != null) {
            handleIncomingIntent(getIntent());
        }

        isActive = true;

        return true;
    }

    @Override
    protected void onDestroy() {
        isActive = false;

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (isActive) {
            handleIncomingIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While paused, the search receiver and pending lookups are dropped. onResume re-registers
        // when the search view is showing, and resends an unfinished query.
        cancelSearch();
    }

    @Override
    protected void onResume() {
        // When a relaunch or restart was requested, both flags are cleared first so the new
        // instance does not restart again. This instance then finishes and a fresh main activity
        // starts, with the stay animation on both sides. super.onResume runs in both branches, as
        // Android requires.
        if (Preferences.getShouldRelaunch(this) || Preferences.getShouldRestart(this)) {
            Preferences.setShouldRelaunch(this, false);
            Preferences.setShouldRestart(this, false);

            finish();
            startActivity(Helpers.createMainActivityIntent(this));
            overridePendingTransition(R.anim.stay, R.anim.stay);
            super.onResume();
        } else {
            super.onResume();

            if (searchView != null && searchView.getVisibility() == View.VISIBLE) {
                registerSearchReceiver();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Tapping the current tab resets its page and expands the app bar with animation. This is
        // skipped when userTabSelect was cleared by an onTabUnselected call not followed by
        // onTabSelected. The flag is then set back.
        if (userTabSelect) {
            pagerAdapter.resetPage(tab.getPosition());
            appBar.setExpanded(true, true);
        }
        userTabSelect = true;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Page 0 is not resumed here, but refreshTabContent always notifies it; other pages are
        // resumed first. The pager animates only when paging is enabled in settings. The tab is
        // then tinted and the toolbar titled by position; positions beyond 3 keep the old title.
        if (tab.getPosition() != 0) {
            pagerAdapter.resumeFragment(tab.getPosition());
        }

        refreshTabContent(tab.getPosition());
        viewPager.setCurrentItem(tab.getPosition(), viewPager.getPagingSettingEnabled());
        userTabSelect = true;

        tintSelectedTab(tab);

        switch (tab.getPosition()) {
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
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Code that switches tabs calls this before onTabSelected, so the old tab loses its tint
        // and the reselect flag is cleared.
        userTabSelect = false;

        tintUnselectedTab(tab);

    }

    @Override
    public void onOptionalAction() {
        // Hides the post menu after the base action; toggleSearch calls this when the overlay
        // opens.
        super.onOptionalAction();

        if (menuStyle == 1) {
            menuSheetLayout.setVisibility(View.GONE);
        } else if (menuStyle == 2) {
            fabMenu.hideMenuButton(true);
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        // After the base handling, the current page is reloaded.
        super.onLocationPermissionGranted();

        pagerAdapter.refreshPage(viewPager.getCurrentItem());
    }

    @Override
    public void onReload() {
        pagerAdapter.refreshPage(viewPager.getCurrentItem());
    }

    @Override
    public void onShare() {
        // Sends the current page URL through the system share chooser; nothing happens when the
        // URL is null.
        if (pagerAdapter.getPageUrl(viewPager.getCurrentItem()) != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, pagerAdapter.getPageUrl(viewPager.getCurrentItem()));
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.context_share)));
        }
    }

    @Override
    public void toggleSearch() {
        // The first call inflates the overlay and reveals the card 100 ms later; later calls
        // reveal it at once. Either way the layout becomes visible and clickable, the query field
        // expands, the post menu hides and the search receiver is registered.
        if (!isSearching) {
            initSearchViews();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toggleSearchCard();
                }
            }, 100);
        } else {
            toggleSearchCard();
        }

        searchLayout.setVisibility(View.VISIBLE);
        searchLayout.setClickable(true);
        searchCard.setClickable(true);

        searchView.setIconified(false);

        onOptionalAction();

        registerSearchReceiver();
    }

    @Override
    public void initViews() {
        // Order matters here. The adapter and tabs are set up before super.initViews, and
        // tabTitles is loaded before applyTabColors, which indexes it for custom tabs. An
        // offscreen limit of 4 keeps up to four pages on each side of the current one alive.
        // Badges attach to the tab0 to tab2 views.
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabsHolder = (RelativeLayout) findViewById(R.id.tabs_holder);
        viewPager = (MyViewPager) findViewById(R.id.pager);

        viewPager.setOffscreenPageLimit(4);

        pagerAdapter = new FeedPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        super.initViews();

        setToolbarTitle(getResources().getString(R.string.main_title_feed));

        tabTitles = getResources().getStringArray(R.array.bottom_tabs);

        tabLayout.setOnTabSelectedListener(this);

        applyTabColors();

        setupMenu();

        feedBadge = new BadgeView(this, findViewById(R.id.tab0));
        feedBadge.setBadgeBackgroundColor(Color.RED);
        feedBadge.setTextSize(10);

        friendRequestsBadge = new BadgeView(this, findViewById(R.id.tab1));
        friendRequestsBadge.setBadgeBackgroundColor(Color.RED);
        friendRequestsBadge.setTextSize(10);

        notificationsBadge = new BadgeView(this, findViewById(R.id.tab2));
        notificationsBadge.setBadgeBackgroundColor(Color.RED);
        notificationsBadge.setTextSize(10);

        // When the stored version differs, a snackbar with a changes action appears after 2 s. The
        // stored version is updated inside that delayed task, after the snackbar is shown.
        if (!Preferences.getAppVersion(this).equals("9.0.1")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String updateMessage = "Swipe updated to 9.0.1";

                    Snackbar.make(findViewById(R.id.coordinator_layout), updateMessage, Snackbar.LENGTH_INDEFINITE)
                            .setAction("What's New", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Helpers.showNewVersionDialog(MainActivity.this);
                                }
                            }).show();

                    Preferences.updateAppVersion(MainActivity.this);
                }
            }, 2000);
        }

        Helpers.startSyncIfNeeded(this);
    }

    /**
     * Plain Handler, bound to the thread that creates it: the main thread, in onCreate and in the
     * tasks below.
     */
    private static class DelayHandler extends Handler {
    }

    /**
     * Hides the toolbar logo, then queues the title reveal 300 ms later.
     */
    private class HideToolbarLogoTask implements Runnable {
        @Override
        public void run() {
            findViewById(R.id.toolbar_logo).setVisibility(View.INVISIBLE);

            new DelayHandler().postDelayed(new ShowToolbarTitleTask(), 300);
        }
    }

    /**
     * Shows the toolbar title, ending the switch from logo to title.
     */
    private class ShowToolbarTitleTask implements Runnable {
        @Override
        public void run() {
            findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
        }
    }
}
