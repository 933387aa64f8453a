/*
 * Receives new badge counts for four sections of the app, each count passed as a string rather
 * than a number.
 */
package com.gartevia.studios.swipeforfacebookpro.interfaces;

public interface OnBadgeCountUpdate {
    void OnNewMessagesCount(String count);
    void OnNewNotifCount(String count);
    void OnNewFriendsCount(String count);
    void OnNewFeedCount(String count);
}
