/*
 * Holds account details as plain mutable fields; getters return them, and the profile link is made
 * absolute on the mobile site when it is stored as a path.
 */
package com.gartevia.studios.swipeforfacebook.data;

public class AccountInfo {

    private String username;
    private String fullName;
    private String email;
    private String profileUrl;

    /**
     * An empty email comes back as null, so "" and null read the same to callers.
     */
    public String getDescription() {
        if (email!=null && email.isEmpty()){
            return null;
        }
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void onFlagChanged(boolean isChecked){
        // no-op
    }

    public String getPictureUrl() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getProfileUrl() {
        if (profileUrl.contains("http")){
            return profileUrl;
        }
        return "https://m.facebook.com" + profileUrl;

    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getName() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
