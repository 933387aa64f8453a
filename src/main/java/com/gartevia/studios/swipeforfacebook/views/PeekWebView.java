/*
 * A NestedWebView that records whether the page has hit its top or bottom scroll limit each time a
 * vertical scroll is clamped. reachedTop and reachedBottom are only ever set to true here.
 * overScrollState is 1 for the top, 2 for the bottom and 0 for a clamp anywhere else.
 */
package com.gartevia.studios.swipeforfacebook.views;

import android.content.Context;
import android.util.AttributeSet;

public class PeekWebView extends NestedWebView {
    public boolean reachedTop, reachedBottom;
    int overScrollState;
    int maxScrollY = 0;

    public PeekWebView(Context context) {
        super(context);
    }

    public PeekWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public PeekWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (clampedY) {
            if (scrollY == 0) {            // reached top
                overScrollState = 1;
                reachedTop = true;
            } else if (scrollY >= maxScrollY) { // reached bottom
                maxScrollY = scrollY;
                reachedBottom = true;
                overScrollState = 2;
            } else {                        // in the middle
                overScrollState = 0;
            }
        }
    }
}
