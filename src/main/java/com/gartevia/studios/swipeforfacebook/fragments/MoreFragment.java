/*
 * Drives the "more" tab: a profile header, up to ten favorite-bookmark shortcut cards and a fixed
 * list of menu entries, all inside one scrollable, pull-to-refresh layout. The host must be a
 * MainActivity. onAttach stores it, onCreateView inflates the layout, and onActivityCreated then
 * looks up the views, colors them and makes this fragment the click and long-click listener for
 * each entry. A tap opens an entry through activity.openPeek and, for web entries, records its URL
 * with UserPrefs2.setNavigationItem. A long press does the same through openPeekActivity, but only
 * when activity.useAlternateLayout is set. Profile data comes from UserPrefs2, or from an
 * "onProfileFetched" broadcast after refresh calls FacebookFetcher.fetchProfile; a receiver
 * registered in onResume and unregistered in onPause turns that broadcast into a header update.
 */
package com.gartevia.studios.swipeforfacebook.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.data.PostDraft;
import com.gartevia.studios.swipeforfacebook.data.UserProfile;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.network.FacebookFetcher;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebook.theme.ThemeUtils;

import java.util.ArrayList;

/**
 * One instance is the refresh listener for swipeRefresh and the click and long-click listener for
 * every menu view, so each handler dispatches on the id of the view it receives.
 */
public class MoreFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Host activity, set in onAttach; the handlers below dereference it and rely on onAttach
     * having run first.
     */
    public MainActivity activity;
    /**
     * Inflates fragment_more without attaching it and keeps it in rootView, which every later
     * lifecycle callback searches with findViewById, so those callbacks depend on this having run.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_more, container, false);
        return rootView;
    }
    private NestedScrollView scrollView;
    private ImageView profileImage;
    private ImageView coverImage;
    private TextView profileName;
    private ImageView profileSwitcher;
    /**
     * Account list under the switcher arrow; a layout height of 0 means collapsed and WRAP_CONTENT
     * means expanded.
     */
    private RelativeLayout profileSwitcherHolder;
    /**
     * Bound in onActivityCreated; refresh, onPause and the profile receiver all set its spinner,
     * so they need that binding to exist.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Profile shown in the header; null until loaded from UserPrefs2, and while it is null the
     * header click handlers fall back to the generic /me URL.
     */
    private UserProfile profile = null;
    /**
     * Set by the first refresh call, so only that call tries the stored profile before fetching;
     * later calls go straight to the network fetch.
     */
    public Boolean fetchStarted = false;
    private View rootView;
    /**
     * Favorite bookmarks in display order: index i fills card menu_bookmarks_i and is what a tap
     * on menu_bookmarks_i opens.
     */
    private ArrayList<PostDraft> bookmarks = new ArrayList<>();
    /**
     * UserPrefs2 update stamp of the list last rendered; it starts at 0, so the first
     * updateBookmarkMenu call rebuilds the cards unless the stored stamp is also 0.
     */
    private long bookmarksVersion = 0;

    /**
     * Takes no arguments; all state is loaded from UserPrefs2 during the lifecycle.
     */
    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    /**
     * Pushes the loaded profile into the header views and returns without touching them when no
     * profile is loaded. It starts image requests with Glide bound to the host activity, so they
     * follow that activity's lifecycle.
     */
    private void updateProfile() {
        if(profile == null) {
            return;
        }
        // A missing or empty value leaves whatever text profileName already shows.
        if(!(profile.getCover() == null) && !(profile.getCover().isEmpty())) {
            profileName.setText(profile.getCover());
        }
        if(profile.getPictureUrl() != null) {
            RequestBuilder<Drawable> thumbnail = Glide.with(activity).load(profile.getPictureUrl());
            // Requests are sized to two thirds of the view's current size with integer division,
            // e.g. a 150 by 100 px view gives override(100, 66). RGB_565 decoding uses two bytes
            // per pixel instead of the four of ARGB_8888.
            thumbnail.apply(new RequestOptions().override(profileImage.getWidth() / 3 * 2, profileImage.getHeight() / 3 * 2));
            thumbnail.apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
            // The avatar shows default_avatar until the download finishes.
            thumbnail.apply(RequestOptions.placeholderOf(R.drawable.default_avatar));
            thumbnail.into(profileImage);
        }
        else
        {
            // Without a picture URL the avatar is set to default_avatar directly, replacing any
            // image loaded earlier.
            Glide.with(activity).load(R.drawable.default_avatar).into(profileImage);

        }
        // Loaded only when present; a null value leaves coverImage as it was.
        if(profile.getDisplayName() != null) {
            RequestBuilder<Drawable> thumbnail = Glide.with(activity).load(profile.getDisplayName());
            thumbnail.apply(new RequestOptions().override(coverImage.getWidth() / 3 * 2, coverImage.getHeight() / 3 * 2));
            thumbnail.apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
            thumbnail.into(coverImage);
        }
    }

    /**
     * Smoothly scrolls the menu back to its first row; unlike collapseOrScrollToTop it leaves the
     * app bar as it is.
     */
    public void scrollToTop() {
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Reloads the header. The first call tries the profile saved in UserPrefs2 and, if one exists,
     * shows it without a network request. Every other case starts FacebookFetcher.fetchProfile and
     * shows the spinner, which the onProfileFetched receiver or onPause stops. For example, with a
     * saved profile the first call shows it at once, while the next pull-to-refresh fetches.
     */
    public void refresh() {
        if(!fetchStarted) {
            fetchStarted = true;
            profile = UserPrefs2.getCurrentProfile(getActivity());
            if(profile != null) {
                updateProfile();
                // Returning here skips the fetch, so the spinner that SwipeRefreshLayout may have
                // started is stopped first.
                swipeRefresh.setRefreshing(false);
                return;
            }
        }
        // Also reached on later calls when a profile is already known, so pulling to refresh
        // replaces the stored header with fresh data.
        FacebookFetcher.fetchProfile(activity);
        swipeRefresh.setRefreshing(true);
    }

    /**
     * Returns true when it consumed the action: the list was scrolled, so it scrolls up and
     * re-expands the host app bar with animation. At scroll position 0 it does nothing and returns
     * false so the caller can handle the action itself.
     */
    public Boolean collapseOrScrollToTop() {
        if(scrollView.getScrollY() > 0){
            scrollView.smoothScrollTo(0,0);
            // Guards against running before onAttach has set the host.
            if(activity != null) {
                activity.appBar.setExpanded(true, true);
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Rebuilds the ten bookmark cards from UserPrefs2, but only when the stored last-updated stamp
     * differs from bookmarksVersion, so calling it on every resume does no view work when nothing
     * changed.
     */
    private void updateBookmarkMenu()
    {
        if(bookmarksVersion != UserPrefs2.getFavoriteBookmarksLastUpdated(activity)){
            bookmarksVersion = UserPrefs2.getFavoriteBookmarksLastUpdated(activity);
        }
        else return;

        // Replacing the list here also changes what the bookmark tap handlers open, which keeps
        // visible cards and their actions in step.
        bookmarks = UserPrefs2.getFavoriteBookmarks(activity);
        // All ten cards are hidden first, so if the list shrinks from 5 to 2 entries, cards 2 to 4
        // do not stay visible with old titles.
        rootView.findViewById(R.id.menu_bookmarks_0_card).setVisibility(View.GONE);
        rootView.findViewById(R.id.menu_bookmarks_1_card).setVisibility(View.GONE);
        rootView.findViewById(R.id.menu_bookmarks_2_card).setVisibility(View.GONE);
        rootView.findViewById(R.id.menu_bookmarks_3_card).setVisibility(View.GONE);
        rootView.findViewById(R.id.menu_bookmarks_4_card).setVisibility(View.GONE);
        rootView.findViewById(R.id.menu_bookmarks_5_card).setVisibility(View.GONE);
        rootView.findViewById(R.id.menu_bookmarks_6_card).setVisibility(View.GONE);
        rootView.findViewById(R.id.menu_bookmarks_7_card).setVisibility(View.GONE);
        rootView.findViewById(R.id.menu_bookmarks_8_card).setVisibility(View.GONE);
        rootView.findViewById(R.id.menu_bookmarks_9_card).setVisibility(View.GONE);

        // Cases fall through so every card up to the list size is shown
        switch(bookmarks.size()){
            // Example: size 3 enters case 3 and falls through cases 2 and 1, showing cards 2, 1
            // and 0 with titles from indices 2, 1 and 0. An empty list, or one longer than ten,
            // matches no case, so every card stays hidden.
            case 10:
                rootView.findViewById(R.id.menu_bookmarks_9_card).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.menu_bookmarks_9_text)).setText(bookmarks.get(9).getTitle());
            case 9:
                rootView.findViewById(R.id.menu_bookmarks_8_card).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.menu_bookmarks_8_text)).setText(bookmarks.get(8).getTitle());
            case 8:
                rootView.findViewById(R.id.menu_bookmarks_7_card).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.menu_bookmarks_7_text)).setText(bookmarks.get(7).getTitle());
            case 7:
                rootView.findViewById(R.id.menu_bookmarks_6_card).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.menu_bookmarks_6_text)).setText(bookmarks.get(6).getTitle());
            case 6:
                rootView.findViewById(R.id.menu_bookmarks_5_card).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.menu_bookmarks_5_text)).setText(bookmarks.get(5).getTitle());
            case 5:
                rootView.findViewById(R.id.menu_bookmarks_4_card).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.menu_bookmarks_4_text)).setText(bookmarks.get(4).getTitle());
            case 4:
                rootView.findViewById(R.id.menu_bookmarks_3_card).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.menu_bookmarks_3_text)).setText(bookmarks.get(3).getTitle());
            case 3:
                rootView.findViewById(R.id.menu_bookmarks_2_card).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.menu_bookmarks_2_text)).setText(bookmarks.get(2).getTitle());
            case 2:
                rootView.findViewById(R.id.menu_bookmarks_1_card).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.menu_bookmarks_1_text)).setText(bookmarks.get(1).getTitle());
            case 1:
                rootView.findViewById(R.id.menu_bookmarks_0_card).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.menu_bookmarks_0_text)).setText(bookmarks.get(0).getTitle());
        }
    }

    /**
     * Makes this fragment the click and long-click handler for every static menu entry and all ten
     * bookmark slots; onClick and onLongClick then dispatch on view id. Slots are wired even while
     * their cards are hidden.
     */
    private void bindClickListeners(){
        rootView.findViewById(R.id.menu_videos_on_watch).setOnClickListener(this);
        rootView.findViewById(R.id.menu_videos_on_watch).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_photos).setOnClickListener(this);
        rootView.findViewById(R.id.menu_photos).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_marketplace).setOnClickListener(this);
        rootView.findViewById(R.id.menu_marketplace).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_onthisday).setOnClickListener(this);
        rootView.findViewById(R.id.menu_onthisday).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_events).setOnClickListener(this);
        rootView.findViewById(R.id.menu_events).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_saved).setOnClickListener(this);
        rootView.findViewById(R.id.menu_saved).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_activity).setOnClickListener(this);
        rootView.findViewById(R.id.menu_activity).setOnLongClickListener(this);

        rootView.findViewById(R.id.menu_bookmarks_0).setOnClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_0).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_1).setOnClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_1).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_2).setOnClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_2).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_3).setOnClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_3).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_4).setOnClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_4).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_5).setOnClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_5).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_6).setOnClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_6).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_7).setOnClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_7).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_8).setOnClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_8).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_9).setOnClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_9).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_all).setOnClickListener(this);
        rootView.findViewById(R.id.menu_bookmarks_all).setOnLongClickListener(this);

        // The chat-heads preference is read once here, so exactly one of the two messaging cards
        // is visible; a later change shows up only when this runs again.
        if(Preferences.isChatHeadsEnabled(activity)) {
            rootView.findViewById(R.id.menu_chatheads_card).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.menu_messenger_card).setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(R.id.menu_chatheads_card).setVisibility(View.GONE);
            rootView.findViewById(R.id.menu_messenger_card).setVisibility(View.VISIBLE);
        }

        // Both messaging entries get listeners whichever card is visible; a view inside a GONE
        // card receives no touches.
        rootView.findViewById(R.id.menu_chatheads).setOnClickListener(this);
        rootView.findViewById(R.id.menu_chatheads).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_messenger).setOnClickListener(this);
        rootView.findViewById(R.id.menu_messenger).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_active_friends).setOnClickListener(this);
        rootView.findViewById(R.id.menu_active_friends).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_friends).setOnClickListener(this);
        rootView.findViewById(R.id.menu_friends).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_groups_all).setOnClickListener(this);
        rootView.findViewById(R.id.menu_groups_all).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_groups_new).setOnClickListener(this);
        rootView.findViewById(R.id.menu_groups_new).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_pages_all).setOnClickListener(this);
        rootView.findViewById(R.id.menu_pages_all).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_pages_new).setOnClickListener(this);
        rootView.findViewById(R.id.menu_pages_new).setOnLongClickListener(this);

        rootView.findViewById(R.id.menu_language).setOnClickListener(this);
        rootView.findViewById(R.id.menu_language).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_privacy).setOnClickListener(this);
        rootView.findViewById(R.id.menu_privacy).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_settings).setOnClickListener(this);
        rootView.findViewById(R.id.menu_settings).setOnLongClickListener(this);
        rootView.findViewById(R.id.menu_logout).setOnClickListener(this);
        rootView.findViewById(R.id.menu_logout).setOnLongClickListener(this);
    }

    /**
     * Colors header text and icons from themeColors entry 6 and the header background from entry
     * 7. Color.parseColor throws IllegalArgumentException if an entry is not a parsable color
     * string. profileName and profileSwitcher must already be looked up.
     */
    private void applyThemeColors() {
        profileName.setTextColor(Color.parseColor(activity.themeColors[6]));
        profileSwitcher.setColorFilter(Color.parseColor(activity.themeColors[6]));
        ((TextView) rootView.findViewById(R.id.profile_switcher_text)).setTextColor(Color.parseColor(activity.themeColors[6]));
        ((ImageView) rootView.findViewById(R.id.profile_switcher_icon)).setColorFilter(Color.parseColor(activity.themeColors[6]));
        rootView.findViewById(R.id.profile_info_background).setBackgroundColor(Color.parseColor(activity.themeColors[7]));
    }

    /**
     * Re-tints after a theme switch: the shared menu styling through ThemeUtils first, then this
     * fragment's own header colors.
     */
    public void onThemeChanged(){
        ThemeUtils.applyMenuColors(activity, rootView, swipeRefresh);
        applyThemeColors();
    }

    /**
     * Two-step reselect: a reselect while the list is scrolled returns to the top, and a reselect
     * already at the top triggers refresh.
     */
    public void onTabReselected() {
        if (scrollView.getScrollY() > 0) {
            scrollToTop();
        } else {
            refresh();
        }
    }

    /**
     * Runs after onCreateView, so rootView exists. Views are looked up before applyThemeColors and
     * updateProfile use them, and swipeRefresh is bound only after updateProfile, which does not
     * touch it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        scrollView = rootView.findViewById(R.id.scroll_more);
        profileImage = rootView.findViewById(R.id.profile_image);
        coverImage = rootView.findViewById(R.id.cover_image);
        profileName = rootView.findViewById(R.id.profile_name);
        rootView.findViewById(R.id.profile_info_holder).setOnClickListener(this);
        rootView.findViewById(R.id.profile_info_holder).setOnLongClickListener(this);
        rootView.findViewById(R.id.cover_image).setOnClickListener(this);
        rootView.findViewById(R.id.cover_image).setOnLongClickListener(this);
        rootView.findViewById(R.id.profile_image).setOnClickListener(this);
        rootView.findViewById(R.id.profile_image).setOnLongClickListener(this);
        // The switcher arrow and its holder get click listeners only, so a long press on them
        // never reaches onLongClick.
        profileSwitcher = rootView.findViewById(R.id.profile_switcher);
        profileSwitcher.setOnClickListener(this);
        profileSwitcherHolder = rootView.findViewById(R.id.profile_switcher_holder);
        profileSwitcherHolder.setOnClickListener(this);
        // Read directly rather than through refresh, so a saved profile appears at once and
        // fetchStarted stays unset for the first refresh.
        profile = UserPrefs2.getCurrentProfile(activity);
        applyThemeColors();
        updateProfile();
        swipeRefresh = rootView.findViewById(R.id.refresh_more);
        swipeRefresh.setOnRefreshListener(this);
        ThemeUtils.applyMenuColors(activity, rootView, swipeRefresh);
        bindClickListeners();
    }

    /**
     * Keeps the host as MainActivity; the cast throws ClassCastException if the fragment is
     * attached to any other activity.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    /**
     * Handles a tap on any bound view. Entries that open a URL in the peek view break out of the
     * switch and record that URL at the end. Dialogs, the full bookmark list, chat heads,
     * Messenger, the popup and the switcher toggle return early, so the stored navigation item
     * stays as it was.
     */
    @Override
    public void onClick(View v) {
        // Every case that reaches setNavigationItem assigns it first.
        String item = "";
        switch (v.getId()) {
            case R.id.menu_videos_on_watch:
                activity.openPeek("https://m.facebook.com/watch", getResources().getString(R.string.menu_videos_on_watch));
                item = "https://m.facebook.com/watch";
                break;
            case R.id.menu_photos:
                activity.openPeek("https://m.facebook.com/me/photos", getResources().getString(R.string.action_photos));
                item = "https://m.facebook.com/me/photos";
                break;
            case R.id.menu_marketplace:
                activity.openPeek("https://m.facebook.com/marketplace", getResources().getString(R.string.menu_marketplace));
                item = "https://m.facebook.com/marketplace";
                break;
            case R.id.menu_onthisday:
                activity.openPeek("https://m.facebook.com/onthisday", getResources().getString(R.string.action_this_day));
                item = "https://m.facebook.com/onthisday";
                break;
            case R.id.menu_events:
                activity.openPeek("https://m.facebook.com/events", getResources().getString(R.string.action_events));
                item = "https://m.facebook.com/events";
                break;
            case R.id.menu_saved:
                activity.openPeek("https://m.facebook.com/saved", getResources().getString(R.string.menu_saved));
                item = "https://m.facebook.com/saved";
                break;
            case R.id.menu_activity:
                activity.openPeek("https://m.facebook.com/me/allactivity", getResources().getString(R.string.menu_activity));
                item = "https://m.facebook.com/me/allactivity";
                break;
            // A slot with no list, a null entry or an empty body URL ignores the tap and records
            // nothing. The guard checks emptiness, not size, so it depends on updateBookmarkMenu
            // keeping slots beyond the list hidden.
            case R.id.menu_bookmarks_0:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(0) == null || bookmarks.get(0).getBody() == null || (bookmarks.get(0).getBody().isEmpty())) return;
                activity.openPeek(bookmarks.get(0).getBody(), bookmarks.get(0).getTitle());
                item = bookmarks.get(0).getBody();
                break;
            case R.id.menu_bookmarks_1:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(1) == null || bookmarks.get(1).getBody() == null || bookmarks.get(1).getBody().isEmpty()) return;
                activity.openPeek(bookmarks.get(1).getBody(), bookmarks.get(1).getTitle());
                item = bookmarks.get(1).getBody();
                break;
            case R.id.menu_bookmarks_2:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(2) == null || bookmarks.get(2).getBody() == null || bookmarks.get(2).getBody().isEmpty()) return;
                activity.openPeek(bookmarks.get(2).getBody(), bookmarks.get(2).getTitle());
                item = bookmarks.get(2).getBody();
                break;
            case R.id.menu_bookmarks_3:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(3) == null || bookmarks.get(3).getBody() == null || bookmarks.get(3).getBody().isEmpty()) return;
                activity.openPeek(bookmarks.get(3).getBody(), bookmarks.get(3).getTitle());
                item = bookmarks.get(3).getBody();
                break;
            case R.id.menu_bookmarks_4:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(4) == null || bookmarks.get(4).getBody() == null || bookmarks.get(4).getBody().isEmpty()) return;
                activity.openPeek(bookmarks.get(4).getBody(), bookmarks.get(4).getTitle());
                item = bookmarks.get(4).getBody();
                break;
            case R.id.menu_bookmarks_5:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(5) == null || bookmarks.get(5).getBody() == null || bookmarks.get(5).getBody().isEmpty()) return;
                activity.openPeek(bookmarks.get(5).getBody(), bookmarks.get(5).getTitle());
                item = bookmarks.get(5).getBody();
                break;
            case R.id.menu_bookmarks_6:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(6) == null || bookmarks.get(6).getBody() == null || bookmarks.get(6).getBody().isEmpty()) return;
                activity.openPeek(bookmarks.get(6).getBody(), bookmarks.get(6).getTitle());
                item = bookmarks.get(6).getBody();
                break;
            case R.id.menu_bookmarks_7:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(7) == null || bookmarks.get(7).getBody() == null || bookmarks.get(7).getBody().isEmpty()) return;
                activity.openPeek(bookmarks.get(7).getBody(), bookmarks.get(7).getTitle());
                item = bookmarks.get(7).getBody();
                break;
            case R.id.menu_bookmarks_8:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(8) == null || bookmarks.get(8).getBody() == null || bookmarks.get(8).getBody().isEmpty()) return;
                activity.openPeek(bookmarks.get(8).getBody(), bookmarks.get(8).getTitle());
                item = bookmarks.get(8).getBody();
                break;
            case R.id.menu_bookmarks_9:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(9) == null || bookmarks.get(9).getBody() == null || bookmarks.get(9).getBody().isEmpty()) return;
                activity.openPeek(bookmarks.get(9).getBody(), bookmarks.get(9).getTitle());
                item = bookmarks.get(9).getBody();
                break;
            case R.id.menu_bookmarks_all:
                activity.openBookmarks();
                return;
            case R.id.menu_chatheads:
                activity.openChatHead("https://m.facebook.com/messages");
                return;
            case R.id.menu_messenger:
                UrlRouter.openMessenger(activity, true);
                return;
            // Both Messenger entries go through UrlRouter.openMessenger and differ only in the
            // boolean passed.
            case R.id.menu_active_friends:
                UrlRouter.openMessenger(activity, false);
                return;
            case R.id.menu_groups_all:
                activity.openPeek("https://m.facebook.com/groups_browse/your_groups", getResources().getString(R.string.action_groups));
                item = "https://m.facebook.com/groups_browse/your_groups";
                break;
            case R.id.menu_groups_new:
                activity.openPeek("https://m.facebook.com/groups_browse/create", getResources().getString(R.string.menu_groups_new));
                item = "https://m.facebook.com/groups_browse/create";
                break;
            case R.id.menu_pages_new:
                activity.openPeek("https://m.facebook.com/pages/creation", getResources().getString(R.string.menu_pages_new));
                item = "https://m.facebook.com/pages/creation";
                break;
            case R.id.menu_pages_all:
                activity.openPeek("https://m.facebook.com/pages/launchpoint/owned_pages", getResources().getString(R.string.action_pages));
                item = "https://m.facebook.com/pages/launchpoint/owned_pages";
                break;
            case R.id.menu_friends:
                activity.openPeek("https://m.facebook.com/friends/center/friends", getResources().getString(R.string.menu_requests));
                item = "https://m.facebook.com/friends/center/friends";
                break;
            case R.id.menu_language:
                // Dialog entries return without recording a navigation item.
                Helpers.showLanguageDialog(activity);
                return;
            case R.id.menu_privacy:
                activity.openPeek("https://m.facebook.com/privacy", getResources().getString(R.string.menu_privacy));
                item = "https://m.facebook.com/privacy";
                break;
            case R.id.menu_settings:
                activity.openPeek("https://m.facebook.com/settings", getResources().getString(R.string.action_settings));
                item = "https://m.facebook.com/settings";
                break;
            case R.id.menu_logout:
                Helpers.showLogoutDialog(activity);
                return;
            // The three header views share one action: the loaded profile's own URL when a profile
            // exists, otherwise the generic /me page.
            case R.id.profile_info_holder:
            case R.id.cover_image:
            case R.id.profile_image:
                if(profile != null) {
                    activity.openPeek(profile.getProfileUrl(), getResources().getString(R.string.action_me));
                    item = profile.getProfileUrl();
                } else {
                    activity.openPeek("https://m.facebook.com/me", getResources().getString(R.string.action_me));
                    item = "https://m.facebook.com/me";
                }
                break;
            // Expands or collapses the account holder by switching its layout height between 0 and
            // WRAP_CONTENT. Its current measured height decides the direction, and the arrow icon
            // is flipped to match.
            case R.id.profile_switcher:
                if(profileSwitcherHolder.getHeight() > 0) {
                    profileSwitcher.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_down_white_24dp));
                    profileSwitcherHolder.getLayoutParams().height = 0;
                }
                else {
                    profileSwitcher.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_up_white_24dp));
                    profileSwitcherHolder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // Editing LayoutParams in place does not start a layout pass by itself, so one is
                // requested explicitly.
                profileSwitcherHolder.requestLayout();
                return;
            case R.id.profile_switcher_holder:
                // A tap on the expanded holder opens this URL in a popup and records nothing.
                activity.openPopup("https://m.facebook.com/bookmarks?soft=logout.php");
                return;
            default:
                return;
        }
        // Stores the opened URL in slot 0 of the navigation items.
        UserPrefs2.setNavigationItem(activity,0,item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Long-press twin of onClick that opens entries through openPeekActivity instead of openPeek.
     * It returns true on every path, so the press is consumed and the view's tap does not also
     * fire. Without useAlternateLayout the press is consumed with no action.
     */
    @Override
    public boolean onLongClick(View v) {
        if(!activity.useAlternateLayout) return true;
        String item = "";
        switch (v.getId()) {
            case R.id.menu_videos_on_watch:
                activity.openPeekActivity("https://m.facebook.com/watch", getResources().getString(R.string.menu_videos_on_watch), false);
                item = "https://m.facebook.com/watch";
                break;
            case R.id.menu_photos:
                activity.openPeekActivity("https://m.facebook.com/me/photos", getResources().getString(R.string.action_photos), false);
                item = "https://m.facebook.com/me/photos";
                break;
            case R.id.menu_marketplace:
                activity.openPeekActivity("https://m.facebook.com/marketplace", getResources().getString(R.string.menu_marketplace), false);
                item = "https://m.facebook.com/marketplace";
                break;
            case R.id.menu_onthisday:
                activity.openPeekActivity("https://m.facebook.com/onthisday", getResources().getString(R.string.action_this_day), false);
                item = "https://m.facebook.com/onthisday";
                break;
            case R.id.menu_events:
                activity.openPeekActivity("https://m.facebook.com/events", getResources().getString(R.string.action_events), false);
                item = "https://m.facebook.com/events";
                break;
            case R.id.menu_saved:
                activity.openPeekActivity("https://m.facebook.com/saved", getResources().getString(R.string.menu_saved), false);
                item = "https://m.facebook.com/saved";
                break;
            case R.id.menu_activity:
                activity.openPeekActivity("https://m.facebook.com/me/allactivity", getResources().getString(R.string.menu_activity), false);
                item = "https://m.facebook.com/me/allactivity";
                break;
            case R.id.menu_bookmarks_0:
                // Same guard as the tap handler: an unusable slot consumes the press without
                // opening or recording anything.
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(0) == null || bookmarks.get(0).getBody() == null || (bookmarks.get(0).getBody().isEmpty())) return true;
                activity.openPeekActivity(bookmarks.get(0).getBody(), bookmarks.get(0).getTitle(), false);
                item = bookmarks.get(0).getBody();
                break;
            case R.id.menu_bookmarks_1:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(1) == null || bookmarks.get(1).getBody() == null || bookmarks.get(1).getBody().isEmpty()) return true;
                activity.openPeekActivity(bookmarks.get(1).getBody(), bookmarks.get(1).getTitle(), false);
                item = bookmarks.get(1).getBody();
                break;
            case R.id.menu_bookmarks_2:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(2) == null || bookmarks.get(2).getBody() == null || bookmarks.get(2).getBody().isEmpty()) return true;
                activity.openPeekActivity(bookmarks.get(2).getBody(), bookmarks.get(2).getTitle(), false);
                item = bookmarks.get(2).getBody();
                break;
            case R.id.menu_bookmarks_3:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(3) == null || bookmarks.get(3).getBody() == null || bookmarks.get(3).getBody().isEmpty()) return true;
                activity.openPeekActivity(bookmarks.get(3).getBody(), bookmarks.get(3).getTitle(), false);
                item = bookmarks.get(3).getBody();
                break;
            case R.id.menu_bookmarks_4:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(4) == null || bookmarks.get(4).getBody() == null || bookmarks.get(4).getBody().isEmpty()) return true;
                activity.openPeekActivity(bookmarks.get(4).getBody(), bookmarks.get(4).getTitle(), false);
                item = bookmarks.get(4).getBody();
                break;
            case R.id.menu_bookmarks_5:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(5) == null || bookmarks.get(5).getBody() == null || bookmarks.get(5).getBody().isEmpty()) return true;
                activity.openPeekActivity(bookmarks.get(5).getBody(), bookmarks.get(5).getTitle(), false);
                item = bookmarks.get(5).getBody();
                break;
            case R.id.menu_bookmarks_6:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(6) == null || bookmarks.get(6).getBody() == null || bookmarks.get(6).getBody().isEmpty()) return true;
                activity.openPeekActivity(bookmarks.get(6).getBody(), bookmarks.get(6).getTitle(), false);
                item = bookmarks.get(6).getBody();
                break;
            case R.id.menu_bookmarks_7:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(7) == null || bookmarks.get(7).getBody() == null || bookmarks.get(7).getBody().isEmpty()) return true;
                activity.openPeekActivity(bookmarks.get(7).getBody(), bookmarks.get(7).getTitle(), false);
                item = bookmarks.get(7).getBody();
                break;
            case R.id.menu_bookmarks_8:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(8) == null || bookmarks.get(8).getBody() == null || bookmarks.get(8).getBody().isEmpty()) return true;
                activity.openPeekActivity(bookmarks.get(8).getBody(), bookmarks.get(8).getTitle(), false);
                item = bookmarks.get(8).getBody();
                break;
            case R.id.menu_bookmarks_9:
                if(bookmarks == null || bookmarks.isEmpty() || bookmarks.get(9) == null || bookmarks.get(9).getBody() == null || bookmarks.get(9).getBody().isEmpty()) return true;
                activity.openPeekActivity(bookmarks.get(9).getBody(), bookmarks.get(9).getTitle(), false);
                item = bookmarks.get(9).getBody();
                break;
            case R.id.menu_bookmarks_all:
                activity.openBookmarks();
                return true;
            case R.id.menu_chatheads:
                activity.openChatHead("https://m.facebook.com/messages");
                return true;
            case R.id.menu_messenger:
                UrlRouter.openMessenger(activity, true);
                return true;
            case R.id.menu_active_friends:
                UrlRouter.openMessenger(activity, false);
                return true;
            case R.id.menu_groups_all:
                activity.openPeekActivity("https://m.facebook.com/groups_browse/your_groups", getResources().getString(R.string.action_groups), false);
                item = "https://m.facebook.com/groups_browse/your_groups";
                break;
            case R.id.menu_groups_new:
                activity.openPeekActivity("https://m.facebook.com/groups_browse/create", getResources().getString(R.string.menu_groups_new), false);
                item = "https://m.facebook.com/groups_browse/create";
                break;
            case R.id.menu_pages_new:
                activity.openPeekActivity("https://m.facebook.com/pages/creation", getResources().getString(R.string.menu_pages_new), false);
                item = "https://m.facebook.com/pages/creation";
                break;
            case R.id.menu_pages_all:
                activity.openPeekActivity("https://m.facebook.com/pages/launchpoint/owned_pages", getResources().getString(R.string.action_pages), false);
                item = "https://m.facebook.com/pages/launchpoint/owned_pages";
                break;
            case R.id.menu_friends:
                activity.openPeekActivity("https://m.facebook.com/friends/center/friends", getResources().getString(R.string.menu_requests), false);
                item = "https://m.facebook.com/friends/center/friends";
                break;
            case R.id.menu_language:
                Helpers.showLanguageDialog(activity);
                return true;
            case R.id.menu_privacy:
                activity.openPeekActivity("https://m.facebook.com/privacy", getResources().getString(R.string.menu_privacy), false);
                item = "https://m.facebook.com/privacy";
                break;
            case R.id.menu_settings:
                activity.openPeekActivity("https://m.facebook.com/settings", getResources().getString(R.string.action_settings), false);
                item = "https://m.facebook.com/settings";
                break;
            case R.id.menu_logout:
                Helpers.showLogoutDialog(activity);
                return true;
            case R.id.profile_info_holder:
            case R.id.profile_image:
            case R.id.cover_image:
                if(profile != null) {
                    activity.openPeekActivity(profile.getProfileUrl(), getResources().getString(R.string.action_me), false);
                    item = profile.getProfileUrl();
                } else {
                    activity.openPeekActivity("https://m.facebook.com/me", getResources().getString(R.string.action_me), false);
                    item = "https://m.facebook.com/me";
                }
                break;
            default:
                return true;
        }
        // Recorded exactly as after a tap, then the press is reported as handled.
        UserPrefs2.setNavigationItem(activity,0,item);
        return true;
    }

    /**
     * Created fresh in each onResume and unregistered in onPause, so its registration is paired
     * with the resumed state.
     */
    private BroadcastReceiver profileReceiver;

    /**
     * Unregisters the profile receiver and stops the spinner, because while paused no fetch result
     * can reach this fragment to stop it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() != null && profileReceiver != null) {
            getActivity().unregisterReceiver(profileReceiver);
        }
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Pull-to-refresh callback from swipeRefresh; it takes the same path as a tab reselect at the
     * top.
     */
    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Registers the receiver that completes a refresh, then re-checks the bookmark cards so edits
     * made elsewhere show on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        profileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing success extra counts as success. On success the header reloads from
                // UserPrefs2, and either way the spinner stops, so a failed fetch does not leave
                // it spinning.
                if(intent.getBooleanExtra("success", true)) {
                    profile = UserPrefs2.getCurrentProfile(getActivity());
                    updateProfile();
                }
                swipeRefresh.setRefreshing(false);
            }
        };
        if(getActivity() != null) {
            // Not exported: only this app's broadcasts reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                getActivity().registerReceiver(profileReceiver, new IntentFilter("onProfileFetched"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Before API 33 the RECEIVER_NOT_EXPORTED flag overload is not used; instead,
                // senders must hold FETCH_BROADCAST_PERMISSION.
                getActivity().registerReceiver(profileReceiver, new IntentFilter("onProfileFetched"), Helpers.FETCH_BROADCAST_PERMISSION, null);
            }
        }
        // Runs on every resume but rebuilds the cards only when the stored stamp has changed.
        updateBookmarkMenu();

    }
}
