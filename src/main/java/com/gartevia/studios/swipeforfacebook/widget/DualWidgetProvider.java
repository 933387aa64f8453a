/*
 * Draws a widget that holds both a notifications list and a messages list, with tabs that choose
 * which list is shown, and handles the widget's own click broadcasts. onUpdate builds one
 * RemoteViews per widget ID, binds each list to its RemoteViewsService, and wires every button to
 * a broadcast from createActionPendingIntent that comes back to onReceive. onReceive starts a
 * sync, launches an activity, or flips the static showNotifications flag and redraws every
 * instance through updateAllWidgets. The flag is read only while onUpdate runs, so a tab change
 * appears only after a redraw.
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
 * The Messages and Notifications widget.
 */
public class DualWidgetProvider extends AppWidgetProvider {

    /**
     * Static because the system makes a new provider object for each broadcast, so an instance
     * field would be lost between the tab click and the redraw. It is shared by every dual widget,
     * so switching tabs on one switches all of them, and it is true again whenever the class is
     * loaded afresh.
     */
    private static boolean showNotifications = true; // if false, show messages

    /**
     * Finds every placed instance of this provider and redraws them all through onUpdate; with no
     * instances, the ID array is empty and the loop draws nothing.
     */
    private void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidgetComponentName = new ComponentName(context, DualWidgetProvider.class);
        int[] thisAppWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
        onUpdate(context, appWidgetManager, thisAppWidgetIds);
    }


    /**
     * Builds an explicit broadcast back to this provider that carries only the action string. All
     * of these use request code 0, yet they stay distinct because intent equality compares the
     * action, so "onNotifTabClick" and "onMessagesTabClick" get separate PendingIntents, while two
     * views with the same action share one.
     */
    protected PendingIntent createActionPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, DualWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }


    /**
     * Receive intent
     * @param context Context
     * @param intent Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // For ACTION_APPWIDGET_UPDATE broadcasts that carry widget IDs, the base class calls
        // onUpdate, so that action both redraws here and starts a sync in the switch below.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Actions not listed fall through with no extra work.
        switch (action) {
            case "onUpdateWidget":
                updateAllWidgets(context);
                break;
            // The refresh button and the system update share one path; here they only start a sync
            // and do not redraw.
            case "onRefreshButtonClick":
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                Helpers.startWidgetSync(context);
                break;
            case "onNotifTabClick":
                // Must be set before updateAllWidgets, because onUpdate reads it to choose which
                // list, title and tab highlight to show.
                showNotifications = true;
                updateAllWidgets(context);
                break;
            case "onMessagesTabClick":
                showNotifications = false;
                updateAllWidgets(context);
                break;
            case "onTitleClickNotifs":
                Intent notifsActivity = ActivityHelper.createNotificationsIntent(context);
                context.startActivity(notifsActivity);
                break;
            case "onTitleClickMessages":
                Intent messagesIntent = ActivityHelper.createMessagesIntent(context);
                // A null intent is skipped, so the click then does nothing.
                if (messagesIntent != null)
                    context.startActivity(messagesIntent);
                break;
        }
    }

    /**
     * Update widget
     *
     * @param context          Context
     * @param appWidgetManager AppWidgetManager
     * @param appWidgetIds     int[]
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every view property is set again for each ID because updateAppWidget replaces the
        // widget's whole previous state instead of merging into it.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // For each widget, bind the services that provide the list data
        // and refresh the views.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_dual);

            /* NOTIFICATIONS */ {
                /* Bind an intent to load the content */
                Intent intent = new Intent(context, NotificationsWidgetService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                // Intent matching ignores extras, so the extras, including the widget ID, are
                // copied into the data URI; this keeps each widget's service intent distinct, so
                // each widget gets its own list factory.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                view.setRemoteAdapter(R.id.widget_list_view_notifs, intent);

                // Rows supply only fill-in intents, which are merged into this template when a
                // notification row is tapped.
                view.setPendingIntentTemplate(R.id.widget_list_view_notifs, ActivityHelper.createMainPendingIntent(context));
            }

            /* MESSAGES */ {
                /* Bind an intent to load the content */
                Intent intent = new Intent(context, MessagesWidgetService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                view.setRemoteAdapter(R.id.widget_list_view_messages, intent);

                // Message rows merge their thread fill-in intent from MessagesViewsFactory into
                // this template instead.
                view.setPendingIntentTemplate(R.id.widget_list_view_messages, ActivityHelper.createMessagesPendingIntent(context));
            }

            // Both lists jump back to the top on every redraw, including a tab switch.
            view.setScrollPosition(R.id.widget_list_view_notifs, 0);
            view.setScrollPosition(R.id.widget_list_view_messages, 0);

            /* Click actions */ {
                view.setOnClickPendingIntent(R.id.widget_title_notifs, createActionPendingIntent(context, "onTitleClickNotifs"));
                view.setOnClickPendingIntent(R.id.widget_title_notifs_center, createActionPendingIntent(context, "onTitleClickNotifs"));
                view.setOnClickPendingIntent(R.id.widget_title_messages, createActionPendingIntent(context, "onTitleClickMessages"));
                view.setOnClickPendingIntent(R.id.widget_title_messages_center, createActionPendingIntent(context, "onTitleClickMessages"));
                // Tabs and titles send broadcasts to onReceive instead of opening activities
                // directly, so a tab tap can change showNotifications and then redraw.
                view.setOnClickPendingIntent(R.id.widget_button_notifs, createActionPendingIntent(context, "onNotifTabClick"));
                view.setOnClickPendingIntent(R.id.widget_button_messages, createActionPendingIntent(context, "onMessagesTabClick"));
                view.setOnClickPendingIntent(R.id.widget_button_refresh, createActionPendingIntent(context, "onRefreshButtonClick"));
            }


            /* Set relevant view values */ {
                // Set text and titles
                view.setTextViewText(R.id.widget_title_notifs, MyApplication.localeHelper.wrap(context).getString(R.string.main_title_notifications));
                // Each title exists as a left and a centered view, and both get the same text, so
                // the preference below only has to choose which one is visible.
                view.setTextViewText(R.id.widget_title_notifs_center, MyApplication.localeHelper.wrap(context).getString(R.string.main_title_notifications));
                view.setTextViewText(R.id.widget_title_messages, MyApplication.localeHelper.wrap(context).getString(R.string.action_messages));
                view.setTextViewText(R.id.widget_title_messages_center, MyApplication.localeHelper.wrap(context).getString(R.string.action_messages));


                // Set background colors
                view.setInt(R.id.widget_toolbar, "setBackgroundColor", ThemeColors.getAccentColor(context));
                view.setInt(R.id.widget_list_view_notifs, "setBackgroundColor", ThemeColors.getSecondaryColor(context));
                view.setInt(R.id.widget_list_view_messages, "setBackgroundColor", ThemeColors.getSecondaryColor(context));


                // Set text colors
                view.setTextColor(R.id.widget_title_notifs, ThemeColors.getToolbarColor(context));
                view.setTextColor(R.id.widget_title_notifs_center, ThemeColors.getToolbarColor(context));
                view.setTextColor(R.id.widget_title_messages, ThemeColors.getToolbarColor(context));
                view.setTextColor(R.id.widget_title_messages_center, ThemeColors.getToolbarColor(context));

                // Set button color
                view.setInt(R.id.widget_button_refresh, "setColorFilter", ThemeColors.getTintColor(context));

                // Set tabs color
                view.setInt(R.id.widget_tab_holder, "setBackgroundColor", ThemeColors.getCardColor(context));


                // Exactly one of the four titles and one of the two lists end up visible. For
                // example, with showNotifications false and the centered preference on, only
                // widget_title_messages_center and the messages list show, the messages tab icon
                // takes the surface color and the notifications icon takes the divider color.
                if (showNotifications) {
                    // Set toolbar titles

                    boolean centered = WidgetThemePrefs.getToolbarTitleCentered(context);

                    if (centered) {
                        view.setInt(R.id.widget_title_notifs, "setVisibility", View.GONE);
                        view.setInt(R.id.widget_title_notifs_center, "setVisibility", View.VISIBLE);

                    } else {
                        view.setInt(R.id.widget_title_notifs, "setVisibility", View.VISIBLE);
                        view.setInt(R.id.widget_title_notifs_center, "setVisibility", View.GONE);

                    }
                    // The other tab's titles are hidden in both layouts.
                    view.setInt(R.id.widget_title_messages, "setVisibility", View.GONE);
                    view.setInt(R.id.widget_title_messages_center, "setVisibility", View.GONE);


                    // Set tab icons

                    view.setInt(R.id.widget_tab_icon_notifications, "setColorFilter", ThemeColors.getSurfaceColor(context));
                    view.setInt(R.id.widget_tab_icon_messages, "setColorFilter", ThemeColors.getDividerColor(context));


                    // Swap lists
                    view.setInt(R.id.widget_list_view_notifs, "setVisibility", View.VISIBLE);
                    view.setInt(R.id.widget_list_view_messages, "setVisibility", View.GONE);
                } else {
                    boolean centered = WidgetThemePrefs.getToolbarTitleCentered(context);

                    view.setInt(R.id.widget_title_notifs, "setVisibility", View.GONE);
                    view.setInt(R.id.widget_title_notifs_center, "setVisibility", View.GONE);

                    if (centered) {
                        view.setInt(R.id.widget_title_messages, "setVisibility", View.GONE);
                        view.setInt(R.id.widget_title_messages_center, "setVisibility", View.VISIBLE);

                    } else {
                        view.setInt(R.id.widget_title_messages, "setVisibility", View.VISIBLE);
                        view.setInt(R.id.widget_title_messages_center, "setVisibility", View.GONE);

                    }

                    // Set tab icons

                    view.setInt(R.id.widget_tab_icon_messages, "setColorFilter", ThemeColors.getSurfaceColor(context));
                    view.setInt(R.id.widget_tab_icon_notifications, "setColorFilter", ThemeColors.getDividerColor(context));


                    // Swap lists
                    view.setInt(R.id.widget_list_view_notifs, "setVisibility", View.GONE);
                    view.setInt(R.id.widget_list_view_messages, "setVisibility", View.VISIBLE);


                }
            }

            // Makes each list's factory reload its items through onDataSetChanged, so the hidden
            // list is also fresh when the tab is switched.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_list_view_notifs);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_list_view_messages);

            appWidgetManager.updateAppWidget(appWidgetIds[i], view);
        }
    }
}
