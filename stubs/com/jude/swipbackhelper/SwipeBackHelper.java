// Stand-in for com.jude.swipbackhelper (not served by any registry): swipe-to-close of an activity.
// onCreate makes a page for the activity, onPostCreate wraps the window's decor content in a
// SwipeBackLayout, getCurrentPage hands out the page to configure, onDestroy drops it.
package com.jude.swipbackhelper;

import android.app.Activity;

import java.util.ArrayList;

public class SwipeBackHelper {

    private static final ArrayList<SwipeBackPage> pages = new ArrayList<>();

    public static void onCreate(Activity activity) {
        SwipeBackPage page = findPage(activity);
        if (page == null) {
            pages.add(new SwipeBackPage(activity));
        }
    }

    public static void onPostCreate(Activity activity) {
        getCurrentPage(activity).onPostCreate();
    }

    public static void onDestroy(Activity activity) {
        SwipeBackPage page = findPage(activity);
        if (page != null) {
            pages.remove(page);
        }
    }

    public static SwipeBackPage getCurrentPage(Activity activity) {
        SwipeBackPage page = findPage(activity);
        if (page == null) {
            throw new RuntimeException("You Should call SwipeBackHelper.onCreate(activity) first");
        }
        return page;
    }

    private static SwipeBackPage findPage(Activity activity) {
        for (SwipeBackPage page : pages) {
            if (page.activity == activity) {
                return page;
            }
        }
        return null;
    }
}
