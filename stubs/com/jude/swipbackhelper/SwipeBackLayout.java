// Stand-in for com.jude.swipbackhelper (not served by any registry): a FrameLayout put between the
// window's decor view and its content. A drag that starts in the left edge zone moves the content
// to the right; let go past the threshold (or flung right) it slides out and finishes the activity,
// otherwise it slides back.
package com.jude.swipbackhelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class SwipeBackLayout extends FrameLayout {

    private static final float DEFAULT_SCROLL_THRESHOLD = 0.3f;
    private static final float DEFAULT_EDGE_PERCENT = 0.1f;

    private final ArrayList<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private Activity activity;
    private View content;
    private boolean enable = true;
    private float edgePercent = DEFAULT_EDGE_PERCENT;
    private boolean edgeTouched;
    private boolean dragging;
    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;
    private ValueAnimator settleAnimator;

    public SwipeBackLayout(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    void setEnableGesture(boolean enable) {
        this.enable = enable;
    }

    void setEdgePercent(float percent) {
        this.edgePercent = percent;
    }

    void addListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /** Moves the decor view's child into this layout and puts this layout in its place. */
    void attachToActivity(Activity activity) {
        if (getParent() != null) {
            return;
        }
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        addView(decorChild);
        content = decorChild;
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enable || content == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                edgeTouched = ev.getX() <= getWidth() * edgePercent;
                downX = ev.getX();
                downY = ev.getY();
                if (edgeTouched) {
                    for (SwipeListener listener : listeners) listener.onEdgeTouch();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (edgeTouched && !dragging) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    if (dx > touchSlop && dx > Math.abs(dy)) {
                        dragging = true;
                        requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                edgeTouched = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enable || content == null || !edgeTouched) {
            return super.onTouchEvent(ev);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getX() - downX > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    moveContent(Math.max(0f, ev.getX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging) {
                    // The close threshold is fixed at 30% of the width here, while the library's
                    // SwipeBackPage lets setClosePercent choose it.
                    boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && (content.getTranslationX() >= getWidth() * DEFAULT_SCROLL_THRESHOLD
                            || velocityX > minFlingVelocity);
                    settle(close);
                }
                dragging = false;
                edgeTouched = false;
                return true;
        }
        return true;
    }

    private void moveContent(float left) {
        content.setTranslationX(left);
        int width = getWidth();
        float percent = width == 0 ? 0f : Math.min(1f, left / width);
        for (SwipeListener listener : listeners) listener.onScroll(percent, (int) left);
    }

    private void settle(final boolean close) {
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        if (close) {
            for (SwipeListener listener : listeners) listener.onScrollToClose();
        }
        settleAnimator = ValueAnimator.ofFloat(content.getTranslationX(), close ? getWidth() : 0f);
        settleAnimator.setDuration(200);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveContent((Float) animation.getAnimatedValue());
            }
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (close && !cancelled && !activity.isFinishing()) {
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                }
            }
        });
        settleAnimator.start();
    }
}
