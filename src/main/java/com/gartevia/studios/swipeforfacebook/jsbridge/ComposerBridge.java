package com.gartevia.studios.swipeforfacebook.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Receives page events from the WebView via the JS bridge.
 */
public class ComposerBridge {

    private final ComposerListener listener;

    public ComposerBridge(ComposerListener listener) {
        this.listener = listener;
    }

    /**
     * Every method here is reachable from any script in the page and runs off the UI thread; each
     * forwards its argument unchanged to the listener. Link clicks are handed on on the main
     * thread, because routing them touches the WebView.
     */
    @JavascriptInterface
    public void handleHtml(String html) {
        listener.OnHtmlReceived(html);
    }

    @JavascriptInterface
    public void handleLinkClick(final String metadataJson) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.OnLinkClicked(metadataJson);
            }
        });
    }

    @JavascriptInterface
    public void handlePhotoClick(String metadataJson) {
        listener.OnPhotoClicked(metadataJson);
    }

    @JavascriptInterface
    public void handleVideoClick(String metadataJson) {
        listener.OnVideoClicked(metadataJson);
    }

    @JavascriptInterface
    public void onMessageSent(String script) {
        listener.OnMessageSent(script);
    }

    /**
     * Receives a JS boolean; the listener is told whether the page's text area currently has
     * selection.
     */
    @JavascriptInterface
    public void isTextAreaSelected(boolean selected) {
        listener.IsTextAreaSelected(selected);
    }
}
