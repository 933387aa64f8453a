/*
 * MessengerReadyBridge calls this when the page script reports that the messenger page is ready.
 */
package com.gartevia.studios.swipeforfacebook.jsbridge;

public interface MessengerReadyListener {
    void OnMessengerReady();
}
