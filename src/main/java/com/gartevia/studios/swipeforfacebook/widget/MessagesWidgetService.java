/*
 * Gives the widget list host a new MessagesViewsFactory on the application context, which loads
 * its items as soon as it is built.
 */
package com.gartevia.studios.swipeforfacebook.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service for messages widget view list
 */
public class MessagesWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new MessagesViewsFactory(getApplicationContext()));
    }
}
