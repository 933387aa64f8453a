package com.gartevia.studios.swipeforfacebookpro.widgetutils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartevia.studios.swipeforfacebookpro.pojo.MessageItem;
import com.gartevia.studios.swipeforfacebookpro.pojo.NotificationItem;

import java.util.ArrayList;

public class WidgetPrefs {

	// Settings screen preferences
	private static final String PREF_IS_NOTIFS_ENABLED = "isNotifsEnabled",
			PREF_IS_MESSAGES_ENABLED = "isMessagesEnabled",
			PREF_IS_TOP_FEED_PREFERRED = "isTopFeedPreferred",
			PREF_OPEN_NOTIFICATIONS_WITH = "openNotificationsWith",
			PREF_OPEN_MESSAGES_WITH = "openMessagesWith",
			PREF_MESSAGING_CLIENT = "messagingClient";

	// App specific preferences
	private static final String
			APP_VERSION = "appVersion"; // The app version we previously used

	// Miscellaneous
	private static final String PREF_NOTIF_SYNC_FREQUENCY = "notifSyncFrequency",
			PREF_WIDGET_THEME = "widgetTheme",
			MESSAGES_ANNOUNCEMENT = "messagesAnnouncement",
			LAST_NOTIF_TEXT = "notifsLastText",
			NOTIFS_LAST_CHECKED = "notifsLastChecked",
			USER_NOTIFICATIONS = "userNotifications", // List of notifications we cached
			USER_MESSAGES = "userMessages";

	private static final String PREF_IS_IMAGE_BLOCK_ENABLED = "isImageBlockEnabled";

	/**
	 * Returns widget preferences.
	 *
	 * @param context the context
	 * @return widget preferences
	 */
	public static SharedPreferences getWidgetPreferences(Context context) {
		return context.getSharedPreferences("com.gartevia.studios.swipewidgetforfacebook", Context.MODE_PRIVATE);
	}

	/**
	 * Returns widget preferences editor.
	 *
	 * @param context the context
	 * @return editor for widget preferences
	 */
	public static SharedPreferences.Editor getWidgetPreferencesEditor(Context context) {
		return context.getSharedPreferences("com.gartevia.studios.swipewidgetforfacebook", Context.MODE_PRIVATE).edit();
	}

	/**
	 * Clears the widget preferences.
	 */

	public static void clearWidgetPreferences(Context context) {
		getWidgetPreferencesEditor(context).clear().commit();
	}

	/**
	 * Saves if whether to display notifications on the widget
	 *
	 * @param context   the context
	 * @param toDisplay the boolean
	 */
	public static void saveIsNotifsEnabled(Context context, Boolean toDisplay) {
		getWidgetPreferencesEditor(context).putBoolean(PREF_IS_NOTIFS_ENABLED, toDisplay).apply();
	}

	/**
	 * Gets if whether we should have notifications on the widget
	 *
	 * @return is notifications enabled or not
	 */
	public static Boolean getIsNotifsEnabled(Context context) {
		return getWidgetPreferences(context).getBoolean(PREF_IS_NOTIFS_ENABLED, false);
	}

	/**
	 * Saves if we should have messages on the widget
	 *
	 * @param toDisplay the boolean
	 */
	public static void saveIsMessagesEnabled(Context context, Boolean toDisplay) {
		getWidgetPreferencesEditor(context).putBoolean(PREF_IS_MESSAGES_ENABLED, toDisplay).apply();
	}

	public static Boolean getIsMessagesEnabled(Context context) {
		return getWidgetPreferences(context).getBoolean(PREF_IS_MESSAGES_ENABLED, false);
	}

	/**
	 * Saves how often we should check for new notifications
	 *
	 * @param milliseconds the milliseconds we'll wait for on refreshing the widget
	 */
	public static void saveWidgetSyncFrequency(Context context, int milliseconds) {
		getWidgetPreferencesEditor(context).putInt(PREF_NOTIF_SYNC_FREQUENCY, milliseconds).commit();
	}

	/**
	 * Gets how often we should sync the notifications, default is one hour
	 *
	 * @return the sync period in milliseconds
	 */
	public static int getWidgetSyncFrequency(Context context) {
		return getWidgetPreferences(context).getInt(PREF_NOTIF_SYNC_FREQUENCY, 3600000);
	}

	/**
	 * Saves the selected widget theme
	 *
	 * @param widgetTheme the theme number
	 */
	public static void saveWidgetTheme(Context context, int widgetTheme) {
		getWidgetPreferencesEditor(context).putInt(PREF_WIDGET_THEME, widgetTheme).commit();
	}

	/**
	 * Gets the widget theme.
	 */
	public static int getWidgetTheme(Context context) {
		return getWidgetPreferences(context).getInt(PREF_WIDGET_THEME, 0);
	}
	/**
	 * Sets if we prefer top or recent feed. True for top stories, and false for recent feed.
	 *
	 * @param subscribeToTop the boolean
	 */
	public static void saveIsTopFeedPreferred(Context context, Boolean subscribeToTop) {
		getWidgetPreferencesEditor(context).putBoolean(PREF_IS_TOP_FEED_PREFERRED, subscribeToTop).apply();
	}

	/**
	 * Gets if to fetch top stories or recent feed. True for top stories, and false for recent
	 * feed
	 *
	 * @return whether top stories are preferred
	 */
	public static Boolean getIsTopFeedPreferred(Context context) {
		return getWidgetPreferences(context).getBoolean(PREF_IS_TOP_FEED_PREFERRED, false);
	}

	/**
	 * Gets how we should open a notification, default is 0.
	 *
	 * @return the saved option
	 */
	public static int getOpenNotificationsWith(Context context) {
		return getWidgetPreferences(context).getInt(PREF_OPEN_NOTIFICATIONS_WITH, 0);
	}

	/**
	 * Sets how we should open notifications
	 *
	 * @param openMessagesWith the option to save
	 */
	public static void saveOpenNotificationsWith(Context context, int openMessagesWith) {
		getWidgetPreferencesEditor(context).putInt(PREF_OPEN_NOTIFICATIONS_WITH, openMessagesWith).apply();
	}

	/**
	 * Gets how we should open a message, default is 0.
	 *
	 * @return the saved option
	 */
	public static int getOpenMessagesWith(Context context) {
		return getWidgetPreferences(context).getInt(PREF_OPEN_MESSAGES_WITH, 0);
	}

	/**
	 * Sets how we should open message
	 *
	 * @param openMessagesWith the option to save
	 */
	public static void saveOpenMessagesWith(Context context, int openMessagesWith) {
		getWidgetPreferencesEditor(context).putInt(PREF_OPEN_MESSAGES_WITH, openMessagesWith).apply();
	}

	/**
	 * Sets the messaging client
	 *
	 * @param messagingClient the messaging app
	 */
	public static void saveMessagingClient(Context context, int messagingClient) {
		getWidgetPreferencesEditor(context).putInt(PREF_MESSAGING_CLIENT, messagingClient).apply();
	}

	/**
	 * Gets the messaging client, default is 0.
	 *
	 * @return The messaging client
	 */
	public static int getMessagingClient(Context context) {
		return getWidgetPreferences(context).getInt(PREF_MESSAGING_CLIENT, 0);
	}

	/**
	 * Sets whether we block images for notifications
	 *
	 * @param isImageBlockEnabled the boolean
	 */
	public static void saveIsImageBlockEnabled(Context context, Boolean isImageBlockEnabled) {
		getWidgetPreferencesEditor(context).putBoolean(PREF_IS_IMAGE_BLOCK_ENABLED, isImageBlockEnabled).apply();
	}

	/**
	 * Gets if images for notifications are blocked
	 *
	 * @return whether images are blocked or not
	 */
	public static Boolean getIsImageBlockEnabled(Context context) {
		return getWidgetPreferences(context).getBoolean(PREF_IS_IMAGE_BLOCK_ENABLED, false);
	}

	/**
	 * Sets the current app version.
	 *
	 */
	public static void saveAppVersion(Context context) {
		getWidgetPreferencesEditor(context).putString(APP_VERSION, "6.0.0").apply();
	}

	/**
	 * Gets the latest app version we used.
	 *
	 * @return The version, "1.0" if none was saved
	 */
	public static String getAppVersion(Context context) {
		return getWidgetPreferences(context).getString(APP_VERSION, "1.0");
	}

	/**
	 * Saves that the announcement for Messages has been shown
	 *
	 */
	public static void saveIsAnnouncementShown(Context context) {
		getWidgetPreferencesEditor(context).putBoolean(MESSAGES_ANNOUNCEMENT, true).apply();
	}

	/**
	 * Gets if the announcement for Messages has been shown
	 *
	 * @return if it has or not
	 */
	public static boolean getIsAnnouncementShown(Context context) {
		return getWidgetPreferences(context).getBoolean(MESSAGES_ANNOUNCEMENT, false);
	}


	/**
	 * Saves the last notification
	 *
	 * @param lastNotification the last notification
	 */

	public static void saveLastNotification(Context context, String lastNotification) {
		getWidgetPreferencesEditor(context).putString(LAST_NOTIF_TEXT, lastNotification).commit();
	}

	/**
	 * Gets the last notification in plain text
	 *
	 * @return the last notification in plain text that we displayed
	 */
	public static String getLastNotification(Context context) {
		return getWidgetPreferences(context).getString(LAST_NOTIF_TEXT, "nothing");
	}

	/**
	 * Saves when we last checked for new notifications
	 *
	 * @param milliseconds the milliseconds
	 */
	public static void saveNotifsLastChecked(Context context, long milliseconds) {
		getWidgetPreferencesEditor(context).putLong(NOTIFS_LAST_CHECKED, milliseconds).commit();
	}

	/**
	 * Gets the time when we last checked for new notifications
	 *
	 * @param time the current time
	 * @return the last check time in milliseconds, or the given time if none was saved
	 */
	public static long getNotifsLastChecked(Context context, long time) {
		return getWidgetPreferences(context).getLong(NOTIFS_LAST_CHECKED, time);
	}
	
	
	/**
	 * Saves the list of notifications
	 *
	 * @param notificationList the list to save
	 */

	public static void saveNotificationList(Context context, ArrayList<NotificationItem> notificationList) {
		getWidgetPreferencesEditor(context).putString(USER_NOTIFICATIONS, new Gson().toJson(notificationList)).apply();
	}

	/**
	 * Gets the list of notifications
	 *
	 * @return the list of notifications
	 */
	public static ArrayList<NotificationItem> getNotificationList(Context context) {
		String json = getWidgetPreferences(context).getString(USER_NOTIFICATIONS, "[]");
		return (new Gson()).fromJson(json, new TypeToken<ArrayList<NotificationItem>>() {
		}.getType());
	}

	/**
	 * Saves the list of messages
	 *
	 * @param messagesList the list to save
	 */

	public static void saveMessagesList(Context context, ArrayList<MessageItem> messagesList) {
		getWidgetPreferencesEditor(context).putString(USER_MESSAGES, new Gson().toJson(messagesList)).apply();
	}

	/**
	 * Gets the list of messages
	 *
	 * @return the list of messages
	 */
	public static ArrayList<MessageItem> getMessagesList(Context context) {
		String json = getWidgetPreferences(context).getString(USER_MESSAGES, "[]");
		return (new Gson()).fromJson(json, new TypeToken<ArrayList<MessageItem>>() {
		}.getType());
	}
}
