/*
 * Lets page JavaScript report photo URLs: getPhotoUrl forwards one value and getAlbumPhotoUrls a
 * value for an album, each passed unchanged to the OnPhotoPageCheck callback given at
 * construction.
 */
package com.gartevia.studios.swipeforfacebookpro.webviewhelpers;

import android.webkit.JavascriptInterface;

import com.gartevia.studios.swipeforfacebookpro.interfaces.OnPhotoPageCheck;

public class ImageJavascriptInterfaces {
    private final OnPhotoPageCheck photoUrlCallback;

    public ImageJavascriptInterfaces(OnPhotoPageCheck callback) {
        photoUrlCallback = callback;
    }

    @JavascriptInterface
    public void getPhotoUrl(String check){
        photoUrlCallback.OnPhotoUrl(check);
    }

    @JavascriptInterface
    public void getAlbumPhotoUrls(String check){
        photoUrlCallback.OnAlbumPhotosUrls(check);
    }
}
