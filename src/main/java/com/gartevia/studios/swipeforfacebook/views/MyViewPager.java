package com.gartevia.studios.swipeforfacebook.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping between pages can be turned off: by the user's swipe-tabs setting, and
 * for a while by the feed page when it scrolls sideways itself.
 */
public class MyViewPager extends ViewPager {

    private boolean pagingSettingEnabled = true;
    private boolean pagingAllowed = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingSettingEnabled && pagingAllowed && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingSettingEnabled && pagingAllowed && super.onTouchEvent(event);
    }

    public void setPagingSettingEnabled(boolean enabled) {
        pagingSettingEnabled = enabled;
    }

    public boolean getPagingSettingEnabled() {
        return pagingSettingEnabled;
    }

    public void setPagingAllowed(boolean allowed) {
        pagingAllowed = allowed;
    }
}
