/*
 * Turns widget theme preferences, stored as color strings, into color ints. Most getters parse one
 * preference with Color.parseColor, a few delegate to another getter, and getBlendedColor mixes
 * the primary and secondary results.
 */
package com.gartevia.studios.swipeforfacebook.util;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.gartevia.studios.swipeforfacebook.preferences.WidgetThemePrefs;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.thebluealliance.spectrum.internal.ColorUtil;

public class ThemeColors {

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string, so every getter that
     * parses a preference needs a valid "#RRGGBB" or "#AARRGGBB" value.
     */
    public static int getPrimaryColor(Context c) {
        return Color.parseColor(WidgetThemePrefs.getAccentColor(c));
    }

    public static int getSecondaryColor(Context c) {
        return Color.parseColor(WidgetThemePrefs.getContentBgColor(c));
    }

    public static int getDefaultColor(Context c) {
        return getSecondaryColor(c);
    }

    /**
     * blendARGB weights the second color by the ratio. With a transparent background and an opaque
     * primary, the alpha is 255 × 0.35 + 0 × 0.65 = 89.25, which truncates to 89, leaving the
     * color partly see-through.
     */
    public static int getBlendedColor(Context c) {
        // A transparent background takes a smaller share of the blend
        if (WidgetThemePrefs.getContentBgColor(c).equals("#00000000")) {
            return ColorUtils.blendARGB(getPrimaryColor(c), getSecondaryColor(c), 0.65f);
        }
        return ColorUtils.blendARGB(getPrimaryColor(c), getSecondaryColor(c), 0.9f);
    }

    public static int getAccentColor(Context c) {
        return Color.parseColor(WidgetThemePrefs.getPrimaryColor(c));
    }

    public static int getToolbarColor(Context c) {
        return Color.parseColor(WidgetThemePrefs.getToolbarIconsTextColor(c));
    }

    public static int getCardColor(Context c) {
        return Color.parseColor(WidgetThemePrefs.getTabBackgroundColor(c));
    }

    public static int getDividerColor(Context c) {
        return Color.parseColor(WidgetThemePrefs.getTabIconsTextColor(c));
    }

    public static int getSurfaceColor(Context c) {
        return Color.parseColor(WidgetThemePrefs.getTabIconsTextColorActive(c));
    }

    public static int getStatusBarColor(Context c) {
        return getPrimaryColor(c);
    }

    public static int getPopupColor(Context c) {
        return Color.parseColor(WidgetThemePrefs.getTextColor(c));
    }

    /**
     * Picks a fixed resource color from the darkness of the text color, not from the parsed text
     * color itself.
     */
    public static int getContrastTextColor(Context c) {
        if (ColorUtil.isColorDark(Color.parseColor(WidgetThemePrefs.getTextColor(c))))
            return ContextCompat.getColor(c, R.color.MEDIUM_GRAY);
        else
            return ContextCompat.getColor(c, R.color.DARKER_WHITE);
    }

    public static int getTintColor(Context c) {
        return Color.parseColor(WidgetThemePrefs.getToolbarIconsTextColor(c));
    }
}
