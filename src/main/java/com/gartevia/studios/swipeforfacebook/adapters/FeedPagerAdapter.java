/*
 * Backs a four-tab pager of fragments: feed, friend requests, notifications and a MoreFragment at
 * positions 0 to 3. getItem creates each fragment and also keeps it in a field, so the public
 * methods can forward pause, resume, refresh, reset and back-press calls to the instance last
 * created for a position. Every forward checks its field for null first. Calls made before a tab
 * is built therefore do nothing or return null or false, and positions outside 0 to 3 fall through
 * the switches the same way.
 */
package com.gartevia.studios.swipeforfacebook.adapters;

import android.app.Activity;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.gartevia.studios.swipeforfacebook.fragments.FeedFragment;
import com.gartevia.studios.swipeforfacebook.fragments.FriendsFragment;
import com.gartevia.studios.swipeforfacebook.fragments.MoreFragment;
import com.gartevia.studios.swipeforfacebook.fragments.NotificationsFragment;

public class FeedPagerAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * Each of these fields is set only in getItem and is overwritten whenever the pager recreates
	 * that position.
	 */
	FeedFragment feed;
	FriendsFragment friendRequests;
	public NotificationsFragment notifications;
	MoreFragment bookmars;
	
	public FeedPagerAdapter(Activity ac, FragmentManager fm) {
		super(fm);
	}

	public  void pauseFeed(){
		if (feed != null)
			feed.onHidden();
	}

	/**
	 * Called for a tab being left: the feed resets its web view, and each list tab scrolls back to
	 * the top.
	 */
	public void pauseFragment(int pos){
		switch (pos){
			case 0:
				if (feed != null)
					feed.resetWebView();
				break;
			case 1:
				if (friendRequests != null)
					friendRequests.scrollToTop();
				break;
			case 2:
				if (notifications != null)
					notifications.scrollToTop();
				break;
			case 3:
				if (bookmars != null)
					bookmars.scrollToTop();
				break;
		}
	}

	public void resumeFeed(){
		if (feed != null)
			feed.injectScripts();
	}

	/**
	 * Each list tab starts loading only if it is not already initialised, fetching or started, so
	 * repeated calls while a fetch runs do not start a second one.
	 */
	public void resumeFragment(int pos){
		switch (pos){
			case 0:
				if (feed != null)
					feed.loadHome();
				break;
			case 1:
				if (friendRequests != null && !friendRequests.initialized)
					friendRequests.loadFriends();
				break;
			case 2:
				if (notifications != null && !notifications.fetching)
					notifications.refreshNotifications();
				break;
			case 3:
				if (bookmars != null && !bookmars.fetchStarted)
					bookmars.refresh();
				break;
		}
	}
	
	/**
	 * Pushes changed settings or theme into every tab that has already been created.
	 */
	public void releaseAll(){
		
		if (feed != null)
			feed.applyPreferences();
		
		if (friendRequests != null)
			friendRequests.refreshViews();
		
		if (notifications != null)
			notifications.refreshViews();
		
		if (bookmars != null)
			bookmars.onThemeChanged();
	}
	
	/**
	 * The feed reports its live address, while the other tabs return fixed mobile web addresses,
	 * but only once their fragment exists.
	 */
	public String getPageUrl(int pos){
		
		switch (pos) {
			
			case 0:
				if (feed != null)
					return feed.getCurrentUrl();
				else
					return null;
			case 1:
				if (friendRequests != null)
					return "https://m.facebook.com/friends/center/requests";
				else
					return null;
			case 2:
				if (notifications != null)
					return "https://m.facebook.com/notifications.php";
				else
					return null;
			case 3:
				if (bookmars != null)
					return "https://m.facebook.com/bookmarks";
				else
					return null;
		}
		return null;
	}
	
	/**
	 * Returns whatever the current tab's handler reports, or false when that tab has not been
	 * created.
	 */
	public Boolean isPageLoading(int pos){
		
		switch (pos) {
			case 0:
				if (feed != null)
					return feed.handleBackPress();
				else
					return false;
			case 1:
				if (friendRequests != null)
					return friendRequests.scrollToTopOrExpand();
				else
					return false;
			case 2:
				if (notifications != null)
					return notifications.scrollUpIfScrolled();
				else
					return false;
			case 3:
				if (bookmars != null)
					return bookmars.collapseOrScrollToTop();
				else
					return false;
		}
		
		return false;
	}
	
	public void refreshPage(int pos){
		
		switch (pos) {
			case 0:
				if (feed != null)
					feed.onRefresh();
				break;
			case 1:
				if (friendRequests != null)
					friendRequests.onRefresh();
				break;
			case 2:
				if (notifications != null)
					notifications.onRefresh();
				break;
			case 3:
				if (bookmars != null)
					bookmars.onRefresh();
				break;
		}
	}

	public void resetPage(int pos){
		switch (pos) {
			case 0:
				if (feed != null)
					feed.reloadHome();
				break;
			case 1:
				if (friendRequests != null)
					friendRequests.scrollToTopOrRefresh();
				break;
			case 2:
				if (notifications != null)
					notifications.onHomeTapped();
				break;
			case 3:
				if (bookmars != null)
					bookmars.onTabReselected();
				break;
		}
	}
	
	/**
	 * Only positions 0 to 2 do work here; position 3 and any other position do nothing.
	 */
	public void onPageVisible(int position){
		switch(position){
			case 0:
				if (feed != null)
					feed.injectScripts();
				break;
			case 1:
				if (friendRequests != null)
					friendRequests.loadFriends();
				break;
			case 2:
				if (notifications != null)
					notifications.refreshNotifications();
				break;
		}
	}
	
	/**
	 * Fixed at four, matching the cases in getItem.
	 */
	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public Fragment getItem(int i) {
		
		switch(i){
			case 0:
				feed = FeedFragment.newInstance();
				return feed;

			case 1:
				friendRequests = FriendsFragment.newInstance();
				return friendRequests;
				
			case 2:
				notifications = NotificationsFragment.newInstance();
				return notifications;
			case 3:
				bookmars = MoreFragment.newInstance();
				return bookmars;
		}
		
		return null;
	}

	@Override
	public Parcelable saveState() {
		// Returning null means the adapter saves no fragment state for the pager to restore.
		return null;
	}
}
