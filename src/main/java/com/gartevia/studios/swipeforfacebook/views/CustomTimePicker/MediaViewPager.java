package com.gartevia.studios.swipeforfacebook.views.CustomTimePicker;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the photo and album viewers (R.id.pagerPhotos in activity_photo).
 */
public class MediaViewPager extends ViewPager {

    public MediaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
