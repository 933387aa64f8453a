package com.gartevia.studios.swipeforfacebookpro.interfaces;

/**
 * Interface used for rerieving the url of a photo if the url user loaded wants to be redirected to photo page
 * It can be singular photo or an album              
 */
public interface OnPhotoPageCheck {
    void OnPhotoPage(boolean state);
    void OnPhotoUrl(String url);
    void OnAlbumPhotosUrls(String urlsString);
}
