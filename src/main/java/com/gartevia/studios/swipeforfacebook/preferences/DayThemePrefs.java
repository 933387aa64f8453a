/*
 * Stores the day theme's twelve colors as strings in a private SharedPreferences file, one key per
 * color, with a fixed fallback for any key that has never been written. Every getter and setter
 * opens the file through getPrefs. Each setter writes through a fresh editor from getEditor and
 * saves with apply. getColors reads all twelve into one array, and callers index into it by
 * position. Colors are stored exactly as given and are never parsed or checked here.
 */
package com.gartevia.studios.swipeforfacebook.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class DayThemePrefs {

    /*
    *   Get SharedPreferences
     */

    public static SharedPreferences getPrefs(Context context) {
        // The file name differs from the night and widget theme files, so the same key names used
        // there hold separate values.
        return context.getSharedPreferences("com.gartevia.studios.swipeforfacebook.themedayprefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new editor on each call, so each setter's change is a separate edit saved by its
     * own apply.
     */
    public static SharedPreferences.Editor getEditor (Context context){
        return getPrefs(context).edit();
    }






    /*
    *
    *   PRIMARY COLOR
    *   DEFAULT #FFFFFF
     */

    public static void setPrimaryColor (Context context, String color){
        // A null color is ignored, so the value already stored, or the default, stays in place. An
        // empty or malformed string is not filtered and would be stored as it is.
        if (color != null) {
            // apply updates the in-memory preferences at once and writes the file in the
            // background, so a getter called right after already sees the new value.
            getEditor(context).putString("primaryColor", color).apply();
        }
    }
    public static String getPrimaryColor(Context context) {
        // Returns the stored string, or the default when this key has never been written, for
        // example "#ffffff" on a fresh install.
        return getPrefs(context).getString("primaryColor", "#ffffff");
    }

    /*
    *
    *   ACCENT COLOR
    *   DEFAULT #3578e5
     */

    public static void setAccentColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("accentColor", color).apply();
        }
    }
    public static String getAccentColor(Context context) {
        return getPrefs(context).getString("accentColor", "#3578e5");
    }

    /*
    *
    *   TOOLBAR TEXT AND ICONS COLOR
    *   DEFAULT #424242
     */

    public static void setToolbarIconsTextColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("toolbarIconsTextColor", color).apply();
        }
    }
    public static String getToolbarIconsTextColor(Context context) {
        return getPrefs(context).getString("toolbarIconsTextColor", "#424242");
    }



    /*
    *
    *   TAB BACKGROUND COLOR
    *   DEFAULT #ffffff
     */

    public static void setTabBackgroundColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("tabBackgroundColor", color).apply();
        }
    }
    public static String getTabBackgroundColor(Context context) {
        return getPrefs(context).getString("tabBackgroundColor", "#ffffff");
    }



    /*
    *
    *   TAB ICONS AND TEXT COLOR
    *   DEFAULT #424242
     */

    public static void setTabIconsTextColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("tabIconsTextColor", color).apply();
        }
    }
    public static String getTabIconsTextColor(Context context) {
        return getPrefs(context).getString("tabIconsTextColor", "#424242");
    }



    /*
    *
    *   TAB ICONS AND TEXT COLOR ACTIVE
    *   DEFAULT #3578e5
     */

    public static void setTabIconsTextColorActive (Context context, String color){
        if (color != null) {
            getEditor(context).putString("tabIconsTextColorActive", color).apply();
        }
    }
    public static String getTabIconsTextColorActive(Context context) {
        // The active tab color has its own key, separate from the inactive tab color, so the two
        // can be set to different values.
        return getPrefs(context).getString("tabIconsTextColorActive", "#3578e5");
    }








    /*
    *
    *   TEXT COLOR
    *   DEFAULT #000000
     */

    public static void setTextColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("textColor", color).apply();
        }
    }
    public static String getTextColor(Context context) {
        return getPrefs(context).getString("textColor", "#000000");
    }



    /*
    *
    *   CONTENT BACKGROUND COLOR
    *   DEFAULT #ffffff
    */

    public static void setContentBgColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("contentBgColor", color).apply();
        }
    }
    public static String getContentBgColor(Context context) {
        return getPrefs(context).getString("contentBgColor", "#ffffff");
    }



    /*
    *
    *   PAGE BACKGROUND COLOR
    *   DEFAULT #f5f5f5
    */

    public static void setPageBgColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("pageBgColor", color).apply();
        }
    }
    public static String getPageBgColor(Context context) {
        return getPrefs(context).getString("pageBgColor", "#f5f5f5");
    }



    /*
    *
    *   STATUS BAR BACKGROUND COLOR
    *   DEFAULT #ffffff
    */

    public static void setStatusBarBgColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("statusBarBgColor", color).apply();
        }
    }
    public static String getStatusBarBgColor(Context context) {
        return getPrefs(context).getString("statusBarBgColor", "#ffffff");
    }



    /*
    *
    *   NAVBAR BACKGROUND COLOR
    *   DEFAULT #ffffff
    */

    public static void setNavbarBgColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("navbarBgColor", color).apply();
        }
    }
    public static String getNavbarBgColor(Context context) {
        return getPrefs(context).getString("navbarBgColor", "#ffffff");
    }



    /*
    *
    *   CONTENT BACKGROUND HIGHLIGHTED COLOR
    *   DEFAULT #EAF1FC
    */

    public static void setContentBgColorHighlighted (Context context, String color){
        if (color != null) {
            getEditor(context).putString("contentBgColorHighlighted", color).apply();
        }
    }
    public static String getContentBgColorHighlighted(Context context) {
        // Unlike the other defaults in this file, this one is written in upper case. It is
        // returned exactly as written.
        return getPrefs(context).getString("contentBgColorHighlighted", "#EAF1FC");
    }



    /**
     * The array has a fixed order: 0 primary, 1 accent, 2 toolbar icons and text, 3 tab
     * background, 4 active tab icons and text, 5 inactive tab icons and text, 6 text, 7 content
     * background, 8 page background, 9 status bar, 10 navbar, 11 highlighted content. The active
     * tab color comes before the inactive one. Callers that index this array depend on the order,
     * so inserting or moving an entry shifts every later index.
     */
    public static String[] getColors (Context context){
        // With nothing stored, index 0 is "#ffffff", index 1 is "#3578e5" and index 8 is
        // "#f5f5f5". Each entry re-reads the preferences through its own getter.
        return new String[] {
                getPrimaryColor(context),
                getAccentColor(context),
                getToolbarIconsTextColor(context),
                getTabBackgroundColor(context),
                getTabIconsTextColorActive(context),
                getTabIconsTextColor(context),
                getTextColor(context),
                getContentBgColor(context),
                getPageBgColor(context),
                getStatusBarBgColor(context),
                getNavbarBgColor(context),
                getContentBgColorHighlighted(context),
        };
    }
}
