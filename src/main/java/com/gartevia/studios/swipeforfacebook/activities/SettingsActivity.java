/*
 * Settings screen that shows the app's preferences as rows, fills its switches and labels from the
 * stored values, and saves each change as soon as the user taps. onCreate applies the theme and
 * layout, then bindViews looks up the rows and switches and registers this activity as their one
 * click listener. onResume calls loadSettingsState to refill them and then updateVisibility to
 * hide rows that depend on other options. onClick dispatches on view id: most rows with a switch
 * toggle it and replay its click, a switch click saves its value, and list choices go through
 * dialogs that hold a pending selection in a field until the user confirms. Ringtone and theme
 * results arrive in onActivityResult, the fingerprint permission answer in
 * onRequestPermissionsResult, and night-hour times in onTimeSet, which chains the start picker
 * into the end picker.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.launchers.MessageLauncher;
import com.gartevia.studios.swipeforfacebook.launchers.NotifsLauncher;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebook.util.ActivityHelper;
import com.gartevia.studios.swipeforfacebook.views.CustomTimePicker.TimePickerDialog;
import com.gartevia.studios.swipeforfacebook.views.CustomTimePicker.mRadialPickerLayout;
import com.gartevia.studios.swipeforfacebook.views.NotificationFiltersDialog;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.KeyGenerator;

/**
 * Acts as the click listener for every bound row, switch and colour icon, and as the time-set
 * listener for the night-hours picker, so one switch statement in onClick handles all taps on the
 * screen.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Filled in onCreateOptionsMenu and kept public, so the menu and its bug-report and feedback
     * items can be reached from outside this class once the menu has been inflated.
     */
    public Menu optionsMenu;
    public MenuItem bugReportItem, feedbackItem;
    /**
     * Theme colours of this screen, in ThemeHelper.getThemeColorNames order.
     */
    public String[] appliedLocales;

    /**
     * Each setting has a row layout and, when it is an on/off option, a separate switch. Both are
     * bound in bindViews and send taps to onClick, which makes the row and the switch share one
     * save path.
     */
    private LinearLayout widgetThemeLayout;
    private LinearLayout enableNotifsShortcutLayout;
    private SwitchCompat switchEnableNotifsShortcut;
    private LinearLayout enableMessagesShortcutLayout;
    private SwitchCompat switchEnableMessagesShortcut;
    private LinearLayout enableNotifsLayout;
    private SwitchCompat switchEnableNotifs;
    private LinearLayout oreoNotifSettingsLayout;
    private LinearLayout notifFiltersLayout;
    private SwitchCompat switchNotifFilters;
    private LinearLayout notifSoundLayout;
    private SwitchCompat switchNotifSound;
    private LinearLayout notifLedLayout;
    private SwitchCompat switchNotifLed;
    private LinearLayout notifVibrateLayout;
    private SwitchCompat switchNotifVibrate;
    private LinearLayout enableMessagesLayout;
    private SwitchCompat switchEnableMessages;
    private LinearLayout oreoMessageSettingsLayout;
    private LinearLayout optimizeMessagesLayout;
    private SwitchCompat switchOptimizeMessages;
    private LinearLayout messageSoundLayout;
    private SwitchCompat switchMessageSound;
    private LinearLayout messageLedLayout;
    private SwitchCompat switchMessageLed;
    private LinearLayout collapseToolbarLayout;
    private SwitchCompat switchCollapseToolbar;
    private LinearLayout enableFabLayout;
    private SwitchCompat switchEnableFab;
    private LinearLayout enableSplashScreenLayout;
    private SwitchCompat switchEnableSplashScreen;
    private LinearLayout topFeedLayout;
    private SwitchCompat switchTopFeed;
    private LinearLayout hideComposerLayout;
    private SwitchCompat switchHideComposer;
    private LinearLayout hidePeopleLayout;
    private SwitchCompat switchHidePeople;
    private LinearLayout hideStoriesLayout;
    private SwitchCompat switchHideStories;
    private LinearLayout hideSponsoredLayout;
    private SwitchCompat switchHideSponsored;
    private LinearLayout messagingClientLayout;
    private TextView messagingClientText;
    private LinearLayout chatheadsLayout;
    private SwitchCompat switchChatheads;
    private LinearLayout chatheadsThemeLayout;
    private LinearLayout logOutLayout;
    private LinearLayout fontSizeLayout;
    private TextView fontSizeText;
    private LinearLayout messageVibrateLayout;
    private SwitchCompat switchMessageVibrate;
    private LinearLayout notifSyncFrequencyLayout;
    private TextView notifSyncFrequencyText;
    private LinearLayout quietHoursLayout;
    /**
     * Hour-by-hour quiet-hour flags as Preferences.getQuickHideStates returns them. The dialog
     * reads them in insertion order, so position 0 must be the first hour.
     */
    private LinkedHashMap<String, Boolean> quietHours;
    /**
     * Flattened copy of quietHours.values(), rebuilt on each quiet-hours tap. Its positions line
     * up with quietHourLabels.
     */
    private List<Boolean> quietHoursList;
    private SwitchCompat switchQuietHours;
    private LinearLayout lookFeelLayout;
    private LinearLayout appThemeLayout;
    private LinearLayout nightThemeLayout;
    private SwitchCompat switchNightTheme;
    private LinearLayout nightThemeHoursLayout;
    private TextView nightThemeHoursText;
    private LinearLayout materialInjectionLayout;
    private SwitchCompat switchMaterialInjection;
    private LinearLayout swipeTabsLayout;
    private SwitchCompat switchSwipeTabs;
    private LinearLayout selectableTextLayout;
    private SwitchCompat switchSelectableText;
    private LinearLayout changelogLayout;
    private TextView changelogVersionText;
    private LinearLayout aboutLayout;
    private LinearLayout rateLayout;
    private LinearLayout translateLayout;
    private LinearLayout subredditLayout;
    private LinearLayout creditsLayout;
    private LinearLayout supportDevelopmentLayout;
    private ImageView appThemeColorIcon;
    private ImageView widgetThemeColorIcon;
    private ImageView chatheadsThemeColorIcon;
    /**
     * Colour parsed from the theme colour names in bindViews. It tints the confirm-type buttons of
     * the dialogs this screen opens.
     */
    private int accentColor;
    /**
     * Set only by generateFingerprintKey, which loads the platform keystore into it before
     * generating the fingerprint key.
     */
    private KeyStore keyStore;
    /**
     * Recreated on each resume in loadSettingsState. onRequestPermissionsResult reads it again to
     * check hardware and enrolment, so it must exist before a permission answer arrives.
     */
    FingerprintManagerCompat fingerprintHelper;
    private LinearLayout openLinksWithLayout;
    private TextView openLinksWithText;
    private LinearLayout securityLockLayout;
    private SwitchCompat switchPeek;
    private LinearLayout fingerprintLockLayout;
    private SwitchCompat switchSecurityLock;
    private LinearLayout peekLayout;
    private SwitchCompat switchFingerprintLock;
    private LinearLayout confirmCloseLayout;
    private SwitchCompat switchConfirmClose;
    private LinearLayout languageLayout;
    private TextView languageText;

    /**
     * Pending choice in the open-links dialog. The value -1 means untouched, and the confirm
     * button saves only when the choice is 0 or more.
     */
    private int openLinksSelection = -1;
    /**
     * Parallel to frequencyValues: the label at index i describes the interval at the same index.
     */
    private final String[] frequencyLabels = {"5 min", "15 min", "30 min", "1 hr", "2 hrs", "3 hrs", "6 hrs", "12 hrs"};
    /**
     * Sync intervals in milliseconds, for example 900000 = 15 × 60 × 1000 for "15 min". Integer[]
     * rather than int[] lets Arrays.asList give a List<Integer> whose indexOf boxes an int and
     * compares by value.
     */
    private final Integer[] frequencyValues = {300000, 900000, 1800000,
            3600000, 7200000, 10800000, 21600000, 43200000};
    /**
     * Holds an interval in milliseconds, not an index. It is reset to -1 when the frequency dialog
     * closes, and the confirm check against 300000 then treats -1 as "no valid choice".
     */
    private int notifFrequencySelection = -1;
    /**
     * Twenty-four labels, one per hour, starting at 1 AM and ending at midnight. The label at
     * index i is the quiet-hours map key "qh" + (i + 1), so "1 AM" is "qh1" and midnight is
     * "qh24".
     */
    private final String[] quietHourLabels = {"1 AM", "2 AM", "3 AM", "4 AM", "5 AM", "6 AM", "7 AM", "8 AM", "9 AM", "10 AM", "11 AM",
            "12 PM (Noon)", "1 PM", "2 PM", "3 PM", "4 PM", "5 PM", "6 PM", "7 PM", "8 PM", "9 PM", "10 PM", "11 PM", "12 AM (Midnight)"};
    /**
     * onTimeSet flips this after the start time is saved and clears it after the end time. A tap
     * on the night-hours row therefore opens whichever picker is due.
     */
    private int nightHoursEditing = 0; // 0: Start, 1: End
    // Index = Preferences.getUserMessagingClient value, as UrlRouter.openMessenger reads it
    private CharSequence[] messagingClientOptions = {"Swipe (Default)", "Swipe (Workaround)", "Facebook Web", "FB Messenger", "FB Messenger Lite"};
    /**
     * Pending index in the messaging-client dialog. It stays -1 until the user picks a row, so
     * pressing Apply with no pick saves nothing.
     */
    private int messagingClientSelection = -1;
    /**
     * Pending chat-heads theme index, with the same -1 sentinel as the other dialog selections.
     */
    private int chatheadsThemeSelection = -1;
    /**
     * Parallel to fontSizeValues. Index 3, "100% (Default)", pairs with the value 100.
     */
    private final String[] fontSizeLabels = {"75%", "80%", "90%", "100% (Default)", "110%", "120%", "125%", "150%", "175%", "200%", "225%", "250%"};
    /**
     * Text scale percentages stored by Preferences.setFontSize. Integer[] for the same boxed
     * indexOf lookup as the frequency values.
     */
    private final Integer[] fontSizeValues = {75, 80, 90, 100, 110, 120, 125, 150, 175, 200, 225, 250};
    /**
     * Holds a percentage from fontSizeValues, not an index. It is reset to -1 when the font dialog
     * closes.
     */
    private int fontSizeSelection = -1;

    // Notifications
    private int ringtoneRequestCode = 1;
    /**
     * The ringtone and message-ringtone codes must differ, because onActivityResult uses the code
     * to decide whether the picked URI becomes the notification sound or the message sound.
     */
    private int messageRingtoneRequestCode = 2;
    // Theme and widget theme screens
    private int themeRequestCode = 3;

    /**
     * The order here matters: the theme colours must be read before bindViews, because bindViews
     * parses the accent colour from appliedLocales, and the layout must exist before findViewById
     * is called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the theme, the layout, the toolbar and its title.
        appliedLocales = ThemeHelper.getThemeColorNames(this);
        // Runs after the colour names are read and before any view lookup, since the lookups need
        // the inflated layout.
        ThemeHelper.setupSettingsScreen(this);

        // bindViews only looks up views and attaches listeners. Their checked states and texts are
        // filled later by onResume through loadSettingsState.
        bindViews();

    }

    /**
     * The screen is refilled on every resume, so values changed by screens opened from here, such
     * as the PIN and theme screens or the overlay permission page, show up on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This also resets any switch whose click did not save a value, such as the chat-heads
        // switch left on while overlay permission was missing, back to the stored state.
        loadSettingsState();
    }

    /**
     * Copies each stored preference into its switch or label, then sets the fingerprint row's
     * visibility and calls updateVisibility for the dependent rows. It is called from onResume and
     * onLanguageChanged.
     */
    private void loadSettingsState() {
        switchPeek.setChecked(Preferences.isPeekEnabled(this));
        // The stored open-links value is used as an index into the string-array resource, so it
        // must stay within that array's bounds.
        openLinksWithText.setText(getResources().getStringArray(R.array.open_links_with_options)[Preferences.getOpenLinksWith(this)]);
        switchSecurityLock.setChecked(Preferences.isSecurityLockEnabled(this));
        switchFingerprintLock.setChecked(Preferences.isFingerprintLockEnabled(this));
        switchConfirmClose.setChecked(UserPrefs.getConfirmCloseEnabled(this));

        // The label shows the locale's name in the current language and then in itself, for
        // example "German - Deutsch".
        Locale language = Helpers.parseLocale(Preferences.getAppLanguage(this));
        languageText.setText(language.getDisplayName() + " - " + language.getDisplayName(language));

        switchChatheads.setChecked(Preferences.isChatHeadsEnabled(this));
        switchEnableNotifsShortcut.setChecked(Preferences.isNotifsShortcutEnabled(this));
        switchEnableMessagesShortcut.setChecked(Preferences.isMessagesShortcutEnabled(this));
        switchEnableNotifs.setChecked(Preferences.isNotifsEnabled(this));
        switchEnableMessages.setChecked(Preferences.isMessagesEnabled(this));
        switchOptimizeMessages.setChecked(Preferences.isMessagesOptimized(this));
        switchNotifSound.setChecked(Preferences.isNotifSoundEnabled(this));
        switchNotifLed.setChecked(Preferences.isNotifLedEnabled(this));
        switchNotifVibrate.setChecked(Preferences.isNotifVibrationEnabled(this));
        switchMessageSound.setChecked(Preferences.isMessageSoundEnabled(this));
        switchMessageLed.setChecked(Preferences.isMessageLedEnabled(this));
        switchMessageVibrate.setChecked(Preferences.isMessageVibrationEnabled(this));
        notifFrequencySelection = Preferences.getNotifSyncFrequency(this);
        // indexOf turns the stored milliseconds into a label position, for example 3600000 to
        // index 3, "1 hr". The stored value has to be one of frequencyValues for that position to
        // be valid.
        notifSyncFrequencyText.setText(getResources().getString(R.string.settings_notif_frequency_prefix) + " " + frequencyLabels[Arrays.asList(frequencyValues).indexOf(notifFrequencySelection)]);
        switchQuietHours.setChecked(Preferences.isQuietHoursEnabled(this));
        switchNotifFilters.setChecked(Preferences.isNotifFiltersEnabled(this));
        switchNightTheme.setChecked(Preferences.isNightThemeAutoEnabled(this));
        nightThemeHoursText.setText(getResources().getString(R.string.settings_night_hours_message) + " " + Preferences.formatNightThemeHours(this) + getResources().getString(R.string.settings_night_hours_message_suffix));
        // Read straight from the shared preferences under the same key and default that the
        // material-injection switch case writes with putBoolean.
        switchMaterialInjection.setChecked(Preferences.getPreferences(this).getBoolean("isMaterialInjectionEnabled", false));
        switchSwipeTabs.setChecked(UserPrefs.getSwipeTabsEnabled(this));
        switchCollapseToolbar.setChecked(UserPrefs.getCollapseToolbarEnabled(this));
        switchEnableFab.setChecked(UserPrefs.getFabEnabled(this));
        switchEnableSplashScreen.setChecked(UserPrefs.getSplashScreenEnabled(this));
        switchTopFeed.setChecked(Preferences.isTopFeedPreferred(this));
        switchHideComposer.setChecked(Preferences.isComposerHidden(this));
        switchHidePeople.setChecked(Preferences.isPeopleHidden(this));
        switchHideStories.setChecked(Preferences.isStoriesHidden(this));

        // Without pro the switch is shown off whatever is stored, matching the switch and row
        // cases, which also write false for non-pro users.
        if (!UserPrefs2.isPro(this)) {
            switchHideSponsored.setChecked(false);
        } else {
            switchHideSponsored.setChecked(Preferences.isSponsoredPostsHidden(this));
        }

        fontSizeSelection = Preferences.getFontSize(this);
        // Same boxed lookup as the frequency: a stored 125 gives index 6 and the label "125%".
        fontSizeText.setText(fontSizeLabels[Arrays.asList(fontSizeValues).indexOf(fontSizeSelection)]);
        switchSelectableText.setChecked(Preferences.isTextSelectable(this));

        // Fingerprint stuff
        fingerprintHelper = FingerprintManagerCompat.from(this);
        // The fingerprint row is shown only on API 23 and later with fingerprint hardware, which
        // also keeps generateFingerprintKey, marked for API 23, from being reached on older
        // versions through this row.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && fingerprintHelper.isHardwareDetected()) {
            fingerprintLockLayout.setVisibility(View.VISIBLE);
        } else {
            fingerprintLockLayout.setVisibility(View.GONE);
        }

        // Joins the app name from resources with the stored app version for the changelog row.
        changelogVersionText.setText(getResources().getString(R.string.app_name) + " " + Preferences.getAppVersion(this));
        // Runs last so the dependent rows are hidden according to the same stored values just
        // loaded into the switches.
        updateVisibility();
    }

    /**
     * Looks up every row, switch and text view and registers this activity as the click listener.
     * It runs once from onCreate and leaves checked states to loadSettingsState, except for the
     * messaging-client label, which it sets here.
     */
    private void bindViews() {

        // Index 1 of the theme colour names is parsed with Color.parseColor, which throws
        // IllegalArgumentException on a string it cannot read.
        accentColor = Color.parseColor(appliedLocales[1]);

        securityLockLayout = findViewById(R.id.security_lock);
        securityLockLayout.setOnClickListener(this);
        switchSecurityLock = findViewById(R.id.switch_security_lock);
        switchSecurityLock.setOnClickListener(this);
        fingerprintLockLayout = findViewById(R.id.fingerprint_lock);
        fingerprintLockLayout.setOnClickListener(this);
        switchFingerprintLock = findViewById(R.id.switch_fingerpint_lock);
        switchFingerprintLock.setOnClickListener(this);
        peekLayout = findViewById(R.id.peek);
        peekLayout.setOnClickListener(this);
        switchPeek = findViewById(R.id.switch_peek);
        switchPeek.setOnClickListener(this);
        openLinksWithLayout = findViewById(R.id.open_links_with);
        openLinksWithLayout.setOnClickListener(this);
        openLinksWithText = findViewById(R.id.open_links_with_text);
        confirmCloseLayout = findViewById(R.id.confirm_close);
        confirmCloseLayout.setOnClickListener(this);
        switchConfirmClose = findViewById(R.id.switch_confirm_close);
        switchConfirmClose.setOnClickListener(this);
        languageLayout = findViewById(R.id.language);
        languageLayout.setOnClickListener(this);
        languageText = findViewById(R.id.language_text);
        widgetThemeLayout = findViewById(R.id.widget_theme);
        widgetThemeLayout.setOnClickListener(this);
        enableNotifsShortcutLayout = findViewById(R.id.enable_notifs_shortcut);
        enableNotifsShortcutLayout.setOnClickListener(this);
        switchEnableNotifsShortcut = findViewById(R.id.switch_enable_notifs_shortcut);
        switchEnableNotifsShortcut.setOnClickListener(this);
        enableMessagesShortcutLayout = findViewById(R.id.enable_messages_shortcut);
        enableMessagesShortcutLayout.setOnClickListener(this);
        switchEnableMessagesShortcut = findViewById(R.id.switch_enable_messages_shortcut);
        switchEnableMessagesShortcut.setOnClickListener(this);
        enableNotifsLayout = findViewById(R.id.enable_notifs);
        enableNotifsLayout.setOnClickListener(this);
        switchEnableNotifs = findViewById(R.id.switch_enable_notifs);
        switchEnableNotifs.setOnClickListener(this);
        oreoNotifSettingsLayout = findViewById(R.id.oreo_notif_settings);
        oreoNotifSettingsLayout.setOnClickListener(this);
        TextView oreoNotifText = findViewById(R.id.settings_oreo_notif_text);
        // Both Oreo-only rows get the generic settings label from resources instead of whatever
        // the layout holds.
        oreoNotifText.setText(getResources().getString(R.string.action_settings));
        enableMessagesLayout = findViewById(R.id.enable_messages);
        enableMessagesLayout.setOnClickListener(this);
        switchEnableMessages = findViewById(R.id.switch_enable_messages);
        switchEnableMessages.setOnClickListener(this);
        oreoMessageSettingsLayout = findViewById(R.id.oreo_message_settings);
        oreoMessageSettingsLayout.setOnClickListener(this);
        TextView oreoMessageText = findViewById(R.id.settings_oreo_message_text);
        oreoMessageText.setText(getResources().getString(R.string.action_settings));
        optimizeMessagesLayout = findViewById(R.id.optimize_messages);
        optimizeMessagesLayout.setOnClickListener(this);
        switchOptimizeMessages = findViewById(R.id.switch_optimize_messages);
        switchOptimizeMessages.setOnClickListener(this);
        notifSoundLayout = findViewById(R.id.notif_sound);
        notifSoundLayout.setOnClickListener(this);
        switchNotifSound = findViewById(R.id.switch_notif_sound);
        switchNotifSound.setOnClickListener(this);
        notifLedLayout = findViewById(R.id.notif_led);
        notifLedLayout.setOnClickListener(this);
        switchNotifLed = findViewById(R.id.switch_notif_led);
        switchNotifLed.setOnClickListener(this);
        notifVibrateLayout = findViewById(R.id.notif_vibrate);
        notifVibrateLayout.setOnClickListener(this);
        switchNotifVibrate = findViewById(R.id.switch_notif_vibrate);
        switchNotifVibrate.setOnClickListener(this);
        messageSoundLayout = findViewById(R.id.message_sound);
        messageSoundLayout.setOnClickListener(this);
        switchMessageSound = findViewById(R.id.switch_message_sound);
        switchMessageSound.setOnClickListener(this);
        messageLedLayout = findViewById(R.id.message_led);
        messageLedLayout.setOnClickListener(this);
        switchMessageLed = findViewById(R.id.switch_message_led);
        switchMessageLed.setOnClickListener(this);
        messageVibrateLayout = findViewById(R.id.message_vibrate);
        messageVibrateLayout.setOnClickListener(this);
        switchMessageVibrate = findViewById(R.id.switch_message_vibrate);
        switchMessageVibrate.setOnClickListener(this);
        notifSyncFrequencyLayout = findViewById(R.id.notif_sync_frequency);
        notifSyncFrequencyLayout.setOnClickListener(this);
        notifSyncFrequencyText = findViewById(R.id.notif_sync_frequency_text);
        // Primes the frequency selection with the stored value. loadSettingsState and the
        // frequency-row tap read it again before it is used.
        notifFrequencySelection = Preferences.getNotifSyncFrequency(this);
        quietHoursLayout = findViewById(R.id.quiet_hours);
        quietHoursLayout.setOnClickListener(this);
        switchQuietHours = findViewById(R.id.switch_quiet_hours);
        switchQuietHours.setOnClickListener(this);

        notifFiltersLayout = findViewById(R.id.notif_filters);
        notifFiltersLayout.setOnClickListener(this);
        switchNotifFilters = findViewById(R.id.switch_notif_filters);
        switchNotifFilters.setOnClickListener(this);
        lookFeelLayout = findViewById(R.id.look_feel);
        lookFeelLayout.setOnClickListener(this);
        appThemeLayout = findViewById(R.id.app_theme);
        appThemeLayout.setOnClickListener(this);
        nightThemeLayout = findViewById(R.id.night_theme);
        nightThemeLayout.setOnClickListener(this);
        switchNightTheme = findViewById(R.id.switch_night_theme);
        switchNightTheme.setOnClickListener(this);
        nightThemeHoursLayout = findViewById(R.id.night_theme_hours);
        nightThemeHoursLayout.setOnClickListener(this);
        nightThemeHoursText = findViewById(R.id.night_theme_hours_text);
        materialInjectionLayout = findViewById(R.id.material_injection);
        materialInjectionLayout.setOnClickListener(this);
        switchMaterialInjection = findViewById(R.id.switch_material_injection);
        switchMaterialInjection.setOnClickListener(this);
        swipeTabsLayout = findViewById(R.id.swipe_tabs);
        swipeTabsLayout.setOnClickListener(this);
        switchSwipeTabs = findViewById(R.id.switch_swipe_tabs);
        switchSwipeTabs.setOnClickListener(this);
        collapseToolbarLayout = findViewById(R.id.collapse_toolbar);
        collapseToolbarLayout.setOnClickListener(this);
        switchCollapseToolbar = findViewById(R.id.switch_collapse_toolbar);
        switchCollapseToolbar.setOnClickListener(this);
        enableFabLayout = findViewById(R.id.enable_fab);
        enableFabLayout.setOnClickListener(this);
        switchEnableFab = findViewById(R.id.switch_enable_fab);
        switchEnableFab.setOnClickListener(this);
        enableSplashScreenLayout = findViewById(R.id.enable_splash_screen);
        enableSplashScreenLayout.setOnClickListener(this);
        switchEnableSplashScreen = findViewById(R.id.switch_enable_splash_screen);
        switchEnableSplashScreen.setOnClickListener(this);
        topFeedLayout = findViewById(R.id.top_feed);
        topFeedLayout.setOnClickListener(this);
        switchTopFeed = findViewById(R.id.switch_top_feed);
        switchTopFeed.setOnClickListener(this);
        hideComposerLayout = findViewById(R.id.hide_composer);
        hideComposerLayout.setOnClickListener(this);
        switchHideComposer = findViewById(R.id.switch_hide_composer);
        switchHideComposer.setOnClickListener(this);
        hidePeopleLayout = findViewById(R.id.hide_people);
        hidePeopleLayout.setOnClickListener(this);
        switchHidePeople = findViewById(R.id.switch_hide_people);
        switchHidePeople.setOnClickListener(this);
        hideStoriesLayout = findViewById(R.id.hide_stories);
        hideStoriesLayout.setOnClickListener(this);
        switchHideStories = findViewById(R.id.switch_hide_stories);
        switchHideStories.setOnClickListener(this);
        hideSponsoredLayout = findViewById(R.id.hide_sponsored);
        hideSponsoredLayout.setOnClickListener(this);
        switchHideSponsored = findViewById(R.id.switch_hide_sponsored);
        switchHideSponsored.setOnClickListener(this);
        messagingClientLayout = findViewById(R.id.messaging_client);
        messagingClientLayout.setOnClickListener(this);
        messagingClientText = findViewById(R.id.messaging_client_text);
        // Uses the stored messaging-client index as the array position. If that lookup throws, for
        // example on an index past the five options, the label falls back to the first option.
        try {
            messagingClientText.setText(messagingClientOptions[Preferences.getUserMessagingClient(this)] + getResources().getString(R.string.settings_messages_workaround_message));
        } catch (Exception ex) {
            messagingClientText.setText(messagingClientOptions[0] + getResources().getString(R.string.settings_messages_workaround_message));
        }
        chatheadsLayout = findViewById(R.id.chatheads);
        chatheadsLayout.setOnClickListener(this);
        switchChatheads = findViewById(R.id.switch_chatheads);
        switchChatheads.setOnClickListener(this);
        chatheadsThemeLayout = findViewById(R.id.chatheads_theme);
        chatheadsThemeLayout.setOnClickListener(this);
        logOutLayout = findViewById(R.id.log_out);
        logOutLayout.setOnClickListener(this);
        fontSizeLayout = findViewById(R.id.font_size);
        fontSizeLayout.setOnClickListener(this);
        fontSizeText = findViewById(R.id.font_size_text);
        selectableTextLayout = findViewById(R.id.selectable_text);
        selectableTextLayout.setOnClickListener(this);
        switchSelectableText = findViewById(R.id.switch_selectable_text);
        switchSelectableText.setOnClickListener(this);
        changelogLayout = findViewById(R.id.changelog);
        changelogLayout.setOnClickListener(this);
        changelogVersionText = findViewById(R.id.changelog_version);
        aboutLayout = findViewById(R.id.about);
        aboutLayout.setOnClickListener(this);
        rateLayout = findViewById(R.id.rate);
        rateLayout.setOnClickListener(this);
        translateLayout = findViewById(R.id.translate);
        translateLayout.setOnClickListener(this);
        subredditLayout = findViewById(R.id.subreddit);
        subredditLayout.setOnClickListener(this);
        creditsLayout = findViewById(R.id.credits);
        creditsLayout.setOnClickListener(this);
        supportDevelopmentLayout = findViewById(R.id.support_development);
        supportDevelopmentLayout.setOnClickListener(this);
        appThemeColorIcon = findViewById(R.id.app_theme_color);
        appThemeColorIcon.setOnClickListener(this);
        widgetThemeColorIcon = findViewById(R.id.widget_theme_color);
        widgetThemeColorIcon.setOnClickListener(this);
        chatheadsThemeColorIcon = findViewById(R.id.chatheads_theme_color);
        chatheadsThemeColorIcon.setOnClickListener(this);

        // Colour icons are tinted at bind time, and again after a theme screen returns or a
        // chat-heads theme is applied.
        updateColorIcons();
    }

    /**
     * Tints the three colour swatches. The app-theme and chat-heads swatches both use the primary
     * colour, and the widget swatch uses the accent colour from the util-package ThemeColors
     * rather than the imported theme one.
     */
    public void updateColorIcons() {
        appThemeColorIcon.setColorFilter(ThemeColors.getPrimaryColor(this));
        // The fully qualified name is needed here because the imported ThemeColors is a different
        // class from util.ThemeColors.
        widgetThemeColorIcon.setColorFilter(com.gartevia.studios.swipeforfacebook.util.ThemeColors.getAccentColor(this));
        chatheadsThemeColorIcon.setColorFilter(ThemeColors.getPrimaryColor(this));
    }

    /**
     * Calls super first and then sets the slide-out animation. finish ends the activity even when
     * super has already started finishing it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    /**
     * Inflates the settings menu and stores the menu and its two items in fields before
     * ThemeHelper.applySettingsIcons receives the activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        optionsMenu = menu;
        bugReportItem = menu.findItem(R.id.action_bug);
        feedbackItem = menu.findItem(R.id.action_feedback);
        ThemeHelper.applySettingsIcons(this);
        return true;
    }

    /**
     * Recomputes which dependent rows are visible from the stored values, not from the switch
     * states. It runs after loading and after each toggle of messages, notifications or automatic
     * night theme.
     */
    public void updateVisibility() {
        // On Android O and later the per-channel system settings row replaces the separate sound,
        // vibration and LED rows for both notifications and messages.
        final boolean IS_OREO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

        if (!Preferences.isMessagesEnabled(this)) {
            optimizeMessagesLayout.setVisibility(View.GONE);
        } else {
            optimizeMessagesLayout.setVisibility(View.VISIBLE);
        }

        // The later notification block sets the filters row again together with the channel and
        // sound rows, and its result is what finally applies.
        if (!Preferences.isNotifsEnabled(this)) {
            notifFiltersLayout.setVisibility(View.GONE);
        } else {
            notifFiltersLayout.setVisibility(View.VISIBLE);
        }

        // With notifications off, every notification sub-row is hidden whatever the API level.
        // With them on, the API level chooses between the channel row and the three individual
        // rows.
        if (!Preferences.isNotifsEnabled(this)) {
            oreoNotifSettingsLayout.setVisibility(View.GONE);
            notifFiltersLayout.setVisibility(View.GONE);
            notifSoundLayout.setVisibility(View.GONE);
            notifVibrateLayout.setVisibility(View.GONE);
            notifLedLayout.setVisibility(View.GONE);
        } else {
            notifFiltersLayout.setVisibility(View.VISIBLE);
            if (IS_OREO) {
                oreoNotifSettingsLayout.setVisibility(View.VISIBLE);
                notifSoundLayout.setVisibility(View.GONE);
                notifVibrateLayout.setVisibility(View.GONE);
                notifLedLayout.setVisibility(View.GONE);
            } else {
                oreoNotifSettingsLayout.setVisibility(View.GONE);
                notifSoundLayout.setVisibility(View.VISIBLE);
                notifVibrateLayout.setVisibility(View.VISIBLE);
                notifLedLayout.setVisibility(View.VISIBLE);
            }
        }

        // Messaging Specific
        if (!Preferences.isMessagesEnabled(this)) {
            // The messaging block mirrors the notification block: off hides all message sub-rows,
            // and on shows the optimise row plus either the channel row or the sound, vibration
            // and LED rows.
            optimizeMessagesLayout.setVisibility(View.GONE);
            oreoMessageSettingsLayout.setVisibility(View.GONE);
            messageSoundLayout.setVisibility(View.GONE);
            messageVibrateLayout.setVisibility(View.GONE);
            messageLedLayout.setVisibility(View.GONE);
        } else {
            optimizeMessagesLayout.setVisibility(View.VISIBLE);
            if (IS_OREO) {
                oreoMessageSettingsLayout.setVisibility(View.VISIBLE);
                messageSoundLayout.setVisibility(View.GONE);
                messageVibrateLayout.setVisibility(View.GONE);
                messageLedLayout.setVisibility(View.GONE);
            } else {
                oreoMessageSettingsLayout.setVisibility(View.GONE);
                messageSoundLayout.setVisibility(View.VISIBLE);
                messageVibrateLayout.setVisibility(View.VISIBLE);
                messageLedLayout.setVisibility(View.VISIBLE);
            }
        }

        // The start and end time row appears only while automatic night theme is on.
        if (!Preferences.isNightThemeAutoEnabled(this)) {
            nightThemeHoursLayout.setVisibility(View.GONE);
        } else {
            nightThemeHoursLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the toolbar's up button and the two email actions. res keeps the value returned to
     * the framework, which is true for the up button and whatever super returns for the other
     * items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes through onBackPressed so the up button gets the same slide animation and
                // finish as the back key.
                onBackPressed();
                break;
            case R.id.action_bug:
                // Builds an email intent whose subject uses the app name and whose body is the
                // device report from Helpers.buildDeviceInfo. The "message/rfc822" type limits the
                // chooser to apps that handle email.
                Intent intent_bug = new Intent(Intent.ACTION_SEND);
                intent_bug.setType("message/rfc822");
                intent_bug.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@brightleaf.example"});
                intent_bug.putExtra(Intent.EXTRA_SUBJECT, UserPrefs2.getAppName(this) + " - Bug Report");
                intent_bug.putExtra(Intent.EXTRA_TEXT, Helpers.buildDeviceInfo(this));
                try {
                    // createChooser wraps the intent in a chooser. If no activity can start, the
                    // ActivityNotFoundException is turned into a toast instead of ending the
                    // screen.
                    startActivity(Intent.createChooser(intent_bug, "Submit Bug Report"));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_SHORT).show();
                }
                res = super.onOptionsItemSelected(item);
                break;
            case R.id.action_feedback:
                // Same email flow as the bug report but without a body, so the user writes the
                // feedback text.
                Intent intent_feedback = new Intent(Intent.ACTION_SEND);
                intent_feedback.setType("message/rfc822");
                intent_feedback.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@brightleaf.example"});
                intent_feedback.putExtra(Intent.EXTRA_SUBJECT, UserPrefs2.getAppName(this) + " - Feedback");
                try {
                    startActivity(Intent.createChooser(intent_feedback, "Send Feedback"));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_SHORT).show();
                }
                res = super.onOptionsItemSelected(item);
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    /**
     * Dispatches every tap on the screen by view id. Switch cases save the switch's new state, row
     * cases usually toggle their switch and call its click handler, and dialog cases create, tint
     * and show a dialog whose buttons write the choice.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // The row and its colour icon share one case, so either opens ThemeActivity for a
            // result that onActivityResult handles under themeRequestCode.
            case R.id.app_theme:
            case R.id.app_theme_color:
                startActivityForResult(new Intent(this, ThemeActivity.class), themeRequestCode);
                overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                break;
            case R.id.switch_enable_messages:
                // The value is saved first because updateVisibility reads the stored preference,
                // not the switch.
                Preferences.setMessagesEnabled(this, switchEnableMessages.isChecked());
                updateVisibility();
                break;
            case R.id.switch_enable_notifs:
                Preferences.setNotifsEnabled(this, switchEnableNotifs.isChecked());
                updateVisibility();
                break;
            case R.id.switch_enable_notifs_shortcut:
                // After saving, the stored flag is read back to choose the component state, so the
                // launcher's enabled state follows what was written.
                Preferences.setNotifsShortcutEnabled(this, switchEnableNotifsShortcut.isChecked());

                // Enable or disable the launcher component so it can be used as a shortcut
                if (Preferences.isNotifsShortcutEnabled(this)) {
                    // Enables or disables the NotifsLauncher component itself. DONT_KILL_APP keeps
                    // the app process running while the package manager applies the change.
                    getPackageManager().setComponentEnabledSetting(new ComponentName(this, NotifsLauncher.class),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else {
                    getPackageManager().setComponentEnabledSetting(new ComponentName(this, NotifsLauncher.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
                break;
            case R.id.switch_enable_messages_shortcut:
                // Same pattern as the notifications shortcut, applied to the MessageLauncher
                // component.
                Preferences.setMessagesShortcutEnabled(this, switchEnableMessagesShortcut.isChecked());

                if (Preferences.isMessagesShortcutEnabled(this)) {
                    getPackageManager().setComponentEnabledSetting(new ComponentName(this, MessageLauncher.class),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else {
                    getPackageManager().setComponentEnabledSetting(new ComponentName(this, MessageLauncher.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
                break;
            case R.id.switch_optimize_messages:
                Preferences.setMessagesOptimized(this, switchOptimizeMessages.isChecked());
                break;
            case R.id.switch_notif_sound:
                Preferences.setNotifSoundEnabled(this, switchNotifSound.isChecked());
                break;
            case R.id.switch_notif_led:
                Preferences.setNotifLedEnabled(this, switchNotifLed.isChecked());
                break;
            case R.id.switch_notif_vibrate:
                Preferences.setNotifVibrationEnabled(this, switchNotifVibrate.isChecked());
                break;
            case R.id.switch_message_sound:
                Preferences.setMessageSoundEnabled(this, switchMessageSound.isChecked());
                break;
            case R.id.switch_message_led:
                Preferences.setMessageLedEnabled(this, switchMessageLed.isChecked());
                break;
            case R.id.switch_message_vibrate:
                Preferences.setMessageVibrationEnabled(this, switchMessageVibrate.isChecked());
                break;
            case R.id.notif_sync_frequency:
                // The dialog starts from the stored interval, so pressing Confirm without picking
                // saves that same value again.
                notifFrequencySelection = Preferences.getNotifSyncFrequency(this);
                AlertDialog.Builder frequencyDialog = new AlertDialog.Builder(this);
                // The checked row is the position of the stored value, for example 1800000 for row
                // 2, "30 min".
                frequencyDialog.setSingleChoiceItems(frequencyLabels, Arrays.asList(frequencyValues).indexOf(notifFrequencySelection),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Converts the picked row index into milliseconds, for example row
                                // 5 into 10800000 for "3 hrs".
                                notifFrequencySelection = frequencyValues[which];
                            }
                        });
                frequencyDialog.setPositiveButton(getResources().getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (notifFrequencySelection >= 300000) { // If the frequency we selected is valid (at least 5 minutes), save the frequency
                            Preferences.setNotifSyncFrequency(SettingsActivity.this, notifFrequencySelection);
                            // Refreshes the label with the same value-to-index lookup used in
                            // loadSettingsState.
                            notifSyncFrequencyText.setText(getResources().getString(R.string.settings_notif_frequency_prefix) + " " + frequencyLabels[Arrays.asList(frequencyValues).indexOf(notifFrequencySelection)]);
                        }

                        // Both buttons clear the selection, so a later dialog never starts from a
                        // choice left over from a closed one.
                        notifFrequencySelection = -1;
                        dialog.dismiss();

                    }
                });

                frequencyDialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifFrequencySelection = -1;
                        dialog.dismiss();
                    }
                });
                frequencyDialog.setTitle(getResources().getString(R.string.settings_notif_frequency_title));
                // The dialog is created rather than shown from the builder because the button
                // colours can only be set once the dialog exists and has been shown.
                final AlertDialog frequencyDialogInstance = frequencyDialog.create();

                // The buttons exist only after the dialog is shown, so they are tinted in onShow:
                // cancel gets the gray colour and confirm the accent colour.
                frequencyDialogInstance.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button theButton = frequencyDialogInstance.getButton(DialogInterface.BUTTON_NEGATIVE);
                        theButton.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorGray));

                        theButton = frequencyDialogInstance.getButton(DialogInterface.BUTTON_POSITIVE);
                        theButton.setTextColor(accentColor);
                    }
                });

                frequencyDialogInstance.show();
                break;
            case R.id.notif_sound:
                // Opens the system ringtone picker for notification sounds with a Default entry
                // and without a Silent one, so the result is a sound URI.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                // Passes the stored sound URI so the picker opens with the current choice checked.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(Preferences.getNotifSound(this)));
                startActivityForResult(intent, ringtoneRequestCode);
                break;
            case R.id.message_sound:
                Intent intentMessage = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intentMessage.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intentMessage.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intentMessage.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                // Same picker as the notification sound, but it starts from the message sound and
                // uses its own request code so the result goes to the message preference.
                intentMessage.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(Preferences.getMessageSound(this)));
                startActivityForResult(intentMessage, messageRingtoneRequestCode);
                break;
            case R.id.switch_quiet_hours:
                Preferences.setQuietHoursEnabled(this, switchQuietHours.isChecked());
                break;
            case R.id.switch_night_theme:
                // Saved before updateVisibility, which reads the stored value to show or hide the
                // night-hours row.
                Preferences.setNightThemeAutoEnabled(this, switchNightTheme.isChecked());
                updateVisibility();
                break;
            case R.id.switch_material_injection:
                // Written with the raw key "isMaterialInjectionEnabled", which loadSettingsState
                // reads with the same key and a default of false.
                Preferences.getPreferencesEditor(this).putBoolean("isMaterialInjectionEnabled", switchMaterialInjection.isChecked()).apply();
                // Marks that a restart is needed, and the indefinite snackbar tells the user to
                // leave the screen for the change to take effect.
                Preferences.setShouldRestart(this, true);
                showRestartSnackbar();
                break;
            case R.id.switch_swipe_tabs:
                UserPrefs.setSwipeTabsEnabled(this, switchSwipeTabs.isChecked());
                break;
            case R.id.switch_collapse_toolbar:
                UserPrefs.setCollapseToolbarEnabled(this, switchCollapseToolbar.isChecked());
                break;
            case R.id.switch_enable_fab:
                UserPrefs.setFabEnabled(this, switchEnableFab.isChecked());
                break;
            case R.id.switch_enable_splash_screen:
                UserPrefs.setSplashScreenEnabled(this, switchEnableSplashScreen.isChecked());
                break;
            case R.id.switch_top_feed:
                Preferences.setTopFeedPreferred(this, switchTopFeed.isChecked());
                break;
            case R.id.switch_hide_composer:
                Preferences.setComposerHidden(this, switchHideComposer.isChecked());
                break;
            case R.id.switch_hide_people:
                Preferences.setPeopleHidden(this, switchHidePeople.isChecked());
                break;
            case R.id.switch_hide_stories:
                Preferences.setStoriesHidden(this, switchHideStories.isChecked());
                break;
            case R.id.switch_hide_sponsored:
                // Non-pro users get the upgrade dialog, and the switch and the preference are both
                // forced back to off, whatever state the tap left the switch in.
                if (!(UserPrefs2.isPro(this))) {
                    showSupportDialog();
                    switchHideSponsored.setChecked(false);
                    Preferences.setSponsoredPostsHidden(this, false);
                } else {
                    Preferences.setSponsoredPostsHidden(this, switchHideSponsored.isChecked());
                }
                break;
            case R.id.switch_chatheads:
                // On API 23 and later, drawing chat heads needs overlay permission. Without it the
                // system page for this package is opened and the method returns before anything is
                // saved.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())), 100);
                        Toast.makeText(this, "Please grant permission to enable chatheads", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Reached only with overlay permission or below API 23. Saving the flag also marks
                // a restart.
                Preferences.setChatHeadsEnabled(this, switchChatheads.isChecked());
                Preferences.setShouldRestart(this, true);
                showRestartSnackbar();
                break;
            case R.id.switch_selectable_text:
                Preferences.setTextSelectable(this, switchSelectableText.isChecked());
                break;
            case R.id.night_theme_hours:
                // Uses the framework fragment manager, which the custom TimePickerDialog's show
                // method takes here, unlike the support manager used for the filters dialog.
                FragmentManager fm = getFragmentManager();

                Calendar calendar = Calendar.getInstance();
                String timeToSet = "";

                // Loads the start or end time as stored, depending on which half of the
                // start-then-end sequence is due.
                if (nightHoursEditing == 0) {
                    timeToSet = Preferences.getNightThemeHoursStart(this);
                } else {
                    timeToSet = Preferences.getNightThemeHoursEnd(this);
                }

                try {
                    // The stored time is parsed as "HHmm", for example "2230" for 22:30. If
                    // parsing fails, the calendar keeps the current time and the picker opens at
                    // now.
                    calendar.setTime(new SimpleDateFormat("HHmm", Locale.getDefault()).parse(timeToSet));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Opens the picker at the parsed hour and minute, with this activity receiving the
                // result in onTimeSet.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                timePickerDialog.setTitle(getResources().getString(R.string.settings_night_hours_title));
                timePickerDialog.setOkText(getResources().getString(R.string.dialog_confirm));
                timePickerDialog.setCancelText(getResources().getString(R.string.dialog_cancel));
                if (nightHoursEditing == 0) {
                    timePickerDialog.setSubtitle("Night Start Time");
                } else {
                    timePickerDialog.setSubtitle("Night End Time");
                    // The end picker must run to the end, or the next tap would start at the end time
                    timePickerDialog.setCancelable(false);
                }
                // The picker is shown by tag through the fragment manager, and its answer comes
                // back asynchronously through onTimeSet.
                timePickerDialog.show(fm, "TimepickerDialog");
                break;
            case R.id.switch_notif_filters:
                Preferences.setNotifFiltersEnabled(this, switchNotifFilters.isChecked());
                break;
            case R.id.switch_confirm_close:
                UserPrefs.setConfirmCloseEnabled(this, switchConfirmClose.isChecked());
                break;
            case R.id.switch_peek:
                UserPrefs.setPeekEnabled(this, switchPeek.isChecked());
                Preferences.setShouldRestart(this, true);
                showRestartSnackbar();
                break;
            case R.id.widget_theme:
            case R.id.widget_theme_color:
                startActivityForResult(new Intent(this, WidgetActivity.class), themeRequestCode);
                overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                break;
            case R.id.support_development:
                if (UserPrefs2.isPro(this)) {
                    Toast.makeText(SettingsActivity.this, "<3", Toast.LENGTH_SHORT).show();
                } else {
                    showSupportDialog();
                }
                break;
            case R.id.log_out:
                Helpers.showLogoutDialog(this);
                break;
            case R.id.switch_fingerpint_lock:
                // Fingerprint unlock is allowed only while the PIN lock is on. Otherwise the
                // switch is turned back off with an explanation and nothing is saved.
                if (Preferences.isSecurityLockEnabled(this)) {
                    Preferences.setFingerprintLockEnabled(this, switchFingerprintLock.isChecked());
                    // The flag is saved before the permission answer. onRequestPermissionsResult
                    // then clears it again if the device lacks hardware or enrolled fingerprints,
                    // or generates the key.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT},
                            0);
                } else {
                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_fingerprint_no_pin), Toast.LENGTH_LONG).show();
                    switchFingerprintLock.setChecked(false);
                }
                break;
            case R.id.switch_security_lock:
                // The flag is saved, then read back to choose between setting a PIN and tearing
                // the lock down.
                Preferences.setSecurityLockEnabled(this, switchSecurityLock.isChecked());
                if (Preferences.isSecurityLockEnabled(this)) {
                    Intent intentPassword;
                    // API levels above 19 use PasswordActivity and 19 and below use
                    // PasswordActivityKitKat. The "from" extra is set to "settings" on either.
                    if (android.os.Build.VERSION.SDK_INT > 19) {
                        intentPassword = new Intent(this, PasswordActivity.class);
                    } else {
                        intentPassword = new Intent(this, PasswordActivityKitKat.class);
                    }
                    intentPassword.putExtra("from", "settings");
                    startActivity(intentPassword);
                } else {
                    // Turning the lock off clears the stored PIN and also turns off fingerprint
                    // unlock, since that option depends on the PIN lock.
                    Preferences.setSecurityPin(this, null);
                    Preferences.setFingerprintLockEnabled(this, false);
                    switchFingerprintLock.setChecked(false);
                }
                break;
            case R.id.credits:
                // Shows a credits dialog with an HTML message built from an inline string, with a
                // single Dismiss button tinted with the accent colour.
                AlertDialog.Builder creditsDialog = new AlertDialog.Builder(this);
                creditsDialog.setMessage(Html.fromHtml("I just wanted to extend my sincere gratitude to everyone that had helped made Swipe a success. This app would not have been possible without the wonderful support and contribution from these very special people.<br/><br/>" +
                        "<br/>" +
                        "<b>DEVELOPER CONTIBUTIONS</b><br/><br/>" +
                        "<b>Sam Carter (Simple)</b><br/>For having made the app that inspired me to create Swipe in the first place, and all the help with code along the way.<br/><br/>Not to mention also being a huge lifesaver, occasionally covering my ass in my own subreddit and putting up with all the dumb emails I send when I'm pissed drunk.<br/><br/>" +
                        "<b>Lee Morgan (Frost)</b><br/>A massive help with JavaScript, allowing for marked improvements in Swipe's performance and battery efficiency.<br/><br/>" +
                        "<b>Robin Hale (Toffeed)</b><br/>JavaScript and WebView functionality.<br/><br/>" +
                        "<b>Tomas 'Tom' Novak (FaceSlim)</b><br/>Notifications, Theme CSS Injection, and General WebView Stability.<br/><br/>" +
                        "<br/>" +
                        "<b>THIRD PARTY LIBRARIES</b><br/><br/>" +
                        "<b>Facebook</b><br/>Rebound<br/><br/>" +
                        "<b>springdev</b><br/>Springy Heads<br/><br/>" +
                        "<b>Pat Quinn</b><br/>PhotoView<br/><br/>" +
                        "<b>coder42</b><br/>SwipeBackHelper<br/><br/>" +
                        "<b>Max Young</b><br/>TedBottomPicker<br/><br/>" +
                        "<b>videodev</b><br/>Better Video Player<br/><br/>" +
                        "<b>Dana Brooks</b><br/>Bottom Sheet<br/><br/>" +
                        "<b>Ivan Petrov</b><br/>Clans Floating Action Button<br/><br/>" +
                        "<b>Ravi Shah</b><br/>Fingerprint Authentication Helper<br/>" +
                        "<b>Owen Price</b><br/>Jsoup<br/><br/>" +
                        "<b>webviewdev</b><br/>NestedWebView<br/><br/>" +
                        "<br/>" +
                        "<b>INSPIRATION & SUPPORT</b><br/><br/>" +
                        "<b>Jamie Lin</b><br/>for continual love, support, and understanding, despite me always working<br/><br/>" +
                        "<b>Noah Erik Falk</b><br/>for being my partner in crime, other development half, and Co-Founder of Brightleaf Apps<br/><br/>" +
                        "<b>Eli Virtanen</b><br/>for thoughtful critique and being my design confidant<br/><br/>" +
                        "<b>Felix Lund</b><br/>for lending me a handful of old Android phones for testing purposes<br/><br/>" +
                        "<b>Ryan Cole</b><br/>for solid marketing and business development advice<br/><br/>" +
                        "<b>Paul & Maria Doe</b><br/>for continual support, enthusiasm, and care for everything I do<br/><br/>" +
                        "<b>r/Android & r/AndroidApps</b><br/>for the massive support, tons of feedback, and highly positive reception; for believing and propelling Swipe to where it is today<br/><br/>" +
                        "<br/>" +
                        "<b>APP TRANSLATIONS</b><br/><br/>Absolutely amazing translation work by all the people who helped out in translating this app. We wouldn't have been able to bring Swipe to all the languages it uses today without the help of all the astoundingly generous translators.<br/>"
                ));
                creditsDialog.setTitle("Special Thanks & Credits");
                creditsDialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final AlertDialog creditsDialogInstance = creditsDialog.create();

                creditsDialogInstance.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button theButton = creditsDialogInstance.getButton(DialogInterface.BUTTON_POSITIVE);
                        theButton.setTextColor(accentColor);
                    }
                });

                creditsDialogInstance.show();
                break;
            case R.id.about:
                // Shows an about dialog with three buttons: the positive one starts an email, the
                // negative one opens the website, and the neutral one dismisses.
                AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this);
                aboutDialog.setTitle("Swipe for Facebook");
                aboutDialog.setMessage(Html.fromHtml("This app was built and designed by Alex Doe of Brightleaf Apps.<br/><br/>For more info and inquiries, email us at <b>contact@brightleaf.example</b>"));

                // Builds the same kind of email intent as the bug report, with a fixed subject and
                // the device report as body, and shows a toast when no email app is found.
                aboutDialog.setPositiveButton("Contact Us", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@brightleaf.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Re: Swipe for Facebook");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, Helpers.buildDeviceInfo(SettingsActivity.this));
                        try {
                            startActivity(Intent.createChooser(emailIntent, "Contact Brightleaf Apps"));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(SettingsActivity.this, getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // The website is opened with a plain ACTION_VIEW intent, which goes to whatever
                // app handles the link.
                aboutDialog.setNegativeButton("Our Work", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.brightleaf.example/"));
                        startActivity(browserIntent);
                    }
                });

                aboutDialog.setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final AlertDialog aboutDialogInstance = aboutDialog.create();

                aboutDialogInstance.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // In this dialog the neutral Dismiss button is gray and both action
                        // buttons use the accent colour.
                        Button theButton = aboutDialogInstance.getButton(DialogInterface.BUTTON_NEUTRAL);
                        theButton.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorGray));

                        theButton = aboutDialogInstance.getButton(DialogInterface.BUTTON_NEGATIVE);
                        theButton.setTextColor(accentColor);

                        theButton = aboutDialogInstance.getButton(DialogInterface.BUTTON_POSITIVE);
                        theButton.setTextColor(accentColor);
                    }
                });

                aboutDialogInstance.show();
                break;
            case R.id.rate:
                // Tries the store app through the "market" scheme with this package's id, so the
                // free and pro builds each open their own listing.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store page off the back stack, and MULTIPLE_TASK lets it
                // open in a task of its own.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // When no app handles the "market" scheme, the same listing is opened as a web
                    // page.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case R.id.changelog:
                // The changelog dialog is built and shown by Helpers, and this screen passes only
                // itself as the context.
                Helpers.showNewVersionDialog(this);
                break;
            case R.id.translate:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reddit.com/r/swipeforfacebook/comments/58iovf/looking_to_translate_swipe_to_your_language_in/"));
                startActivity(browserIntent);
                break;
            case R.id.subreddit:
                Intent browserIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.reddit.com/r/swipeforfacebook/"));
                startActivity(browserIntent2);
                break;
            case R.id.language:
                // Helpers shows and saves the language choice, and onLanguageChanged then redraws
                // this screen's labels.
                Helpers.showLanguageDialog(this);
                break;
            case R.id.confirm_close:
                // Rows with a switch toggle it and then call its click handler, so the save logic
                // in the switch's case runs for taps on the row as well as on the switch.
                switchConfirmClose.toggle();
                switchConfirmClose.callOnClick();
                break;
            case R.id.peek:
                switchPeek.toggle();
                switchPeek.callOnClick();
                break;
            case R.id.security_lock:
                switchSecurityLock.toggle();
                switchSecurityLock.callOnClick();
                break;
            case R.id.fingerprint_lock:
                switchFingerprintLock.toggle();
                switchFingerprintLock.callOnClick();
                break;
            case R.id.open_links_with:
                // Clears the pending choice before the dialog opens, so Confirm with no new pick
                // saves nothing.
                openLinksSelection = -1;
                AlertDialog.Builder openLinksWithDialog = new AlertDialog.Builder(this);
                final String[] options = getResources().getStringArray(R.array.open_links_with_options);
                // The checked row is the stored open-links index, and it indexes the same string
                // array that loadSettingsState uses for the label.
                openLinksWithDialog.setSingleChoiceItems(options, Preferences.getOpenLinksWith(this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLinksSelection = which;
                    }
                });

                openLinksWithDialog.setPositiveButton(getResources().getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a real pick, 0 or more, updates the label and the stored choice.
                        // The field is cleared afterwards either way.
                        if (openLinksSelection >= 0) {
                            openLinksWithText.setText(options[openLinksSelection]);
                            Preferences.setOpenLinksWith(SettingsActivity.this, openLinksSelection);
                        }

                        openLinksSelection = -1;
                        dialog.dismiss();
                    }
                });

                openLinksWithDialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLinksSelection = -1;
                        dialog.dismiss();
                    }
                });
                openLinksWithDialog.setTitle(getResources().getString(R.string.settings_chrome_open_links_with_title));
                final AlertDialog openLinksWithDialogInstance = openLinksWithDialog.create();

                openLinksWithDialogInstance.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button theButton = openLinksWithDialogInstance.getButton(DialogInterface.BUTTON_NEGATIVE);
                        theButton.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorGray));

                        theButton = openLinksWithDialogInstance.getButton(DialogInterface.BUTTON_POSITIVE);
                        theButton.setTextColor(accentColor);
                    }
                });

                openLinksWithDialogInstance.show();
                break;
            case R.id.night_theme:
                // Reuses ThemeActivity with a "nightTheme" extra. Like the other theme screens,
                // its result comes back under themeRequestCode.
                Intent nightThemeIntent = new Intent(this, ThemeActivity.class);
                nightThemeIntent.putExtra("nightTheme", true);
                startActivityForResult(nightThemeIntent, themeRequestCode);
                overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                break;
            case R.id.hide_sponsored:
                // Non-pro users get the upgrade dialog here too, instead of the row toggling the
                // switch. Pro users go through the switch's own case.
                if (!(UserPrefs2.isPro(this))) {
                    showSupportDialog();
                    switchHideSponsored.setChecked(false);
                    Preferences.setSponsoredPostsHidden(this, false);
                } else {
                    switchHideSponsored.toggle();
                    switchHideSponsored.callOnClick();
                }
                break;
            case R.id.hide_people:
                switchHidePeople.toggle();
                switchHidePeople.callOnClick();
                break;
            case R.id.hide_stories:
                switchHideStories.toggle();
                switchHideStories.callOnClick();
                break;
            case R.id.hide_composer:
                switchHideComposer.toggle();
                switchHideComposer.callOnClick();
                break;
            case R.id.top_feed:
                switchTopFeed.toggle();
                switchTopFeed.callOnClick();
                break;
            case R.id.enable_fab:
                switchEnableFab.toggle();
                switchEnableFab.callOnClick();
                break;
            case R.id.enable_splash_screen:
                switchEnableSplashScreen.toggle();
                switchEnableSplashScreen.callOnClick();
                break;
            case R.id.collapse_toolbar:
                switchCollapseToolbar.toggle();
                switchCollapseToolbar.callOnClick();
                break;
            case R.id.swipe_tabs:
                switchSwipeTabs.toggle();
                switchSwipeTabs.callOnClick();
                break;
            case R.id.material_injection:
                switchMaterialInjection.toggle();
                switchMaterialInjection.callOnClick();
                break;
            case R.id.look_feel:
                // Opens ThemeActivity with a "lookFeel" extra. A RESULT_OK from it marks a restart
                // in onActivityResult.
                Intent lookFeelIntent = new Intent(this, ThemeActivity.class);
                lookFeelIntent.putExtra("lookFeel", true);
                startActivityForResult(lookFeelIntent, themeRequestCode);
                overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                break;
            case R.id.notif_filters:
                // Uses the support fragment manager for NotificationFiltersDialog, which reads and
                // writes its filters itself.
                androidx.fragment.app.FragmentManager fm3 = getSupportFragmentManager();
                NotificationFiltersDialog notifFilterDialog = NotificationFiltersDialog.newInstance();
                notifFilterDialog.show(fm3, "fragment_notification_filters");
                break;
            case R.id.enable_notifs_shortcut:
                switchEnableNotifsShortcut.toggle();
                switchEnableNotifsShortcut.callOnClick();
                break;
            case R.id.enable_messages_shortcut:
                switchEnableMessagesShortcut.toggle();
                switchEnableMessagesShortcut.callOnClick();
                break;
            case R.id.enable_notifs:
                switchEnableNotifs.toggle();
                switchEnableNotifs.callOnClick();
                break;
            case R.id.enable_messages:
                switchEnableMessages.toggle();
                switchEnableMessages.callOnClick();
                break;
            case R.id.optimize_messages:
                switchOptimizeMessages.toggle();
                switchOptimizeMessages.callOnClick();
                break;
            case R.id.notif_led:
                switchNotifLed.toggle();
                switchNotifLed.callOnClick();
                break;
            case R.id.notif_vibrate:
                switchNotifVibrate.toggle();
                switchNotifVibrate.callOnClick();
                break;
            case R.id.message_led:
                switchMessageLed.toggle();
                switchMessageLed.callOnClick();
                break;
            case R.id.message_vibrate:
                switchMessageVibrate.toggle();
                switchMessageVibrate.callOnClick();
                break;
            case R.id.quiet_hours:
                // Reads the stored quiet-hours flags fresh on each tap, so the dialog reflects
                // what is saved, not a cancelled edit.
                quietHours = Preferences.getQuickHideStates(this);
                quietHoursList = new ArrayList<>();
                // Copies the values in the map's iteration order. Because the map is a
                // LinkedHashMap, that is its insertion order, which must run "qh1" to "qh24".
                for (Boolean value : quietHours.values()) {
                    quietHoursList.add(value);
                }

                // setMultiChoiceItems needs a primitive boolean array, so the list is unboxed
                // element by element. This requires at least 24 entries, one per label.
                boolean[] qhListBoolean = new boolean[]{
                        quietHoursList.get(0), quietHoursList.get(1), quietHoursList.get(2), quietHoursList.get(3),
                        quietHoursList.get(4), quietHoursList.get(5), quietHoursList.get(6), quietHoursList.get(7),
                        quietHoursList.get(8), quietHoursList.get(9), quietHoursList.get(10), quietHoursList.get(11),
                        quietHoursList.get(12), quietHoursList.get(13), quietHoursList.get(14), quietHoursList.get(15),
                        quietHoursList.get(16), quietHoursList.get(17), quietHoursList.get(18), quietHoursList.get(19),
                        quietHoursList.get(20), quietHoursList.get(21), quietHoursList.get(22), quietHoursList.get(23)
                };

                AlertDialog.Builder quietHoursDialog = new AlertDialog.Builder(this);

                // Edits go into a copy, so Cancel leaves both the field and the stored flags
                // untouched.
                final LinkedHashMap<String, Boolean> quietHoursMap = new LinkedHashMap<>(quietHours);
                quietHoursDialog.setMultiChoiceItems(quietHourLabels, qhListBoolean, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Turns the tapped row into its map key: row 0 ("1 AM") sets "qh1", and
                        // row 23 (midnight) sets "qh24".
                        quietHoursMap.put("qh" + (which + 1), isChecked);
                    }
                });
                quietHoursDialog.setPositiveButton(getResources().getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Confirm replaces the field with the edited copy and saves the whole
                        // map at once.
                        quietHours = quietHoursMap;
                        Preferences.setQuickHideStates(SettingsActivity.this, quietHours);
                        dialog.dismiss();
                    }
                });
                quietHoursDialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                quietHoursDialog.setTitle(getResources().getString(R.string.settings_quiet_hours_title));
                final AlertDialog quietHoursDialogInstance = quietHoursDialog.create();

                quietHoursDialogInstance.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button theButton = quietHoursDialogInstance.getButton(DialogInterface.BUTTON_NEGATIVE);
                        theButton.setTextColor(getResources().getColor(R.color.colorGray));

                        theButton = quietHoursDialogInstance.getButton(DialogInterface.BUTTON_POSITIVE);
                        theButton.setTextColor(accentColor);
                    }
                });

                quietHoursDialogInstance.show();
                break;
            case R.id.font_size:
                // Looks up the stored size and takes the same value back out of the array, so the
                // selection starts at the stored percentage.
                fontSizeSelection = fontSizeValues[Arrays.asList(fontSizeValues).indexOf(Preferences.getFontSize(this))];
                AlertDialog.Builder fontSizeDialog = new AlertDialog.Builder(this);
                fontSizeDialog.setTitle(getResources().getString(R.string.settings_text_scaling_title));
                // The checked row is the position of that percentage, for example 150 for row 7,
                // "150%".
                fontSizeDialog.setSingleChoiceItems(fontSizeLabels, Arrays.asList(fontSizeValues).indexOf(fontSizeSelection),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fontSizeSelection = fontSizeValues[which];
                            }
                        });
                fontSizeDialog.setPositiveButton(getResources().getString(R.string.dialog_apply), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Apply saves the size, updates the label and asks for a restart. Because
                        // the selection starts at the stored value, Apply with no new pick saves
                        // that value again.
                        if (fontSizeSelection >= 0) {
                            Preferences.setFontSize(SettingsActivity.this, fontSizeSelection);
                            fontSizeText.setText(fontSizeLabels[Arrays.asList(fontSizeValues).indexOf(fontSizeSelection)]);
                            Preferences.setShouldRestart(SettingsActivity.this, true);
                            showRestartSnackbar();
                        }

                        fontSizeSelection = -1;
                        dialog.dismiss();
                    }
                });

                fontSizeDialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fontSizeSelection = -1;
                        dialog.dismiss();
                    }
                });

                final AlertDialog fontSizeDialogInstance = fontSizeDialog.create();

                fontSizeDialogInstance.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button theButton = fontSizeDialogInstance.getButton(DialogInterface.BUTTON_NEGATIVE);
                        theButton.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorGray));

                        theButton = fontSizeDialogInstance.getButton(DialogInterface.BUTTON_POSITIVE);
                        theButton.setTextColor(accentColor);
                    }
                });

                fontSizeDialogInstance.show();
                break;
            case R.id.chatheads:
                switchChatheads.toggle();
                switchChatheads.callOnClick();
                break;
            case R.id.chatheads_theme:
            case R.id.chatheads_theme_color:
                // The row and its colour icon share this case. Both open a single-choice list of
                // chat-head themes.
                AlertDialog.Builder chatheadsThemeDialog = new AlertDialog.Builder(this);
                chatheadsThemeDialog.setTitle(getResources().getString(R.string.settings_app_chatheads_theme_title));
                String suffix2 = "";

                // For non-pro users every theme after the first is labelled "(Pro)". Index 0 stays
                // free.
                if (!(UserPrefs2.isPro(this))) {
                    suffix2 = " (Pro)";
                }

                // The checked row comes from the raw "chatheadsTheme" int, with 0 as default. It
                // is the same key the Apply button writes.
                chatheadsThemeDialog.setSingleChoiceItems(new CharSequence[]{"Facebook Blue", "Material Dark" + suffix2, "AMOLED Black" + suffix2, "YouTube Red" + suffix2, "Whatsapp Green" + suffix2,
                        "LINE Lime Green" + suffix2, "Keep Yellow" + suffix2, "Twitter Cyan" + suffix2, "Viber Purple" + suffix2, "Reddit Slate" + suffix2, "Ribbon Pink" + suffix2, "Use App Theme" + suffix2},
                        Preferences.getPreferences(this).getInt("chatheadsTheme", 0), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chatheadsThemeSelection = which;
                            }
                        });
                chatheadsThemeDialog.setPositiveButton(getResources().getString(R.string.dialog_apply), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A non-pro user who picks any theme other than index 0 gets the upgrade
                        // dialog instead of a save.
                        if (!(UserPrefs2.isPro(SettingsActivity.this)) && chatheadsThemeSelection > 0) {
                            dialog.dismiss();
                            showSupportDialog();
                        } else {
                            // A pick of 0 or more is saved under "chatheadsTheme", and the colour
                            // icons are re-tinted. With no pick, nothing is written.
                            if (chatheadsThemeSelection >= 0) {
                                Preferences.getPreferencesEditor(SettingsActivity.this).putInt("chatheadsTheme", chatheadsThemeSelection).apply();
                                updateColorIcons();
                            }

                            chatheadsThemeSelection = -1;
                            dialog.dismiss();
                        }
                    }
                });

                chatheadsThemeDialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chatheadsThemeSelection = -1;
                        dialog.dismiss();
                    }
                });

                final AlertDialog chatheadsThemeDialogInstance = chatheadsThemeDialog.create();

                chatheadsThemeDialogInstance.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button theButton = chatheadsThemeDialogInstance.getButton(DialogInterface.BUTTON_NEGATIVE);
                        theButton.setTextColor(getResources().getColor(R.color.colorGray));

                        theButton = chatheadsThemeDialogInstance.getButton(DialogInterface.BUTTON_POSITIVE);
                        theButton.setTextColor(accentColor);
                    }
                });

                chatheadsThemeDialogInstance.show();
                break;
            case R.id.messaging_client:
                AlertDialog.Builder messagingClientDialog = new AlertDialog.Builder(this);
                messagingClientDialog.setTitle(getResources().getString(R.string.settings_messages_workaround_title));
                // The checked row is the stored messaging-client index, which is also the position
                // in messagingClientOptions.
                messagingClientDialog.setSingleChoiceItems(messagingClientOptions, Preferences.getUserMessagingClient(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                messagingClientSelection = which;
                            }
                        });
                messagingClientDialog.setPositiveButton(getResources().getString(R.string.dialog_apply), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (messagingClientSelection >= 0) {
                            // Applying saves the client, refreshes all widgets through
                            // ActivityHelper and marks a restart.
                            Preferences.setUserMessagingClient(SettingsActivity.this, messagingClientSelection);
                            ActivityHelper.refreshAllWidgets(SettingsActivity.this);
                            Preferences.setShouldRestart(SettingsActivity.this, true);
                            showRestartSnackbar();
                        }

                        messagingClientSelection = -1;
                        dialog.dismiss();

                        // The label is refreshed from the stored value, not from the pending pick,
                        // with the same fallback to the first option as in bindViews.
                        try {
                            messagingClientText.setText(messagingClientOptions[Preferences.getUserMessagingClient(SettingsActivity.this)] + getResources().getString(R.string.settings_messages_workaround_message));
                        } catch (Exception ex) {
                            messagingClientText.setText(messagingClientOptions[0] + getResources().getString(R.string.settings_messages_workaround_message));
                        }

                    }
                });

                messagingClientDialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        messagingClientSelection = -1;
                        dialog.dismiss();
                    }
                });

                final AlertDialog messagingClientDialogInstance = messagingClientDialog.create();

                messagingClientDialogInstance.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button theButton = messagingClientDialogInstance.getButton(DialogInterface.BUTTON_NEGATIVE);
                        theButton.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorGray));

                        theButton = messagingClientDialogInstance.getButton(DialogInterface.BUTTON_POSITIVE);
                        theButton.setTextColor(accentColor);
                    }
                });

                messagingClientDialogInstance.show();
                break;
            case R.id.selectable_text:
                switchSelectableText.toggle();
                switchSelectableText.callOnClick();
                break;
            case R.id.oreo_notif_settings:
                // The channel settings intent exists only on API 26 and later, so the check keeps
                // older versions from starting it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Opens the system settings for the notifications channel id in this package,
                    // where sound, vibration and lights are set on O and later.
                    Intent intentOreoNotifs = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intentOreoNotifs.putExtra(Settings.EXTRA_CHANNEL_ID, "com.gartevia.studios.swipeforfacebook.notifications");
                    intentOreoNotifs.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intentOreoNotifs);
                }
                break;
            case R.id.oreo_message_settings:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Same as the notification row, but for the messages channel id.
                    Intent intentOreoMessages = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intentOreoMessages.putExtra(Settings.EXTRA_CHANNEL_ID, "com.gartevia.studios.swipeforfacebook.messages");
                    intentOreoMessages.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intentOreoMessages);
                }
                break;
        }
    }

    /**
     * Called by Helpers.showLanguageDialog after a new language is saved.
     */
    public void onLanguageChanged() {
        // Reloading all state updates the language label and also every other stored value shown
        // on the screen.
        loadSettingsState();
    }

    /**
     * Only hands the change to super. The screen does no extra work on a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Handles the answer to the fingerprint permission request made in the fingerprint switch
     * case. The first result decides the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first entry of grantResults is read, since a single permission is requested.
        boolean permissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        if (permissionGranted) {
            // No hardware or no enrolled fingerprint clears both the switch and the stored flag
            // that the switch case had already saved, and a toast tells the user what to set up.
            if (!fingerprintHelper.isHardwareDetected()) {
                switchFingerprintLock.setChecked(false);
                Preferences.setFingerprintLockEnabled(this, false);
                Toast.makeText(SettingsActivity.this, "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint", Toast.LENGTH_LONG).show();
            } else if (!fingerprintHelper.hasEnrolledFingerprints()) {
                switchFingerprintLock.setChecked(false);
                Preferences.setFingerprintLockEnabled(this, false);
                Toast.makeText(SettingsActivity.this, "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint", Toast.LENGTH_LONG).show();
            } else {
                // With hardware and at least one enrolled fingerprint, the keystore key used for
                // fingerprint unlock is created.
                generateFingerprintKey();
            }
        }

    }

    /**
     * The snackbar uses LENGTH_INDEFINITE, so it stays until it is dismissed or replaced. It is
     * anchored to the screen's root view.
     */
    private void showRestartSnackbar() {
        Snackbar.make(findViewById(R.id.root_settings), getResources().getString(R.string.settings_exit_to_apply), Snackbar.LENGTH_INDEFINITE).show();
    }

    /**
     * Creates or replaces an AES key under the alias "swipe_fingerprint_key" in the platform
     * keystore. It is marked for API 23 and is reached only after the fingerprint checks pass.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void generateFingerprintKey() {
        try {
            // The provider name selects the hardware-backed Android keystore, which holds the key
            // so it never enters app storage.
            keyStore = KeyStore.getInstance("AndroidKeyStore");

            // The keystore must be loaded before use. Passing null loads it with no stream and no
            // password, as this provider requires.
            keyStore.load(null);
            KeyGenerator keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key can encrypt and decrypt with CBC and PKCS7 padding.
            // setUserAuthenticationRequired(true) lets it be used only after the user has
            // authenticated.
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    "swipe_fingerprint_key",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            // generateKey stores the key in the keystore under the alias, so later code can fetch
            // it by that alias.
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | KeyStoreException
                | CertificateException | NoSuchProviderException
                | IOException exc) {
            // All checked keystore and crypto exceptions are wrapped in a RuntimeException, which
            // the caller does not catch.
            throw new RuntimeException(exc);
        }
    }

    /**
     * Receives the picked time. The seconds argument is ignored, since only hour and minute are
     * stored.
     */
    @Override
    public void onTimeSet(mRadialPickerLayout view, int hourOfDay, int minute, int second) {
        Calendar newCalendar = Calendar.getInstance();
        // Today's date is kept and only the hour and minute are replaced, since the "HHmm" format
        // below uses just those fields.
        newCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        newCalendar.set(Calendar.MINUTE, minute);

        Date newSelection = newCalendar.getTime();
        if (nightHoursEditing == 0) {
            Preferences.setNightThemeHoursStart(this, new SimpleDateFormat("HHmm", Locale.getDefault()).format(newSelection));
            // After the start time is saved, the state moves to the end time and the row is
            // clicked again in code. That opens the end picker straight away with the stored end
            // time.
            nightHoursEditing = 1;

            // Call on click
            nightThemeHoursLayout.callOnClick();
        } else {
            // Saving the end time resets the state, so the next row tap starts again with the
            // start picker.
            nightHoursEditing = 0;
            Preferences.setNightThemeHoursEnd(this, new SimpleDateFormat("HHmm", Locale.getDefault()).format(newSelection));
        }

        // Rebuilds the summary from the stored hours through Preferences.formatNightThemeHours, so
        // it shows the saved values rather than the raw picker values.
        nightThemeHoursText.setText(getResources().getString(R.string.settings_night_hours_message) + " " + Preferences.formatNightThemeHours(this) + getResources().getString(R.string.settings_night_hours_message_suffix));
    }

    /**
     * Shared upgrade prompt for the pro-only options: its positive button opens the pro app's
     * store listing, and its negative button only dismisses.
     */
    private void showSupportDialog() {
        AlertDialog.Builder supportDialog = new AlertDialog.Builder(this);
        supportDialog.setTitle(getResources().getString(R.string.support_development_title));
        supportDialog.setMessage(getString(R.string.support_development_message));
        supportDialog.setPositiveButton(getResources().getString(R.string.support_development_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store page of the paid app
                Intent purchaseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gartevia.studios.swipeforfacebookpro"));
                // The "market" link is tried first. If no store app can handle it, the same
                // listing is opened as a web page.
                try {
                    startActivity(purchaseIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gartevia.studios.swipeforfacebookpro")));
                }
            }
        });

        supportDialog.setNegativeButton(getResources().getString(R.string.support_development_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        supportDialog.create().show();
    }

    /**
     * Handles results from the two ringtone pickers and from the theme screens. super is called at
     * the end for any other request codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A sound is saved only when the picker returned RESULT_OK with a picked URI, which is
        // stored as its string form.
        if (requestCode == ringtoneRequestCode && resultCode == Activity.RESULT_OK && data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) != null) {
            Preferences.setNotifSound(SettingsActivity.this, String.valueOf(data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)));
        }
        if (requestCode == messageRingtoneRequestCode && resultCode == Activity.RESULT_OK && data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) != null) {
            Preferences.setMessageSound(SettingsActivity.this, String.valueOf(data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)));
        }
        // ThemeActivity answers RESULT_OK when a layout option changed, which applies after a restart.
        if (requestCode == themeRequestCode) {
            // The swatches are re-tinted on every return from a theme screen, even on cancel,
            // since colours may already have been saved there.
            updateColorIcons();
            if (resultCode == Activity.RESULT_OK) {
                Preferences.setShouldRestart(this, true);
                showRestartSnackbar();
            }
        }
        // Passes the result on to the framework, which routes it to fragments that started their
        // own requests.
        super.onActivityResult(requestCode, resultCode, data);
    }


}
