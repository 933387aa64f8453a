/*
 * Takes over the touch stream from its children once a drag is clearly vertical, so the layout
 * itself receives the gesture, while taps and sideways moves still reach the children. The point
 * recorded on ACTION_DOWN is the reference for each later ACTION_MOVE test, and ACTION_UP resets
 * it to 0.
 */
package com.gartevia.studios.swipeforfacebook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public class MediaLayout extends RelativeLayout {

    final float startY;
    float downY = 0, downX = 0;

    public MediaLayout(Context context) {
        super(context);
        startY = this.getY();
    }

    public MediaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        startY = this.getY();
    }

    public MediaLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startY = this.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downX = ev.getX();

                break;
            case MotionEvent.ACTION_UP:
                downY = 0;
                downX = 0;
                break;
            case MotionEvent.ACTION_MOVE:

                // Intercepts only when the vertical travel exceeds the system touch slop and is at
                // least twice the horizontal travel. For example, 30 px down and 10 px across
                // qualifies, but 30 px down and 20 px across does not.
                if(Math.abs(downY - ev.getY()) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(downY - ev.getY()) >= Math.abs(downX - ev.getX()) * 2) {
                    return true;
                } else {
                    break;
                }

        }
        return super.onInterceptTouchEvent(ev);

    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

}
