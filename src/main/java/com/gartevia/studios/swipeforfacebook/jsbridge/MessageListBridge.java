/*
 * Exposes three JavaScript-callable methods that hand the page's chat, hidden and request list
 * strings to a MessageListListener unchanged.
 */
package com.gartevia.studios.swipeforfacebook.jsbridge;

import android.webkit.JavascriptInterface;

/**
 * Receives message lists via the JS bridge.
 */
public class MessageListBridge {

    private final MessageListListener listener;

    public MessageListBridge(MessageListListener listener) {
        this.listener = listener;
    }

    /**
     * WebView runs this on its own bridge thread, not the UI thread, so a listener must switch
     * threads before touching views.
     */
    @JavascriptInterface
    public void handleMessageChats(String script) {
        listener.OnMessageChatsReceived(script);
    }

    @JavascriptInterface
    public void handleMessageHidden(String script) {
        listener.OnMessageHiddenReceived(script);
    }

    @JavascriptInterface
    public void handleMessageRequests(String script) {
        listener.OnMessageRequestsReceived(script);
    }
}
