/*
 * Lists friend entries and lets the user act on them: a tap opens the entry in a peek view, and
 * the confirm and delete buttons carry out their action by loading a page in an offscreen WebView.
 * The shown list is swapped by showResults or showPending, which also set isPrimaryList, and
 * setFriends then refreshes all rows. When a page finishes, FriendPageClient marks the entry
 * enabled, updates its text or removes it, and saves the whole list as friend requests or
 * suggestions depending on isPrimaryList. Each holder looks up its views and reapplies the card
 * style on every bind.
 */
package com.gartevia.studios.swipeforfacebook.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.data.NavigationLinks;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;

import static com.gartevia.studios.swipeforfacebook.debug.Helpers.configureWebSettings;
import static com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2.setFriendRequests;
import static com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2.setFriendSuggestions;
import static com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2.setNavigationItem;
import static com.gartevia.studios.swipeforfacebook.theme.ThemeUtils.applyCardGroup;

public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.FriendViewHolder> {

    private MainActivity activity;
    private ArrayList<NavigationLinks> friends = new ArrayList<>();
    /**
     * friendResults and pendingFriends keep the last list handed to showResults and showPending;
     * friends is the list that is shown and saved.
     */
    private ArrayList<NavigationLinks> friendResults = new ArrayList<>();
    private ArrayList<NavigationLinks> pendingFriends = new ArrayList<>();
    /**
     * Chooses the save target in FriendPageClient: true saves through setFriendRequests, false
     * through setFriendSuggestions. It starts true, so the constructor's list is saved as
     * requests.
     */
    private Boolean isPrimaryList = true;
    /**
     * Static, so it is shared by every FriendAdapter instance; each constructor or setFriends call
     * overwrites it with the current preference.
     */
    private static boolean useCardStyle;
    private LayoutInflater inflater;

    public FriendAdapter(MainActivity activity, ArrayList<NavigationLinks> friends){
        this.activity = activity;
        this.friends = friends;
        inflater = LayoutInflater.from(activity);
        useCardStyle = UserPrefs.getUseCardsLayout(activity);
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_friend, parent, false);
        return new FriendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FriendViewHolder holder, int position) {
        holder.bind(friends.get(position));
    }

    public void showResults(ArrayList<NavigationLinks> results) {
        isPrimaryList = true;
        friendResults = results;
        setFriends(friendResults);
    }

    public void showPending(ArrayList<NavigationLinks> pending) {
        isPrimaryList = false;
        pendingFriends = pending;
        setFriends(pendingFriends);
    }

    /**
     * Rereads the card preference so a change shows on the next bind. Calling this directly leaves
     * isPrimaryList as the last show call set it.
     */
    public void setFriends(ArrayList<NavigationLinks> friends){
        this.friends = friends;
        useCardStyle = UserPrefs.getUseCardsLayout(activity);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private NavigationLinks friend;

        private CardView card;
        private ImageView avatar;
        private TextView nameView;
        private TextView mutualView;
        private CardView confirmButton;
        private CardView deleteButton;

        private TextView confirmText;
        private TextView deleteText;

        private ProgressBar loadingView;

        /**
         * Views are not looked up here; bind finds them each time it runs.
         */
        public FriendViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(NavigationLinks mFriend) {
            friend = mFriend;

            card = itemView.findViewById(R.id.friend_background);
            // Without card style, the card loses its corner radius and margins; the new params
            // copy the old ones before the margins are zeroed.
            if(!useCardStyle) {
                card.setRadius(0);
                ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(card.getLayoutParams());
                layoutParams.setMargins(0, 0, 0, 0);
                card.setLayoutParams(layoutParams);
            }

            card.setOnClickListener(this);
            card.setOnLongClickListener(this);

            avatar = itemView.findViewById(R.id.friend_image);
            // An entry with a feed URL loads that image circle-cropped and decoded as RGB_565 (2
            // bytes per pixel instead of 4), with the logo shown on error. Without one, the logo
            // loads uncropped.
            if(friend.getFeedUrl() != null) {
                 Glide.with(activity)
                        .load(friend.getFeedUrl())
                        .apply(RequestOptions.errorOf(R.mipmap.ic_facebook_logo).circleCrop())
                        .apply(new RequestOptions().format(DecodeFormat.PREFER_RGB_565)).into(avatar);
            }
            else {
                Glide.with(activity).load(R.mipmap.ic_facebook_logo).into(avatar);
            }

            nameView = itemView.findViewById(R.id.friend_name);
            // The name text comes from getGroupsUrl; the button labels below come from getChatUrl
            // and getProfileUrl.
            nameView.setText(friend.getGroupsUrl());

            mutualView = itemView.findViewById(R.id.friend_mutual);

            confirmButton = card.findViewById(R.id.friend_confirm);
            confirmButton.setOnClickListener(this);

            deleteButton = card.findViewById(R.id.friend_delete);
            deleteButton.setOnClickListener(this);

            confirmText = card.findViewById(R.id.friend_confirm_text);
            confirmText.setText(friend.getChatUrl());

            deleteText = card.findViewById(R.id.friend_delete_text);
            deleteText.setText(friend.getProfileUrl());

            // An entry not yet enabled shows the confirm and delete buttons and the text from
            // getPhotosUrl, or an empty string when that is null or empty. An enabled entry hides
            // both buttons and shows getSearchUrl.
            if(!friend.isEnabled()) {
                if(friend.getPhotosUrl() != null && !friend.getPhotosUrl().isEmpty()) {
                    mutualView.setText(friend.getPhotosUrl());
                }
                else {
                    mutualView.setText("");
                }

                confirmButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            }
            else {
                mutualView.setVisibility(View.VISIBLE);
                mutualView.setText(friend.getSearchUrl());

                confirmButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }

            loadingView = card.findViewById(R.id.friend_loading);
            // Hidden on each bind; loadPage shows it until the page finishes.
            loadingView.setVisibility(View.GONE);

            applyCardGroup(activity, card, nameView, mutualView, confirmButton, deleteButton);
        }

        public void loadPage(String url, Boolean confirm) {
            loadingView.setVisibility(View.VISIBLE);
            // A new WebView is created for each action and never added to a layout. Loading the
            // URL is the action itself, and its result is handled in FriendPageClient.
            WebView webView = new WebView(activity);
            // The user agent comes from the remote config key "user_agent_browse" and is set
            // before configureWebSettings runs on the same settings.
            webView.getSettings().setUserAgentString(activity.remoteConfig.getString("user_agent_browse"));
            configureWebSettings(activity, webView.getSettings());
            webView.setWebViewClient(new FriendPageClient(confirm));
            webView.loadUrl(url);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.friend_background:
                    // Opens the entry's getSettingsUrl in the peek view and stores that URL as
                    // navigation item 0.
                    activity.openPeek(friend.getSettingsUrl(), "");
                    setNavigationItem(activity, 0, friend.getSettingsUrl());
                    break;
                case R.id.friend_confirm:
                    // Confirm loads getHomeUrl and delete loads getNotificationsUrl; the flag
                    // tells the page client which of the two finished.
                    loadPage(friend.getHomeUrl(), true);
                    break;
                case R.id.friend_delete:
                    loadPage(friend.getNotificationsUrl(), false);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Acts only in the alternate layout, but returns true either way, which consumes the
            // long press so no click follows it.
            if(activity.useAlternateLayout) {
                activity.openPeekActivity(friend.getSettingsUrl(), "", false);
                setNavigationItem(activity, 0, friend.getSettingsUrl());
            }
            return true;
        }

        /**
         * Handles the end of one confirm or delete page load for the entry that was bound when the
         * action started.
         */
        class FriendPageClient extends WebViewClient {

            private final Boolean confirmAction;
            private final NavigationLinks actedFriend;

            FriendPageClient(Boolean confirmAction) {
                this.confirmAction = confirmAction;
                // The entry is captured now because the holder may be rebound to another entry
                // before the page finishes.
                this.actedFriend = friend;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Reference comparison: if the holder now shows another entry, its views are left
                // alone and only the captured entry's data changes.
                boolean stillBound = friend == actedFriend;
                if(stillBound) loadingView.setVisibility(View.GONE);
                // Marked enabled whatever the action, so the next bind hides the buttons and shows
                // getSearchUrl.
                actedFriend.setEnabled(true);
                if(confirmAction) {
                    // After a confirm, the text shown becomes getFriendsUrl. It is stored in the
                    // search field so it survives a rebind.
                    actedFriend.setSearchUrl(actedFriend.getFriendsUrl());
                    if(stillBound) {
                        confirmButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        mutualView.setVisibility(View.VISIBLE);
                        mutualView.setText(actedFriend.getFriendsUrl());
                    }
                }
                else {
                    // With no replacement text the entry is removed from the list.
                    // The entry may no longer be in the list (index -1); the
                    // catch logs the resulting exception.
                    if(actedFriend.getPagesUrl() == null) {
                        try {
                            if(friends != null && !friends.isEmpty()) {
                                int position = friends.indexOf(actedFriend);
                                friends.remove(position);
                                // The position is read once before removal, so remove and
                                // notify point at the same slot.
                                notifyItemRemoved(position);
                                // Rows from the removed slot onward have shifted up by one, so
                                // they are rebound to show their new positions.
                                notifyItemRangeChanged(position, getItemCount());
                            }
                        }
                        catch (Exception e) {
                            Log.e("onPageFinished", e.toString());
                        }
                    }
                    else {
                        // With replacement text, the entry stays in the list and shows getPagesUrl
                        // in place of the buttons.
                        actedFriend.setSearchUrl(actedFriend.getPagesUrl());
                        if(stillBound) {
                            confirmButton.setVisibility(View.GONE);
                            deleteButton.setVisibility(View.GONE);
                            mutualView.setVisibility(View.VISIBLE);
                            mutualView.setText(actedFriend.getPagesUrl());
                        }
                    }
                }

                // Persist the updated list
                if(isPrimaryList) {
                    // The whole shown list is saved, not just the changed entry.
                    setFriendRequests(activity, friends);
                }
                else {
                    setFriendSuggestions(activity, friends);
                }
                // The WebView is destroyed once its page finishes, since each action creates its
                // own.
                webView.destroy();
            }
        }
    }

}
