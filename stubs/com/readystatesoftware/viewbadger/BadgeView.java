// Stand-in for com.readystatesoftware.viewbadger.BadgeView (android-viewbadger, never published to a
// registry): a TextView badge placed over the top-right corner of a target view. The target is
// wrapped in a FrameLayout at its place in its parent, with the badge (hidden until show()) on top.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    private static final int DEFAULT_MARGIN_DIP = 5;
    private static final int DEFAULT_LR_PADDING_DIP = 5;
    private static final int DEFAULT_CORNER_RADIUS_DIP = 8;
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

    private int badgeColor = DEFAULT_BADGE_COLOR;
    private boolean isShown;

    public BadgeView(Context context, View target) {
        super(context, null, android.R.attr.textViewStyle);
        setTypeface(Typeface.DEFAULT_BOLD);
        int padding = dipToPixels(DEFAULT_LR_PADDING_DIP);
        setPadding(padding, 0, padding, 0);
        setTextColor(Color.WHITE);
        if (target != null) {
            applyTo(target);
        } else {
            show();
        }
    }

    private void applyTo(View target) {
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        ViewGroup group = (ViewGroup) target.getParent();
        FrameLayout container = new FrameLayout(getContext());
        int index = group.indexOfChild(target);
        group.removeView(target);
        group.addView(container, index, lp);
        container.addView(target);
        setVisibility(View.GONE);
        container.addView(this);
        group.invalidate();
    }

    public void show() {
        // Here show() always replaces the background with the rounded default, so a background set
        // on the badge beforehand is lost, unlike the library, which uses the default only when no
        // background is set.
        setBackground(defaultBackground());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The badge always sits top-right with a fixed 5dip margin here, while the library lets
        // setBadgePosition and setBadgeMargin choose these.
        lp.gravity = Gravity.END | Gravity.TOP;
        int margin = dipToPixels(DEFAULT_MARGIN_DIP);
        lp.setMargins(0, margin, margin, 0);
        setLayoutParams(lp);
        setVisibility(View.VISIBLE);
        isShown = true;
    }

    public void hide() {
        setVisibility(View.GONE);
        isShown = false;
    }

    /** Whether the badge was last shown (not whether the window shows it). */
    @Override
    public boolean isShown() {
        return isShown;
    }

    public void setBadgeBackgroundColor(int badgeColor) {
        this.badgeColor = badgeColor;
        if (isShown) {
            setBackground(defaultBackground());
        }
    }

    private ShapeDrawable defaultBackground() {
        float r = dipToPixels(DEFAULT_CORNER_RADIUS_DIP);
        float[] outerR = new float[]{r, r, r, r, r, r, r, r};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        drawable.getPaint().setColor(badgeColor);
        return drawable;
    }

    private int dipToPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }
}
