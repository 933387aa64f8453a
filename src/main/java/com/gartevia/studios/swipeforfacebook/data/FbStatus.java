package com.gartevia.studios.swipeforfacebook.data;

/**
 * Facebook status page result (title and the first three indicators), sent as Gson JSON in the
 * "onFbStatusFetched" broadcast.
 */
public class FbStatus {

    private String title;
    private String firstIndicator;
    private String secondIndicator;
    private String thirdIndicator;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFirstIndicator(String firstIndicator) {
        this.firstIndicator = firstIndicator;
    }

    public void setSecondIndicator(String secondIndicator) {
        this.secondIndicator = secondIndicator;
    }

    public void setThirdIndicator(String thirdIndicator) {
        this.thirdIndicator = thirdIndicator;
    }
}
