// Stand-in for io.codetail.widget.RevealFrameLayout (CircularReveal, not served by any registry).
// On API 21+ the library's layout is a plain FrameLayout and the circular reveal of its children is
// the platform's android.view.ViewAnimationUtils.createCircularReveal, which the app calls itself.
package io.codetail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
