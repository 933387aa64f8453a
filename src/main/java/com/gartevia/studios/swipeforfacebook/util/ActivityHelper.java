/*
 * Builds the intents and pending intents that open messages, notifications or the main screen, and
 * broadcasts widget refreshes. The messaging methods first check whether the messaging client is
 * 3; if not, they check chat heads and then the overlay permission, and fall back to the settings
 * page that grants it. Some returned intents have no component, and the caller must address them.
 * The messaging methods read the preferences on each call, so results follow the current settings.
 */
package com.gartevia.studios.swipeforfacebook.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.gartevia.studios.swipeforfacebook.data.AppSettings;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.ChatHeadService;
import com.gartevia.studios.swipeforfacebook.widget.DualWidgetProvider;
import com.gartevia.studios.swipeforfacebook.widget.MessagesWidgetProvider;
import com.gartevia.studios.swipeforfacebook.widget.NotificationsWidgetProvider;

public class ActivityHelper {
    /**
     * Yields one of three pending intents: a chat-head service start when chat heads are on and
     * overlays are allowed, the overlay settings screen when chat heads are on but not allowed, or
     * an activity intent for the main screen or the Messenger path.
     */
    public static PendingIntent createMessagesPendingIntent(Context context) {
        Intent i;
        // Client 3 hands messages over to the Messenger app
        if (Preferences.getUserMessagingClient(context) != 3) {
            if (Preferences.isChatHeadsEnabled(context)) {
                if (Preferences.canDrawOverlays(context)) {
                    i = new Intent(context, ChatHeadService.class);
                    i.putExtra("notif", false);
                    i.putExtra("shouldOpen", true);
                    // From Android O on, a pending intent that starts a service in the background
                    // must use getForegroundService, and the service must then promote itself to
                    // the foreground.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        return PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    else
                        return PendingIntent.getForegroundService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    // The package URI makes the settings screen open directly on this app's
                    // overlay switch instead of the full app list.
                    i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            } else {
                i = Helpers.createMainActivityIntent(context);
            }
        } else {
            try {
                i = new Intent(Intent.ACTION_VIEW);
                // getPackageInfo throws when Messenger is not installed, which sends control to
                // the catch and replaces the plain view intent with a store-page intent.
                context.getPackageManager().getPackageInfo("com.facebook.orca", 0);
            } catch (Exception e) {
                try {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca"));
                } catch (android.content.ActivityNotFoundException anfe) {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                }
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means that an earlier pending intent matching
        // this one is reused, with its extras replaced by the new ones.
        return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The returned intent has no component, so the caller must set the target. With chat heads on,
     * the base URL goes under "url", otherwise under "start". For client 3 it carries a
     * messenger.com thread URI instead of an extra.
     */
    public static Intent createThreadIntent(Context context, AppSettings prefs) {
        Intent intent = new Intent();
        if (Preferences.getUserMessagingClient(context) != 3) {
            if (Preferences.isChatHeadsEnabled(context))
                intent.putExtra("url", prefs.getBaseUrl());
            else
                intent.putExtra("start", prefs.getBaseUrl());
        } else
            intent.setData(Uri.parse("https://www.messenger.com/t/" + prefs.getUserAgent(context)));
        return intent;
    }

    /**
     * Carries only the "start" extra and has no target, so the caller must set the class before
     * starting it.
     */
    public static Intent createStartIntent(String link) {
        Intent intent = new Intent();
        intent.putExtra("start", link);
        return intent;
    }

    /**
     * Returns null when it has already started the chat-head service itself, so callers must check
     * for null before passing the result to startActivity.
     */
    public static Intent createMessagesIntent(Context context) {
        Intent intent;
        if (Preferences.getUserMessagingClient(context) != 3) {
            if (Preferences.isChatHeadsEnabled(context)) {
                if (Preferences.canDrawOverlays(context)) {
                    Intent mainIntent = Helpers.createChatHeadIntent(context, "https://m.facebook.com/messages", false, true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        context.startService(mainIntent);
                    else
                        context.startForegroundService(mainIntent);
                    return null;
                } else {
                    intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                }
            } else {
                intent = Helpers.createMainActivityIntent(context);
                // NEW_TASK is needed because the context may not be an Activity, and starting an
                // activity from a non-Activity context requires it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("start", "https://m.facebook.com/messages");
                intent.setAction("ALL_MESSAGES_ACTION");
            }
        } else {
            try {
                context.getPackageManager().getPackageInfo("com.facebook.orca", 0);
                intent = new Intent(context.getPackageManager().getLaunchIntentForPackage("com.facebook.orca"));
            } catch (Exception e) {
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca"));
                } catch (android.content.ActivityNotFoundException anfe) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                }
            }
            // setFlags replaces every flag the launch intent already had, leaving NEW_TASK as the
            // only one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static PendingIntent createMainPendingIntent(Context context) {
        Intent intent = Helpers.createMainActivityIntent(context);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent createNotificationsIntent(Context context) {
        Intent intent = Helpers.createMainActivityIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("start", "https://m.facebook.com/notifications");
        intent.setAction("ALL_NOTIFICATIONS_ACTION");
        return intent;
    }

    /**
     * Sends one explicit broadcast to each of the three widget providers. Each provider must
     * handle the "onUpdateWidget" action for the refresh to take effect.
     */
    public static void refreshAllWidgets(Context context) {
        updateDualWidget(context);
        updateMessagesWidget(context);
        updateNotificationsWidget(context);
    }

    public static void updateDualWidget(Context context) {
        Intent intent = new Intent(context, DualWidgetProvider.class);
        intent.setAction("onUpdateWidget");
        context.sendBroadcast(intent);
    }

    public static void updateMessagesWidget(Context context) {
        Intent intent = new Intent(context, MessagesWidgetProvider.class);
        intent.setAction("onUpdateWidget");
        context.sendBroadcast(intent);
    }

    public static void updateNotificationsWidget(Context context) {
        Intent intent = new Intent(context, NotificationsWidgetProvider.class);
        intent.setAction("onUpdateWidget");
        context.sendBroadcast(intent);
    }
}
