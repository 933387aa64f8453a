/*
 * Static helpers that read and write the app's settings, all kept in one private SharedPreferences
 * file and each stored under its own fixed key. A getter returns its hard-coded default until the
 * matching setter has written a value, so the defaults below decide first-run behaviour. Most
 * setters use apply, which updates the in-memory values at once and writes to disk in the
 * background; a handful use commit, which writes synchronously. A few methods do more than one
 * read or write: getAppLanguage picks and saves a language on first use, isSecurityLockActive
 * combines three stored values, and formatNightThemeHours turns the stored hours into display
 * text.
 */
package com.gartevia.studios.swipeforfacebook.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds no instance state; every member is static and goes through getPreferences, so all callers
 * share the same stored values.
 */
public class Preferences {

    /**
     * Defaults to true, so people are hidden until setPeopleHidden stores false.
     */
    public static Boolean isPeopleHidden(Context context) {
        return getPreferences(context).getBoolean("isPeopleHidden", true);
    }

    public static void setShowSuggestionsInFriendsTab(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("showSuggestionsInFriendsTab", value).apply();
    }

    public static Boolean isQuietHoursEnabled(Context context) {
        return getPreferences(context).getBoolean("isQuietHoursEnabled", false);
    }

    public static void setNightThemeSystemEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isNightThemeSystemEnabled", value).apply();
    }

    /**
     * Only one of the three inputs checked by isSecurityLockActive; enabling it has no effect
     * while no PIN is stored.
     */
    public static Boolean isSecurityLockEnabled(Context context) {
        return getPreferences(context).getBoolean("isSecurityLockEnabled", false);
    }

    /**
     * Twenty-four quick-hide keys with group indexes 0 to 23; this array's order sets the index
     * used by isQuickHideEnabled and the order of the map built by getQuickHideStates.
     */
    public static final String[] quickHideKeys = {"qh1", "qh2", "qh3", "qh4", "qh5", "qh6", "qh7", "qh8", "qh9", "qh10", "qh11", "qh12", "qh13", "qh14", "qh15", "qh16", "qh17", "qh18", "qh19", "qh20", "qh21", "qh22", "qh23", "qh24"};

    public static boolean isWidgetRoundImages(Context context) {
        return getPreferences(context).getBoolean("widgetRoundImages", false);
    }

    public static void setVideoIsHighDefinition(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("videoIsHighDefinition", value).apply();
    }

    public static Boolean isVideoHighDefinition(Context context) {
        return getPreferences(context).getBoolean("videoIsHighDefinition", false);
    }

    /**
     * Returns false for non-pro users whatever is stored; the default of true applies only to pro
     * users who never changed the setting.
     */
    public static Boolean isSponsoredPostsHidden(Context context) {
        if (!UserPrefs2.isPro(context))
            return false;
        return getPreferences(context).getBoolean("isSponsoredPostsHidden", true);
    }

    public static void setShouldRelaunch(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("shouldRelaunch", value).apply();
    }

    public static Boolean isStoriesHidden(Context context) {
        return getPreferences(context).getBoolean("isStoriesHidden", false);
    }

    /**
     * Paired with setShouldRelaunch; false until something stores true.
     */
    public static Boolean getShouldRelaunch(Context context) {
        return getPreferences(context).getBoolean("shouldRelaunch", false);
    }

    public static void setShouldRestart(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("shouldRestart", value).apply();
    }

    public static void setCacheCleared(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isCacheCleared", value).apply();
    }

    /**
     * Defaults to true, unlike most flags in this class.
     */
    public static Boolean isTextSelectable(Context context){
        return getPreferences(context).getBoolean("isTextSelectable", true);
    }

    public static Boolean getShouldRestart(Context context) {
        return getPreferences(context).getBoolean("shouldRestart", false);
    }

    public static Boolean getShowSuggestionsInFriendsTab(Context context) {
        return getPreferences(context).getBoolean("showSuggestionsInFriendsTab", false);
    }

    public static Boolean isTopFeedPreferred(Context context){
        return getPreferences(context).getBoolean("isTopFeedPreferred",true);
    }

    /**
     * The default is returned until setLastAnnouncement stores a value.
     */
    public static String getLastAnnouncement(Context context) {
        return getPreferences(context).getString("lastAnnouncement", "00000000");
    }

    public static Boolean isPromoEnabled(Context context) {
        return getPreferences(context).getBoolean("isPromoEnabled", true);
    }

    /**
     * Falls back to the current time when nothing is stored, so with no recorded open the elapsed
     * time seen by isSecurityLockActive is about 0 ms and the lock stays inactive.
     */
    public static long getTimeLastAppOpened(Context context) {
        return getPreferences(context).getLong("timeLastAppOpened", System.currentTimeMillis());
    }

    /**
     * The caller supplies the fallback, so the value returned for an unset key depends on the call
     * site.
     */
    public static long getNotifsLastChecked(Context context, long value) {
        return getPreferences(context).getLong("notifsLastChecked", value);
    }

    public static long getLastTimeMessagesOpened(Context context) {
        return getPreferences(context).getLong("lastTimeMessagesOpened", 0);
    }

    public static Boolean isNightThemeManualEnabled(Context context) {
        return getPreferences(context).getBoolean("isNightThemeManualEnabled", false);
    }

    /**
     * The default is the system's default notification sound URI as a string, looked up on each
     * call that finds no stored value.
     */
    public static String getMessageSound(Context context) {
        return getPreferences(context).getString("messageSound", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    /**
     * Returns 0 until setUserMessagingClient stores another value.
     */
    public static int getUserMessagingClient(Context context) {
        return getPreferences(context).getInt("userMessagingClient", 0);
    }

    /**
     * Returns 1 when unset; callers decide what each number selects.
     */
    public static int getNightTheme(Context context) {
        return getPreferences(context).getInt("nightTheme", 1);
    }

    /**
     * Stored as a four-digit 24-hour string; formatNightThemeHours parses it with the HHmm
     * pattern.
     */
    public static String getNightThemeHoursEnd(Context context){
        return getPreferences(context).getString("nightThemeHoursEnd", "0600");
    }

    /**
     * Same format as the end time; the defaults 1900 to 0600 give a range that crosses midnight.
     */
    public static String getNightThemeHoursStart(Context context){
        return getPreferences(context).getString("nightThemeHoursStart", "1900");
    }

    public static String formatNightThemeHours(Context context) {
        // The stored hours are 24-hour ("1900" formats as "07:00 PM"). The AM/PM text follows the
        // default locale.
        SimpleDateFormat input24H = new SimpleDateFormat("HHmm", Locale.getDefault());
        SimpleDateFormat output12H = new SimpleDateFormat("hh:mm a", Locale.getDefault());

        // Both start as null but are only used after both parses succeed; a failure returns early.
        String startTime = null;
        String endTime = null;
        try {
            // A stored string that does not match HHmm makes parse throw, so the method returns
            // null and callers must handle null rather than a range.
            Date startDate = input24H.parse(getNightThemeHoursStart(context));
            Date endDate = input24H.parse(getNightThemeHoursEnd(context));

            startTime = output12H.format(startDate);
            endTime = output12H.format(endDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        // With the default hours and an English locale this yields "07:00 PM - 06:00 AM".
        return startTime + " - " + endTime;

    }

    public static String getNotifSound(Context context) {
        return getPreferences(context).getString("notifSound", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    public static int getNotifSyncFrequency(Context context) {
        // Stored in milliseconds; setNotifSyncFrequency writes it with commit.
        return getPreferences(context).getInt("notifSyncFrequency", 3600000); // 1 hour
    }

    /**
     * Defaults to false until setNotifiedOnly stores a value.
     */
    public static Boolean getNotifiedOnly(Context context){
        return getPreferences(context).getBoolean("notifiedOnly", false);
    }

    /**
     * Returns 0 until setOpenLinksWith stores another value.
     */
    public static int getOpenLinksWith(Context context) {
        return getPreferences(context).getInt("openLinksWith", 0);
    }

    /**
     * Always returns a map with all 24 keys in quickHideKeys order, with false for any key never
     * stored; setQuickHideStates accepts the same shape back.
     */
    public static LinkedHashMap<String, Boolean> getQuickHideStates(Context context) {
        LinkedHashMap<String, Boolean> quickHideStates = new LinkedHashMap<>();
        for (String quickHideKey : quickHideKeys)
            quickHideStates.put(quickHideKey, getPreferences(context).getBoolean(quickHideKey, false));
        return quickHideStates;
    }

    /**
     * Returns null when no PIN has been stored, and isSecurityLockActive then reports the lock as
     * inactive.
     */
    public static String getSecurityPin(Context context) {
        return getPreferences(context).getString("securityPIN", null);
    }

    /**
     * Group -1 is mapped to index 23, the last key qh24; any other value indexes the array
     * directly, so it must be 0 to 23 or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static Boolean isQuickHideEnabled(Context context, int group) {
        if (group == -1)
            group = 23;
        return getPreferences(context).getBoolean(quickHideKeys[group], false);
    }

    /**
     * Fixed desktop user agent, stored by saveDeviceUserAgent when a WebView cannot be created.
     */
    public static String getDefaultUserAgent() {
        return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.83 Safari/537.36";
    }

    /**
     * The first branch runs only once a language is stored, so its "en" fallback is never
     * returned; the else branch runs on first use and saves its choice, so later calls take the
     * first branch.
     */
    public static String getAppLanguage(Context context) {
        if(getPreferences(context).getString("appLanguage", null) != null) {
            return getPreferences(context).getString("appLanguage", "en");
        } else {
            // Prefers the bare language code, then language_country, then "en"; for a pt_BR device
            // with "pt_BR" but not "pt" in the supported list, "pt_BR" is saved and returned.
            String[] supportedLanguages = context.getResources().getStringArray(R.array.supported_languages);
            String defaultLanguage = Locale.getDefault().getLanguage();
            String defaultLanguageWithCountry = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
            if(Arrays.asList(supportedLanguages).contains(defaultLanguage)) {
                setAppLanguage(context, defaultLanguage);
                // apply updates the in-memory values at once, so this read returns the value just
                // set; the fallback equals it.
                defaultLanguage = getPreferences(context).getString("appLanguage", defaultLanguage);
            } else if (Arrays.asList(supportedLanguages).contains(defaultLanguageWithCountry)) {
                setAppLanguage(context, defaultLanguageWithCountry);
                defaultLanguage = getPreferences(context).getString("appLanguage", defaultLanguageWithCountry);
            } else {
                setAppLanguage(context, "en");
                defaultLanguage = getPreferences(context).getString("appLanguage", "en");
            }
            return defaultLanguage;
        }
    }

    /**
     * Returns null until saveDeviceUserAgent has run.
     */
    public static String getDeviceUserAgent(Context context) {
        return getPreferences(context).getString("deviceUserAgent", null);
    }

    /**
     * Needs an Activity because it builds a temporary WebView to read the device's user agent; the
     * WebView is destroyed once the string is saved.
     */
    public static void saveDeviceUserAgent(Activity context) {
        try {
            WebView webView = new WebView(context);
            getPreferencesEditor(context).putString("deviceUserAgent", webView.getSettings().getUserAgentString()).apply();
            webView.destroy();
        } catch (Exception e) {
            // Any exception while creating or querying the WebView stores the fixed desktop agent
            // instead, so a value is stored in either case.
            getPreferencesEditor(context).putString("deviceUserAgent", getDefaultUserAgent()).apply();
        }
    }

    public static void setNightThemeAutoEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isNightThemeAutoEnabled", value).apply();
    }

    public static void setAppLanguage(Context context, String value) {
        getPreferencesEditor(context).putString("appLanguage", value).apply();
    }

    /**
     * Stored as a JSON array string in list order; an empty list is stored as "[]".
     */
    public static void setUserFilters(Context context, ArrayList<String> set) {
        JSONArray jset = new JSONArray();
        for (String str : set)
            jset.put(str);
        getPreferencesEditor(context).putString("userFilters", jset.toString()).apply();
    }

    /**
     * Precondition: the map must hold a value for every key in quickHideKeys, since a missing key
     * gives null and unboxing it for putBoolean throws NullPointerException. Each key is written
     * by its own editor and apply.
     */
    public static void setQuickHideStates(Context context, LinkedHashMap<String, Boolean> states) {
        for (String quickHideKey : quickHideKeys) {
            Boolean state = states.get(quickHideKey);
            getPreferencesEditor(context).putBoolean(quickHideKey, state).apply();
        }
    }

    public static Boolean isNightThemeSystemEnabled(Context context) {
        return getPreferences(context).getBoolean("isNightThemeSystemEnabled", false);
    }

    /**
     * Returns 0 until some other code stores an appTheme value.
     */
    public static int getAppTheme(Context context) {
        return getPreferences(context).getInt("appTheme", 0);
    }

    public static void setFontSize(Context context, int value) {
        getPreferencesEditor(context).putInt("fontSize", value).apply();
    }

    /**
     * Same key as markAppOpenedNow; this form lets the caller choose the timestamp.
     */
    public static void setTimeLastAppOpened(Context context, long value) {
        getPreferencesEditor(context).putLong("timeLastAppOpened", value).apply();
    }

    public static void setChatHeadsEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isChatHeadsEnabled", value).apply();
    }

    public static void setLastAnnouncement(Context context, String value) {
        getPreferencesEditor(context).putString("lastAnnouncement", value).apply();
    }

    /**
     * Single private file name used by every accessor; changing it would make all stored settings
     * read as their defaults.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.gartevia.studios.swipeforfacebook.userprefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns "1.0" until updateAppVersion has written the fixed version string.
     */
    public static String getAppVersion(Context context) {
        return getPreferences(context).getString("appVersion", "1.0");
    }

    public static void setUserMessagingClient(Context context, int value) {
        getPreferencesEditor(context).putInt("userMessagingClient", value).apply();
    }

    public static void setEuropeanMode(Context context, int value) {
        getPreferencesEditor(context).putInt("europeanMode", value).apply();
    }

    public static void setNotifsLastChecked(Context context, long value) {
        // Uses commit, so the write reaches disk before this returns; the boolean result is
        // ignored.
        getPreferencesEditor(context).putLong("notifsLastChecked", value).commit();
    }

    public static void setComposerHidden(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isComposerHidden", value).apply();
    }

    public static void setMessageSound(Context context, String value) {
        getPreferencesEditor(context).putString("messageSound", value).apply();
    }

    /**
     * Returns a new editor on every call, so each setter's change is applied on its own.
     */
    public static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static Boolean isNightThemeAutoEnabled(Context context) {
        return getPreferences(context).getBoolean("isNightThemeAutoEnabled", false);
    }

    public static void setNotifSyncFrequency(Context context, int value) {
        // Written with commit, so the new frequency is on disk when this returns.
        getPreferencesEditor(context).putInt("notifSyncFrequency", value).commit();
    }

    public static void setFingerprintLockEnabled(Context context, Boolean value) {
        // Written with commit, like the other lock settings.
        getPreferencesEditor(context).putBoolean("isFingerprintLockEnabled", value).commit();
    }

    public static void setNightThemeHoursEnd(Context context, String value){
        getPreferencesEditor(context).putString("nightThemeHoursEnd", value).apply();
    }

    public static void setOpenLinksWith(Context context, int value) {
        getPreferencesEditor(context).putInt("openLinksWith", value).apply();
    }

    public static void setLoggedIn(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isLoggedIn", value).apply();
    }

    public static void setNightThemeHoursStart(Context context, String value){
        getPreferencesEditor(context).putString("nightThemeHoursStart", value).apply();
    }

    /**
     * Reverses setUserFilters; if the stored text is not a JSON array the constructor throws
     * before anything is added, so an empty list is returned.
     */
    public static ArrayList<String> getUserFilters(Context context) {
        ArrayList<String> users = new ArrayList<>();
        try {
            JSONArray usersJ = new JSONArray(getPreferences(context).getString("userFilters", "[]"));
            for (int i = 0; i < usersJ.length(); i++)
                users.add((String) usersJ.get(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return users;
    }

    public static void setMessageLedEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isMessageLedEnabled", value).apply();
    }

    public static void setNotifSound(Context context, String value) {
        getPreferencesEditor(context).putString("notifSound", value).apply();
    }

    /**
     * Stores the fixed version string; getAppVersion reports "1.0" until this has run.
     */
    public static void updateAppVersion(Context context) {
        String APP_VERSION = "9.0.1";
        getPreferencesEditor(context).putString("appVersion", APP_VERSION).apply();
    }

    /**
     * Returns 100 until setFontSize stores another value.
     */
    public static int getFontSize(Context context) {
        return getPreferences(context).getInt("fontSize", 100);
    }

    public static void setMessageSoundEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isMessageSoundEnabled", value).apply();
    }

    /**
     * Written with commit so the PIN is on disk immediately; storing null makes
     * isSecurityLockActive false.
     */
    public static void setSecurityPin(Context context, String value) {
        getPreferencesEditor(context).putString("securityPIN", value).commit();
    }

    /**
     * Writes the current time to the key that isSecurityLockActive measures from, opening a 5000
     * ms window with no lock.
     */
    public static void markAppOpenedNow(Context context) {
        getPreferencesEditor(context).putLong("timeLastAppOpened", System.currentTimeMillis()).apply();
    }

    /**
     * Defaults to true; the overlay permission is checked separately by canDrawOverlays.
     */
    public static Boolean isChatHeadsEnabled(Context context) {
        return getPreferences(context).getBoolean("isChatHeadsEnabled", true);
    }

    public static void setMessageVibrationEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isMessageVibrationEnabled", value).apply();
    }

    /**
     * Stores the current time, which getLastTimeMessagesOpened returns; that getter gives 0 if
     * this never ran.
     */
    public static void markMessagesOpenedNow(Context context) {
        getPreferencesEditor(context).putLong("lastTimeMessagesOpened", System.currentTimeMillis()).apply();
    }

    /**
     * Below API 23 overlay permission is granted at install, so true is returned without asking
     * the system.
     */
    public static Boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            return Settings.canDrawOverlays(context);
        }
    }

    /**
     * The flag is applied before Helpers.startSyncIfNeeded runs, and since apply updates the
     * in-memory values at once, any read of it from the shared preferences sees the new value.
     */
    public static void setMessagesEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isMessagesEnabled", value).apply();
        Helpers.startSyncIfNeeded(context);
    }

    public static Boolean isComposerHidden(Context context) {
        return getPreferences(context).getBoolean("isComposerHidden", false);
    }

    public static void setMessagesOptimized(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isMessagesOptimized", value).apply();
    }

    public static Boolean isFingerprintLockEnabled(Context context) {
        return getPreferences(context).getBoolean("isFingerprintLockEnabled", false);
    }

    public static void setMessagesShortcutEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isMessagesShortcutEnabled", value).apply();
    }

    /**
     * Defaults to false until setLoggedIn stores true.
     */
    public static Boolean isLoggedIn(Context context) {
        return getPreferences(context).getBoolean("isLoggedIn", false);
    }

    public static void setNotifFiltersEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isNotifFiltersEnabled", value).apply();
    }

    /**
     * Message and notification light, sound and vibration flags all default to true.
     */
    public static Boolean isMessageLedEnabled(Context context) {
        return getPreferences(context).getBoolean("isMessageLedEnabled", true);
    }

    public static void setNotifLedEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isNotifLedEnabled", value).apply();
    }

    public static Boolean isMessageSoundEnabled(Context context) {
        return getPreferences(context).getBoolean("isMessageSoundEnabled", true);
    }

    public static void setNotifSoundEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isNotifSoundEnabled", value).apply();
    }

    public static Boolean isMessageVibrationEnabled(Context context) {
        return getPreferences(context).getBoolean("isMessageVibrationEnabled", true);
    }

    public static void setNotifVibrationEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isNotifVibrationEnabled", value).apply();
    }

    /**
     * Defaults to false, so messages are off until setMessagesEnabled stores true.
     */
    public static Boolean isMessagesEnabled(Context context) {
        return getPreferences(context).getBoolean("isMessagesEnabled", false);
    }

    /**
     * As with setMessagesEnabled, the flag is applied first and Helpers.startSyncIfNeeded is
     * called after.
     */
    public static void setNotifsEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isNotifsEnabled", value).apply();
        Helpers.startSyncIfNeeded(context);
    }

    public static Boolean isMessagesOptimized(Context context) {
        return getPreferences(context).getBoolean("isMessagesOptimized", false);
    }

    public static void setNotifsShortcutEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isNotifsShortcutEnabled", value).apply();
    }

    public static Boolean isMessagesShortcutEnabled(Context context) {
        return getPreferences(context).getBoolean("isMessagesShortcutEnabled", false);
    }

    public static void setPeopleHidden(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isPeopleHidden", value).apply();
    }

    public static Boolean isNotifFiltersEnabled(Context context) {
        return getPreferences(context).getBoolean("isNotifFiltersEnabled", false);
    }

    public static void setQuietHoursEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isQuietHoursEnabled", value).apply();
    }

    public static Boolean isNotifLedEnabled(Context context) {
        return getPreferences(context).getBoolean("isNotifLedEnabled", true);
    }

    public static void setSecurityLockEnabled(Context context, Boolean value) {
        // Written with commit, matching the PIN and fingerprint settings.
        getPreferencesEditor(context).putBoolean("isSecurityLockEnabled", value).commit();
    }

    public static Boolean isNotifSoundEnabled(Context context) {
        return getPreferences(context).getBoolean("isNotifSoundEnabled", true);
    }

    public static void setSponsoredPostsHidden(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isSponsoredPostsHidden", value).apply();
    }

    public static Boolean isNotifVibrationEnabled(Context context) {
        return getPreferences(context).getBoolean("isNotifVibrationEnabled", true);
    }

    public static void setStoriesHidden(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isStoriesHidden", value).apply();
    }

    /**
     * Defaults to false until setNotifsEnabled stores true.
     */
    public static Boolean isNotifsEnabled(Context context) {
        return getPreferences(context).getBoolean("isNotifsEnabled", false);
    }

    public static void setTextSelectable(Context context, Boolean value){
        getPreferencesEditor(context).putBoolean("isTextSelectable",value).apply();
    }

    public static Boolean isNotifsShortcutEnabled(Context context) {
        return getPreferences(context).getBoolean("isNotifsShortcutEnabled", false);
    }

    public static void setTopFeedPreferred(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isTopFeedPreferred", value).apply();
    }

    /**
     * True only when the lock is enabled, a PIN is stored and more than 5000 ms have passed since
     * the last recorded open; opened at t, it is false at t+3000 and true at t+6000.
     */
    public static Boolean isSecurityLockActive(Context context) {
        return isSecurityLockEnabled(context) && getSecurityPin(context) != null && System.currentTimeMillis() - getTimeLastAppOpened(context) > 5000;
    }

    public static void setNightThemeManualEnabled(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("isNightThemeManualEnabled", value).apply();
    }

    /**
     * Defaults to true when no value has been stored.
     */
    public static Boolean isPeekEnabled(Context context) {
        return getPreferences(context).getBoolean("isPeekEnabled", true);
    }

    /**
     * Counterpart of getNotifiedOnly, which defaults to false.
     */
    public static void setNotifiedOnly(Context context, Boolean value) {
        getPreferencesEditor(context).putBoolean("notifiedOnly", value).apply();
    }
}
