/*
 * Bridges badge counts from page JavaScript to native code: each method exposed with
 * @JavascriptInterface hands its string argument unchanged to the matching OnBadgeCountUpdate
 * callback, one method per count type.
 */
package com.gartevia.studios.swipeforfacebookpro.webviewhelpers;

import android.webkit.JavascriptInterface;

import com.gartevia.studios.swipeforfacebookpro.interfaces.OnBadgeCountUpdate;

public class BadgeJavascriptInterfaces {
    private final OnBadgeCountUpdate badgeCallback;

    public BadgeJavascriptInterfaces(OnBadgeCountUpdate callback) {
        badgeCallback = callback;
    }

    /**
     * Page scripts reach this on a WebView background thread, not the UI thread, so a callback
     * that touches views must switch threads first.
     */
    @JavascriptInterface
    public void processNotifCount(String check){
        badgeCallback.OnNewNotifCount(check);
    }

    @JavascriptInterface
    public void processFeedCount(String check){
        badgeCallback.OnNewFeedCount(check);
    }

    @JavascriptInterface
    public void processMessagesCount(String check){
        badgeCallback.OnNewMessagesCount(check);
    }

    @JavascriptInterface
    public void processFriendsCount(String check){
        badgeCallback.OnNewFriendsCount(check);
    }
}
