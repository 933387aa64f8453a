package com.gartevia.studios.swipeforfacebook.jsbridge;

/**
 * Listener for showing and hiding video.
 */
public interface VideoVisibilityListener {
    /**
     * Callers decide which thread these run on; implementations touching views need the UI thread.
     */
    void showVideo();
    void hideVideo();
}
