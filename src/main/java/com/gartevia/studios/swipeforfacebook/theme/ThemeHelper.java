/*
 * Static helpers that style each screen from a per-activity array of color strings. Each string is
 * parsed with Color.parseColor, which throws IllegalArgumentException on text it can't read. Most
 * apply/setup methods set the theme resource, inflate the layout, then color the toolbar, status
 * bar, navigation bar and content through ThemeUtils. Methods that look up views must run after
 * the layout is inflated. The icon-tinting methods do nothing until the screen's menu exists, so
 * they are called again once it does. Index roles are reused across screens: 2 tints icons, 9
 * colors the status bar, 10 the navigation bar, 8 the content.
 */
package com.gartevia.studios.swipeforfacebook.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.gartevia.studios.swipeforfacebook.activities.BaseActivity;
import com.gartevia.studios.swipeforfacebook.activities.BookmarksActivity;
import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.activities.MessengerActivity;
import com.gartevia.studios.swipeforfacebook.activities.PasswordActivity;
import com.gartevia.studios.swipeforfacebook.activities.PasswordActivityKitKat;
import com.gartevia.studios.swipeforfacebook.activities.PeekActivity;
import com.gartevia.studios.swipeforfacebook.activities.SettingsActivity;
import com.gartevia.studios.swipeforfacebook.activities.SplashActivity;
import com.gartevia.studios.swipeforfacebook.activities.ThemeActivity;
import com.gartevia.studios.swipeforfacebook.activities.WebViewActivity;
import com.gartevia.studios.swipeforfacebook.activities.WidgetActivity;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.preferences.DayThemePrefs;
import com.gartevia.studios.swipeforfacebook.preferences.NightThemePrefs;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.ChatHeadPWActivity;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.ChatHeadPWActivityKitKat;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.thebluealliance.spectrum.internal.ColorUtil;

/**
 * Stateless utility; every member is static and acts on the activity passed in, reading that
 * activity's color array fields directly.
 */
public class ThemeHelper {

    /**
     * Never assigned, so Java's default makes it 0. These three are public and not final, so other
     * code can reassign them.
     */
    public static int THEME_DEFAULT;
    public static int THEME_NIGHT = 1;
    public static int THEME_DARK = 2;

    /**
     * Manual night mode is checked first and wins when both prefs are on, returning 1. Auto alone
     * returns 2, and neither returns THEME_DEFAULT (0 unless reassigned).
     */
    public static int resolveTheme(Context context) {
        if (Preferences.isNightThemeManualEnabled(context)) {
            return THEME_NIGHT;
        }
        else {
            if (Preferences.isNightThemeAutoEnabled(context)) {
                return THEME_DARK;
            }
            else {
                return THEME_DEFAULT;
            }
        }
    }

    /**
     * An item without an icon is left unchanged; the call still throws if menuItem itself is null.
     */
    public static void tintMenuIcon(MenuItem menuItem, int color) {
        Drawable icon = menuItem.getIcon();
        if (icon != null) {
            // The icon is wrapped so tinting works through DrawableCompat on older platform
            // versions. The wrapped drawable is then set back on the item, because the tint is
            // applied to the wrapper.
            Drawable wrapped = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(wrapped, color);
            menuItem.setIcon(wrapped);
        }
    }

    /**
     * Loads the drawable by resource id, tints it and installs it as the action bar's up
     * indicator. It does nothing when the activity has no support action bar.
     */
    public static void tintHomeIndicator(AppCompatActivity activity, int drawable, int color) {
        if (activity.getSupportActionBar() != null) {
            Drawable drawable1 = activity.getResources().getDrawable(drawable);
            DrawableCompat.setTint(drawable1, color);
            activity.getSupportActionBar().setHomeAsUpIndicator(drawable1);
        }
    }

    /**
     * Guarded by optionsMenu, so calls made before the menu is created are no-ops. All five menu
     * items and the home indicator take themeColors[2].
     */
    public static void applyBaseColors(BaseActivity activity) {
        if (activity.optionsMenu != null) {
            tintMenuIcon(activity.chatHeadItem, Color.parseColor(activity.themeColors[2]));
            tintMenuIcon(activity.sharePageItem, Color.parseColor(activity.themeColors[2]));
            tintMenuIcon(activity.messagesItem, Color.parseColor(activity.themeColors[2]));
            tintMenuIcon(activity.menuItem, Color.parseColor(activity.themeColors[2]));
            tintMenuIcon(activity.debugItem, Color.parseColor(activity.themeColors[2]));
            // MainActivity shows a search icon in the home slot; every other BaseActivity gets the
            // back arrow.
            if (activity instanceof MainActivity) {
                tintHomeIndicator(activity, R.drawable.ic_search_white_24dp, Color.parseColor(activity.themeColors[2]));
            }
            else {
                tintHomeIndicator(activity, R.drawable.ic_arrow_back_white_24dp, Color.parseColor(activity.themeColors[2]));
            }
        }
    }

    /**
     * Returns the night color set when Helpers reports dark mode, else the day set. The returned
     * array is the kind the screens index by position below.
     */
    public static String[] getThemeColorNames(Context context) {
        if (Helpers.isDarkMode(context)) {
            return NightThemePrefs.getColors(context);
        }
        else {
            return DayThemePrefs.getColors(context);
        }
    }

    /**
     * Chooses between the night theme index and the app theme index by the same dark-mode test as
     * getThemeColorNames.
     */
    public static int getThemeIndex(Context context) {
        if (Helpers.isDarkMode(context)) {
            return Preferences.getNightTheme(context);
        }
        else {
            return Preferences.getAppTheme(context);
        }
    }

    /**
     * setTheme must precede setContentView so the inflated views pick up the theme's attributes.
     * The ThemeUtils calls come after it because they act on the inflated views and window. Here
     * the content takes themeColors[0] rather than index 8.
     */
    public static void applyPasswordTheme(PasswordActivity activity) {
        activity.setTheme(ThemeColors.getThemeResource(activity));
        activity.setContentView(R.layout.activity_password);
        ThemeUtils.setStatusBarColor(activity, Color.parseColor(activity.themeColors[9]));
        ThemeUtils.setContentBackground(activity, Color.parseColor(activity.themeColors[0]));
        ThemeUtils.setNavigationBarColor(activity, Color.parseColor(activity.themeColors[10]));
    }

    /**
     * Same steps and indices as applyPasswordTheme, for the KitKat variant of the password screen.
     */
    public static void applyPasswordThemeKitKat(PasswordActivityKitKat activity) {
        activity.setTheme(ThemeColors.getThemeResource(activity));
        activity.setContentView(R.layout.activity_password);
        ThemeUtils.setStatusBarColor(activity, Color.parseColor(activity.themeColors[9]));
        ThemeUtils.setContentBackground(activity, Color.parseColor(activity.themeColors[0]));
        ThemeUtils.setNavigationBarColor(activity, Color.parseColor(activity.themeColors[10]));
    }

    /**
     * Unlike the password screens, this adds a toolbar and tinted back button and leaves the
     * content background as the layout defines it.
     */
    public static void applyWebViewTheme(WebViewActivity activity) {
        activity.setTheme(ThemeColors.getThemeResource(activity));
        activity.setContentView(R.layout.activity_web_view);
        ThemeUtils.adjustTitleLayout(activity);
        ThemeUtils.setupToolbar(activity, Color.parseColor(activity.themeColors[0]), Color.parseColor(activity.themeColors[2]));
        ThemeUtils.setupBackButton(activity, Color.parseColor(activity.themeColors[2]));
        ThemeUtils.setStatusBarColor(activity, Color.parseColor(activity.themeColors[9]));
        ThemeUtils.setNavigationBarColor(activity, Color.parseColor(activity.themeColors[10]));
    }

    /**
     * Like applyWebViewTheme, plus a content background from themeColors[8].
     */
    public static void applyMessengerTheme(MessengerActivity activity) {
        activity.setTheme(ThemeColors.getThemeResource(activity));
        activity.setContentView(R.layout.activity_messenger);
        ThemeUtils.adjustTitleLayout(activity);
        ThemeUtils.setupToolbar(activity, Color.parseColor(activity.themeColors[0]), Color.parseColor(activity.themeColors[2]));
        ThemeUtils.setupBackButton(activity, Color.parseColor(activity.themeColors[2]));
        ThemeUtils.setStatusBarColor(activity, Color.parseColor(activity.themeColors[9]));
        ThemeUtils.setContentBackground(activity, Color.parseColor(activity.themeColors[8]));
        ThemeUtils.setNavigationBarColor(activity, Color.parseColor(activity.themeColors[10]));
    }

    /**
     * The window background is replaced after setTheme, because setTheme is what brings the opaque
     * one, and before setContentView.
     */
    public static void applyPeekTheme(PeekActivity activity) {
        activity.setTheme(ThemeColors.getThemeResource(activity));
        // The theme brings an opaque window background; the card floats over the screen below.
        activity.getWindow().setBackgroundDrawableResource(R.color.TRANSPARENT);
        activity.setContentView(R.layout.activity_peek);
        ThemeUtils.adjustTitleLayout(activity);
        ThemeUtils.setupToolbar(activity, Color.parseColor(activity.themeColors[0]), Color.parseColor(activity.themeColors[2]));
        ThemeUtils.setupBackButton(activity, Color.parseColor(activity.themeColors[2]));
        ThemeUtils.setStatusBarColor(activity, Color.parseColor(activity.themeColors[9]));
        ThemeUtils.setNavigationBarColor(activity, Color.parseColor(activity.themeColors[10]));
    }

    /**
     * Sets no content view, and reads its navigation bar color from the activity's colors field
     * instead of themeColors.
     */
    public static void applySplashTheme(SplashActivity activity) {
        activity.setTheme(ThemeColors.getThemeResource(activity));
        ThemeUtils.setNavigationBarColor(activity, Color.parseColor(activity.colors[10]));
    }

    /**
     * The order matters. Theme, then layout, then the stubs, and only then the styling calls,
     * because styleMainScreen looks up views such as sliding_tabs and the menu views that exist
     * only after their stubs are inflated.
     */
    public static void applyMainTheme(MainActivity activity) {
        // Apply the material colors to the screen
        activity.setTheme(ThemeColors.getThemeResource(activity));

        // Set the content view
        activity.setContentView(R.layout.activity_main);

        // Determine if bottom bar should be enabled
        activity.bottomBarEnabled = UserPrefs.getTabsBottom(activity);

        // Inflate the stubs for the tabs
        if (activity.bottomBarEnabled) {
            ((ViewStub) activity.findViewById(R.id.stub_tabs_bt)).inflate();
        }
        else {
            ((ViewStub) activity.findViewById(R.id.stub_tabs)).inflate();
            // The shadow is for the bottom bar, so it is hidden when the tabs sit at the top.
            activity.findViewById(R.id.bt_shadow)
                    .setVisibility(View.GONE);
        }

        // Determine if the tabs should be text-only
        activity.customTabViews = UserPrefs.getTabsTextEnabled(activity);

        // If the text-only tabs option is disabled, set the height of the sliding tabs to the default tab size
        if (!activity.customTabViews) {
            // Replaces the height from the layout with the default tab size in pixels, e.g. a
            // dimension of 48dp at density 2.0 gives 96 px.
            activity.findViewById(R.id.sliding_tabs)
                    .getLayoutParams().height = activity.getResources()
                    .getDimensionPixelSize(R.dimen.tab_size_default);
        }

        // Determine the appropriate menu style
        activity.menuStyle = UserPrefs.getActionMenuType(activity);

        // Inflate the stub for the appropriate menu style (1: bottom action menu, 2: floating action menu)
        if (activity.menuStyle == 1) {
            ((ViewStub) activity.findViewById(R.id.stub_bam)).inflate();
        }
        else if (activity.menuStyle == 2) {
            ((ViewStub) activity.findViewById(R.id.stub_fam)).inflate();

            // If the bottom bar option is enabled,
            // add padding to compensate for its height
            if (activity.bottomBarEnabled) {
                // Pushes the floating menu up by one tab height so it clears the bottom tab bar.
                // menuStyle values other than 1 and 2 inflate neither menu stub and skip this
                // padding.
                activity.findViewById(R.id.menuFAB)
                        .setPadding(0, 0, 0, activity.getResources()
                                .getDimensionPixelSize(R.dimen.tab_size_default));
            }
            else {
                activity
                        .findViewById(R.id.menuFAB)
                        .setPadding(0, 0, 0, 0);
            }
        }

        // Apply theme to the toolbar and the screen elements
        styleBaseToolbarAndStatus(activity);
        // Reads menuStyle and isSearching from the activity, so those fields must be set before
        // this call; menuStyle is assigned above.
        styleMainScreen(activity);

        // If toolbar title is centered, set tint of the back button
        if (Preferences.isLoggedIn(activity)) {
            if (UserPrefs.getToolbarTitleCentered(activity)) {
                ThemeUtils.setupBackButton(activity, Color.parseColor(activity.themeColors[2]));
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_search_white_24dp);
                }
            }
        }
    }

    /**
     * The color strings for the settings screen come from the activity's appliedLocales array,
     * index 2 for the icons. Nothing happens until optionsMenu is set.
     */
    public static void applySettingsIcons(SettingsActivity activity) {
        if (activity.optionsMenu != null) {
            tintMenuIcon(activity.bugReportItem, Color.parseColor(activity.appliedLocales[2]));
            tintMenuIcon(activity.feedbackItem, Color.parseColor(activity.appliedLocales[2]));
            tintHomeIndicator(activity, R.drawable.ic_arrow_back_white_24dp, Color.parseColor(activity.appliedLocales[2]));
        }
    }

    /**
     * Tints the presets and save actions and the back arrow with themeColors[2], once optionsMenu
     * is set.
     */
    public static void applyThemeScreenIcons(ThemeActivity activity) {
        if (activity.optionsMenu != null) {
            tintMenuIcon(activity.presetsItem, Color.parseColor(activity.themeColors[2]));
            tintMenuIcon(activity.saveItem, Color.parseColor(activity.themeColors[2]));
            tintHomeIndicator(activity, R.drawable.ic_arrow_back_white_24dp, Color.parseColor(activity.themeColors[2]));
        }
    }

    /**
     * The widget screen checks its menu field rather than optionsMenu, and reads colors instead of
     * themeColors.
     */
    public static void applyWidgetScreenIcons(WidgetActivity activity) {
        if (activity.menu != null) {
            tintMenuIcon(activity.presetsItem, Color.parseColor(activity.colors[2]));
            tintMenuIcon(activity.saveItem, Color.parseColor(activity.colors[2]));
            tintHomeIndicator(activity, R.drawable.ic_arrow_back_white_24dp, Color.parseColor(activity.colors[2]));
        }
    }

    /**
     * All styling is delegated to styleBookmarksScreen, which ignores the usual toolbar and status
     * colors at indices 0 and 9.
     */
    public static void applyBookmarksTheme(BookmarksActivity activity) {
        // Apply the theme to the screen elements
        activity.setTheme(ThemeColors.getThemeResource(activity));
        activity.setContentView(R.layout.activity_bookmarks);
        // The title is set before adjustTitleLayout so the layout adjustment works on the final
        // text.
        ThemeUtils.setToolbarTitle(activity, activity.getResources().getString(R.string.bookmarks));
        ThemeUtils.adjustTitleLayout(activity);

        styleBookmarksScreen(activity);
    }

    /**
     * The password card, not the whole content, takes themeColors[0]. Status and navigation bars
     * follow indices 9 and 10.
     */
    public static void applyChatHeadPasswordTheme(ChatHeadPWActivity activity) {
        activity.setTheme(ThemeColors.getThemeResource(activity));
        activity.setContentView(R.layout.activity_chat_head_password);
        ThemeUtils.setStatusBarColor(activity, Color.parseColor(activity.themeColors[9]));
        ((CardView) activity.findViewById(R.id.password_card)).setCardBackgroundColor(Color.parseColor(activity.themeColors[0]));
        ThemeUtils.setNavigationBarColor(activity, Color.parseColor(activity.themeColors[10]));
    }

    /**
     * Same as applyChatHeadPasswordTheme for the KitKat variant; both inflate the same layout.
     */
    public static void applyChatHeadPasswordThemeKitKat(ChatHeadPWActivityKitKat activity) {
        activity.setTheme(ThemeColors.getThemeResource(activity));
        activity.setContentView(R.layout.activity_chat_head_password);
        ThemeUtils.setStatusBarColor(activity, Color.parseColor(activity.themeColors[9]));
        ((CardView) activity.findViewById(R.id.password_card)).setCardBackgroundColor(Color.parseColor(activity.themeColors[0]));
        ThemeUtils.setNavigationBarColor(activity, Color.parseColor(activity.themeColors[10]));
    }

    /**
     * Shared toolbar and system bar styling for BaseActivity screens. It can be run again after
     * the menu is built, because its last step only tints icons when optionsMenu exists.
     */
    public static void styleBaseToolbarAndStatus(BaseActivity activity) {
        ThemeUtils.adjustTitleLayout(activity);
        ThemeUtils.setupToolbar(activity, Color.parseColor(activity.themeColors[0]), Color.parseColor(activity.themeColors[2]));
        ThemeUtils.setStatusBarColor(activity, Color.parseColor(activity.themeColors[9]));
        ThemeUtils.setNavigationBarColor(activity, Color.parseColor(activity.themeColors[10]));
        // Light status icons are requested only after the menu has been inflated.
        if (activity.menuInflated) {
            ThemeUtils.setLightStatusIcons(activity);
        }
        // Runs last so icon tints are applied on top of whatever setupToolbar set.
        applyBaseColors(activity);
    }

    /**
     * Assumes applyMainTheme has already inflated the tabs and the menu stub matching menuStyle.
     */
    public static void styleMainScreen(MainActivity activity) {
        // Set the tint for the logo in the toolbar
        ((ImageView) activity.findViewById(R.id.toolbar_logo))
                .setColorFilter(Color.parseColor(activity.themeColors[2]));

        // Colors only the menu view that was inflated. Style 1 uses the bottom menu colors, style
        // 2 the floating button colors, and any other value colors neither.
        if (activity.menuStyle == 1) {
            ThemeUtils.applyMainMenuColors(activity);
        }
        else if (activity.menuStyle == 2) {
            ThemeUtils.applyFabColors(activity);
        }

        activity.findViewById(R.id.sliding_tabs).setBackgroundColor(Color.parseColor(activity.themeColors[3]));
        ThemeUtils.setContentBackground(activity, Color.parseColor(activity.themeColors[8]));

        // Search colors are applied only while a search is active, so this restyle keeps an open
        // search bar in the theme.
        if (activity.isSearching) {
            ThemeUtils.applySearchColors(activity);
        }
    }

    /**
     * This screen has a transparent toolbar and a close icon. The status bar and the content
     * background share one color, picked by how dark themeColors[7] is.
     */
    public static void styleBookmarksScreen(BookmarksActivity activity) {
        // Set the close icon in the toolbar
        ThemeUtils.setupToolbar(activity, ContextCompat.getColor(activity, R.color.TRANSPARENT), Color.parseColor(activity.themeColors[6]));
        // The close icon is loaded from resources and tinted here directly rather than through
        // tintHomeIndicator, because the up button must also be enabled.
        if (activity.getSupportActionBar() != null) {
            Drawable drawable1 = activity.getResources().getDrawable(R.drawable.ic_close_white_24dp);
            DrawableCompat.setTint(drawable1, Color.parseColor(activity.themeColors[6]));
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setHomeAsUpIndicator(drawable1);
        }

        // The status bar and the root of the content share this one color. For example, a dark
        // card color such as black gives DARK_GRAY, and white gives MEDIUM_WHITE.
        int statColor;
        // A dark themeColors[7] gets a dark gray bar and clears every system UI flag. That includes the
        // light status bar flag, so the icons turn light. A light themeColors[7] gets a near-white bar
        // with dark icons.
        if (ColorUtil.isColorDark(Color.parseColor(activity.themeColors[7]))) {
            // Because the flags are set to 0 outright, any other system UI flag set earlier is
            // cleared along with the light status flag.
            statColor = ContextCompat.getColor(activity, R.color.DARK_GRAY);
            // Clear the light status bar flag for dark colors
            activity.getWindow().getDecorView().setSystemUiVisibility(0);
        }
        else {
            // Dark status icons are requested so they stay visible on the near-white bar.
            statColor = ContextCompat.getColor(activity, R.color.MEDIUM_WHITE);
            ThemeUtils.setLightStatusIcons(activity);
        }

        // Status bar color
        if (Build.VERSION.SDK_INT >= 21) {
            // Window.setStatusBarColor exists only from API 21, and takes effect only with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. Older devices keep their status bar, while the
            // content background below is still set.
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statColor);
        }

        // Match the content background to the status bar color
        ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0).setBackgroundColor(statColor);

        // Apply the theme to the navigation bar
        ThemeUtils.setNavigationBarColor(activity, Color.parseColor(activity.themeColors[10]));
    }

    /**
     * Every color here comes from appliedLocales by index. 0 is the toolbar, 2 the icons, 9 and 10
     * the system bars, 8 the content, 7 the cards, 1 the headers and switches, and 6 the titles.
     */
    public static void styleSettingsCards(SettingsActivity activity) {
        // Apply the theme to the screen
        ThemeUtils.adjustTitleLayout(activity);
        ThemeUtils.setupToolbar(activity, Color.parseColor(activity.appliedLocales[0]), Color.parseColor(activity.appliedLocales[2]));
        ThemeUtils.setupBackButton(activity, Color.parseColor(activity.appliedLocales[2]));
        ThemeUtils.setStatusBarColor(activity, Color.parseColor(activity.appliedLocales[9]));
        ThemeUtils.setNavigationBarColor(activity, Color.parseColor(activity.appliedLocales[10]));
        ThemeUtils.setContentBackground(activity, Color.parseColor(activity.appliedLocales[8]));

        applySettingsIcons(activity);

        // Card color
        LinearLayout linearLayout = ((LinearLayout) activity.findViewById(R.id.cards_holder));
        // Each direct child of cards_holder is cast to CardView, so adding any other view type
        // there throws ClassCastException.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            ((CardView) linearLayout.getChildAt(i)).setCardBackgroundColor(Color.parseColor(activity.appliedLocales[7]));
        }

        // Header color
        int[] headers = { R.id.header_pro_version, R.id.header_notifications, R.id.header_privacy, R.id.header_styles, R.id.header_fb_prefs, R.id.header_widgets, R.id.header_experimental, R.id.header_other };
        // Header ids missing from the inflated layout are skipped. Either the pro or the free
        // settings layout may be inflated.
        for (int header : headers) {
            TextView textView = ((TextView) activity.findViewById(header));
            if (textView == null) continue;
            textView.setTextColor(Color.parseColor(activity.appliedLocales[1]));
        }

        // Title color
        int[] titles = { R.id.title_block_ads, R.id.title_widget_theme, R.id.title_enable_notifs, R.id.title_notif_filters, R.id.settings_oreo_notif_text, R.id.title_notif_sounds, R.id.title_notif_vibration, R.id.title_notif_led, R.id.title_enable_messages, R.id.title_optimize_messages, R.id.settings_oreo_message_text, R.id.title_message_sounds,
                R.id.title_message_vibration, R.id.title_message_led, R.id.title_sync_frequency, R.id.title_dnd, R.id.title_pin_lock, R.id.title_fp_lock, R.id.title_look_feel, R.id.title_app_theme, R.id.title_night_theme, R.id.title_top_feed, R.id.title_links, R.id.title_msg_client, R.id.chatheads_text, R.id.title_hide_composer, R.id.title_hide_stories,
                R.id.title_hide_people, R.id.title_language, R.id.title_logout, R.id.title_notifs_shortcut, R.id.title_messages_shortcut, R.id.title_font_scaling, R.id.title_select_text, R.id.title_changelog, R.id.title_about, R.id.title_rate, R.id.title_translate, R.id.title_reddit, R.id.title_credits, R.id.title_support };
        // Unlike the header loop, there is no null check here. Every title id must exist in the
        // inflated layout, or setTextColor throws NullPointerException.
        for (int title : titles) {
            ((TextView) activity.findViewById(title)).setTextColor(Color.parseColor(activity.appliedLocales[6]));
        }

        // Switch color
        int[] switches = { R.id.switch_hide_sponsored, R.id.switch_enable_notifs, R.id.switch_notif_filters, R.id.switch_notif_sound, R.id.switch_notif_vibrate, R.id.switch_notif_led, R.id.switch_enable_messages, R.id.switch_optimize_messages, R.id.switch_message_sound, R.id.switch_message_vibrate,
                R.id.switch_message_led, R.id.switch_quiet_hours, R.id.switch_security_lock, R.id.switch_fingerpint_lock, R.id.switch_top_feed, R.id.switch_chatheads, R.id.switch_hide_composer, R.id.switch_hide_stories, R.id.switch_hide_people, R.id.switch_enable_notifs_shortcut, R.id.switch_enable_messages_shortcut, R.id.switch_selectable_text };
        // Each lookup result is passed straight to tintSwitch with the header color, so every
        // listed switch id must be present in the inflated layout.
        for (int _switch : switches) {
            ThemeUtils.tintSwitch((SwitchCompat) activity.findViewById(_switch), Color.parseColor(activity.appliedLocales[1]));
        }
    }

    /**
     * The layout is chosen by the pro flag before the title is set, since setToolbarTitle and
     * styleSettingsCards work on the inflated views.
     */
    public static void setupSettingsScreen(SettingsActivity activity) {
        // Apply theme to the screen
        activity.setTheme(ThemeColors.getThemeResource(activity));
        // The free layout is chosen when the pro check returns false.
        activity.setContentView((UserPrefs2.isPro(activity)) ? R.layout.activity_settings : R.layout.activity_settings_free);
        ThemeUtils.setToolbarTitle(activity, activity.getResources().getString(R.string.action_settings));

        styleSettingsCards(activity);
    }

    /**
     * Same toolbar, system bar and content steps as styleSettingsCards, but reading themeColors,
     * followed by the menu icon tints.
     */
    public static void styleThemeCards(ThemeActivity activity) {
        // Apply theme to the screen
        ThemeUtils.adjustTitleLayout(activity);
        ThemeUtils.setupToolbar(activity, Color.parseColor(activity.themeColors[0]), Color.parseColor(activity.themeColors[2]));
        ThemeUtils.setupBackButton(activity, Color.parseColor(activity.themeColors[2]));
        ThemeUtils.setStatusBarColor(activity, Color.parseColor(activity.themeColors[9]));
        ThemeUtils.setNavigationBarColor(activity, Color.parseColor(activity.themeColors[10]));
        ThemeUtils.setContentBackground(activity, Color.parseColor(activity.themeColors[8]));

        applyThemeScreenIcons(activity);
    }

    /**
     * The title depends on intent extras and is shown in both the toolbar and the header_styles
     * view.
     */
    public static void setupThemeScreen(ThemeActivity activity) {
        // Apply theme to the screen
        activity.setTheme(ThemeColors.getThemeResource(activity));
        activity.setContentView(R.layout.activity_theme);

        // Set title
        String title;
        // lookFeel is tested first, so an intent carrying both extras as true gets the
        // look-and-feel title. With neither extra, the app theme title is used.
        if (activity.getIntent().getBooleanExtra("lookFeel", false)) {
            title = activity.getResources().getString(R.string.settings_look_feel_title);
        } else if (activity.getIntent().getBooleanExtra("nightTheme", false)) {
            title = activity.getResources().getString(R.string.settings_night_theme_title);
        } else {
            title = activity.getResources().getString(R.string.settings_app_theme_title);
        }
        ThemeUtils.setToolbarTitle(activity, title);

        // Apply header title
        ((TextView) activity.findViewById(R.id.header_styles)).setText(title);

        styleThemeCards(activity);
    }

    /**
     * Styles the widget screen from the activity's colors array. The menu icon tints are applied
     * last, and only if the menu already exists.
     */
    public static void styleWidgetCards(WidgetActivity activity) {
        ThemeUtils.adjustTitleLayout(activity);
        // As on the other screens, the toolbar and status bar colors here come from the colors
        // array.
        ThemeUtils.setupToolbar(activity, Color.parseColor(activity.colors[0]), Color.parseColor(activity.colors[2]));
        ThemeUtils.setupBackButton(activity, Color.parseColor(activity.colors[2]));
        ThemeUtils.setStatusBarColor(activity, Color.parseColor(activity.colors[9]));
        ThemeUtils.setNavigationBarColor(activity, Color.parseColor(activity.colors[10]));
        ThemeUtils.setContentBackground(activity, Color.parseColor(activity.colors[8]));

        applyWidgetScreenIcons(activity);
    }

    /**
     * Uses one fixed title, the widget theme string, for both the toolbar and the header_styles
     * view.
     */
    public static void setupWidgetScreen(WidgetActivity activity) {
        // Apply theme to the screen
        activity.setTheme(ThemeColors.getThemeResource(activity));
        activity.setContentView(R.layout.activity_widget);

        // Set title
        String title = activity.getResources().getString(R.string.settings_app_widget_theme_title);

        ThemeUtils.setToolbarTitle(activity, title);

        // Apply header title
        ((TextView) activity.findViewById(R.id.header_styles)).setText(title);

        styleWidgetCards(activity);
    }
}
