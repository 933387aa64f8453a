/*
 * Receives badge counts from page JavaScript and passes each string unchanged to the matching
 * method of the one OnBadgeCountUpdate callback set at construction.
 */
package com.gartevia.studios.swipeforfacebookpro.webviewhelpers;

import android.webkit.JavascriptInterface;

import com.gartevia.studios.swipeforfacebookpro.interfaces.OnBadgeCountUpdate;

public class JavaScriptInterfaces {
    private final OnBadgeCountUpdate badgeCallback;

    public JavaScriptInterfaces(OnBadgeCountUpdate badgeCallback) {
        this.badgeCallback = badgeCallback;
    }

    @JavascriptInterface
    public void processNotifCount(String count) {
        badgeCallback.OnNewNotifCount(count);
    }

    @JavascriptInterface
    public void processFeedCount(String count) {
        badgeCallback.OnNewFeedCount(count);
    }

    @JavascriptInterface
    public void processMessagesCount(String count) {
        badgeCallback.OnNewMessagesCount(count);
    }

    @JavascriptInterface
    public void processFriendsCount(String count) {
        badgeCallback.OnNewFriendsCount(count);
    }

}
