/*
 * Maps the widget theme index stored in WidgetPrefs to color ints for each part of the widgets.
 * Every getter reads the index through getTheme, starts from a default resource color and
 * overrides it only for the indexes its switch lists, so an index a getter leaves out, or any
 * value outside 0 to 12, gets that getter's default. Each getter covers a different subset of
 * indexes, so changing one theme can mean editing several switches.
 */
package com.gartevia.studios.swipeforfacebookpro.widgetutils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.gartevia.studios.swipeforfacebookpro.R;

public class WidgetCustomizer {
    public static int theme;

    /**
     * Theme 0 and the widget themes 11 and 12 all resolve to colorPrimary, the same as the
     * default, so only 1 to 10 change the result; for example, theme 7 gives twitterCyanPrimary.
     */
    public static int getColorPrimary(Context context){
        // The default is looked up even when a case replaces it, and it stands for any index the
        // switch does not list.
        int color = ContextCompat.getColor(context, R.color.colorPrimary);
        switch (getTheme(context)) {
            case 0: color = ContextCompat.getColor(context,R.color.colorPrimary);break;
            //agnostic
            case 1: color = ContextCompat.getColor(context,R.color.colorGrayDark);break;
            case 2: color = ContextCompat.getColor(context,R.color.colorBlack);break;
            //client themes
            case 3: color = ContextCompat.getColor(context,R.color.youtubeRedPrimary);break;
            case 4: color = ContextCompat.getColor(context,R.color.whatsappGreenPrimary);break;
            case 5: color = ContextCompat.getColor(context,R.color.lineLimePrimary);break;
            case 6: color = ContextCompat.getColor(context,R.color.keepYellowPrimary);break;
            case 7: color = ContextCompat.getColor(context,R.color.twitterCyanPrimary);break;
            case 8: color = ContextCompat.getColor(context,R.color.viberPurplePrimary);break;
            case 9: color = ContextCompat.getColor(context,R.color.redditSlatePrimary);break;
            case 10: color = ContextCompat.getColor(context,R.color.pinkRibbonPrimary);break;
            //widget themes
            case 11: color = ContextCompat.getColor(context,R.color.colorPrimary);break;
            case 12: color = ContextCompat.getColor(context,R.color.colorPrimary);break;

        }
        return color;
    }

    /**
     * Has no case for 11 or 12, so the widget themes get colorPrimaryDark, while 1 and 2 both map
     * to black.
     */
    public static int getColorPrimaryDark(Context context) {
        int color = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        switch (getTheme(context)) {
            case 0: color = ContextCompat.getColor(context,R.color.colorPrimaryDark);break;
            //agnostic
            case 1: color = ContextCompat.getColor(context,R.color.colorBlack);break;
            case 2: color = ContextCompat.getColor(context,R.color.colorBlack);break;
            //client themes
            case 3: color = ContextCompat.getColor(context,R.color.youtubeRedPrimaryDark);break;
            case 4: color = ContextCompat.getColor(context,R.color.whatsappGreenPrimaryDark);break;
            case 5: color = ContextCompat.getColor(context,R.color.lineLimePrimaryDark);break;
            case 6: color = ContextCompat.getColor(context,R.color.keepYellowPrimaryDark);break;
            case 7: color = ContextCompat.getColor(context,R.color.twitterCyanPrimaryDark);break;
            case 8: color = ContextCompat.getColor(context,R.color.viberPurplePrimaryDark);break;
            case 9: color = ContextCompat.getColor(context,R.color.redditSlatePrimaryDark);break;
            case 10: color = ContextCompat.getColor(context,R.color.pinkRibbonPrimaryDark);break;
        }
        return color;
    }

    /**
     * The default and themes 0 to 2 use colorPrimaryDark rather than an accent resource; client
     * themes 3, 5, 7 and 10 reuse their primary color, while 4, 6, 8 and 9 have a separate accent.
     */
    public static int getColorAccent(Context context) {
        int color =  ContextCompat.getColor(context, R.color.colorPrimaryDark);
        switch (getTheme(context)) {
            case 0: color = ContextCompat.getColor(context,R.color.colorPrimaryDark); break;
            //agnostic
            case 1: color = ContextCompat.getColor(context,R.color.colorPrimaryDark); break;
            case 2: color = ContextCompat.getColor(context,R.color.colorPrimaryDark); break;
            //client themes
            case 3: color = ContextCompat.getColor(context,R.color.youtubeRedPrimary); break;
            case 4: color = ContextCompat.getColor(context,R.color.whatsappGreenAccent); break;
            case 5: color = ContextCompat.getColor(context,R.color.lineLimePrimary); break;
            case 6: color = ContextCompat.getColor(context,R.color.keepYellowAccent); break;
            case 7: color = ContextCompat.getColor(context,R.color.twitterCyanPrimary); break;
            case 8: color = ContextCompat.getColor(context,R.color.viberPurpleAccent); break;
            case 9: color = ContextCompat.getColor(context,R.color.redditSlateAccent); break;
            case 10: color = ContextCompat.getColor(context,R.color.pinkRibbonPrimary); break;
        }
        return color;
    }

    /**
     * Only themes 1, 2, 11 and 12 differ from colorFbBg; client themes 3 to 10 keep it, so theme
     * 6, for example, gives colorFbBg.
     */
    public static int getColorBg(Context context) {
        int color = ContextCompat.getColor(context, R.color.colorFbBg);
        switch (getTheme(context)) {
            case 0: color = ContextCompat.getColor(context,R.color.colorFbBg); break;
            //agnostic
            case 1: color = ContextCompat.getColor(context,R.color.colorGrayMed); break;
            case 2: color = ContextCompat.getColor(context,R.color.colorBlack); break;

            //widgets
            case 11: color = ContextCompat.getColor(context,R.color.colorTransparent); break;
            case 12: color = ContextCompat.getColor(context,R.color.colorTransparent); break;
        }
        return color;
    }

    /**
     * Read rows are white by default and transparent under 11 and 12; client themes 3 to 10 keep
     * white.
     */
    public static int getColorItemRead(Context context) {
        int color = ContextCompat.getColor(context, R.color.colorWhite);
        switch (getTheme(context)) {
            case 0: color = ContextCompat.getColor(context,R.color.colorWhite); break;
            //agnostic
            case 1: color = ContextCompat.getColor(context,R.color.colorGrayMed); break;
            case 2: color = ContextCompat.getColor(context,R.color.colorBlack); break;

            //widgets
            case 11: color = ContextCompat.getColor(context,R.color.colorTransparent); break;
            case 12: color = ContextCompat.getColor(context,R.color.colorTransparent); break;
        }
        return color;
    }

    /**
     * Every index from 0 to 12 has its own case here, so only values outside that range fall back
     * to colorFbItemUnread, which case 0 also returns.
     */
    public static int getColorItemUnread(Context context) {
        int color = ContextCompat.getColor(context, R.color.colorFbItemUnread);
        switch (getTheme(context)) {
            case 0: color = ContextCompat.getColor(context,R.color.colorFbItemUnread);break;
            //agnostic
            case 1: color = ContextCompat.getColor(context,R.color.colorFbItemUnreadDark);break;
            case 2: color = ContextCompat.getColor(context,R.color.colorFbItemUnreadDark);break;
            //client themes
            case 3: color = ContextCompat.getColor(context,R.color.youtubeRedItemUnread);break;
            case 4: color = ContextCompat.getColor(context,R.color.whatsappGreenItemUnread);break;
            case 5: color = ContextCompat.getColor(context,R.color.lineLimeItemUnread);break;
            case 6: color = ContextCompat.getColor(context,R.color.keepYellowItemUnread);break;
            case 7: color = ContextCompat.getColor(context,R.color.twitterCyanItemUnread);break;
            case 8: color = ContextCompat.getColor(context,R.color.viberPurpleItemUnread);break;
            case 9: color = ContextCompat.getColor(context,R.color.redditSlateItemUnread);break;
            case 10: color = ContextCompat.getColor(context,R.color.pinkRibbonItemUnread);break;
            //widgets
            case 11: color = ContextCompat.getColor(context,R.color.colorSemiBlue);break;
            case 12: color = ContextCompat.getColor(context,R.color.colorSemiBlue);break;
        }
        return color;
    }

    /**
     * Theme 11 switches to white text, but 12 is not listed and keeps black, so a title under
     * theme 12 is colorBlack, as under client themes 3 to 10.
     */
    public static int getColorTextPrimary(Context context) {
        int color = ContextCompat.getColor(context, R.color.colorBlack);
        switch (getTheme(context)) {
            case 0: color = ContextCompat.getColor(context,R.color.colorBlack); break;
            case 1: color = ContextCompat.getColor(context,R.color.colorWhite); break;
            case 2: color = ContextCompat.getColor(context,R.color.colorWhite); break;
            //widgets
            case 11: color = ContextCompat.getColor(context,R.color.colorWhite); break;
        }
        return color;
    }

    /**
     * Themes 1 to 10 are not listed and keep colorGray.
     */
    public static int getColorTextSecondary(Context context) {
        int color = ContextCompat.getColor(context, R.color.colorGray);
        switch (getTheme(context)) {
            case 0: color = ContextCompat.getColor(context,R.color.colorGray); break;
            //widgets
            case 11: color = ContextCompat.getColor(context,R.color.colorWhiteDark); break;
            case 12: color = ContextCompat.getColor(context,R.color.colorGrayMed); break;
        }
        return color;
    }

    /**
     * Starts from getColorPrimaryDark, which reads the theme again, so the default follows each
     * palette; for example, theme 3 gives youtubeRedPrimaryDark, while 1 and 2 switch to gray.
     */
    public static int getColorTextAccent(Context context) {
        int color = getColorPrimaryDark(context);
        switch (getTheme(context)) {
            case 0: color = getColorPrimaryDark(context); break;
            case 1: color = ContextCompat.getColor(context,R.color.colorGray); break;
            case 2: color = ContextCompat.getColor(context,R.color.colorGray); break;
            //widgets
            case 11: color = ContextCompat.getColor(context,R.color.colorWhiteDark); break;
            case 12: color = ContextCompat.getColor(context,R.color.colorGrayMed); break;
        }
        return color;
    }

    /**
     * Built on getColorPrimary, so every theme except 11 and 12 uses its primary color for the
     * toolbar; those two widget themes make it transparent.
     */
    public static int getColorToolbar(Context context) {
        int color = getColorPrimary(context);
        switch (getTheme(context)) {
            //widgets
            case 11: color = ContextCompat.getColor(context,R.color.colorTransparent); break;
            case 12: color = ContextCompat.getColor(context,R.color.colorTransparent); break;
        }
        return color;
    }

    /**
     * Only theme 12 turns toolbar text black; every other index keeps white.
     */
    public static int getColorToolbarText(Context context) {
        int color = ContextCompat.getColor(context, R.color.colorWhite);
        switch (getTheme(context)) {
            //widgets
            case 12: color = ContextCompat.getColor(context,R.color.colorBlack); break;
        }
        return color;
    }



    /**
     * Follows the same rule as the toolbar text: black under theme 12, white otherwise.
     */
    public static int getColorRefresh(Context context) {
        int color = ContextCompat.getColor(context, R.color.colorWhite);
        switch (getTheme(context)) {
            //widgets
            case 12: color = ContextCompat.getColor(context,R.color.colorBlack); break;
        }
        return color;
    }

    /**
     * Case 0 leaves the white default unchanged; only 11 and 12 become transparent.
     */
    public static int getColorTabHolder(Context context) {
        int color = ContextCompat.getColor(context, R.color.colorWhite);
        switch (getTheme(context)) {
            case 0: break;
            //widgets
            case 11: color = ContextCompat.getColor(context,R.color.colorTransparent); break;
            case 12: color = ContextCompat.getColor(context,R.color.colorTransparent); break;
        }
        return color;
    }


    /**
     * Reads the stored preference on every call with no caching, so each getter reflects a theme
     * change at once.
     */
    public static int getTheme(Context context){
        return WidgetPrefs.getWidgetTheme(context);
    }


}
