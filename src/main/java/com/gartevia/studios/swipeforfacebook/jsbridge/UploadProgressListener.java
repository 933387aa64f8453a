/*
 * Receives the progress string from UploadProgressBridge exactly as the page sent it.
 */
package com.gartevia.studios.swipeforfacebook.jsbridge;

public interface UploadProgressListener {
    void OnUploadProgress(String progressJson);
}
