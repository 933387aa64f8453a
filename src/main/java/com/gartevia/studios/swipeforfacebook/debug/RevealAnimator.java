package com.gartevia.studios.swipeforfacebook.debug;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Circular reveal of the search card. The show forms grow or shrink the circle from the card's
 * left end (where the search button sits when the toolbar title is centred), the hide forms from
 * its right end (the search menu item). With two arguments the card is revealed; with three it
 * is concealed and its holder layout is then hidden.
 */
public class RevealAnimator {

    public static void show(Activity activity, View card) {
        reveal(activity, card, 0);
    }

    public static void hide(Activity activity, View card) {
        reveal(activity, card, card.getWidth());
    }

    public static void show(Activity activity, View card, View layout) {
        conceal(activity, card, layout, 0);
    }

    public static void hide(Activity activity, View card, View layout) {
        conceal(activity, card, layout, card.getWidth());
    }

    private static void reveal(Activity activity, View card, int centerX) {
        card.setVisibility(View.VISIBLE);
        if (card.isAttachedToWindow()) {
            Animator animator = ViewAnimationUtils.createCircularReveal(card, centerX, card.getHeight() / 2,
                    0, (float) Math.hypot(card.getWidth(), card.getHeight()));
            animator.setDuration(activity.getResources().getInteger(android.R.integer.config_shortAnimTime));
            animator.start();
        }
    }

    private static void conceal(Activity activity, final View card, final View layout, int centerX) {
        if (!card.isAttachedToWindow()) {
            card.setVisibility(View.INVISIBLE);
            layout.setVisibility(View.GONE);
            return;
        }
        Animator animator = ViewAnimationUtils.createCircularReveal(card, centerX, card.getHeight() / 2,
                (float) Math.hypot(card.getWidth(), card.getHeight()), 0);
        animator.setDuration(activity.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                card.setVisibility(View.INVISIBLE);
                layout.setVisibility(View.GONE);
            }
        });
        animator.start();
    }
}
