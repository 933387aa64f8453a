/*
 * A plain mutable pair of a URL and a title; neither accessor changes the stored values.
 */
package com.gartevia.studios.swipeforfacebook.data;

public class ShareLink {

    private String url;
    private String title;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
