/*
 * A round color swatch for a picker. Its fill, stroke, ripple and checkmark tint all derive from
 * the single color field. applyBackground rebuilds the drawables from that field, so every color
 * change has to go through updateColor. setChecked animates the checkmark only when the checked
 * state actually flips.
 */
package com.gartevia.studios.swipeforfacebook.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorInt;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.thebluealliance.spectrum.internal.ColorUtil;

/**
 * Shows a circular {@link ColorItem} with an optional checkmark in front, that shows a visual
 * indication of this color being selected.
 */
public class ColorItem extends FrameLayout {

    /**
     * Inflated from the color_item layout in initView, and null before that runs.
     */
    private ImageView checkmark;
    private boolean checked = false;
    /**
     * A value of 0 means no outline. Only updateColor sets it.
     */
    private int strokeWidth = 0;

    /**
     * Stays at 0 for the two framework constructors until updateColor is called.
     */
    @ColorInt private int color;

    public ColorItem(Context context) {
        super(context);
        initView();
    }

    public ColorItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Sets color and checked before initView so the first drawables and tint use them. The later
     * setChecked sees no change and so shows the checkmark without animating.
     */
    public ColorItem(Context context, @ColorInt int color, boolean shouldShowCheckmark) {
        super(context);
        this.color = color;
        this.checked = shouldShowCheckmark;
        initView();

        setChecked(checked);
    }

    /**
     * On Lollipop and later, only the mask's oval shape and opacity limit the ripple, so its black
     * fill never shows. Older versions fall back to a pressed-state circle drawn at alpha 80 of
     * 255 that fades in and out over 250 ms.
     */
    private Drawable createRippleDrawable() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable mask = new GradientDrawable();
            mask.setShape(GradientDrawable.OVAL);
            mask.setColor(Color.BLACK);

            return new RippleDrawable(ColorStateList.valueOf(ColorUtil.getRippleColor(color)), null, mask);
        } else {
            StateListDrawable states = new StateListDrawable();
            states.setAlpha(80);
            states.setEnterFadeDuration(250);
            states.setExitFadeDuration(250);

            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(ColorUtil.getRippleColor(color));
            states.addState(new int[] { android.R.attr.state_pressed }, circle);
            // The empty state set matches every state, so it has to come after the pressed entry,
            // since the first matching entry wins.
            states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            return states;
        }
    }

    private Drawable createCircleDrawable() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);

        // The outline contrasts with the fill, white on dark colors and black on light ones.
        if(strokeWidth != 0) {
            circle.setStroke(strokeWidth, ColorUtil.isColorDark(color) ? Color.WHITE : Color.BLACK);
        }

        circle.setColor(color);
        return circle;
    }

    private void initView() {
        applyBackground();

        LayoutInflater.from(getContext()).inflate(R.layout.color_item, this, true);
        checkmark = findViewById(R.id.selected_checkmark);
        checkmark.setColorFilter(ColorUtil.isColorDark(color)  ? Color.WHITE : Color.BLACK);
    }

    private void updateCheckmark() {
        checkmark.setVisibility(checked ? VISIBLE : INVISIBLE);
        // Resets alpha and scale to 1 because an earlier uncheck animation leaves them at 0, which
        // would keep a visible checkmark invisible.
        setItemCheckmarkAttributes(1.0f);
    }

    private void applyBackground() {
        setForeground(createRippleDrawable());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(createCircleDrawable());
        } else {
            setBackground(createCircleDrawable());
        }
    }

    private void setItemCheckmarkAttributes(float value) {
        checkmark.setAlpha(value);
        checkmark.setScaleX(value);
        checkmark.setScaleY(value);
    }

    /**
     * Updates the contents of the {@link ColorItem}.
     *
     * @param color       The new color to set.
     * @param strokeWidth The width of the stroke of the ColorItem.
     */
    public void updateColor(@ColorInt int color, int strokeWidth) {
        this.color = color;
        this.strokeWidth = strokeWidth;

        // Both drawables capture the color when they are created, so they must be rebuilt for the
        // new color and stroke to show.
        applyBackground();
        checkmark.setColorFilter(ColorUtil.isColorDark(color) ? Color.WHITE : Color.BLACK);
    }

    /**
     * Toggles the selected state of the {@link ColorItem}.
     *
     * @param checked If true, shows the check mark. Otherwise hides it.
     */
    public void setChecked(boolean checked) {
        boolean wasChecked = this.checked;
        this.checked = checked;

        // Checking animates the mark from 0 to full size and opacity over 250 ms, and the end
        // listener pins the final values at 1.
        if(!wasChecked && this.checked) {
            setItemCheckmarkAttributes(0);
            checkmark.setVisibility(VISIBLE);
            checkmark.animate()
                    .alpha(1)
                    .scaleX(1)
                    .scaleY(1)
                    .setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setItemCheckmarkAttributes(1);
                        }
                    }).start();
        } else if(wasChecked && !this.checked) {
            // Unchecking first forces the mark visible at full size, then shrinks it to 0 and
            // hides it when the animation ends.
            checkmark.setVisibility(VISIBLE);
            setItemCheckmarkAttributes(1);
            checkmark.animate()
                    .alpha(0)
                    .scaleX(0)
                    .scaleY(0)
                    .setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            checkmark.setVisibility(INVISIBLE);
                            setItemCheckmarkAttributes(0);
                        }
                    }).start();
        } else {
            // With no change in state, it only syncs visibility without animating, as in the
            // three-argument constructor.
            updateCheckmark();
        }
    }
}
