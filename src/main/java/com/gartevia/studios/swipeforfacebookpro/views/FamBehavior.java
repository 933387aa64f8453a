/*
 * Moves a FloatingActionMenu up so that a Snackbar in the same CoordinatorLayout does not cover
 * it. The parent calls onDependentViewChanged whenever a Snackbar moves. computeTranslation works
 * out how far the menu must rise to clear every overlapping Snackbar, and updateTranslation
 * applies that offset. lastOffset holds the last applied value, so an unchanged offset does
 * nothing.
 */
package com.gartevia.studios.swipeforfacebookpro.views;

import android.content.Context;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import android.util.AttributeSet;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;

import java.util.List;

public class FamBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * Starts at 0, the resting position with no Snackbar.
     */
    private float lastOffset;

    /**
     * The constructor with Context and AttributeSet lets CoordinatorLayout create this behavior
     * from a layout attribute.
     */
    public FamBehavior(Context context, AttributeSet attrs) {

    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (child instanceof FloatingActionMenu && dependency instanceof Snackbar.SnackbarLayout) {
            updateTranslation(parent, child, dependency);
        }

        // Returns false because only the translation changes, not the child's size or position.
        return false;
    }

    private void updateTranslation(CoordinatorLayout parent, View child, View dependency) {
        float targetOffset = computeTranslation(parent, child);
        if (targetOffset != lastOffset) {
            ViewCompat.animate(child).cancel();
            // An offset change equal to the whole Snackbar height is animated; smaller steps are
            // set directly. For example, going from 0 to -144 with a 144 px Snackbar animates,
            // while -60 to -80 during a slide is set directly.
            if (Math.abs(targetOffset - lastOffset) == dependency.getHeight()) {
                // Clearing the listener stops an earlier listener on this animator from firing.
                ViewCompat.animate(child).translationY(targetOffset).setListener((ViewPropertyAnimatorListener) null);

            } else {

                ViewCompat.setTranslationY(child, targetOffset);
            }
            lastOffset = targetOffset;
        }
    }

    private float computeTranslation(CoordinatorLayout parent, View child) {
        float result = 0.0f;
        List<View> dependencies = parent.getDependencies(child);
        for (int i = 0, z = dependencies.size(); i < z; i++) {
            View view = dependencies.get(i);
            // For an overlapping Snackbar 144 px tall that is still translated 40 px down, this
            // gives 40 - 144 = -104. A Snackbar that does not overlap, or any other view, gives 0.
            // The most negative value over all views wins.
            float translationY = Math.min(0.0f, view instanceof Snackbar.SnackbarLayout ? (parent.doViewsOverlap(child, view) ? ViewCompat.getTranslationY(view) - (float) view.getHeight() : 0.0f) : 0.0f);
            result = Math.min(result, translationY);
        }

        return result;
    }
}
