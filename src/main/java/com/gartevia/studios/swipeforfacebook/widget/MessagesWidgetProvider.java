/*
 * Draws the messages-only widget: one list backed by MessagesWidgetService, a title and a refresh
 * button, all restyled from the theme on each update. Title and refresh clicks become broadcasts
 * to this provider through createActionPendingIntent, and onReceive starts a sync, opens messages,
 * or redraws every instance through updateAllWidgets. onUpdate takes the same per-widget steps as
 * the dual widget, but with a single list and no tab state.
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
 * The Messages only widget.
 */
public class MessagesWidgetProvider extends AppWidgetProvider {

    /**
     * Redraws the instances of this provider only; the other widget kinds keep their own ID lists.
     */
    private void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidgetComponentName = new ComponentName(context, MessagesWidgetProvider.class);
        int[] thisAppWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
        onUpdate(context, appWidgetManager, thisAppWidgetIds);

    }

    /**
     * Request code 0 is shared, but the action string keeps "onTitleClick" and
     * "onRefreshButtonClick" as separate PendingIntents, and both title views share the first.
     */
    protected PendingIntent createActionPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, MessagesWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For a system update broadcast that carries widget IDs, the base class calls onUpdate
        // before the switch below also starts a sync.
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
            // The last case, so it needs no break; a null intent from createMessagesIntent leaves
            // the click with no effect.
            case "onTitleClick":
                Intent messagesIntent = ActivityHelper.createMessagesIntent(context);
                if (messagesIntent != null)
                    context.startActivity(messagesIntent);
        }
    }

    /**
     * Update widget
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
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_messages);

            /* Bind an intent to load the content */
            Intent intent = new Intent(context, MessagesWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intent matching ignores extras, so the extras, including the widget ID, are copied
            // into the data URI; each widget then gets its own list factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            view.setRemoteAdapter(R.id.widget_list_view, intent);

            // Row taps merge each row's thread fill-in intent from MessagesViewsFactory into this
            // template.
            view.setPendingIntentTemplate(R.id.widget_list_view, ActivityHelper.createMessagesPendingIntent(context));

            // Scrolls the list back to the top on every redraw.
            view.setScrollPosition(R.id.widget_list_view, 0);

            /* Click actions */ {
                view.setOnClickPendingIntent(R.id.widget_title, createActionPendingIntent(context, "onTitleClick"));
                view.setOnClickPendingIntent(R.id.widget_title_center, createActionPendingIntent(context, "onTitleClick"));
                view.setOnClickPendingIntent(R.id.widget_button_refresh, createActionPendingIntent(context, "onRefreshButtonClick"));
            }


            /* Set relevant view values */ {
                // Set text and titles
                view.setTextViewText(R.id.widget_title, MyApplication.localeHelper.wrap(context).getString(R.string.action_messages));
                view.setTextViewText(R.id.widget_title_center, MyApplication.localeHelper.wrap(context).getString(R.string.action_messages));

                // Set background colors
                view.setInt(R.id.widget_toolbar, "setBackgroundColor", ThemeColors.getAccentColor(context));
                view.setInt(R.id.widget_button_refresh, "setColorFilter", ThemeColors.getTintColor(context));
                view.setInt(R.id.widget_list_view, "setBackgroundColor", ThemeColors.getSecondaryColor(context));

                // Set text colors
                view.setTextColor(R.id.widget_title, ThemeColors.getToolbarColor(context));
                view.setTextColor(R.id.widget_title_center, ThemeColors.getToolbarColor(context));

                // Set toolbar titles
                boolean centered = WidgetThemePrefs.getToolbarTitleCentered(context);

                // The centered preference shows exactly one of the two title views, which carry
                // the same text and color.
                if (centered) {
                    view.setInt(R.id.widget_title, "setVisibility", View.GONE);
                    view.setInt(R.id.widget_title_center, "setVisibility", View.VISIBLE);
                } else {
                    view.setInt(R.id.widget_title, "setVisibility", View.VISIBLE);
                    view.setInt(R.id.widget_title_center, "setVisibility", View.GONE);
                }
            }

            // Makes the list's factory reload the stored messages through onDataSetChanged.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_list_view);

            // updateAppWidget replaces the widget's views as a whole, which is why every property
            // is set again above.
            appWidgetManager.updateAppWidget(appWidgetIds[i], view);
        }
    }
}
