/*
 * Holds a target URL and a label as plain fields; onTargetUpdated is an empty hook and does not
 * change the stored URL.
 */
package com.gartevia.studios.swipeforfacebook.data;

public class ShareTarget {

    private String targetUrl;
    private String label;

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getLabel() {
        return label;
    }

    public void onTargetUpdated(String targetUrl) {
        // no-op
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
