/*
 * Applies the user's chosen color theme, layout style and language to each kind of screen, and
 * gives other code the color for the current theme. The theme number comes from getTheme, which
 * picks the night or day preference. Each set...AndLayout method first calls setLocale, then maps
 * the theme number to a style resource, and then inflates a layout so its views pick up that
 * style. After that, the toolbar, status bar and menu text are recolored by hand. The main and
 * lite screens pass that last step to setTheme(Activity), which also stores the tab colors in
 * static fields read through getColorTabSelected and getColorTabUnselected. The getColor* methods
 * repeat the theme lookup on every call and fall back to the theme 0 values for numbers they do
 * not list.
 */
package com.gartevia.studios.swipeforfacebookpro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.Locale;

/**
 * Modifies app's UI
 */

public class AppCustomizer {

    /**
     * Tab text and indicator colors computed by setTheme from the look-and-feel mode and the
     * theme. They hold the int default 0, which is a fully transparent color, until setTheme has
     * run once.
     */
    private static int COLOR_TAB_SELECTED;
    private static int COLOR_TAB_UNSELECTED;

    public static int theme;
    /**
     * Last look-and-feel mode read from UserPrefs. setMainThemeAndLayout, setLiteThemeAndLayout
     * and setTheme each overwrite it when they run, so a reader sees the value from the most
     * recent of those calls.
     */
    public static int lookFeel;

    /**
     * Returns the selected-tab color cached by the last setTheme call. It is not recomputed here,
     * so after a theme change it only shows the new color once setTheme has run again.
     */
    public static int getColorTabSelected() {
        return COLOR_TAB_SELECTED;
    }

    /**
     * Same caching rule as getColorTabSelected: the unselected color is whatever setTheme last
     * stored, or 0 before it has run.
     */
    public static int getColorTabUnselected() {
        return COLOR_TAB_UNSELECTED;
    }

    /**
     * Prepares the main screen in a fixed order: locale, then the style for the current theme,
     * then the layout for the look-and-feel mode, then setTheme for the colors a style alone does
     * not set. The style must be set before setContentView so the inflated views use it. setTheme
     * must come after setContentView because it finds views by id.
     */
    public static void setMainThemeAndLayout(Activity activity) {
        // The locale is applied before inflation so that strings in the layout resolve in the
        // chosen language.
        setLocale(activity);
        int theme = getTheme(activity);

        // Theme numbers 0 to 10 each map to one style. Any other number has no case, so the
        // activity keeps whatever theme it already had.
        switch (theme) {
            case 0:
                activity.setTheme(R.style.AppTheme_NoActionBar);
                break;
            case 1:
                activity.setTheme(R.style.AppThemeDark_NoActionBar);
                break;
            case 2:
                activity.setTheme(R.style.AppThemeBlack_NoActionBar);
                break;
            case 3:
                activity.setTheme(R.style.AppThemeYTRed_NoActionBar);
                break;
            case 4:
                activity.setTheme(R.style.AppThemeWhatsappGreen_NoActionBar);
                break;
            case 5:
                activity.setTheme(R.style.AppThemeLINELime_NoActionBar);
                break;
            case 6:
                activity.setTheme(R.style.AppThemeKeepYellow_NoActionBar);
                break;
            case 7:
                activity.setTheme(R.style.AppThemeTwitterCyan_NoActionBar);
                break;
            case 8:
                activity.setTheme(R.style.AppThemeViberPruple_NoActionBar);
                break;
            case 9:
                activity.setTheme(R.style.AppThemeRedditSlate_NoActionBar);
                break;
            case 10:
                activity.setTheme(R.style.AppThemePinkRibbon_NoActionBar);
                break;
        }

        // Modes 0 to 3 pick one of four layouts. setTheme below looks up the app bar, toolbar, FAB
        // menu and buttons, menu card and bookmarks views by id and uses them directly, so each of
        // these layouts needs all of those ids. Any other mode inflates nothing.
        lookFeel = UserPrefs.getLookFeel(activity);
        switch (lookFeel) {
            case 0:
                activity.setContentView(R.layout.activity_main_swipe);
                break;
            case 1:
            // Modes 1 and 2 share a case and are split by the inner check: 1 gives the classic
            // layout and 2 the ios layout.
            case 2:
                if (lookFeel == 1) activity.setContentView(R.layout.activity_main_classic);
                else activity.setContentView(R.layout.activity_main_ios);
                break;
            case 3:
                activity.setContentView(R.layout.activity_main_gplus);
                break;
        }

        // Runs last because it recolors views that only exist after setContentView above.
        setTheme(activity);
    }

    /**
     * Follows the same sequence as setMainThemeAndLayout but uses the lite layouts. It ends in the
     * same setTheme call, so the lite layouts need the same view ids as the main ones.
     */
    public static void setLiteThemeAndLayout(Activity activity) {
        setLocale(activity);
        int theme = getTheme(activity);

        switch (theme) {
            case 0:
                activity.setTheme(R.style.AppTheme_NoActionBar);
                break;
            case 1:
                activity.setTheme(R.style.AppThemeDark_NoActionBar);
                break;
            case 2:
                activity.setTheme(R.style.AppThemeBlack_NoActionBar);
                break;
            case 3:
                activity.setTheme(R.style.AppThemeYTRed_NoActionBar);
                break;
            case 4:
                activity.setTheme(R.style.AppThemeWhatsappGreen_NoActionBar);
                break;
            case 5:
                activity.setTheme(R.style.AppThemeLINELime_NoActionBar);
                break;
            case 6:
                activity.setTheme(R.style.AppThemeKeepYellow_NoActionBar);
                break;
            case 7:
                activity.setTheme(R.style.AppThemeTwitterCyan_NoActionBar);
                break;
            case 8:
                activity.setTheme(R.style.AppThemeViberPruple_NoActionBar);
                break;
            case 9:
                activity.setTheme(R.style.AppThemeRedditSlate_NoActionBar);
                break;
            case 10:
                activity.setTheme(R.style.AppThemePinkRibbon_NoActionBar);
                break;
        }

        // Same mode-to-layout mapping as the main screen: 0 swipe, 1 classic, 2 ios, 3 gplus.
        lookFeel = UserPrefs.getLookFeel(activity);
        switch (lookFeel) {
            case 0:
                activity.setContentView(R.layout.activity_lite_swipe);
                break;
            case 1:
            case 2:
                if (lookFeel == 1) activity.setContentView(R.layout.activity_lite_classic);
                else activity.setContentView(R.layout.activity_lite_ios);
                break;
            case 3:
                activity.setContentView(R.layout.activity_lite_gplus);
                break;
        }

        setTheme(activity);
    }

    /**
     * Prepares the web-view screen with the transparent style family and one layout that does not
     * depend on the look-and-feel mode. It does not call setTheme. It recolors only the app bar,
     * the toolbar popup, the status bar and the menu text itself.
     */
    public static void setWebThemeAndLayout(Activity activity) {
        setLocale(activity);
        int theme = getTheme(activity);

        switch (theme) {
            case 0:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBar);
                break;
            case 1:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarDark);
                break;
            case 2:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarBlack);
                break;
            case 3:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarYTRed);
                break;
            case 4:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarWhatsappGreen);
                break;
            case 5:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarLINELime);
                break;
            // Theme 6 uses the same transparent style as theme 0.
            case 6:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBar);
                break;
            case 7:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarTwitterCyan);
                break;
            case 8:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarViberPurple);
                break;
            case 9:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarRedditSlate);
                break;
            case 10:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarRibbonPink);
                break;
        }

        // Inflated after the style is set and before the view lookups below, which need these
        // views to exist.
        activity.setContentView(R.layout.activity_web_view);

        // setting the toolbar color
        int primaryColor = AppCustomizer.getColorPrimary(activity);
        int primaryDarkColor = AppCustomizer.getColorPrimaryDark(activity);

        AppBarLayout appbar = activity.findViewById(R.id.appbar);
        appbar.setBackgroundColor(primaryColor);

        // setStatusBarColor and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exist only from API 21, hence
        // the version check. On older devices the toolbar popup theme is also left as the layout
        // defines it.
        if (Build.VERSION.SDK_INT >= 21) {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // theme > 0 && theme < 3 holds for exactly themes 1 and 2, which get the dark popup
            // overlay. Every other number gets the light one.
            if (theme > 0 && theme < 3) {
                // dark toolbar popup theme
                toolbar.setPopupTheme(R.style.AppThemeDark_PopupOverlay);

            } else {
                toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay);
            }

            Window window = activity.getWindow();
            // The window must draw the system bar backgrounds for the status bar color set on the
            // next line to show.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(primaryDarkColor);

        }

        // The loop below uses both views directly, so activity_web_view must contain the menu
        // holder and the images-enabled text.
        LinearLayout actionsHolder = activity.findViewById(R.id.menu_actions_holder);
        TextView blockImagesText = activity.findViewById(R.id.action_images_enabled);

        // setting the right text color so no matter what theme is active, the menu is visible
        for (int i = 0; i < actionsHolder.getChildCount(); i++) {
            // Only TextView children are recolored; other children are skipped. The images-enabled
            // text is colored inside this loop, so it only changes when the holder has at least
            // one TextView child.
            if (actionsHolder.getChildAt(i) instanceof TextView) {
                TextView text = (TextView) actionsHolder.getChildAt(i);
                if (theme == 1 || theme == 2) {
                    // light text color in all dark themes
                    text.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
                    blockImagesText.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));

                } else {
                    // dark text color in all other themes (including light)
                    text.setTextColor(ContextCompat.getColor(activity, R.color.colorGrayDark));
                    blockImagesText.setTextColor(ContextCompat.getColor(activity, R.color.colorGrayDark));

                }
            }
        }
    }

    /**
     * Same steps as setWebThemeAndLayout but inflates activity_peek. That layout therefore needs
     * the same appbar, toolbar, menu holder and images-enabled text ids.
     */
    public static void setPeekThemeAndLayout(Activity activity) {
        setLocale(activity);
        int theme = getTheme(activity);

        switch (theme) {
            case 0:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBar);
                break;
            case 1:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarDark);
                break;
            case 2:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarBlack);
                break;
            case 3:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarYTRed);
                break;
            case 4:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarWhatsappGreen);
                break;
            case 5:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarLINELime);
                break;
            // As on the web screen, theme 6 shares the theme 0 transparent style.
            case 6:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBar);
                break;
            case 7:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarTwitterCyan);
                break;
            case 8:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarViberPurple);
                break;
            case 9:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarRedditSlate);
                break;
            case 10:
                activity.setTheme(R.style.AppTheme_Transparent_NoActionBarRibbonPink);
                break;
        }

        activity.setContentView(R.layout.activity_peek);

        // setting the toolbar color
        int primaryColor = AppCustomizer.getColorPrimary(activity);
        int primaryDarkColor = AppCustomizer.getColorPrimaryDark(activity);

        AppBarLayout appbar = activity.findViewById(R.id.appbar);
        appbar.setBackgroundColor(primaryColor);

        if (Build.VERSION.SDK_INT >= 21) {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // Themes 1 and 2 get the dark popup overlay and all others the light one, matching the
            // web screen.
            if (theme > 0 && theme < 3) {
                // dark toolbar popup theme
                toolbar.setPopupTheme(R.style.AppThemeDark_PopupOverlay);

            } else {
                toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay);
            }

            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(primaryDarkColor);

        }

        LinearLayout actionsHolder = activity.findViewById(R.id.menu_actions_holder);
        TextView blockImagesText = activity.findViewById(R.id.action_images_enabled);

        // setting the right text color so no matter what theme is active, the menu is visible
        for (int i = 0; i < actionsHolder.getChildCount(); i++) {
            // Non-TextView children are skipped. The images-enabled text changes only if at least
            // one TextView child exists.
            if (actionsHolder.getChildAt(i) instanceof TextView) {
                TextView text = (TextView) actionsHolder.getChildAt(i);
                if (theme == 1 || theme == 2) {
                    // light text color in all dark themes
                    text.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
                    blockImagesText.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));

                } else {
                    // dark text color in all other themes (including light)
                    text.setTextColor(ContextCompat.getColor(activity, R.color.colorGrayDark));
                    blockImagesText.setTextColor(ContextCompat.getColor(activity, R.color.colorGrayDark));

                }
            }
        }
    }

    /**
     * Recolors an already inflated main or lite layout for the current theme. It sets the app bar
     * and status bar, the FAB menu and its four buttons, the window background, the tab colors,
     * the menu card, the bookmarks header and drawer, and the menu text. Each view is found by id
     * and used directly, so this must run after setContentView with a layout that has all of them.
     */
    public static void setTheme(Activity activity) {
        // Kept locally for the dark checks below. Each color helper on the following lines repeats
        // the getTheme lookup itself.
        int theme = getTheme(activity);
        int colorPrimary = getColorPrimary(activity);
        int colorPrimaryDark = getColorPrimaryDark(activity);
        int colorAccent = getColorAccent(activity);
        int colorBackground = getColorBg(activity);

        // setting the toolbar color
        AppBarLayout appbar = activity.findViewById(R.id.appbar);
        appbar.setBackgroundColor(colorPrimary);

        if (Build.VERSION.SDK_INT >= 21) {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            if (theme > 0 && theme < 3) {
                // dark toolbar popup theme
                toolbar.setPopupTheme(R.style.AppThemeDark_PopupOverlay);

            } else {
                toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay);
            }

            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(colorPrimaryDark);

        }

        // setting the floating actions color
        // main FAB menu
        FloatingActionMenu fam = activity.findViewById(R.id.menuFAB);
        // Normal and pressed colors are both the accent, so the menu button does not change color
        // when pressed. The four FABs below follow the same pattern.
        fam.setMenuButtonColorNormal(colorAccent);
        fam.setMenuButtonColorPressed(colorAccent);
        // Text FAB
        FloatingActionButton textFAB = activity.findViewById(R.id.textFAB);
        textFAB.setColorNormal(colorAccent);
        textFAB.setColorPressed(colorAccent);
        // Photo FAB
        FloatingActionButton photoFAB = activity.findViewById(R.id.photoFAB);
        photoFAB.setColorNormal(colorAccent);
        photoFAB.setColorPressed(colorAccent);
        // Checkin FAB
        FloatingActionButton checkinFAB = activity.findViewById(R.id.checkinFAB);
        checkinFAB.setColorNormal(colorAccent);
        checkinFAB.setColorPressed(colorAccent);
        // Share FAB
        FloatingActionButton shareFAB = activity.findViewById(R.id.shareFAB);
        shareFAB.setColorNormal(colorAccent);
        shareFAB.setColorPressed(colorAccent);

        // setting bg colors
        // activity window
        activity.getWindow().getDecorView().setBackgroundColor(colorBackground);

        // tabs - text/indicator color based on the current look&feel mode
        lookFeel = UserPrefs.getLookFeel(activity);
        switch (lookFeel) {
            case 0:
                COLOR_TAB_SELECTED = ContextCompat.getColor(activity, R.color.colorWhite);
                if (theme > 0 && theme < 3) {
                    COLOR_TAB_UNSELECTED = ContextCompat.getColor(activity, R.color.colorSemiWhite);

                } else {
                    COLOR_TAB_UNSELECTED = ContextCompat.getColor(activity, R.color.colorSemiBlack);

                }
                break;
            case 1:
            case 2:
                COLOR_TAB_SELECTED = AppCustomizer.getColorPrimary(activity);
                COLOR_TAB_UNSELECTED = ContextCompat.getColor(activity, R.color.colorSemiBlack);
                break;
            case 3:
                COLOR_TAB_SELECTED = ContextCompat.getColor(activity, R.color.colorWhite);
                COLOR_TAB_UNSELECTED = ContextCompat.getColor(activity, R.color.colorSemiWhite);
                break;
        }

        CardView menu = activity.findViewById(R.id.main_menu);
        menu.setCardBackgroundColor(AppCustomizer.getColorBg(activity));

        // Dark themes 1 and 2 give the menu card the medium gray. Every other theme uses a fixed
        // literal color instead of a resource.
        if (theme == 1 || theme == 2) {
            menu.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.colorGrayMed));
        } else {
            menu.setCardBackgroundColor(Color.parseColor("#f9f9f9"));
        }

        // The bookmarks header follows the primary color, matching the app bar set above.
        activity.findViewById(R.id.bookmarks_header).setBackgroundColor(AppCustomizer.getColorPrimary(activity));

        // The drawer uses the theme background only for themes 1 and 2. Theme 0 and the colored
        // themes use the same literal as the menu card.
        if (theme == 1 || theme == 2) {
            activity.findViewById(R.id.bookmarks_drawer).setBackgroundColor(colorBackground);

        } else {
            activity.findViewById(R.id.bookmarks_drawer).setBackgroundColor(Color.parseColor("#f9f9f9"));
        }

        LinearLayout actionsHolder = activity.findViewById(R.id.menu_actions_holder);
        TextView blockImagesText = activity.findViewById(R.id.action_images_enabled);

        // setting the right text color so no matter what theme is active, the menu is visible
        for (int i = 0; i < actionsHolder.getChildCount(); i++) {
            // Same rule as on the web screen: only TextView children are recolored, and the
            // images-enabled text changes only if such a child exists.
            if (actionsHolder.getChildAt(i) instanceof TextView) {
                TextView text = (TextView) actionsHolder.getChildAt(i);
                if (theme == 1 || theme == 2) {
                    // light text color in all dark themes
                    text.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
                    blockImagesText.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));

                } else {
                    // dark text color in all other themes (including light)
                    text.setTextColor(ContextCompat.getColor(activity, R.color.colorGrayDark));
                    blockImagesText.setTextColor(ContextCompat.getColor(activity, R.color.colorGrayDark));

                }
            }
        }
    }

    /**
     * Unlike the main screens, the theme switch here also chooses the layout. Themes 1 and 2
     * inflate the dark settings layout and darken the window background. Every other listed theme
     * inflates the standard layout over the default background. An unlisted number inflates
     * nothing, and the cards_holder null check below then skips the card loop.
     */
    public static void setSettingsThemeAndLayout(Activity activity) {
        setLocale(activity);
        // Starts as the default background and is replaced only for theme 1 (medium gray) and
        // theme 2 (black).
        int colorBackground = ContextCompat.getColor(activity, R.color.colorFbBg);
        int theme = getTheme(activity);

        switch (theme) {
            case 0:
                activity.setTheme(R.style.AppTheme_NoActionBar);
                activity.setContentView(R.layout.activity_settings);
                break;
            case 1:
                activity.setTheme(R.style.AppThemeDark_NoActionBar);
                activity.setContentView(R.layout.activity_settings_dark);
                colorBackground = ContextCompat.getColor(activity, R.color.colorGrayMed);
                break;
            case 2:
                activity.setTheme(R.style.AppThemeBlack_NoActionBar);
                activity.setContentView(R.layout.activity_settings_dark);
                colorBackground = ContextCompat.getColor(activity, R.color.colorBlack);
                break;
            case 3:
                activity.setTheme(R.style.AppThemeYTRed_NoActionBar);
                activity.setContentView(R.layout.activity_settings);
                break;
            case 4:
                activity.setTheme(R.style.AppThemeWhatsappGreen_NoActionBar);
                activity.setContentView(R.layout.activity_settings);
                break;
            case 5:
                activity.setTheme(R.style.AppThemeLINELime_NoActionBar);
                activity.setContentView(R.layout.activity_settings);
                break;
            case 6:
                activity.setTheme(R.style.AppThemeKeepYellow_NoActionBar);
                activity.setContentView(R.layout.activity_settings);
                break;
            case 7:
                activity.setTheme(R.style.AppThemeTwitterCyan_NoActionBar);
                activity.setContentView(R.layout.activity_settings);
                break;
            case 8:
                activity.setTheme(R.style.AppThemeViberPruple_NoActionBar);
                activity.setContentView(R.layout.activity_settings);
                break;
            case 9:
                activity.setTheme(R.style.AppThemeRedditSlate_NoActionBar);
                activity.setContentView(R.layout.activity_settings);
                break;
            case 10:
                activity.setTheme(R.style.AppThemePinkRibbon_NoActionBar);
                activity.setContentView(R.layout.activity_settings);
                break;
        }

        // Applied after the switch so the background matches whichever case ran.
        activity.getWindow().getDecorView().setBackgroundColor(colorBackground);

        // portrait only when the portrait lock is enabled
        if (UserPrefs.getIsPortraitLockEnabled(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // setting the subitem color for dark themes
        if (activity.findViewById(R.id.cards_holder) != null &&
                (theme > 0 && theme < 3)) {
            LinearLayout cardsHolder = activity.findViewById(R.id.cards_holder);

            for (int i = 0; i < cardsHolder.getChildCount(); i++) {
                // Every child of the holder is cast to CardView, so the holder must contain only
                // cards. Any other view type would throw ClassCastException.
                CardView card = (CardView) cardsHolder.getChildAt(i);
                if (theme == 1) {
                    // gray light
                    card.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.colorGrayLight));

                } else if (theme == 2) {
                    // pure black
                    card.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.colorBlack));

                }
            }
        }

    }

    /**
     * Same steps as setSettingsThemeAndLayout but with the widget settings layouts. That includes
     * the dark layout for themes 1 and 2, the portrait lock and the card recoloring.
     */
    public static void setWidgetSettingsThemeAndLayout(Activity activity) {
        setLocale(activity);
        int colorBackground = ContextCompat.getColor(activity, R.color.colorFbBg);
        int theme = getTheme(activity);

        switch (theme) {
            case 0:
                activity.setTheme(R.style.AppTheme_NoActionBar);
                activity.setContentView(R.layout.activity_widget_settings);
                break;
            case 1:
                activity.setTheme(R.style.AppThemeDark_NoActionBar);
                activity.setContentView(R.layout.activity_widget_settings_dark);
                colorBackground = ContextCompat.getColor(activity, R.color.colorGrayMed);
                break;
            case 2:
                activity.setTheme(R.style.AppThemeBlack_NoActionBar);
                activity.setContentView(R.layout.activity_widget_settings_dark);
                colorBackground = ContextCompat.getColor(activity, R.color.colorBlack);
                break;
            case 3:
                activity.setTheme(R.style.AppThemeYTRed_NoActionBar);
                activity.setContentView(R.layout.activity_widget_settings);
                break;
            case 4:
                activity.setTheme(R.style.AppThemeWhatsappGreen_NoActionBar);
                activity.setContentView(R.layout.activity_widget_settings);
                break;
            case 5:
                activity.setTheme(R.style.AppThemeLINELime_NoActionBar);
                activity.setContentView(R.layout.activity_widget_settings);
                break;
            case 6:
                activity.setTheme(R.style.AppThemeKeepYellow_NoActionBar);
                activity.setContentView(R.layout.activity_widget_settings);
                break;
            case 7:
                activity.setTheme(R.style.AppThemeTwitterCyan_NoActionBar);
                activity.setContentView(R.layout.activity_widget_settings);
                break;
            case 8:
                activity.setTheme(R.style.AppThemeViberPruple_NoActionBar);
                activity.setContentView(R.layout.activity_widget_settings);
                break;
            case 9:
                activity.setTheme(R.style.AppThemeRedditSlate_NoActionBar);
                activity.setContentView(R.layout.activity_widget_settings);
                break;
            case 10:
                activity.setTheme(R.style.AppThemePinkRibbon_NoActionBar);
                activity.setContentView(R.layout.activity_widget_settings);
                break;
        }

        // Set after the switch, so unlisted themes keep the default background.
        activity.getWindow().getDecorView().setBackgroundColor(colorBackground);

        // portrait only when the portrait lock is enabled
        if (UserPrefs.getIsPortraitLockEnabled(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // setting the subitem color for dark themes
        if (activity.findViewById(R.id.cards_holder) != null &&
                (theme > 0 && theme < 3)) {
            LinearLayout cardsHolder = activity.findViewById(R.id.cards_holder);

            for (int i = 0; i < cardsHolder.getChildCount(); i++) {
                CardView card = (CardView) cardsHolder.getChildAt(i);
                if (theme == 1) {
                    // gray light
                    card.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.colorGrayLight));

                } else if (theme == 2) {
                    // pure black
                    card.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.colorBlack));

                }
            }
        }

    }

    /**
     * Sets only the locale, the style and the orientation, and inflates nothing. If setContentView
     * is called after this method returns, the inflated views pick up the style chosen here.
     */
    public static void setSplashPasswordThemeAndLayout(Activity activity) {
        setLocale(activity);
        int theme = getTheme(activity);

        switch (theme) {
            case 0:
                activity.setTheme(R.style.AppTheme_NoActionBar);
                break;
            case 1:
                activity.setTheme(R.style.AppThemeDark_NoActionBar);
                break;
            case 2:
                activity.setTheme(R.style.AppThemeBlack_NoActionBar);
                break;
            case 3:
                activity.setTheme(R.style.AppThemeYTRed_NoActionBar);
                break;
            case 4:
                activity.setTheme(R.style.AppThemeWhatsappGreen_NoActionBar);
                break;
            case 5:
                activity.setTheme(R.style.AppThemeLINELime_NoActionBar);
                break;
            case 6:
                activity.setTheme(R.style.AppThemeKeepYellow_NoActionBar);
                break;
            case 7:
                activity.setTheme(R.style.AppThemeTwitterCyan_NoActionBar);
                break;
            case 8:
                activity.setTheme(R.style.AppThemeViberPruple_NoActionBar);
                break;
            case 9:
                activity.setTheme(R.style.AppThemeRedditSlate_NoActionBar);
                break;
            case 10:
                activity.setTheme(R.style.AppThemePinkRibbon_NoActionBar);
                break;
        }

        // portrait only when the portrait lock is enabled
        if (UserPrefs.getIsPortraitLockEnabled(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Maps the current theme number to its primary color resource. Themes 1 and 2 use dark gray
     * and black, and numbers outside 0 to 10 fall back to the theme 0 color. The color is resolved
     * on every call, not cached.
     */
    public static int getColorPrimary(Context context) {
        int theme = getTheme(context);
        int colorPrimary;
        switch (theme) {
            case 0:
                colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);
                break;
            case 1:
                colorPrimary = ContextCompat.getColor(context, R.color.colorGrayDark);
                break;
            case 2:
                colorPrimary = ContextCompat.getColor(context, R.color.colorBlack);
                break;
            case 3:
                colorPrimary = ContextCompat.getColor(context, R.color.youtubeRedPrimary);
                break;
            case 4:
                colorPrimary = ContextCompat.getColor(context, R.color.whatsappGreenPrimary);
                break;
            case 5:
                colorPrimary = ContextCompat.getColor(context, R.color.lineLimePrimary);
                break;
            case 6:
                colorPrimary = ContextCompat.getColor(context, R.color.keepYellowPrimary);
                break;
            case 7:
                colorPrimary = ContextCompat.getColor(context, R.color.twitterCyanPrimary);
                break;
            case 8:
                colorPrimary = ContextCompat.getColor(context, R.color.viberPurplePrimary);
                break;
            case 9:
                colorPrimary = ContextCompat.getColor(context, R.color.redditSlatePrimary);
                break;
            case 10:
                colorPrimary = ContextCompat.getColor(context, R.color.pinkRibbonPrimary);
                break;
            default:
                colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);
                break;
        }
        return colorPrimary;
    }

    /**
     * Themes 1 and 2 both give black, so the status bar is black in either dark theme. Other
     * themes use their own darker shade, with theme 0 as the fallback.
     */
    public static int getColorPrimaryDark(Context context) {
        int theme = getTheme(context);
        int colorPrimaryDark;
        switch (theme) {
            case 0:
                colorPrimaryDark = ContextCompat.getColor(context, R.color.colorPrimaryDark);
                break;
            case 1:
                colorPrimaryDark = ContextCompat.getColor(context, R.color.colorBlack);
                break;
            case 2:
                colorPrimaryDark = ContextCompat.getColor(context, R.color.colorBlack);
                break;
            case 3:
                colorPrimaryDark = ContextCompat.getColor(context, R.color.youtubeRedPrimaryDark);
                break;
            case 4:
                colorPrimaryDark = ContextCompat.getColor(context, R.color.whatsappGreenPrimaryDark);
                break;
            case 5:
                colorPrimaryDark = ContextCompat.getColor(context, R.color.lineLimePrimaryDark);
                break;
            case 6:
                colorPrimaryDark = ContextCompat.getColor(context, R.color.keepYellowPrimaryDark);
                break;
            case 7:
                colorPrimaryDark = ContextCompat.getColor(context, R.color.twitterCyanPrimaryDark);
                break;
            case 8:
                colorPrimaryDark = ContextCompat.getColor(context, R.color.viberPurplePrimaryDark);
                break;
            case 9:
                colorPrimaryDark = ContextCompat.getColor(context, R.color.redditSlatePrimaryDark);
                break;
            case 10:
                colorPrimaryDark = ContextCompat.getColor(context, R.color.pinkRibbonPrimaryDark);
                break;
            default:
                colorPrimaryDark = ContextCompat.getColor(context, R.color.colorPrimaryDark);
                break;
        }
        return colorPrimaryDark;
    }

    /**
     * Feeds the FAB colors in setTheme. Themes 0, 1 and 2 and any unknown number all use the
     * default primary-dark resource. Themes 3, 5, 7 and 10 reuse their primary color, while 4, 6,
     * 8 and 9 have a separate accent resource.
     */
    public static int getColorAccent(Context context) {
        int theme = getTheme(context);
        int colorAccent;
        switch (theme) {
            case 0:
                colorAccent = ContextCompat.getColor(context, R.color.colorPrimaryDark);
                break;
            case 1:
                colorAccent = ContextCompat.getColor(context, R.color.colorPrimaryDark);
                break;
            case 2:
                colorAccent = ContextCompat.getColor(context, R.color.colorPrimaryDark);
                break;
            case 3:
                colorAccent = ContextCompat.getColor(context, R.color.youtubeRedPrimary);
                break;
            case 4:
                colorAccent = ContextCompat.getColor(context, R.color.whatsappGreenAccent);
                break;
            case 5:
                colorAccent = ContextCompat.getColor(context, R.color.lineLimePrimary);
                break;
            case 6:
                colorAccent = ContextCompat.getColor(context, R.color.keepYellowAccent);
                break;
            case 7:
                colorAccent = ContextCompat.getColor(context, R.color.twitterCyanPrimary);
                break;
            case 8:
                colorAccent = ContextCompat.getColor(context, R.color.viberPurpleAccent);
                break;
            case 9:
                colorAccent = ContextCompat.getColor(context, R.color.redditSlateAccent);
                break;
            case 10:
                colorAccent = ContextCompat.getColor(context, R.color.pinkRibbonPrimary);
                break;
            default:
                colorAccent = ContextCompat.getColor(context, R.color.colorPrimaryDark);
                break;
        }
        return colorAccent;
    }

    /**
     * Only themes 1 and 2 change the background. Every colored theme from 3 to 10 and any unknown
     * value share the theme 0 background; for example, theme 5 returns the same color as theme 0.
     */
    public static int getColorBg(Context context) {
        int theme = getTheme(context);
        int colorBg;
        switch (theme) {
            case 0:
                colorBg = ContextCompat.getColor(context, R.color.colorFbBg);
                break;
            case 1:
                colorBg = ContextCompat.getColor(context, R.color.colorGrayMed);
                break;
            case 2:
                colorBg = ContextCompat.getColor(context, R.color.colorBlack);
                break;
            default:
                colorBg = ContextCompat.getColor(context, R.color.colorFbBg);
                break;
        }
        return colorBg;
    }

    /**
     * Color for an item marked as read: white for theme 0 and the colored themes, medium gray for
     * theme 1 and black for theme 2. This is the same three-way split as getColorBg.
     */
    public static int getColorItemRead(Context context) {
        int theme = getTheme(context);
        int colorItemRead;
        switch (theme) {
            case 0:
                colorItemRead = ContextCompat.getColor(context, R.color.colorWhite);
                break;
            case 1:
                colorItemRead = ContextCompat.getColor(context, R.color.colorGrayMed);
                break;
            case 2:
                colorItemRead = ContextCompat.getColor(context, R.color.colorBlack);
                break;
            default:
                colorItemRead = ContextCompat.getColor(context, R.color.colorWhite);
                break;
        }
        return colorItemRead;
    }

    /**
     * Unlike the read color, each theme from 3 to 10 has its own unread tint. Themes 1 and 2 share
     * one dark tint, and unknown numbers use the theme 0 tint.
     */
    public static int getColorItemUnread(Context context) {
        int theme = getTheme(context);
        int colorItemUnread;
        switch (theme) {
            case 0:
                colorItemUnread = ContextCompat.getColor(context, R.color.colorFbItemUnread);
                break;
            case 1:
                colorItemUnread = ContextCompat.getColor(context, R.color.colorFbItemUnreadDark);
                break;
            case 2:
                colorItemUnread = ContextCompat.getColor(context, R.color.colorFbItemUnreadDark);
                break;
            case 3:
                colorItemUnread = ContextCompat.getColor(context, R.color.youtubeRedItemUnread);
                break;
            case 4:
                colorItemUnread = ContextCompat.getColor(context, R.color.whatsappGreenItemUnread);
                break;
            case 5:
                colorItemUnread = ContextCompat.getColor(context, R.color.lineLimeItemUnread);
                break;
            case 6:
                colorItemUnread = ContextCompat.getColor(context, R.color.keepYellowItemUnread);
                break;
            case 7:
                colorItemUnread = ContextCompat.getColor(context, R.color.twitterCyanItemUnread);
                break;
            case 8:
                colorItemUnread = ContextCompat.getColor(context, R.color.viberPurpleItemUnread);
                break;
            case 9:
                colorItemUnread = ContextCompat.getColor(context, R.color.redditSlateItemUnread);
                break;
            case 10:
                colorItemUnread = ContextCompat.getColor(context, R.color.pinkRibbonItemUnread);
                break;
            default:
                colorItemUnread = ContextCompat.getColor(context, R.color.colorFbItemUnread);
                break;
        }
        return colorItemUnread;
    }

    /**
     * Black text for every theme except 1 and 2, which get white. This pairs with getColorBg,
     * which is dark only for those two themes.
     */
    public static int getColorTextPrimary(Context context) {
        int theme = getTheme(context);
        int colorTextPrimary;
        switch (theme) {
            case 0:
                colorTextPrimary = ContextCompat.getColor(context, R.color.colorBlack);
                break;
            case 1:
                colorTextPrimary = ContextCompat.getColor(context, R.color.colorWhite);
                break;
            case 2:
                colorTextPrimary = ContextCompat.getColor(context, R.color.colorWhite);
                break;
            default:
                colorTextPrimary = ContextCompat.getColor(context, R.color.colorBlack);
                break;
        }
        return colorTextPrimary;
    }

    /**
     * The only source of the theme number in this class. When Helpers.isNight returns true it uses
     * the night-theme preference, otherwise the app-theme preference. Every getter and set method
     * calls it again, so the number can differ between calls within one setup if the night check
     * changes meanwhile.
     */
    public static int getTheme(Context context) {
        int theme;
        if (Helpers.isNight(context)) theme = UserPrefs.getNightTheme(context);
        else theme = UserPrefs.getAppTheme(context);

        return theme;
    }

    /**
     * Returns a drawable id for the messaging-client preference. Values 4, 5 and 6 share one icon
     * and 7 has its own. Any other value, including 0, gets the forum icon.
     */
    public static int getMessagesIcon(Context context) {
        int icon;
        switch (UserPrefs.getMessagingClient(context)) {
            case 4:
            case 5:
            case 6:
                icon = R.drawable.ic_facebook_messenger_white_24dp;
                break;
            case 7:
                icon = R.drawable.ic_comment_white_24dp;
                break;
            default:
                icon = R.drawable.ic_forum_white_24dp;
                break;
        }

        return icon;
    }

    /**
     * Turns the saved language string into a Locale through Helpers and writes it into the
     * resources' Configuration. Each set...AndLayout method runs this first, before any layout is
     * inflated.
     */
    private static void setLocale(Activity activity) {
        // setting the language for entire app
        Locale myLocale = Helpers.getLocaleFromString(UserPrefs.getAppLanguage(activity));
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // The current display metrics are passed back as they are, so the update changes only the
        // locale.
        res.updateConfiguration(conf, dm);
    }
}
