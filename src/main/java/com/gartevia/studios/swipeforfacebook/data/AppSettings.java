/*
 * Stores session and preference values as mutable fields. Two getters derive their results: the
 * base URL is made into an absolute facebook.com address, and the user agent falls back to a value
 * UrlRouter builds from that base URL and the user id UserPrefs2 reads with the given Context.
 */
package com.gartevia.studios.swipeforfacebook.data;

import android.content.Context;

import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;

public class AppSettings {

    private Boolean loggedIn;
    private Boolean nightMode;
    private String userId;
    private String baseUrl;
    private String accountName;
    private String userAgent;
    private String lang;
    private String sessionToken;

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * The fallback is used only while no agent is set, and it is not stored, so each such call
     * computes it again.
     */
    public String getUserAgent(Context context) {

        if (userAgent == null) {
            return UrlRouter.extractThreadId(getBaseUrl(), UserPrefs2.getUserId(context));
        } else {
            return userAgent;
        }
    }

    public void setLoggedIn(Boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setNightMode(Boolean nightMode) {
        this.nightMode = nightMode;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Boxed Boolean: this returns null until the setter has run, and unboxing that null into a
     * boolean throws.
     */
    public Boolean isLoggedIn() {
        return loggedIn;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Boolean isNightMode() {
        return nightMode;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getBaseUrl() {
        if (baseUrl != null && baseUrl.startsWith("http") && baseUrl.contains(".facebook.com")) {
            return baseUrl;
        }
        return "https://m.facebook.com" + (baseUrl == null ? "" : baseUrl);
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getLang() {
        return lang;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getAccountName() {
        return accountName;
    }
}
