/*
 * A WebView that acts as a nested-scrolling child, so a scrolling parent can take part of each
 * vertical drag before and after the page scrolls. onTouchEvent works on a copy of each event and
 * shifts it by the window offset built up during the gesture. Between calls to super it reports
 * each move through dispatchNestedPreScroll and dispatchNestedScroll, both handled by the
 * NestedScrollingChildHelper created in the constructor. Scroll changes go to an optional
 * ScrollListener, and longClickDisabled shows whether the current gesture has moved.
 */
package com.gartevia.studios.swipeforfacebook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class NestedWebView extends WebView implements NestedScrollingChild {
    /**
     * Becomes true once a single move step exceeds 10 px. It is reset to false on down, up and
     * cancel.
     */
    public boolean longClickDisabled;
    private ScrollListener scrollChangedCallback;
    /**
     * Y of the previous event in view coordinates. It is corrected by how far the view moved in
     * its window, so each delta reflects finger travel rather than view movement.
     */
    private int lastY;
    /**
     * Filled by the helper with how far this view moved in the window during a nested dispatch;
     * index 1 is the vertical shift.
     */
    private final int[] offsetInWindow = new int[2];
    /**
     * Sum of the vertical window shifts since ACTION_DOWN. It is added to every event copy so
     * super sees coordinates consistent with the start of the gesture.
     */
    private int scrollOffset;
    /**
     * Filled by dispatchNestedPreScroll; index 1 is the part of dy the parent used.
     */
    private final int[] consumed = new int[2];
    private NestedScrollingChildHelper childHelper;

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must exist before setNestedScrollingEnabled runs, because every nested-scroll override
        // delegates to it.
        this.childHelper = new NestedScrollingChildHelper(this);
        this.setNestedScrollingEnabled(true);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;
        // Offsets are applied to this copy, so the event passed in is left unchanged.
        final MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(trackedEvent);
        if (action == MotionEvent.ACTION_DOWN) {
            scrollOffset = 0;
        }
        // Read before the offset is applied, so y is the raw position used for deltas.
        final int y = (int) trackedEvent.getY();
        trackedEvent.offsetLocation(0, scrollOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                returnValue = super.onTouchEvent(trackedEvent);
                longClickDisabled = false;
                lastY = y;
                // vertical scroll axis
                startNestedScroll(2);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. For example, lastY 500 and y 480 give deltaY
                // 20.
                int deltaY = lastY - y;
                // If the parent takes part of the delta first, only the rest stays in deltaY. For
                // example, if the parent uses 15 of 20, deltaY becomes 5, and the copy is shifted
                // back by the view's own movement.
                if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {
                    deltaY -= consumed[1];
                    trackedEvent.offsetLocation(0, -offsetInWindow[1]);
                    scrollOffset += offsetInWindow[1];
                }
                // More than 10 px since the last event marks the gesture as a drag, which callers
                // can read through longClickDisabled.
                if(Math.abs(lastY - y)>10){
                    longClickDisabled = true;
                }

                // Subtracting the view's window movement keeps the next delta from counting that
                // movement as finger travel.
                lastY = y - offsetInWindow[1];
                returnValue = super.onTouchEvent(trackedEvent);
                // Offers the remaining deltaY to the parent as unconsumed. If the view moves
                // again, the event copy, scrollOffset and lastY are all corrected by that shift.
                if (dispatchNestedScroll(0, offsetInWindow[1], 0, deltaY, offsetInWindow)) {
                    trackedEvent.offsetLocation(0, offsetInWindow[1]);
                    scrollOffset += offsetInWindow[1];
                    lastY -= offsetInWindow[1];

                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // super handles the release first; only then is the nested scroll ended and the
                // drag flag cleared.
                returnValue = super.onTouchEvent(trackedEvent);
                longClickDisabled = false;
                stopNestedScroll();
                break;
            default:
                returnValue = super.onTouchEvent(trackedEvent);
                break;
        }
        return returnValue;
    }

    // Nested Scroll implements

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // This and the following nested-scrolling methods pass straight through to childHelper,
        // which keeps the parent found by startNestedScroll and performs the dispatch.
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Only the new and old vertical positions reach the listener; horizontal ones are dropped.
        if (scrollChangedCallback != null) scrollChangedCallback.onScrollChanged(t, oldt);
    }

    public ScrollListener getOnScrollChangedCallback() {
        return scrollChangedCallback;
    }

    public void setOnScrollChangedCallback(final ScrollListener onScrollChangedCallback) {
        this.scrollChangedCallback = onScrollChangedCallback;
    }

    /**
     * Implement in the activity/fragment/view that you want to listen to the webview
     */
    public interface ScrollListener {
        /**
         * Receives the current and previous vertical scroll offsets, in pixels.
         */
        void onScrollChanged(int scrollY, int oldScrollY);
    }
}
