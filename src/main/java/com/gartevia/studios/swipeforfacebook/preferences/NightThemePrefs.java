/*
 * Stores the night theme's twelve colors as strings in a private SharedPreferences file. It uses
 * the same keys and the same read-with-default pattern as the day theme, but its defaults are
 * mostly dark. Getters fall back to a fixed value when a key is unset. Setters skip null and save
 * through a fresh editor with apply. getColors gathers all twelve into an array in the same order
 * as the day theme's array.
 */
package com.gartevia.studios.swipeforfacebook.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class NightThemePrefs {

    /*
    *   Get SharedPreferences
     */

    public static SharedPreferences getPrefs(Context context) {
        // This file is separate from the day theme file, so storing a night color never changes
        // the day value under the same key.
        return context.getSharedPreferences("com.gartevia.studios.swipeforfacebook.themenightprefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new editor per call, and each setter saves only its own key.
     */
    public static SharedPreferences.Editor getEditor (Context context){
        return getPrefs(context).edit();
    }


    /*
    *
    *   PRIMARY COLOR
    *   DEFAULT #111111
     */

    public static void setPrimaryColor (Context context, String color){
        // A null color is ignored and the earlier value or the default stays. Any other string,
        // including an empty one, is stored unchecked.
        if (color != null) {
            getEditor(context).putString("primaryColor", color).apply();
        }
    }
    public static String getPrimaryColor(Context context) {
        // Returns the saved string, or "#111111" when nothing has been saved under this key yet.
        return getPrefs(context).getString("primaryColor", "#111111");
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
        // The day and night themes fall back to the same accent, "#3578e5", so an unset accent
        // looks the same in both.
        return getPrefs(context).getString("accentColor", "#3578e5");
    }

    /*
    *
    *   TOOLBAR TEXT AND ICONS COLOR
    *   DEFAULT #ffffff
     */

    public static void setToolbarIconsTextColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("toolbarIconsTextColor", color).apply();
        }
    }
    public static String getToolbarIconsTextColor(Context context) {
        return getPrefs(context).getString("toolbarIconsTextColor", "#ffffff");
    }



    /*
    *
    *   TAB BACKGROUND COLOR
    *   DEFAULT #111111
     */

    public static void setTabBackgroundColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("tabBackgroundColor", color).apply();
        }
    }
    public static String getTabBackgroundColor(Context context) {
        return getPrefs(context).getString("tabBackgroundColor", "#111111");
    }



    /*
    *
    *   TAB ICONS AND TEXT COLOR
    *   DEFAULT #9197a3
     */

    public static void setTabIconsTextColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("tabIconsTextColor", color).apply();
        }
    }
    public static String getTabIconsTextColor(Context context) {
        // With no stored values, the inactive tab default "#9197a3" differs from the active
        // default "#ffffff", so the selected tab stands out.
        return getPrefs(context).getString("tabIconsTextColor", "#9197a3");
    }



    /*
    *
    *   TAB ICONS AND TEXT COLOR ACTIVE
    *   DEFAULT #ffffff
     */

    public static void setTabIconsTextColorActive (Context context, String color){
        if (color != null) {
            getEditor(context).putString("tabIconsTextColorActive", color).apply();
        }
    }
    public static String getTabIconsTextColorActive(Context context) {
        return getPrefs(context).getString("tabIconsTextColorActive", "#ffffff");
    }




    /*
    *
    *   TEXT COLOR
    *   DEFAULT #ffffff
     */

    public static void setTextColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("textColor", color).apply();
        }
    }
    public static String getTextColor(Context context) {
        return getPrefs(context).getString("textColor", "#ffffff");
    }



    /*
    *
    *   CONTENT BACKGROUND COLOR
    *   DEFAULT #303030
     */

    public static void setContentBgColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("contentBgColor", color).apply();
        }
    }
    public static String getContentBgColor(Context context) {
        // The default content background "#303030" is lighter than the page default "#212121".
        // This mirrors the day theme, where content "#ffffff" sits above page "#f5f5f5".
        return getPrefs(context).getString("contentBgColor", "#303030");
    }



    /*
    *
    *   PAGE BACKGROUND COLOR
    *   DEFAULT #212121
   */

    public static void setPageBgColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("pageBgColor", color).apply();
        }
    }
    public static String getPageBgColor(Context context) {
        return getPrefs(context).getString("pageBgColor", "#212121");
    }



    /*
    *
    *   STATUS BAR BACKGROUND COLOR
    *   DEFAULT #111111
    */

    public static void setStatusBarBgColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("statusBarBgColor", color).apply();
        }
    }
    public static String getStatusBarBgColor(Context context) {
        return getPrefs(context).getString("statusBarBgColor", "#111111");
    }



    /*
    *
    *   NAVBAR BACKGROUND COLOR
    *   DEFAULT #111111
    */

    public static void setNavbarBgColor (Context context, String color){
        if (color != null) {
            getEditor(context).putString("navbarBgColor", color).apply();
        }
    }
    public static String getNavbarBgColor(Context context) {
        return getPrefs(context).getString("navbarBgColor", "#111111");
    }



    /*
    *
    *   CONTENT BACKGROUND HIGHLIGHTED COLOR
    *   DEFAULT #303742
    */

    public static void setContentBgColorHighlighted (Context context, String color){
        if (color != null) {
            getEditor(context).putString("contentBgColorHighlighted", color).apply();
        }
    }
    public static String getContentBgColorHighlighted(Context context) {
        return getPrefs(context).getString("contentBgColorHighlighted", "#303742");
    }




    /**
     * The order here matches DayThemePrefs.getColors, so an index has the same role in either
     * array. By default, index 4 (active tab) is "#ffffff" and index 5 (inactive tab) is
     * "#9197a3". Reordering one array without the other would mismatch callers that index both.
     */
    public static String[] getColors (Context context){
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
                getContentBgColorHighlighted(context)
        };
    }
}
