/*
 * Lets a caller show or hide a fullscreen video view through two calls.
 */
package com.gartevia.studios.swipeforfacebookpro.interfaces;

public interface OnFullscreenVideoCallback {
    void showVideo();
    void hideVideo();
}
