// Stand-in for com.github.chrisbanes.photoview (PhotoView 2, not served by any registry); PhotoView
// hands the work on to the served PhotoView 1.2.4 (uk.co.senab.photoview).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {
    /** A tap on the view outside the displayed photo. */
    void onOutsidePhotoTap(ImageView imageView);
}
