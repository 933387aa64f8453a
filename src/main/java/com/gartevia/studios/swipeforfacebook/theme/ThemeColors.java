/*
 * Turns the user's stored day or night theme colors into ARGB ints, choosing the night set when
 * isDarkMode is true, and derives theme styles and shaded variants from them. Each getter rereads
 * preferences and parses the string on every call, so Color.parseColor throws
 * IllegalArgumentException when a stored value is not a valid color. The style getters choose dark
 * or light from the parsed background color alone.
 */
package com.gartevia.studios.swipeforfacebook.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import com.gartevia.studios.swipeforfacebook.preferences.DayThemePrefs;
import com.gartevia.studios.swipeforfacebook.preferences.NightThemePrefs;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.thebluealliance.spectrum.internal.ColorUtil;

import static com.gartevia.studios.swipeforfacebook.debug.Helpers.isDarkMode;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ThemeColors {

    /* Base */
    public static int getPrimaryColor(Context context) {
        return Color.parseColor(isDarkMode(context) ? NightThemePrefs.getAccentColor(context) : DayThemePrefs.getAccentColor(context));
    }

    public static int getHighlightColor(Context context) {
        return Color.parseColor(isDarkMode(context) ? NightThemePrefs.getToolbarIconsTextColor(context) : DayThemePrefs.getToolbarIconsTextColor(context));
    }

    public static int getBackgroundColor(Context context) {
        return Color.parseColor(isDarkMode(context) ? NightThemePrefs.getContentBgColor(context) : DayThemePrefs.getContentBgColor(context));
    }

    public static int getDividerColor(Context context) {
        // The page background preference supplies the divider color.
        return Color.parseColor(isDarkMode(context) ? NightThemePrefs.getPageBgColor(context) : DayThemePrefs.getPageBgColor(context));
    }

    /* Text */
    public static int getTextColor(Context context) {
        // Text color comes from the PrimaryColor preference, while getIconColor uses the TextColor
        // preference.
        return Color.parseColor(isDarkMode(context) ? NightThemePrefs.getPrimaryColor(context) : DayThemePrefs.getPrimaryColor(context));
    }

    public static int getIconColor(Context context) {
        return Color.parseColor(isDarkMode(context) ? NightThemePrefs.getTextColor(context) : DayThemePrefs.getTextColor(context));
    }

    public static int getDarkTextColor(Context context) {
        return darkenSlightly(getTextColor(context));
    }

    /* Themes */
    public static int getThemeResource(Context context) {
        // Keyed on background brightness, not on isDarkMode, so a light background in night mode
        // still yields LightTheme.
        return ColorUtil.isColorDark(getBackgroundColor(context)) ? R.style.DarkTheme : R.style.LightTheme;
    }

    public static int getDialogTheme(Context context) {
        return ColorUtil.isColorDark(getBackgroundColor(context)) ? R.style.DarkDialog : R.style.LightDialog;
    }

    public static int getProgressDialogTheme(Context context) {
        return ColorUtil.isColorDark(getBackgroundColor(context)) ? R.style.DarkProgressDialog : R.style.LightProgressDialog;
    }

    /* Blending */
    public static int darkenSlightly(@ColorInt int color) {
        // Mixes 15% black into each channel and keeps alpha: opaque white 0xFFFFFFFF becomes
        // 0xFFD8D8D8 (255 × 0.85 = 216.75, truncated to 216).
        return ColorUtils.blendARGB(color, Color.BLACK, 0.15f);
    }

    public static int darkenMedium(@ColorInt int color) {
        // Color.TRANSPARENT is zero in every channel, so these blends scale alpha along with the
        // color: with ratio 0.5, opaque white becomes 0x7F7F7F7F.
        return ColorUtils.blendARGB(color, Color.TRANSPARENT, 0.4f);
    }

    public static int darkenHalf(@ColorInt int color) {
        return ColorUtils.blendARGB(color, Color.TRANSPARENT, 0.5f);
    }

    public static int darkenStrongly(@ColorInt int color) {
        return ColorUtils.blendARGB(color, Color.TRANSPARENT, 0.8f);
    }
}
