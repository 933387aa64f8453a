/*
 * Draws the notifications-only widget: one list fed by NotificationsWidgetService, a title and a
 * refresh button, recolored from the theme on every update. Its buttons send broadcasts back here
 * through createActionPendingIntent, and onReceive starts a sync, opens the notifications
 * activity, or redraws all instances through updateAllWidgets. Row taps use the main activity's
 * pending intent as their template.
 */
package com.gartevia.studios.swipeforfacebook.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.preferences.WidgetThemePrefs;
import com.gartevia.studios.swipeforfacebook.util.ActivityHelper;
import com.gartevia.studios.swipeforfacebook.util.ThemeColors;
import com.gartevia.studios.swipeforfacebookpro.R;

/**
 * Implementation of App Widget functionality. <br>
 * The Notifications only widget.
 */
public class NotificationsWidgetProvider extends AppWidgetProvider {

    /**
     * Collects the IDs of this provider's instances only and redraws them; with no instances the
     * loop in onUpdate does nothing.
     */
    private void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidgetComponentName = new ComponentName(context, NotificationsWidgetProvider.class);
        int[] thisAppWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
        onUpdate(context, appWidgetManager, thisAppWidgetIds);
    }


    /**
     * Each action gets its own PendingIntent through its distinct action string, even though the
     * request code is always 0.
     */
    protected PendingIntent createActionPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, NotificationsWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class forwards ACTION_APPWIDGET_UPDATE with widget IDs to onUpdate, so that
        // broadcast redraws here and also starts a sync below.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case "onUpdateWidget":
                updateAllWidgets(context);
                break;
            case "onRefreshButtonClick":
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                Helpers.startWidgetSync(context);
                break;
            case "onTitleClick":
                // The last case, so no break is needed; both title views route here.
                context.startActivity(ActivityHelper.createNotificationsIntent(context));
        }
    }

    /**
     * Update the widget
     *
     * @param context context
     * @param appWidgetManager AppWidgetManager
     * @param appWidgetIds int[]
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // For each widget, bind the service that provides the list data
        // and refresh the views.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            RemoteViews rm = new RemoteViews(context.getPackageName(), R.layout.widget_notifications);

            /* Bind an intent to load the content */
            Intent intent = new Intent(context, NotificationsWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intent matching ignores extras, so the widget ID also goes into the data URI, and
            // the service gives each widget a separate factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            rm.setRemoteAdapter(R.id.widget_list_view, intent);

            // Notification rows open through this main-activity template, merged with each row's
            // fill-in intent.
            rm.setPendingIntentTemplate(R.id.widget_list_view, ActivityHelper.createMainPendingIntent(context));

            // Every redraw returns the list to its top.
            rm.setScrollPosition(R.id.widget_list_view, 0);


            /* Click actions */ {
                rm.setOnClickPendingIntent(R.id.widget_title, createActionPendingIntent(context, "onTitleClick"));
                rm.setOnClickPendingIntent(R.id.widget_title_center, createActionPendingIntent(context, "onTitleClick"));
                rm.setOnClickPendingIntent(R.id.widget_button_refresh, createActionPendingIntent(context, "onRefreshButtonClick"));
            }


            /* Set relevant view values */ {
                // Set text and titles
                rm.setTextViewText(R.id.widget_title, MyApplication.localeHelper.wrap(context).getString(R.string.main_title_notifications));
                rm.setTextViewText(R.id.widget_title_center, MyApplication.localeHelper.wrap(context).getString(R.string.main_title_notifications));
                // Set background colors
                rm.setInt(R.id.widget_toolbar, "setBackgroundColor", ThemeColors.getAccentColor(context));
                rm.setInt(R.id.widget_button_refresh, "setColorFilter", ThemeColors.getTintColor(context));
                rm.setInt(R.id.widget_list_view, "setBackgroundColor", ThemeColors.getSecondaryColor(context));

                // Set text colors
                rm.setTextColor(R.id.widget_title, ThemeColors.getToolbarColor(context));
                rm.setTextColor(R.id.widget_title_center, ThemeColors.getToolbarColor(context));

                // Set toolbar titles
                boolean centered = WidgetThemePrefs.getToolbarTitleCentered(context);

                // Only one of the two title views is visible, chosen by the centered preference.
                if (centered) {
                    rm.setInt(R.id.widget_title, "setVisibility", View.GONE);
                    rm.setInt(R.id.widget_title_center, "setVisibility", View.VISIBLE);
                } else {
                    rm.setInt(R.id.widget_title, "setVisibility", View.VISIBLE);
                    rm.setInt(R.id.widget_title_center, "setVisibility", View.GONE);
                }
            }

            // Asks the list's factory to reload its data before the new views are pushed.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_list_view);

            // The full RemoteViews replaces the previous one, so every property is set again on
            // each update.
            appWidgetManager.updateAppWidget(appWidgetIds[i], rm);
        }
    }
}
