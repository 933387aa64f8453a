/*
 * Holds a widget theme in its own private SharedPreferences file: a toolbar title flag and eight
 * colors. Getters fall back to a fixed default when a key is unset. Color setters skip null and
 * save through a fresh editor with apply. The eight color keys and their defaults match eight of
 * the day theme's twelve. There is no method that gathers them into an array, so each color is
 * read through its own getter.
 */
package com.gartevia.studios.swipeforfacebook.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class WidgetThemePrefs {
    /*
   *   Get SharedPreferences
    */

    public static SharedPreferences getPrefs(Context context) {
        // A file separate from the day, night and user preference files, so equal key names here
        // hold independent values.
        return context.getSharedPreferences("com.gartevia.studios.swipeforfacebook.themewidgetprefs", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor (Context context){
        // Returns a new editor per call, so each setter saves only its own key.
        return getPrefs(context).edit();
    }



    /*
    *   Toolbar title centered or start?
    */
    public static void setToolbarTitleCentered(Context context, Boolean isToolbarTitleCentered){
        // The Boolean is unboxed for putBoolean, so null throws NullPointerException. This value
        // is independent of the flag with the same key in UserPrefs.
        getEditor(context).putBoolean("toolbarTitleCentered",isToolbarTitleCentered).apply();
    }
    public static Boolean getToolbarTitleCentered(Context context){
        // Returns true when nothing is saved, the same default as the flag in UserPrefs.
        return getPrefs(context).getBoolean("toolbarTitleCentered",true);
    }







    /*
        *
        *   PRIMARY COLOR
        *   DEFAULT #ffffff
         */
    public static void setPrimaryColor(Context context, String color) {
            // A null color is ignored and the earlier value or the default stays. Empty or
            // malformed strings are stored unchecked.
            if (color != null) {
                getEditor(context).putString("primaryColor", color).apply();
            }
        }

    public static String getPrimaryColor (Context context){
            // Falls back to "#ffffff", the same as the day theme's primary default.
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
        // The active tab default "#3578e5" equals the accent default, while the inactive tab
        // default is "#424242".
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
        // With nothing saved, this returns "#ffffff", matching the day theme's content background
        // default.
        return getPrefs(context).getString("contentBgColor", "#ffffff");
    }
}
