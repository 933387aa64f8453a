/*
 * Forwards each progress string from the page script straight to its UploadProgressListener, on
 * WebView's bridge thread rather than the UI thread.
 */
package com.gartevia.studios.swipeforfacebook.jsbridge;

import android.webkit.JavascriptInterface;

/**
 * Receives upload progress via the JS bridge.
 */
public class UploadProgressBridge {

    private final UploadProgressListener listener;

    public UploadProgressBridge(UploadProgressListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onUploadProgress(String progressJson) {
        listener.OnUploadProgress(progressJson);
    }
}
