/*
 * Holds navigation destinations as mutable URL strings plus an enabled flag. The home,
 * notifications and settings getters prefix the mobile-site host onto relative paths, and the
 * other URL getters return the stored value. isEnabled and getSearchUrl write a default into a
 * null field before returning it, so after their first call that field is no longer null.
 */
package com.gartevia.studios.swipeforfacebook.data;

public class NavigationLinks {

    private Boolean enabled;
    private String homeUrl;
    private String profileUrl;
    private String feedUrl;
    private String photosUrl;
    private String groupsUrl;
    private String chatUrl;
    private String friendsUrl;
    private String pagesUrl;
    private String searchUrl;
    private String notificationsUrl;
    private String settingsUrl;

    public String getHomeUrl() {
        if (homeUrl.contains("http")) {
            return homeUrl;
        }
        return "https://m.facebook.com" + homeUrl;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public String getChatUrl() {
        return chatUrl;
    }

    public void setChatUrl(String chatUrl) {
        this.chatUrl = chatUrl;
    }

    public String getNotificationsUrl() {
        if (notificationsUrl.contains("http")) {
            return notificationsUrl;
        }
        return "https://m.facebook.com" + notificationsUrl;
    }

    public void setNotificationsUrl(String notificationsUrl) {
        this.notificationsUrl = notificationsUrl;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    /**
     * An unset flag is stored as false and read as false, so a null passed to setEnabled becomes
     * false on the next read.
     */
    public Boolean isEnabled() {
        if (enabled == null) {
            enabled = false;
        }
        return enabled;
    }

    public void setPhotosUrl(String photosUrl) {
        this.photosUrl = photosUrl;
    }

    public String getPhotosUrl() {
        return photosUrl;
    }

    public void setGroupsUrl(String groupsUrl) {
        this.groupsUrl = groupsUrl;
    }

    public String getGroupsUrl() {
        return groupsUrl;
    }

    public void setFriendsUrl(String friendsUrl) {
        this.friendsUrl = friendsUrl;
    }

    public String getFriendsUrl() {
        return friendsUrl;
    }

    public void setPagesUrl(String pagesUrl) {
        this.pagesUrl = pagesUrl;
    }

    public String getPagesUrl() {
        return pagesUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    /**
     * A null field is replaced by "" and stored, so this getter never returns null.
     */
    public String getSearchUrl() {
        if (searchUrl == null) {
            searchUrl = "";
        }
        return searchUrl;
    }

    public void setSettingsUrl(String settingsUrl) {
        this.settingsUrl = settingsUrl;
    }

    /**
     * Follows the same prefixing rule as getHomeUrl, with no slash added between the host and the
     * path.
     */
    public String getSettingsUrl() {
        if (settingsUrl.contains("http")) {
            return settingsUrl;
        } else {
            return "https://m.facebook.com" + settingsUrl;
        }
    }
}
