/*
 * Receives each list string from MessageListBridge, with one method per kind of list.
 */
package com.gartevia.studios.swipeforfacebook.jsbridge;

public interface MessageListListener {
    void OnMessageChatsReceived(String script);
    void OnMessageHiddenReceived(String script);
    void OnMessageRequestsReceived(String script);
}
