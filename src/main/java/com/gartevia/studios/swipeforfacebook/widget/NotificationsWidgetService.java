/*
 * Gives the widget list host a new NotificationsViewsFactory, built on the application context,
 * for each factory request.
 */
package com.gartevia.studios.swipeforfacebook.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service for notifications widget view list
 */
public class NotificationsWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new NotificationsViewsFactory(getApplicationContext()));
    }
}
