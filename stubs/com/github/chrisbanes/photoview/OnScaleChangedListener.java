// Stand-in for com.github.chrisbanes.photoview (PhotoView 2, not served by any registry); PhotoView
// hands the work on to the served PhotoView 1.2.4 (uk.co.senab.photoview).
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {
    /** The photo was zoomed by scaleFactor around the focus point. */
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
