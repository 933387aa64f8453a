// Stand-in for com.jude.swipbackhelper (not served by any registry): the swipe-back settings of one
// activity, set through the fluent calls, and the layout that does the dragging.
package com.jude.swipbackhelper;

import android.app.Activity;

public class SwipeBackPage {

    final Activity activity;
    private final SwipeBackLayout layout;

    SwipeBackPage(Activity activity) {
        this.activity = activity;
        this.layout = new SwipeBackLayout(activity);
    }

    void onPostCreate() {
        layout.attachToActivity(activity);
    }

    public SwipeBackPage setSwipeBackEnable(boolean enable) {
        layout.setEnableGesture(enable);
        return this;
    }

    /** The share of the screen width, from the left edge, in which a drag may start. */
    public SwipeBackPage setSwipeEdgePercent(float percent) {
        layout.setEdgePercent(percent);
        return this;
    }

    public SwipeBackPage addListener(SwipeListener listener) {
        layout.addListener(listener);
        return this;
    }
}
