/*
 * Holds profile fields and builds links from them. An explicitly set picture URL wins over one
 * built from the user id. The profile URL prefers the user id, then the fallback URL, then the
 * mobile site's "me" page.
 */
package com.gartevia.studios.swipeforfacebook.data;

public class UserProfile {

    private String userId;
    private String displayName;
    private String pictureUrl;
    private String cover;
    private String fallbackUrl;

    private String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPictureUrl() {
        if (pictureUrl != null) {
            return pictureUrl;
        }
        if (getUserId() != null) {
            return "https://graph.facebook.com/" + getUserId() + "/picture?type=large";
        }
        return null;
    }

    /**
     * This is an empty hook, so the stored picture URL stays as it was.
     */
    public void onPictureUpdated(String pictureUrl) {
        // no-op
    }

    public String getCover() {
        return cover;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProfileUrl() {
        if (getUserId() != null) {
            return "https://m.facebook.com/" + getUserId();
        }
        if (fallbackUrl != null) {
            return fallbackUrl;
        }
        return "https://m.facebook.com/me";
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }
}
