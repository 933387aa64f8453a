// Stand-in for com.github.chrisbanes.photoview.PhotoView (PhotoView 2, not served by any registry).
// Zoom, pan and taps are done by the served PhotoView 1.2.4 (uk.co.senab.photoview.PhotoView) this
// extends; the PhotoView 2 listeners are handed on to its listeners, an outside tap is a view tap
// off the displayed photo, and drags are read from the touches before PhotoView 1 handles them.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    private OnViewDragListener onViewDragListener;
    private float lastX;
    private float lastY;
    private boolean dragging;
    private boolean multiTouch;

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void setOnPhotoTapListener(final OnPhotoTapListener listener) {
        setOnPhotoTapListener(listener == null ? null : new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                listener.onPhotoTap((ImageView) view, x, y);
            }
        });
    }

    public void setOnOutsidePhotoTapListener(final OnOutsidePhotoTapListener listener) {
        // This fills PhotoView 1's single view-tap listener, so it and setOnViewTapListener
        // replace each other, unlike PhotoView 2, where the outside-photo tap and the view tap are
        // separate listeners.
        setOnViewTapListener(listener == null ? null : new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                RectF displayRect = getDisplayRect();
                if (displayRect != null && !displayRect.contains(x, y)) {
                    listener.onOutsidePhotoTap((ImageView) view);
                }
            }
        });
    }

    public void setOnScaleChangeListener(final OnScaleChangedListener listener) {
        setOnScaleChangeListener(listener == null ? null : new PhotoViewAttacher.OnScaleChangeListener() {
            @Override
            public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                listener.onScaleChange(scaleFactor, focusX, focusY);
            }
        });
    }

    public void setOnViewDragListener(OnViewDragListener listener) {
        onViewDragListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (onViewDragListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    dragging = false;
                    multiTouch = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Two fingers scale; PhotoView 2 reports no drag while scaling.
                    multiTouch = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (multiTouch) {
                        break;
                    }
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    if (!dragging) {
                        dragging = Math.hypot(dx, dy) >= ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    }
                    if (dragging) {
                        onViewDragListener.onDrag(dx, dy);
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
