// Stand-in for com.github.chrisbanes.photoview (PhotoView 2, not served by any registry); PhotoView
// hands the work on to the served PhotoView 1.2.4 (uk.co.senab.photoview).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /** A tap inside the displayed photo; x and y are fractions (0..1) of the photo's width and height. */
    void onPhotoTap(ImageView view, float x, float y);
}
