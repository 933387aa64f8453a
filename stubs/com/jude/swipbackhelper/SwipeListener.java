// Stand-in for com.jude.swipbackhelper (not served by any registry): the callbacks of a swipe-back page.
package com.jude.swipbackhelper;

public interface SwipeListener {
    /** The content moved: percent of the width (0..1) and the offset in pixels. */
    void onScroll(float percent, int px);

    /** A touch went down inside the page's left edge zone. */
    void onEdgeTouch();

    /** The drag was let go past the close threshold; the page slides out and the activity finishes. */
    void onScrollToClose();
}
