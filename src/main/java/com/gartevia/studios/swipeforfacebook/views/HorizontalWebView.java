package com.gartevia.studios.swipeforfacebook.views;

import android.content.Context;

import com.gartevia.studios.swipeforfacebook.activities.MainActivity;

/**
 * Feed WebView: while the page scrolls sideways (a zoomed page or wide content), the tab pager
 * may not take the swipe; it gets it back when the page reaches a side edge.
 */
public class HorizontalWebView extends NestedWebView {

    private MainActivity activity;

    public HorizontalWebView(Context context) {
        super(context);
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (activity != null && activity.viewPager != null) {
            activity.viewPager.setPagingAllowed(clampedX || computeHorizontalScrollRange() <= getWidth());
        }
    }
}
