/*
 * A NestedWebView that records which edge a vertical overscroll stopped at, exposing the result
 * through a package field and two public flags for other code to read.
 */
package com.gartevia.studios.swipeforfacebookpro.webviewhelpers;

import android.content.Context;
import android.util.AttributeSet;

public class PeekWebView extends NestedWebView {

    /**
     * 0 means neither edge, 1 the top and 2 the bottom; only a clamped vertical overscroll changes
     * it.
     */
    int scrolled;
    /**
     * Largest scrollY seen at a clamped bottom overscroll; because it starts at 0, the first clamp
     * at any nonzero scrollY counts as the bottom, e.g. a clamp at 1200 sets bottom to 1200 and
     * scrolled to 2, and a later clamp at 800 gives scrolled 0.
     */
    int bottom = 0;
    public boolean overscrollTop, overscrollBottom;


    public PeekWebView(Context context) {
        super(context);
    }

    public PeekWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PeekWebView(Context context, AttributeSet attrs) {
        this(context, attrs,android.R.attr.webViewStyle);
    }

    /**
     * Records whether a vertical overscroll hit the top (1) or the bottom (2) of the page.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (clampedY) {
            if (scrollY == 0) {
                scrolled = 1;
                // Nothing in this class clears either flag; they stay true once set.
                overscrollTop = true;
            } else if (scrollY >= bottom) {
                bottom = scrollY;
                overscrollBottom = true;
                scrolled = 2;
            } else {
                scrolled = 0;
            }
        }
    }

}
