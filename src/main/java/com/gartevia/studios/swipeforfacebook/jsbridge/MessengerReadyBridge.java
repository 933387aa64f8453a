package com.gartevia.studios.swipeforfacebook.jsbridge;

import android.webkit.JavascriptInterface;

/**
 * Signals via the JS bridge that the messenger page is ready.
 */
public class MessengerReadyBridge {

    private final MessengerReadyListener listener;

    public MessengerReadyBridge(MessengerReadyListener listener) {
        this.listener = listener;
    }

    /**
     * Invoked from JavaScript on a bridge thread; the listener must switch threads before touching
     * UI.
     */
    @JavascriptInterface
    public void messengerReady() {
        listener.OnMessengerReady();
    }
}
