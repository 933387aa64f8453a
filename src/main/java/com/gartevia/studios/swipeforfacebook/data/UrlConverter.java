/*
 * Keeps several URL strings as plain fields and converts addresses between the two mobile Facebook
 * hosts. toMbasicUrl and toMobileUrl mirror each other: a relative path is made absolute on the
 * target host, and an absolute URL on the other host has its host swapped. getMbasicUrl and
 * getMobileUrl apply them to the stored raw URL, so both return null until setRawUrl has been
 * given a non-null value.
 */
package com.gartevia.studios.swipeforfacebook.data;

public class UrlConverter {

    private String lastUrl;
    private String rawUrl;
    private String shareUrl;
    private String videoUrl;
    private String messageUrl;
    private String linkUrl;
    private String photoUrl;
    private String draftUrl;

    public String getDraftUrl() {
        return draftUrl;
    }

    public String toMbasicUrl(String url) {
        if (url == null)
            return null;
        if (!url.startsWith("http")) {
            url = url.startsWith("/") ? "https://mbasic.facebook.com" + url : "https://mbasic.facebook.com/" + url;
        } else if (url.contains("//m.facebook.com/")) {
            url = url.replace("//m.facebook.com", "//mbasic.facebook.com");
        }
        return url;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public String toMobileUrl(String url) {
        if (url == null)
            return null;

        if (!url.startsWith("http")) {
            url = url.startsWith("/") ? "https://m.facebook.com" + url : "https://m.facebook.com/" + url;
        } else if (url.contains("//mbasic.facebook.com/")) {
            url = url.replace("//mbasic.facebook.com", "//m.facebook.com");
        }
        return url;
    }

    public String getMbasicUrl() {
        return toMbasicUrl(getRawUrl());
    }

    public void setDraftUrl(String draftUrl) {
        this.draftUrl = draftUrl;
    }

    public String getMobileUrl() {
        return toMobileUrl(getRawUrl());
    }

    public void setLastUrl(String lastUrl) {
        this.lastUrl = lastUrl;
    }

    public String getRawUrl() {
        return rawUrl;
    }

    public void setRawUrl(String rawUrl) {
        this.rawUrl = rawUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getMessageUrl() {
        return messageUrl;
    }

    public void setMessageUrl(String messageUrl) {
        this.messageUrl = messageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
