/*
 * Shows either pending friend requests or friend suggestions in a RecyclerView, switched by two
 * header tabs and refreshed by pull-to-refresh. Lists are read from UserPrefs2 storage;
 * loadFriends asks FacebookFetcher to fetch fresh data, and results come back as an
 * "onFriendsFetched" broadcast that the receiver registered in onResume turns into adapter
 * updates. showingRequests, set from the stored preference in onCreate and changed by the tab
 * clicks, decides which list is fetched and displayed. The tabs are made unclickable during a
 * fetch and re-enabled by the broadcast or by a 3000 ms timeout.
 */
package com.gartevia.studios.swipeforfacebook.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.adapters.FriendAdapter;
import com.gartevia.studios.swipeforfacebook.data.NavigationLinks;
import com.gartevia.studios.swipeforfacebook.network.FacebookFetcher;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.theme.ThemeUtils;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;

public class FriendsFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    // Instance data
    private MainActivity activity;
    /**
     * Public so callers can see whether the first loadFriends call has already happened.
     */
    public boolean initialized = false;
    /**
     * Created anew on each onResume and unregistered in onPause, so registration is paired per
     * resume.
     */
    private BroadcastReceiver receiver;
    private RecyclerView recyclerView;
    private FriendAdapter adapter;
    private CardView preferencesCard;
    private SwipeRefreshLayout refreshLayout;
    private TextView requestsTab, suggestionsTab, noRequestsText;
    /**
     * Current list shown by the adapter; replaced, not mutated, when data is reloaded.
     */
    private ArrayList<NavigationLinks> friends = new ArrayList<>();
    /**
     * true shows requests, false shows suggestions; mirrors the inverse of the stored
     * show-suggestions preference.
     */
    private boolean showingRequests = true;
    private View rootView;

    public static FriendsFragment newInstance() {
        return new FriendsFragment();
    }

    // Public API

    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    public void loadFriends() {
        if (!Helpers.checkNetworkAndRetry(activity)) {
            refreshLayout.setRefreshing(false);
            return;
        }

        // The first call may skip fetching: when data was fetched before and the adapter has
        // items, or when stored requests exist but the activity's badge has no text.
        if (!initialized) {
            initialized = true;
            // In either early return initialized is already true, so every later call goes
            // straight to fetching.
            if (UserPrefs2.getFriendsFetched(activity) && adapter.getItemCount() > 0) {
                return;
            }
            if (!UserPrefs2.getFriendRequests(activity).isEmpty()) {
                if (activity == null
                        || activity.friendRequestsBadge.getText() == null
                        || activity.friendRequestsBadge.getText().toString().isEmpty()) {
                    return;
                }
            } else {
                refreshLayout.setRefreshing(true);
            }
        } else {
            refreshLayout.setRefreshing(true);
        }

        // Both tabs are locked so a second fetch cannot start while one is running.
        requestsTab.setClickable(false);
        suggestionsTab.setClickable(false);

        if (showingRequests) {
            FacebookFetcher.fetchFriendRequests(activity);
        } else {
            FacebookFetcher.fetchFriendSuggestions(activity);
        }

        // A fallback after 3000 ms stops the spinner and unlocks the tabs even if no broadcast
        // arrives.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                requestsTab.setClickable(true);
                suggestionsTab.setClickable(true);
            }
        }, 3000);
    }

    public Boolean scrollToTopOrExpand() {
        // More than 10 px down: expand the app bar, scroll up and return true; otherwise return
        // false so the caller handles it.
        if (recyclerView.computeVerticalScrollOffset() > 10) {
            if (activity != null) {
                activity.appBar.setExpanded(true, true);
            }
            recyclerView.smoothScrollToPosition(0);
            return true;
        }
        return false;
    }

    public void scrollToTopOrRefresh() {
        // Any offset above 0 scrolls to the top; only at the very top does it fetch again.
        if (recyclerView.computeVerticalScrollOffset() > 0) {
            scrollToTop();
        } else {
            loadFriends();
        }
    }

    public void refreshViews() {
        ThemeUtils.applyHeaderRow(activity, refreshLayout, preferencesCard,
                requestsTab, suggestionsTab, noRequestsText);
        adapter.notifyDataSetChanged();
    }

    // Click handler

    @Override
    public void onClick(View view) {
        String url = null;
        switch (view.getId()) {
            // Both tab branches store the choice, swap highlight colours, show the cached list at
            // once and then fetch fresh data.
            case R.id.requests:
                Preferences.setShowSuggestionsInFriendsTab(getActivity(), false);
                suggestionsTab.setTextColor(ContextCompat.getColor(activity, R.color.LIGHT_GRAY));
                requestsTab.setTextColor(Color.parseColor(activity.themeColors[6]));
                friends = UserPrefs2.getFriendRequests(activity);
                adapter.showResults(friends);
                showingRequests = true;
                loadFriends();
                recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.suggestions:
                Preferences.setShowSuggestionsInFriendsTab(getActivity(), true);
                suggestionsTab.setTextColor(Color.parseColor(activity.themeColors[6]));
                requestsTab.setTextColor(ContextCompat.getColor(activity, R.color.LIGHT_GRAY));
                friends = UserPrefs2.getFriendSuggestions(activity);
                adapter.showPending(friends);
                showingRequests = false;
                loadFriends();
                recyclerView.smoothScrollToPosition(0);
                break;
            // The outgoing-requests and all-friends buttons only open a mobile page in the
            // activity's peek view.
            case R.id.sent_requests:
                if (activity != null) {
                    url = "https://m.facebook.com/friends/center/requests/outgoing";
                }
                break;
            case R.id.friends:
                if (activity != null) {
                    url = "https://m.facebook.com/friends/center/friends";
                }
                break;
        }

        // url stays null for the tab clicks, so only the two link buttons reach openPeek.
        if (url != null) {
            activity.openPeek(url, "");
        }
    }

    // Lifecycle

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // SwipeRefreshLayout (from XML)
        refreshLayout = rootView.findViewById(R.id.refresh_friends);
        refreshLayout.setOnRefreshListener(this);

        // RecyclerView
        recyclerView = rootView.findViewById(R.id.recycler_friends);

        // CardView wrapper
        preferencesCard = rootView.findViewById(R.id.friend_preferences);

        // Flat layout adjustments
        if (!UserPrefs.getUseCardsLayout(activity)) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(),
                    recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(),
                    (int) (1.5 * recyclerView.getPaddingBottom()));
            preferencesCard.setRadius(0);
            // Margins are cleared only when the parent supplies margin-capable layout params.
            if (preferencesCard.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) preferencesCard.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                preferencesCard.requestLayout();
            }
        }

        // Tab buttons
        requestsTab = rootView.findViewById(R.id.requests);
        requestsTab.setOnClickListener(this);

        suggestionsTab = rootView.findViewById(R.id.suggestions);
        suggestionsTab.setOnClickListener(this);

        rootView.findViewById(R.id.sent_requests).setOnClickListener(this);
        rootView.findViewById(R.id.friends).setOnClickListener(this);

        // No requests text
        noRequestsText = rootView.findViewById(R.id.no_requests_text);

        // RecyclerView setup
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with the list loaded in onCreate; suggestion mode switches it to its
        // pending display.
        adapter = new FriendAdapter(activity, friends);
        if (!showingRequests)
            adapter.showPending(friends);
        recyclerView.setAdapter(adapter);

        // Apply theme
        ThemeUtils.applyHeaderRow(activity, refreshLayout, preferencesCard,
                requestsTab, suggestionsTab, noRequestsText);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.activity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity is already set here because onAttach precedes onCreate; the same preference
        // picks both the initial list and the mode.
        friends = Preferences.getShowSuggestionsInFriendsTab(activity) ?
                UserPrefs2.getFriendSuggestions(activity) :
                UserPrefs2.getFriendRequests(activity);
        showingRequests = !Preferences.getShowSuggestionsInFriendsTab(activity);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater layoutInflater,
                             final ViewGroup viewGroup, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.fragment_friends, viewGroup, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiver != null && activity != null) {
            activity.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onRefresh() {
        loadFriends();
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both extras default to true, so a broadcast without them is treated as a
                // successful requests fetch.
                boolean success = intent.getBooleanExtra("success", true);
                boolean request = intent.getBooleanExtra("requests", true);

                if (success) {
                    if (request) {
                        // Requests are reloaded from storage and marked fetched, which lets the
                        // next first-time loadFriends skip refetching.
                        friends = UserPrefs2.getFriendRequests(context);
                        UserPrefs2.setFriendsFetched(context, true);
                        adapter.showResults(friends);
                    } else {
                        friends = UserPrefs2.getFriendSuggestions(context);
                        adapter.showPending(friends);
                    }
                    // The feed is refreshed after each successful fetch, while the activity is
                    // still attached.
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).refreshFeed();
                    }
                    noRequestsText.setVisibility(View.GONE);
                } else {
                    // A failed requests fetch shows the stored "no requests" title, or, if none is
                    // stored, switches to suggestions.
                    if (request) {
                        if (UserPrefs2.getNoRequestsTitle(context) != null) {
                            noRequestsText.setText(UserPrefs2.getNoRequestsTitle(context));
                            noRequestsText.setVisibility(View.VISIBLE);
                        } else {
                            // The suggestions click starts its own fetch, so returning here leaves
                            // the spinner and tab locks to that fetch.
                            suggestionsTab.callOnClick();
                            return;
                        }
                    }
                }
                // Reached on success and on a failed suggestions fetch; ends the loading state.
                refreshLayout.setRefreshing(false);
                requestsTab.setClickable(true);
                suggestionsTab.setClickable(true);
            }
        };
        if (activity != null) {
            // Not exported: only this app's broadcasts reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(receiver, new IntentFilter("onFriendsFetched"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Below API 33 the receiver is registered with Helpers.FETCH_BROADCAST_PERMISSION,
                // so only senders holding that permission can deliver to it.
                activity.registerReceiver(receiver, new IntentFilter("onFriendsFetched"), Helpers.FETCH_BROADCAST_PERMISSION, null);
            }
        }
    }
}
