/*
 * Holds a single label string; onUpdate and onClear are empty hooks that leave it untouched.
 */
package com.gartevia.studios.swipeforfacebook.data;

public class LabelHolder{

    private String label;

    public String getLabel() {
        return label;
    }

    public void onUpdate(String label) {
        // no-op
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void onClear(String label) {
        // no-op
    }

}
