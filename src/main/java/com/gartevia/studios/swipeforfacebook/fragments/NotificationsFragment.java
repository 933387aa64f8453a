/*
 * Shows the user's Facebook notifications in a pull-to-refresh list, with actions to mark them all
 * read and to open notification settings. Cached notifications are read from preferences in
 * onCreate and handed to the adapter built in onActivityCreated. refreshNotifications starts
 * FacebookFetcher, and the "onNotifsFetched" broadcast it answers with is caught by the receiver
 * registered in onResume and unregistered in onPause, which reloads the list. Mark-all-read loads
 * the mobile notifications page in an off-screen WebView and, once it finishes, clicks its read
 * control and marks the adapter's items seen. The host must be a MainActivity, since onAttach and
 * several handlers cast to it.
 */
package com.gartevia.studios.swipeforfacebook.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartevia.studios.swipeforfacebook.activities.BaseActivity;
import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.adapters.NotificationAdapter;
import com.gartevia.studios.swipeforfacebook.data.ContentText;
import com.gartevia.studios.swipeforfacebook.util.ActivityHelper;
import com.gartevia.studios.swipeforfacebook.network.FacebookFetcher;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;

import static com.gartevia.studios.swipeforfacebook.preferences.UserPrefs.getUseCardsLayout;
import static com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2.getNotifications;
import static com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2.getNotifsFetched;
import static com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2.setNotifsFetched;
import static com.gartevia.studios.swipeforfacebook.theme.ThemeUtils.applyRefreshCard;
import static com.gartevia.studios.swipeforfacebook.debug.Helpers.configureWebSettings;

public class NotificationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Host activity, cast in onAttach and used by the refresh, clear and settings handlers.
     */
    private MainActivity activity;
    private RecyclerView recyclerView;
    public NotificationAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private CardView preferencesCard;
    private TextView titleView;
    private WebView webView;
    /**
     * Backing list: filled from preferences in onCreate, passed to the adapter, and replaced on
     * each successful fetch broadcast or clear click.
     */
    private ArrayList<ContentText> notifications = new ArrayList<>();
    private View rootView;
    /**
     * Created anew on each onResume and unregistered in onPause, so it receives broadcasts only
     * while the fragment is resumed.
     */
    private BroadcastReceiver receiver;
    private ImageView clearButton;
    private ImageView settingsButton;
    private ProgressBar progressBar;

    /**
     * Gate for the cache checks in refreshNotifications; set to true on the first call.
     */
    public Boolean fetching = false;

    /**
     * Builds a fresh off-screen WebView for the clear action, and ClearWebViewClient does the
     * clicking once the page has loaded. The user agent comes from a remote config key, so the
     * page served depends on that config.
     */
    private void clearNotifications(MainActivity activity) {
        webView = new WebView(this.activity);
        configureWebSettings(this.activity, webView.getSettings());
        webView.getSettings().setUserAgentString(activity.remoteConfig.getString("user_agent_notifications_clear"));
        webView.setWebViewClient(new ClearWebViewClient());
        webView.loadUrl("https://m.facebook.com/notifications");
        webView.callOnClick();
    }

    /**
     * Tears down the clear WebView; called from onPause and from the fetch receiver, and does
     * nothing when no clear is in progress because the field is then null.
     */
    private void releaseWebView() {
        if (webView != null) {
            // Teardown runs right away, since a WebView never attached to a window would not run
            // posted work.
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroy();
            webView = null;

            System.gc();
        }
    }

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    public void refreshNotifications() {
        // Only the first call runs the cache checks: this class sets fetching to true and never
        // resets it, so each later call goes straight to the spinner and the fetch. On that first
        // call the fetch is skipped when results are already shown, or when a cache exists and the
        // badge is empty; with an empty cache the spinner shows and the fetch runs.
        if (!fetching) {
            fetching = true;
            if (getNotifsFetched(activity) && adapter.getItemCount() > 0) {
                // Already fetched and shown, no need to rerun
                refreshLayout.setRefreshing(false);
                return;
            }
            // Example: with 5 cached items and badge text "", the spinner stops and no network
            // call is made; with badge text "3" it falls through to the fetch.
            if (!getNotifications(activity).isEmpty()) {
                // Cached notifications exist: only fetch when the badge shows new ones
                if (activity == null || activity.notificationsBadge.getText() == null || activity.notificationsBadge.getText().toString().isEmpty()) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
            } else {
                refreshLayout.setRefreshing(true);
            }
        } else {
            refreshLayout.setRefreshing(true);
        }

        // The fetch reports back through the "onNotifsFetched" broadcast handled by the receiver
        // from onResume.
        FacebookFetcher.fetchNotifications(activity);

        // Caps the spinner at 3000 ms whether or not the broadcast has arrived; the receiver stops
        // it earlier when it arrives.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }, 3000);
    }

    /**
     * Returns true when it scrolled, so the caller can treat the action as handled; an offset of
     * 10 px or less counts as already at the top. It also re-expands the app bar.
     */
    public Boolean scrollUpIfScrolled() {
        if (recyclerView.computeVerticalScrollOffset() > 10) {
            if (activity != null) {
                activity.appBar.setExpanded(true, true);
            }
            recyclerView.smoothScrollToPosition(0);
            return true;
        }
        return false;
    }

    /**
     * First tap scrolls up; a tap while already at offset 0 refreshes.
     */
    public void onHomeTapped() {
        if (recyclerView.computeVerticalScrollOffset() > 0) {
            scrollToTop();
        } else {
            refreshNotifications();
        }
    }

    /**
     * Reapplies the theme colors to the header card and rebinds every row.
     */
    public void refreshViews() {
        applyRefreshCard(activity, refreshLayout, preferencesCard, titleView);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshLayout = rootView.findViewById(R.id.refresh_notifications);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = rootView.findViewById(R.id.recycler_notifications);
        preferencesCard = rootView.findViewById(R.id.notif_preferences);

        if (!getUseCardsLayout(getActivity())) {
            // Without the cards layout: extra bottom padding and a flat, edge-to-edge preferences card
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), (int) (recyclerView.getPaddingBottom() * 1.5));
            preferencesCard.setRadius(0);
            if (preferencesCard.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) preferencesCard.getLayoutParams()).setMargins(0, 0, 0, 0);
                preferencesCard.requestLayout();
            }
        }

        titleView = rootView.findViewById(R.id.notif_title);
        clearButton = rootView.findViewById(R.id.notif_clear);
        clearButton.setOnClickListener(this);
        settingsButton = rootView.findViewById(R.id.notif_settings);
        settingsButton.setOnClickListener(this);
        progressBar = rootView.findViewById(R.id.clear_progress);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter starts from the list loaded in onCreate.
        adapter = new NotificationAdapter((MainActivity) getActivity(), notifications);
        recyclerView.setAdapter(adapter);

        applyRefreshCard(activity, refreshLayout, preferencesCard, titleView);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a MainActivity.
        activity = (MainActivity) context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.notif_clear:
                // Clear only acts on a non-empty list that holds at least one unread item.
                if (adapter != null && !adapter.getNotifications().isEmpty()) {
                    notifications = adapter.getNotifications();
                    boolean hasUnreadNotifs = false;
                    for (ContentText text : notifications) {
                        // isVisible() returning false marks an item unread; null values are
                        // skipped, so a list of only null and true values leaves the clear button
                        // idle.
                        Boolean read = text.isVisible();
                        if (read != null && !read) {
                            hasUnreadNotifs = true;
                            break;
                        }
                    }

                    if (hasUnreadNotifs) {
                        if (getActivity() == null) {
                            return;
                        }
                        // While the page loads, the clear button is swapped for a progress bar and
                        // pull-to-refresh is disabled; ClearWebViewClient.onPageFinished restores
                        // all three, and onPause restores the button and progress bar.
                        clearNotifications((MainActivity) getActivity());
                        progressBar.setVisibility(View.VISIBLE);
                        clearButton.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        refreshLayout.setEnabled(false);
                    }
                }
                break;
            case R.id.notif_settings:
                if (activity != null) {
                    activity.openPeek("https://m.facebook.com/settings/notifications", "");
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads cached notifications before the view exists, so the adapter starts with them.
        notifications = getNotifications(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration from onResume; receiver is null only before the first resume.
        if (getActivity() != null && receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        // Abandons any clear in progress and resets its button and progress bar.
        releaseWebView();
        clearButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        refreshNotifications();
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "success" extra counts as success.
                boolean result = intent.getBooleanExtra("success", true);
                if (result) {
                    setNotifsFetched(context, true);
                    // Rereads from preferences rather than the intent, so the results the fetcher
                    // stored are the source.
                    notifications = getNotifications(getActivity());
                    adapter.setNotifications(notifications);
                    if (getActivity() != null && intent.getBooleanExtra("hideBadge", false)) {
                        if (((MainActivity) getActivity()).notificationsBadge != null) {
                            ((MainActivity) getActivity()).notificationsBadge.hide();
                        }
                    }
                }
                // Runs on failure too, so the spinner never stays on after a broadcast.
                releaseWebView();
                refreshLayout.setRefreshing(false);
            }
        };
        if (getActivity() != null) {
            // Not exported: only this app's broadcasts reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                getActivity().registerReceiver(receiver, new IntentFilter("onNotifsFetched"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Below API 33 the receiver only accepts senders holding
                // Helpers.FETCH_BROADCAST_PERMISSION.
                getActivity().registerReceiver(receiver, new IntentFilter("onNotifsFetched"), Helpers.FETCH_BROADCAST_PERMISSION, null);
            }
        }
    }

    /**
     * Completes the clear once the notifications page has loaded: clicks in the page, restores the
     * controls, marks items seen locally and refreshes the feed and both widgets.
     */
    private class ClearWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Click the page's mark-as-read control
            if (webView != null) {
                // Each script clicks the first element whose class contains "read"; when none
                // exists querySelector returns null, the click throws inside the page, and nothing
                // is marked there.
                webView.loadUrl("javascript:document.querySelector('[class*=\"read\"]').click();");
                webView.loadUrl("javascript:document.querySelector('[class*=\"read\"]').click();");
                webView.loadUrl("javascript:document.querySelector('[class*=\"read\"]').click();");
            }

            // The controls and local state are updated without checking whether the page click
            // took effect.
            clearButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            refreshLayout.setEnabled(true);

            // Mark all notifications as read locally
            if (recyclerView != null && adapter != null) {
                adapter.markAllSeen();
                if (activity != null) {
                    activity.refreshFeed();
                    ActivityHelper.updateDualWidget(activity);
                    ActivityHelper.updateNotificationsWidget(activity);
                }
            }
        }
    }
}
