/*
 * Keeps the app's user settings in a private SharedPreferences file: ten on/off flags and one
 * integer. Each value is read through getPrefs with a fixed default and written through a fresh
 * editor from getEditor. Most setters save with apply, which writes the file in the background.
 * The peek and close-confirmation setters use commit, which writes synchronously on the calling
 * thread before returning. Getters return boxed Booleans that are never null, because getBoolean
 * always yields the stored value or the default.
 */
package com.gartevia.studios.swipeforfacebook.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPrefs {

    public static SharedPreferences getPrefs(Context context) {
        // A separate file from the theme preference files. Flags stored here never collide with
        // their keys.
        return context.getSharedPreferences("com.gartevia.studios.swipeforfacebook.userprefs", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor (Context context){
        return getPrefs(context).edit();
    }



    /*
    *   Show splash screen when opening the app?
    *   DEFAULT: true
     */
    public static void setSplashScreenEnabled (Context context, Boolean isSplashScreenEnabled){
        // The Boolean is unboxed for putBoolean, so passing null throws NullPointerException. The
        // theme color setters skip null instead.
        getEditor(context).putBoolean("isSplashScreenEnabled",isSplashScreenEnabled).apply();
    }
    public static Boolean getSplashScreenEnabled (Context context){
        return getPrefs(context).getBoolean("isSplashScreenEnabled",true);
    }



    /*
    *   Toolbar title centered or start?
    */
    public static void setToolbarTitleCentered(Context context, Boolean isToolbarTitleCentered){
        getEditor(context).putBoolean("toolbarTitleCentered",isToolbarTitleCentered).apply();
    }
    public static Boolean getToolbarTitleCentered(Context context){
        // The key "toolbarTitleCentered" is also used by WidgetThemePrefs, but it lives in a
        // different file, so the two values change independently.
        return getPrefs(context).getBoolean("toolbarTitleCentered",true);
    }



    /*
    *   Use cards layout?
    *   DEFAULT: true
    */
    public static void setUseCardsLayout(Context context, Boolean useCards){
        getEditor(context).putBoolean("useCardsLayout",useCards).apply();
    }
    public static Boolean getUseCardsLayout(Context context){
        return getPrefs(context).getBoolean("useCardsLayout",true);
    }




    /*
    *   Enable swiping between tabs?
    *   DEFAULT: true
    */
    public static void setSwipeTabsEnabled (Context context, Boolean isSwipeTabsEnabled){
        getEditor(context).putBoolean("isSwipeTabsEnabled",isSwipeTabsEnabled).apply();
    }
    public static Boolean getSwipeTabsEnabled (Context context){
        return getPrefs(context).getBoolean("isSwipeTabsEnabled",true);
    }



    /*
    *   Enable peek?
    *   DEFAULT: true
    */
    public static void setPeekEnabled (Context context, Boolean isPeekEnabled){
        // commit blocks until the file is written and returns whether the write succeeded. That
        // result is discarded here, so a failed write goes unnoticed by the caller.
        getEditor(context).putBoolean("isPeekEnabled",isPeekEnabled).commit();
    }
    public static Boolean getPeekEnabled (Context context){
        return getPrefs(context).getBoolean("isPeekEnabled",true);
    }



    /*
    *   Ask for confirmation before closing?
    *   DEFAULT: false
     */
    public static void setConfirmCloseEnabled (Context context, Boolean isConfirmCloseEnabled){
        getEditor(context).putBoolean("isConfirmCloseEnabled",isConfirmCloseEnabled).commit();
    }
    public static Boolean getConfirmCloseEnabled (Context context){
        // This is the only flag in this file that defaults to false. Close confirmation stays off
        // until it is explicitly saved as true.
        return getPrefs(context).getBoolean("isConfirmCloseEnabled",false);
    }



    /*
    *   Show fab layout?
     */
    public static void setFabEnabled (Context context, Boolean isFabEnabled){
        getEditor(context).putBoolean("isFabEnabled",isFabEnabled).apply();
    }
    public static Boolean getFabEnabled (Context context){
        return getPrefs(context).getBoolean("isFabEnabled",true);
    }



    /*
    *   Collapse toolbar?
    *   DEFAULT: true
     */
    public static void setCollapseToolbarEnabled (Context context, Boolean isCollapseToolbarEnabled){
        getEditor(context).putBoolean("isCollapseToolbarEnabled",isCollapseToolbarEnabled).apply();
    }
    public static Boolean getCollapseToolbarEnabled (Context context){
        return getPrefs(context).getBoolean("isCollapseToolbarEnabled",true);
    }


    /*
    *   Action menu type
    *   DEFAULT: 1
     */

    public static int getActionMenuType (Context context){
        // Returns 1 when nothing is stored. No range is enforced, so any int passed to
        // setActionMenuType comes back unchanged.
        return getPrefs(context).getInt("actionMenuType",1);
    }
    public static void setActionMenuType (Context context, int value) {
        // Saved with apply, so a read right after this call already returns the new value even
        // before the file write finishes.
        getEditor(context).putInt("actionMenuType",value).apply();
    }






    /*
    *   Show text in the tabs?
    */
    public static void setTabsTextEnabled(Context context, Boolean isTabsTextEnabled){
        getEditor(context).putBoolean("isTabsTextEnabled",isTabsTextEnabled).apply();
    }
    public static Boolean getTabsTextEnabled (Context context){
        return getPrefs(context).getBoolean("isTabsTextEnabled",true);
    }



    /*
    *   Show tabs at the bottom or top?
    */
    public static void setTabsBottom (Context context, Boolean isTabsOnBottom){
        getEditor(context).putBoolean("isTabsBottom",isTabsOnBottom).apply();
    }
    public static Boolean getTabsBottom (Context context){
        // With nothing saved, this returns true, the same as every other flag here except the
        // close confirmation.
        return getPrefs(context).getBoolean("isTabsBottom",true);
    }


}
