/*
 * Runs a settings screen for editing one of three colour sets and a few layout options, showing
 * every change on a mock screen before anything is saved. Intent extras pick the mode in onCreate:
 * look-and-feel, night theme or, by default, day theme, with look-and-feel winning if both are
 * set. loadThemeColors copies eleven colour strings into fields, the pickers in onClick overwrite
 * those fields, applyThemeToPreview repaints the mock from them, and saveThemeColors writes them
 * back only when Save runs. themeColors holds the colours of this screen itself; it is re-read
 * whenever night-theme settings change and then reapplied by applySettingsColors.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.clans.fab.FloatingActionButton;
import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.adapters.ThemeAdapter;
import com.gartevia.studios.swipeforfacebook.data.UserProfile;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.preferences.DayThemePrefs;
import com.gartevia.studios.swipeforfacebook.preferences.NightThemePrefs;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebook.theme.ThemePresets;
import com.gartevia.studios.swipeforfacebook.theme.ThemeUtils;
import com.gartevia.studios.swipeforfacebook.views.ColorItem;
import com.gartevia.studios.swipeforfacebook.views.ColorPickerDialog;
import com.gartevia.studios.swipeforfacebook.views.CustomTimePicker.TimePickerDialog;
import com.gartevia.studios.swipeforfacebook.views.CustomTimePicker.mRadialPickerLayout;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.jude.swipbackhelper.SwipeBackHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One onClick serves every row, switch, checkbox and colour entry on the screen and dispatches on
 * the view id, because setupSettingsListeners registers this activity as the click listener for
 * all of them. The activity is also the listener for the night-hours TimePickerDialog, so
 * onTimeSet receives both the start time and the end time.
 */
public class ThemeActivity extends AppCompatActivity implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Menu references are captured in onCreateOptionsMenu and stay null until that method has run,
     * so code that runs earlier must not use them.
     */
    public Menu optionsMenu;
    public MenuItem presetsItem, saveItem;
    /**
     * Colours of this settings screen itself, as returned by ThemeHelper.getThemeColorNames, not
     * the colours being edited. Positions follow the order loadThemeColors uses: index 1 is the
     * accent (headers, switch tints, picker accent), 6 the main text, 7 the card background and 8
     * the page background. The array is always replaced, never changed in place, so
     * onConfigurationChanged can compare the old and new arrays with Arrays.equals.
     */
    public String[] themeColors;
    /**
     * Screen mode, read once from the launching intent. Every mode check tests lookFeel first, so
     * when both extras are true the screen behaves as look-and-feel and nightTheme has no effect
     * on loading, saving or the lists shown.
     */
    boolean nightTheme = false, lookFeel = false;
    /**
     * Working copy of the eleven colours being edited, each a string that Color.parseColor
     * accepts, such as "#336699" or "#80FFFFFF". They stay null until loadThemeColors fills them,
     * and applyThemeToPreview parses every one, so the preview must not be drawn before loading.
     * Picker callbacks replace them in memory only; nothing reaches preferences until
     * saveThemeColors runs.
     */
    public String primaryColor = null,
            accentColor = null,
            toolbarIconsColor = null,
            tabsColor = null,
            tabsIconsActiveColor = null,
            tabsIconsColor = null,
            mainTextColor = null,
            contentBgColor = null,
            pageBgColor = null,
            statusBarColor = null,
            navbarColor = null;
    // 0 while the start time is being picked, 1 while the end time is being picked
    private int hoursPickerStage = 0;

    /**
     * Re-reads the screen colours after a configuration change and restyles only when they differ,
     * so a change that leaves the colours alone does no repainting.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The comparison is element by element, so two separately built arrays holding the same
        // strings count as equal and the restyle is skipped. The helper is called a second time to
        // get the array that is stored.
        if (!Arrays.equals(themeColors, ThemeHelper.getThemeColorNames(this))) {
            themeColors = ThemeHelper.getThemeColorNames(this);
            applySettingsColors();
            ThemeHelper.styleThemeCards(ThemeActivity.this);
        }
    }

    /**
     * Order matters: themeColors must be set before applySettingsColors reads it, the mode flags
     * before loadThemeColors chooses a source, and loadThemeColors before applyThemeToPreview
     * parses the colour fields. setupSettingsListeners also decides which cards are visible for
     * the mode, before anything is painted.
     */
    @Override
    @SuppressLint("ResourceType")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeColors = ThemeHelper.getThemeColorNames(this);
        // The view lookups that follow depend on the screen's views being present by this point.
        ThemeHelper.setupThemeScreen(this);

        // Missing extras default to false, which selects the day theme.
        nightTheme = getIntent().getBooleanExtra("nightTheme", false);
        lookFeel = getIntent().getBooleanExtra("lookFeel", false);

        loadThemeColors();
        setupSettingsListeners();
        applyThemeToPreview();
        applySettingsColors();

        // SwipeBackHelper gets matching calls in onCreate, onPostCreate and onDestroy, all in this
        // class. The edge value of 0.15 limits where a swipe-back gesture may start.
        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this).setSwipeEdgePercent(0.15f);
        ThemeUtils.registerSwipeBackListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context is handed to super, so every resource, string and configuration
        // lookup this activity makes goes through MyApplication.contextWrapper.
        super.attachBaseContext(MyApplication.contextWrapper.wrap(newBase));
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // The transition override after super replaces the default exit animation with a fast
        // slide to the right while the screen underneath keeps its place.
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        int id = paramMenuItem.getItemId();
        // The toolbar's home arrow goes through onBackPressed so that it gets the same slide-out
        // animation as the back key, and it returns true to mark the item as handled.
        if (id == android.R.id.home) {
            onBackPressed();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
            finish();
            return true;
        }
        // Presets open in a plain Dialog that holds a RecyclerView. The adapter receives the
        // dialog as well as the list, and all three of its flags are false, which is how this call
        // differs from the pickers in onClick. This item is hidden in look-and-feel mode, so only
        // the day or night presets reach here.
        if (id == R.id.action_presets) {
            Dialog dialog = new Dialog(this, ThemeColors.getDialogTheme(this));
            // The window is widened to full screen width while its height wraps the list.
            if (dialog.getWindow() != null)
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setContentView(R.layout.dialog_recycler_themes);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            dialog.show();
            ThemeUtils.applyViewBackground(ThemeActivity.this, dialog.findViewById(R.id.root_themes_dialog));

            RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recycler_themes);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            // Each preset is one String[]. The night list is used only when editing the night
            // theme, and the day list in every other case.
            ArrayList<String[]> list = (nightTheme) ?
                    ThemePresets.getNightPresets() : ThemePresets.getDayPresets();

            ThemeAdapter adapter = new ThemeAdapter(this, dialog, list, false, false, false);
            recyclerView.setAdapter(adapter);
        } else if (id == R.id.action_save) {
            // Saving sits behind a non-cancelable progress dialog for a fixed 1500 ms before
            // anything is written. The Handler posts to the thread that created it, the UI thread
            // here, so the Runnable can touch views directly.
            final ProgressDialog progressDialog = new ProgressDialog(this, ThemeColors.getProgressDialogTheme(this));
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Dismissal comes first so the spinner goes away even if saving throws. Any
                    // exception is then swallowed, leaving the screen as it was with no message.
                    // After saving, the screen colours are re-read and reapplied so the screen
                    // shows whatever the helper now returns.
                    try {
                        progressDialog.dismiss();
                        saveThemeColors();
                        themeColors = ThemeHelper.getThemeColorNames(ThemeActivity.this);
                        applySettingsColors();
                        ThemeHelper.styleThemeCards(ThemeActivity.this);
                    } catch (Exception ignored) {
                    }
                }
            }, 1500L);
        }
        // The super call runs for every item, including the two handled above, so for presets and
        // save the framework receives its return value rather than true.
        return super.onOptionsItemSelected(paramMenuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Preferences.markAppOpenedNow(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This is the second of the three SwipeBackHelper lifecycle calls. It runs after creation
        // has finished.
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume with the lock active starts a password screen on top of this one, so
        // returning to this screen from anywhere asks again. Devices above API 19 get
        // PasswordActivity; API 19 and below get the KitKat variant.
        if (Preferences.isSecurityLockActive(this)) {
            Intent localIntent;
            if (Build.VERSION.SDK_INT > 19)
                localIntent = new Intent(this, PasswordActivity.class);
            else
                localIntent = new Intent(this, PasswordActivityKitKat.class);
            startActivity(localIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item references are refreshed every time the framework builds the menu. In
        // look-and-feel mode neither presets nor save is reachable, so the look-and-feel branch of
        // saveThemeColors never runs from this menu.
        getMenuInflater().inflate(R.menu.theme, menu);
        optionsMenu = menu;
        presetsItem = menu.findItem(R.id.action_presets);
        saveItem = menu.findItem(R.id.action_save);
        if (lookFeel) {
            presetsItem.setVisible(false);
            saveItem.setVisible(false);
        }
        ThemeHelper.applyThemeScreenIcons(this);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
    }

    /**
     * Keeps the auto and manual night-theme options exclusive and shows only the rows that apply.
     * With auto on, the manual switch is unchecked and stored as off, the hours row appears, and
     * on Android 10 (Q) and above the system row appears too, with the early return skipping the
     * final hide. With auto off, or on older systems, control reaches the last line and the system
     * row is hidden. The caller stores the auto flag itself.
     */
    private void updateNightThemeVisibility(boolean nightThemeAuto) {
        if (nightThemeAuto) {
            ((SwitchCompat) findViewById(R.id.switch_night_theme)).setChecked(false);
            Preferences.setNightThemeManualEnabled(this, false);
            findViewById(R.id.night_theme_hours).setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                findViewById(R.id.night_theme_system).setVisibility(View.VISIBLE);
                return;
            }
        } else {
            findViewById(R.id.night_theme_hours).setVisibility(View.GONE);
        }
        findViewById(R.id.night_theme_system).setVisibility(View.GONE);
    }

    /**
     * Repaints this settings screen from themeColors, not from the colours being edited. Index 8
     * is used for the page background, 7 for every card, 1 for section headers and switch tints,
     * and 6 for every label. Views hidden by setupSettingsListeners are coloured as well. An entry
     * that Color.parseColor cannot read throws IllegalArgumentException and stops the rest of the
     * repaint.
     */
    private void applySettingsColors() {
        findViewById(R.id.root_theme).setBackgroundColor(Color.parseColor(themeColors[8]));
        ((CardView) findViewById(R.id.card_look_feel)).setCardBackgroundColor(Color.parseColor(themeColors[7]));

        ((TextView) findViewById(R.id.header_look_feel)).setTextColor(Color.parseColor(themeColors[1]));
        ((TextView) findViewById(R.id.toolbar_title_position_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.collapse_toolbar_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.tabs_position_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.swipe_tabs_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.tabs_text_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.card_layout_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.enable_fab_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.peek_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.enable_splash_screen_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.confirm_close_text)).setTextColor(Color.parseColor(themeColors[6]));

        // The switches take the parsed accent at index 1. Their row labels were given the main
        // text colour above.
        ThemeUtils.tintSwitch((SwitchCompat) findViewById(R.id.switch_collapse_toolbar), Color.parseColor(themeColors[1]));
        ThemeUtils.tintSwitch((SwitchCompat) findViewById(R.id.switch_swipe_tabs), Color.parseColor(themeColors[1]));
        ThemeUtils.tintSwitch((SwitchCompat) findViewById(R.id.switch_tabs_text), Color.parseColor(themeColors[1]));
        ThemeUtils.tintSwitch((SwitchCompat) findViewById(R.id.switch_card_layout), Color.parseColor(themeColors[1]));
        ThemeUtils.tintSwitch((SwitchCompat) findViewById(R.id.switch_peek), Color.parseColor(themeColors[1]));
        ThemeUtils.tintSwitch((SwitchCompat) findViewById(R.id.switch_enable_splash_screen), Color.parseColor(themeColors[1]));
        ThemeUtils.tintSwitch((SwitchCompat) findViewById(R.id.switch_confirm_close), Color.parseColor(themeColors[1]));

        ((CardView) findViewById(R.id.card_night_theme)).setCardBackgroundColor(Color.parseColor(themeColors[7]));

        ((TextView) findViewById(R.id.title_night_theme)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.title_night_theme_auto)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.title_night_theme_hours)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.title_night_theme_system)).setTextColor(Color.parseColor(themeColors[6]));
        // The night-theme card gets the same treatment. Its two checkboxes are not tinted here.
        ThemeUtils.tintSwitch((SwitchCompat) findViewById(R.id.switch_night_theme), Color.parseColor(themeColors[1]));
        ThemeUtils.tintSwitch((SwitchCompat) findViewById(R.id.switch_night_theme_auto), Color.parseColor(themeColors[1]));

        ((CardView) findViewById(R.id.card_appearance)).setCardBackgroundColor(Color.parseColor(themeColors[7]));
        ((CardView) findViewById(R.id.card_more)).setCardBackgroundColor(Color.parseColor(themeColors[7]));
        ((TextView) findViewById(R.id.header_styles)).setTextColor(Color.parseColor(themeColors[1]));
        ((TextView) findViewById(R.id.header_more)).setTextColor(Color.parseColor(themeColors[1]));
        ((TextView) findViewById(R.id.primary_color_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.accent_color_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.toolbar_icons_color_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.tabs_color_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.tabs_icons_color_active_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.tabs_icons_color_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.main_text_color_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.content_bg_color_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.page_bg_color_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.status_bar_color_text)).setTextColor(Color.parseColor(themeColors[6]));
        ((TextView) findViewById(R.id.navbar_color_text)).setTextColor(Color.parseColor(themeColors[6]));
    }

    /**
     * Fills the eleven working colour fields from one source chosen by mode: the live screen
     * colours for look-and-feel, NightThemePrefs for the night theme, and DayThemePrefs otherwise.
     * Each source must hold at least eleven strings in the order primary, accent, toolbar icons,
     * tabs, active tab icons, inactive tab icons, main text, content background, page background,
     * status bar, navigation bar. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    private void loadThemeColors() {
        if (lookFeel) {
            // Look-and-feel editing starts from the colours the screen already uses, so the
            // preview opens matching the settings screen around it.
            String[] lookFeelColors = ThemeHelper.getThemeColorNames(this);
            primaryColor = lookFeelColors[0];
            accentColor = lookFeelColors[1];
            toolbarIconsColor = lookFeelColors[2];
            tabsColor = lookFeelColors[3];
            tabsIconsActiveColor = lookFeelColors[4];
            tabsIconsColor = lookFeelColors[5];
            mainTextColor = lookFeelColors[6];
            contentBgColor = lookFeelColors[7];
            pageBgColor = lookFeelColors[8];
            statusBarColor = lookFeelColors[9];
            navbarColor = lookFeelColors[10];
        } else if (nightTheme) {
            String[] nightThemeColors = NightThemePrefs.getColors(this);
            primaryColor = nightThemeColors[0];
            accentColor = nightThemeColors[1];
            toolbarIconsColor = nightThemeColors[2];
            tabsColor = nightThemeColors[3];
            tabsIconsActiveColor = nightThemeColors[4];
            tabsIconsColor = nightThemeColors[5];
            mainTextColor = nightThemeColors[6];
            contentBgColor = nightThemeColors[7];
            pageBgColor = nightThemeColors[8];
            statusBarColor = nightThemeColors[9];
            navbarColor = nightThemeColors[10];
        } else {
            String[] dayThemeColors = DayThemePrefs.getColors(this);
            primaryColor = dayThemeColors[0];
            accentColor = dayThemeColors[1];
            toolbarIconsColor = dayThemeColors[2];
            tabsColor = dayThemeColors[3];
            tabsIconsActiveColor = dayThemeColors[4];
            tabsIconsColor = dayThemeColors[5];
            mainTextColor = dayThemeColors[6];
            contentBgColor = dayThemeColors[7];
            pageBgColor = dayThemeColors[8];
            statusBarColor = dayThemeColors[9];
            navbarColor = dayThemeColors[10];
        }
    }

    /**
     * Wires every row and its inner switch to onClick, seeds each switch from its stored
     * preference, then hides what does not apply to the mode. Both the row and the switch are
     * registered because onClick handles a row tap by toggling the switch and then falling through
     * to the switch's own case.
     */
    private void setupSettingsListeners() {
        findViewById(R.id.toolbar_title_position).setOnClickListener(this);
        findViewById(R.id.collapse_toolbar).setOnClickListener(this);
        findViewById(R.id.switch_collapse_toolbar).setOnClickListener(this);
        ((SwitchCompat) findViewById(R.id.switch_collapse_toolbar)).setChecked(UserPrefs.getCollapseToolbarEnabled(this));
        findViewById(R.id.tabs_position).setOnClickListener(this);
        findViewById(R.id.swipe_tabs).setOnClickListener(this);
        findViewById(R.id.switch_swipe_tabs).setOnClickListener(this);
        ((SwitchCompat) findViewById(R.id.switch_swipe_tabs)).setChecked(UserPrefs.getSwipeTabsEnabled(this));
        findViewById(R.id.tabs_text).setOnClickListener(this);
        findViewById(R.id.switch_tabs_text).setOnClickListener(this);
        ((SwitchCompat) findViewById(R.id.switch_tabs_text)).setChecked(UserPrefs.getTabsTextEnabled(this));
        findViewById(R.id.card_layout).setOnClickListener(this);
        findViewById(R.id.switch_card_layout).setOnClickListener(this);
        ((SwitchCompat) findViewById(R.id.switch_card_layout)).setChecked(UserPrefs.getUseCardsLayout(this));
        findViewById(R.id.action_type).setOnClickListener(this);
        findViewById(R.id.peek).setOnClickListener(this);
        findViewById(R.id.switch_peek).setOnClickListener(this);
        ((SwitchCompat) findViewById(R.id.switch_peek)).setChecked(UserPrefs.getPeekEnabled(this));
        findViewById(R.id.enable_splash_screen).setOnClickListener(this);
        findViewById(R.id.switch_enable_splash_screen).setOnClickListener(this);
        ((SwitchCompat) findViewById(R.id.switch_enable_splash_screen)).setChecked(UserPrefs.getSplashScreenEnabled(this));
        findViewById(R.id.confirm_close).setOnClickListener(this);
        findViewById(R.id.switch_confirm_close).setOnClickListener(this);
        ((SwitchCompat) findViewById(R.id.switch_confirm_close)).setChecked(UserPrefs.getConfirmCloseEnabled(this));

        findViewById(R.id.night_theme).setOnClickListener(this);
        findViewById(R.id.night_theme_auto).setOnClickListener(this);
        findViewById(R.id.switch_night_theme).setOnClickListener(this);
        ((SwitchCompat) findViewById(R.id.switch_night_theme)).setChecked(Preferences.isNightThemeManualEnabled(this));
        findViewById(R.id.switch_night_theme_auto).setOnClickListener(this);
        ((SwitchCompat) findViewById(R.id.switch_night_theme_auto)).setChecked(Preferences.isNightThemeAutoEnabled(this));
        // Exactly one of the two checkboxes starts checked, and both are derived from the single
        // stored system flag: with it on the system box is checked, with it off the hours box is
        // checked.
        findViewById(R.id.night_theme_hours).setOnClickListener(this);
        ((AppCompatCheckBox) findViewById(R.id.night_theme_hours_checkbox)).setChecked(!Preferences.isNightThemeSystemEnabled(this));
        findViewById(R.id.night_theme_hours_checkbox).setOnClickListener(this);
        ((AppCompatCheckBox) findViewById(R.id.night_theme_system_checkbox)).setChecked(Preferences.isNightThemeSystemEnabled(this));
        findViewById(R.id.night_theme_system_checkbox).setOnClickListener(this);
        // Row visibility follows the stored auto flag. When auto is on, this call also writes the
        // manual flag as off.
        updateNightThemeVisibility(Preferences.isNightThemeAutoEnabled(this));
        ((TextView) findViewById(R.id.night_theme_hours_text)).setText(Preferences.formatNightThemeHours(this) + getResources().getString(R.string.settings_night_hours_message_suffix));

        findViewById(R.id.primary_color).setOnClickListener(this);
        findViewById(R.id.accent_color).setOnClickListener(this);
        findViewById(R.id.toolbar_icons_color).setOnClickListener(this);
        findViewById(R.id.tabs_color).setOnClickListener(this);
        findViewById(R.id.tabs_icons_color_active).setOnClickListener(this);
        findViewById(R.id.tabs_icons_color).setOnClickListener(this);
        findViewById(R.id.main_text_color).setOnClickListener(this);
        findViewById(R.id.content_bg_color).setOnClickListener(this);
        findViewById(R.id.page_bg_color).setOnClickListener(this);
        findViewById(R.id.status_bar_color).setOnClickListener(this);
        findViewById(R.id.navbar_color).setOnClickListener(this);

        // Look-and-feel keeps only layout options and hides the night and appearance cards plus
        // the status and navigation bar rows. The night theme shows the night card but hides the
        // look-and-feel card and three toggles, and below Android 10 it drops both night-hours
        // checkboxes. The day theme also hides the night card. Below Lollipop the card_more
        // section is hidden in both theme modes.
        if (lookFeel) {
            findViewById(R.id.card_night_theme).setVisibility(View.GONE);
            findViewById(R.id.card_appearance).setVisibility(View.GONE);
            findViewById(R.id.status_bar_color).setVisibility(View.GONE);
            findViewById(R.id.navbar_color).setVisibility(View.GONE);
        } else if (nightTheme) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                findViewById(R.id.night_theme_hours_checkbox).setVisibility(View.GONE);
                findViewById(R.id.night_theme_system_checkbox).setVisibility(View.GONE);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                findViewById(R.id.card_more).setVisibility(View.GONE);
            findViewById(R.id.card_look_feel).setVisibility(View.GONE);
            findViewById(R.id.peek).setVisibility(View.GONE);
            findViewById(R.id.enable_splash_screen).setVisibility(View.GONE);
            findViewById(R.id.confirm_close).setVisibility(View.GONE);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                findViewById(R.id.card_more).setVisibility(View.GONE);
            findViewById(R.id.card_look_feel).setVisibility(View.GONE);
            findViewById(R.id.card_night_theme).setVisibility(View.GONE);
            findViewById(R.id.peek).setVisibility(View.GONE);
            findViewById(R.id.enable_splash_screen).setVisibility(View.GONE);
            findViewById(R.id.confirm_close).setVisibility(View.GONE);
        }
    }

    /**
     * Commits the working colours. Look-and-feel writes no colours and only sets RESULT_OK for the
     * caller. Each theme branch writes all eleven colours through separate setters, plus a derived
     * highlight colour.
     */
    private void saveThemeColors() {
        if (lookFeel) {
            setResult(Activity.RESULT_OK);
        } else if (nightTheme) {
            NightThemePrefs.setPrimaryColor(this, primaryColor);
            NightThemePrefs.setAccentColor(this, accentColor);
            NightThemePrefs.setToolbarIconsTextColor(this, toolbarIconsColor);
            NightThemePrefs.setTabBackgroundColor(this, tabsColor);
            NightThemePrefs.setTabIconsTextColorActive(this, tabsIconsActiveColor);
            NightThemePrefs.setTabIconsTextColor(this, tabsIconsColor);
            NightThemePrefs.setTextColor(this, mainTextColor);
            NightThemePrefs.setContentBgColor(this, contentBgColor);
            NightThemePrefs.setPageBgColor(this, pageBgColor);
            NightThemePrefs.setStatusBarBgColor(this, statusBarColor);
            NightThemePrefs.setNavbarBgColor(this, navbarColor);
            // The highlight is the accent blended into the content background at ratio 0.9, so 10%
            // accent and 90% background, with alpha masked off. Example: accent "#000000" and
            // content "#FFFFFF" give 0*0.1 + 255*0.9 = 229.5 for each channel, truncated to 229
            // (E5), stored as "#E5E5E5". An unreadable colour string throws here, and the save
            // handler's catch swallows it.
            NightThemePrefs.setContentBgColorHighlighted(this, String.format("#%06X", 0xFFFFFF & ColorUtils.blendARGB(Color.parseColor(accentColor), Color.parseColor(contentBgColor), 0.9f)));
        } else {
            DayThemePrefs.setPrimaryColor(this, primaryColor);
            DayThemePrefs.setAccentColor(this, accentColor);
            DayThemePrefs.setToolbarIconsTextColor(this, toolbarIconsColor);
            DayThemePrefs.setTabBackgroundColor(this, tabsColor);
            DayThemePrefs.setTabIconsTextColorActive(this, tabsIconsActiveColor);
            DayThemePrefs.setTabIconsTextColor(this, tabsIconsColor);
            DayThemePrefs.setTextColor(this, mainTextColor);
            DayThemePrefs.setContentBgColor(this, contentBgColor);
            DayThemePrefs.setPageBgColor(this, pageBgColor);
            DayThemePrefs.setStatusBarBgColor(this, statusBarColor);
            DayThemePrefs.setNavbarBgColor(this, navbarColor);
            DayThemePrefs.setContentBgColorHighlighted(this, String.format("#%06X", 0xFFFFFF & ColorUtils.blendARGB(Color.parseColor(accentColor), Color.parseColor(contentBgColor), 0.9f)));
        }
    }

    /**
     * Builds a picker shared by every colour row. Callers add the listener, decide whether custom
     * colours are allowed, and show the dialog. The initial colour marks the current value.
     * Tapping a swatch does not close the dialog, and each listener in onClick acts only when its
     * confirm argument is true.
     */
    private ColorPickerDialog.ColorPickerBuilder buildColorPicker(String title, int[] colors, @ColorInt int initialColor) {
        ColorPickerDialog.ColorPickerBuilder builder = new ColorPickerDialog.ColorPickerBuilder(this, ThemeColors.getDialogTheme(this));
        builder.setOutlineWidth(2);
        builder.setTitle(title);
        builder.setColors(colors);
        builder.setSelectedColor(initialColor);
        builder.setDismissOnColorSelected(false);
        builder.setPositiveButtonText(getResources().getString(R.string.dialog_apply));
        builder.setNegativeButtonText(getResources().getString(R.string.dialog_cancel));
        return builder;
    }

    /**
     * Turns a picked colour int into the string form the fields and preferences use. %08X prints
     * the int as eight unsigned hex digits, so 0xFF336699 becomes "#FF336699" and then "#336699"
     * once the opaque prefix is dropped. A colour with alpha, such as 0x80FFFFFF, keeps all eight
     * digits. The string holds only one "#", so replace can match only the leading prefix:
     * 0xFFFF0000 becomes "#FF0000", not "#0000".
     */
    private String colorToHex(@ColorInt int color) {
        String hex = String.format("#%08X", color);
        if (hex != null && hex.startsWith("#FF"))
            hex = hex.replace("#FF", "#");
        return hex;
    }

    /**
     * Redraws the whole mock screen from the eleven working colours and the current UserPrefs
     * layout options. Every confirmed pick calls it again. Every field is parsed, so all of them
     * must be loaded first. Each call resets colours, rules and visibility in full rather than
     * applying only what changed.
     */
    public void applyThemeToPreview() {
        findViewById(R.id.theme_toolbar).setBackgroundColor(Color.parseColor(primaryColor));
        ((TextView) findViewById(R.id.theme_toolbar_title)).setTextColor(Color.parseColor(toolbarIconsColor));
        ((ImageView) findViewById(R.id.theme_toolbar_icon1)).setColorFilter(Color.parseColor(toolbarIconsColor));
        ((ImageView) findViewById(R.id.theme_toolbar_icon2)).setColorFilter(Color.parseColor(toolbarIconsColor));
        ((ImageView) findViewById(R.id.theme_toolbar_icon3)).setColorFilter(Color.parseColor(toolbarIconsColor));
        // Both the top and the bottom tab strips are coloured whichever one is visible, so
        // changing the tab position needs no recolouring. The first tab uses the active colour and
        // the other three the inactive one. SRC_IN keeps each icon's shape and replaces its
        // colour.
        findViewById(R.id.theme_tabs).setBackgroundColor(Color.parseColor(tabsColor));
        ((ImageView) findViewById(R.id.theme_tabs_icon1)).setColorFilter(Color.parseColor(tabsIconsActiveColor), PorterDuff.Mode.SRC_IN);
        ((TextView) findViewById(R.id.theme_tabs_text1)).setTextColor(Color.parseColor(tabsIconsActiveColor));
        ((ImageView) findViewById(R.id.theme_tabs_icon2)).setColorFilter(Color.parseColor(tabsIconsColor), PorterDuff.Mode.SRC_IN);
        ((TextView) findViewById(R.id.theme_tabs_text2)).setTextColor(Color.parseColor(tabsIconsColor));
        ((ImageView) findViewById(R.id.theme_tabs_icon3)).setColorFilter(Color.parseColor(tabsIconsColor), PorterDuff.Mode.SRC_IN);
        ((TextView) findViewById(R.id.theme_tabs_text3)).setTextColor(Color.parseColor(tabsIconsColor));
        ((ImageView) findViewById(R.id.theme_tabs_icon4)).setColorFilter(Color.parseColor(tabsIconsColor), PorterDuff.Mode.SRC_IN);
        ((TextView) findViewById(R.id.theme_tabs_text4)).setTextColor(Color.parseColor(tabsIconsColor));
        findViewById(R.id.theme_tabs_bt).setBackgroundColor(Color.parseColor(tabsColor));
        ((ImageView) findViewById(R.id.theme_tabs_bt_icon1)).setColorFilter(Color.parseColor(tabsIconsActiveColor), PorterDuff.Mode.SRC_IN);
        ((TextView) findViewById(R.id.theme_tabs_bt_text1)).setTextColor(Color.parseColor(tabsIconsActiveColor));
        ((ImageView) findViewById(R.id.theme_tabs_bt_icon2)).setColorFilter(Color.parseColor(tabsIconsColor), PorterDuff.Mode.SRC_IN);
        ((TextView) findViewById(R.id.theme_tabs_bt_text2)).setTextColor(Color.parseColor(tabsIconsColor));
        ((ImageView) findViewById(R.id.theme_tabs_bt_icon3)).setColorFilter(Color.parseColor(tabsIconsColor), PorterDuff.Mode.SRC_IN);
        ((TextView) findViewById(R.id.theme_tabs_bt_text3)).setTextColor(Color.parseColor(tabsIconsColor));
        ((ImageView) findViewById(R.id.theme_tabs_bt_icon4)).setColorFilter(Color.parseColor(tabsIconsColor), PorterDuff.Mode.SRC_IN);
        ((TextView) findViewById(R.id.theme_tabs_bt_text4)).setTextColor(Color.parseColor(tabsIconsColor));
        ((CardView) findViewById(R.id.theme_content_card)).setCardBackgroundColor(Color.parseColor(contentBgColor));
        // Description and details lines are drawn as blocks filled with colour rather than as real
        // text: main text colour for the descriptions and the accent for the details.
        findViewById(R.id.theme_content_description1).setBackgroundColor(Color.parseColor(mainTextColor));
        findViewById(R.id.theme_content_description2).setBackgroundColor(Color.parseColor(mainTextColor));
        findViewById(R.id.theme_content_details).setBackgroundColor(Color.parseColor(accentColor));

        // One options object is shared by the profile request, its fallback in the failure
        // listener, and the default-avatar request.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
        requestOptions.override(Integer.MIN_VALUE, Integer.MIN_VALUE);
        requestOptions.circleCrop();

        UserProfile myProfile = UserPrefs2.getCurrentProfile(this);
        RequestBuilder<Drawable> glideRequest;
        // With a stored profile picture URL the mock shows the user's picture. With no profile, or
        // no URL, it goes straight to the bundled default avatar. If the remote load fails, the
        // listener's onLoadFailed posts a second request for the default avatar into the same
        // ImageView (Glide refuses to start one inside its own callback), and returning false lets
        // Glide carry on with its own failure handling.
        if (myProfile != null && myProfile.getPictureUrl() != null) {
            glideRequest = Glide.with(ThemeActivity.this).load(myProfile.getPictureUrl());
            glideRequest.apply(requestOptions);
            glideRequest.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    final RequestBuilder<Drawable> glideRequest = Glide.with(ThemeActivity.this).load(R.drawable.default_avatar);
                    glideRequest.apply(requestOptions);
                    findViewById(R.id.theme_content_pic).post(new Runnable() {
                        @Override
                        public void run() {
                            glideRequest.into((ImageView) findViewById(R.id.theme_content_pic));
                        }
                    });
                    return false;
                }
            });
        } else {
            glideRequest = Glide.with(ThemeActivity.this).load(R.drawable.default_avatar);
            glideRequest.apply(requestOptions);
        }
        // A single into() call serves both branches, so the request built above starts only here.
        glideRequest.into((ImageView) ThemeActivity.this.findViewById(R.id.theme_content_pic));

        ((FloatingActionButton) findViewById(R.id.theme_fab)).setColorNormal(Color.parseColor(accentColor));
        ((FloatingActionButton) findViewById(R.id.theme_fab)).setColorPressed(Color.parseColor(accentColor));
        ((CardView) findViewById(R.id.theme_bam)).setCardBackgroundColor(Color.parseColor(contentBgColor));
        // The indicator colour depends on the content background: one outcome uses a half-darkened
        // white, the other a strongly darkened black.
        if (com.thebluealliance.spectrum.internal.ColorUtil.isColorDark(Color.parseColor(contentBgColor)))
            ((CardView) findViewById(R.id.theme_bam_indicator)).setCardBackgroundColor(ThemeColors.darkenHalf(ContextCompat.getColor(this, R.color.WHITE)));
        else
            ((CardView) findViewById(R.id.theme_bam_indicator)).setCardBackgroundColor(ThemeColors.darkenStrongly(ContextCompat.getColor(this, R.color.BLACK)));

        // These strips exist only in the mock; this method never changes the real system bars.
        findViewById(R.id.theme_bg).setBackgroundColor(Color.parseColor(pageBgColor));
        findViewById(R.id.theme_statusbar).setBackgroundColor(Color.parseColor(statusBarColor));
        findViewById(R.id.theme_navbar).setBackgroundColor(Color.parseColor(navbarColor));

        ((ColorItem) findViewById(R.id.primary_color_hint)).updateColor(Color.parseColor(primaryColor), 1);
        ((ColorItem) findViewById(R.id.accent_color_hint)).updateColor(Color.parseColor(accentColor), 1);
        ((ColorItem) findViewById(R.id.toolbar_icons_color_hint)).updateColor(Color.parseColor(toolbarIconsColor), 1);
        ((ColorItem) findViewById(R.id.tabs_color_hint)).updateColor(Color.parseColor(tabsColor), 1);
        ((ColorItem) findViewById(R.id.tabs_icons_color_active_hint)).updateColor(Color.parseColor(tabsIconsActiveColor), 1);
        ((ColorItem) findViewById(R.id.tabs_icons_color_hint)).updateColor(Color.parseColor(tabsIconsColor), 1);
        ((ColorItem) findViewById(R.id.main_text_color_hint)).updateColor(Color.parseColor(mainTextColor), 1);
        ((ColorItem) findViewById(R.id.content_bg_color_hint)).updateColor(Color.parseColor(contentBgColor), 1);
        ((ColorItem) findViewById(R.id.page_bg_color_hint)).updateColor(Color.parseColor(pageBgColor), 1);
        ((ColorItem) findViewById(R.id.status_bar_color_hint)).updateColor(Color.parseColor(statusBarColor), 1);
        ((ColorItem) findViewById(R.id.navbar_color_hint)).updateColor(Color.parseColor(navbarColor), 1);

        // Toolbar title layout follows the stored centred flag by swapping RelativeLayout rules,
        // where -1 is RelativeLayout.TRUE. Centred: the first icon is pinned to the start edge and
        // the title is centred in normal 14sp text. Not centred: the first icon sits before the
        // third icon and the title is pinned to the start in bold 16sp. Each branch removes the
        // rule the other adds, so repeated calls end in the right state whichever way the flag
        // last went.
        RelativeLayout.LayoutParams params;
        if (UserPrefs.getToolbarTitleCentered(this)) {
            params = (RelativeLayout.LayoutParams) findViewById(R.id.theme_toolbar_icon1).getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
            params.removeRule(RelativeLayout.START_OF);
            findViewById(R.id.theme_toolbar_icon1).setLayoutParams(params);
            ((TextView) findViewById(R.id.theme_toolbar_title)).setTypeface(null, Typeface.NORMAL);
            ((TextView) findViewById(R.id.theme_toolbar_title)).setTextSize(14.0f);
            params = (RelativeLayout.LayoutParams) findViewById(R.id.theme_toolbar_title).getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            params.removeRule(RelativeLayout.ALIGN_PARENT_START);
        } else {
            params = (RelativeLayout.LayoutParams) findViewById(R.id.theme_toolbar_icon1).getLayoutParams();
            params.addRule(RelativeLayout.START_OF, R.id.theme_toolbar_icon3);
            params.removeRule(RelativeLayout.ALIGN_PARENT_START);
            findViewById(R.id.theme_toolbar_icon1).setLayoutParams(params);
            ((TextView) findViewById(R.id.theme_toolbar_title)).setTypeface(null, Typeface.BOLD);
            ((TextView) findViewById(R.id.theme_toolbar_title)).setTextSize(16.0f);
            params = (RelativeLayout.LayoutParams) findViewById(R.id.theme_toolbar_title).getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        // Reassigning the title's params after the branch applies the rule changes and asks for a
        // new layout pass.
        findViewById(R.id.theme_toolbar_title).setLayoutParams(params);

        if (UserPrefs.getTabsBottom(this)) {
            findViewById(R.id.theme_tabs).setVisibility(View.GONE);
            findViewById(R.id.theme_tabs_bt).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.theme_tabs).setVisibility(View.VISIBLE);
            findViewById(R.id.theme_tabs_bt).setVisibility(View.GONE);
        }

        // Labels are shown or hidden in both strips together, so the hidden strip is already right
        // if the tab position changes later. The same block runs again in onClick for the
        // tabs-text switch.
        if (UserPrefs.getTabsTextEnabled(this)) {
            findViewById(R.id.theme_tabs_text1).setVisibility(View.VISIBLE);
            findViewById(R.id.theme_tabs_text2).setVisibility(View.VISIBLE);
            findViewById(R.id.theme_tabs_text3).setVisibility(View.VISIBLE);
            findViewById(R.id.theme_tabs_text4).setVisibility(View.VISIBLE);
            findViewById(R.id.theme_tabs_bt_text1).setVisibility(View.VISIBLE);
            findViewById(R.id.theme_tabs_bt_text2).setVisibility(View.VISIBLE);
            findViewById(R.id.theme_tabs_bt_text3).setVisibility(View.VISIBLE);
            findViewById(R.id.theme_tabs_bt_text4).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.theme_tabs_text1).setVisibility(View.GONE);
            findViewById(R.id.theme_tabs_text2).setVisibility(View.GONE);
            findViewById(R.id.theme_tabs_text3).setVisibility(View.GONE);
            findViewById(R.id.theme_tabs_text4).setVisibility(View.GONE);
            findViewById(R.id.theme_tabs_bt_text1).setVisibility(View.GONE);
            findViewById(R.id.theme_tabs_bt_text2).setVisibility(View.GONE);
            findViewById(R.id.theme_tabs_bt_text3).setVisibility(View.GONE);
            findViewById(R.id.theme_tabs_bt_text4).setVisibility(View.GONE);
        }

        // Action menu type 0 hides both the bar and the floating button, 1 shows only the bar, and
        // 2 shows only the button. Any other value leaves both views as they were.
        switch (UserPrefs.getActionMenuType(ThemeActivity.this)) {
            case 0:
                findViewById(R.id.theme_bam).setVisibility(View.GONE);
                findViewById(R.id.theme_fab).setVisibility(View.GONE);
                break;
            case 1:
                findViewById(R.id.theme_bam).setVisibility(View.VISIBLE);
                findViewById(R.id.theme_fab).setVisibility(View.GONE);
                break;
            case 2:
                findViewById(R.id.theme_bam).setVisibility(View.GONE);
                findViewById(R.id.theme_fab).setVisibility(View.VISIBLE);
                break;
        }

        FrameLayout.LayoutParams layoutParams;
        // Card layout rounds the content card to 12dp and insets it by 8dp on every side. Flat
        // layout uses square corners and only 8dp top and bottom margins. New
        // FrameLayout.LayoutParams are copied from the current ones so width and height carry
        // over. onClick repeats the same block for the card switch.
        if (UserPrefs.getUseCardsLayout(ThemeActivity.this)) {
            ((CardView) findViewById(R.id.theme_content_card)).setRadius(Helpers.dpToPx(ThemeActivity.this, 12));
            layoutParams = new FrameLayout.LayoutParams(findViewById(R.id.theme_content_card).getLayoutParams());
            layoutParams.setMargins(Helpers.dpToPx(ThemeActivity.this, 8), Helpers.dpToPx(ThemeActivity.this, 8), Helpers.dpToPx(ThemeActivity.this, 8), Helpers.dpToPx(ThemeActivity.this, 8));
        } else {
            ((CardView) findViewById(R.id.theme_content_card)).setRadius(0);
            layoutParams = new FrameLayout.LayoutParams(findViewById(R.id.theme_content_card).getLayoutParams());
            layoutParams.setMargins(0, Helpers.dpToPx(ThemeActivity.this, 8), 0, Helpers.dpToPx(ThemeActivity.this, 8));
        }
        findViewById(R.id.theme_content_card).setLayoutParams(layoutParams);
    }

    /**
     * Handles every tap by view id. Row ids toggle their switch and, with no break, fall into the
     * switch's case, which stores the switch's new state. A direct tap on a switch arrives after
     * the switch has already toggled itself, so both paths store what is shown. Colour rows open
     * pickers whose callbacks change only the fields and the preview.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The action-type chooser reuses the theme list dialog. In look-and-feel mode the list
            // is three copies of the current screen colours, giving the adapter three rows, and
            // the adapter's third flag is set. In the theme modes it gets the full preset list.
            case R.id.action_type:
                Dialog dialog = new Dialog(ThemeActivity.this, ThemeColors.getDialogTheme(ThemeActivity.this));
                if (dialog.getWindow() != null)
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.setContentView(R.layout.dialog_recycler_themes);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);

                dialog.show();
                ThemeUtils.applyViewBackground(ThemeActivity.this, dialog.findViewById(R.id.root_themes_dialog));

                RecyclerView recyclerView2 = (RecyclerView) dialog.findViewById(R.id.recycler_themes);
                recyclerView2.setHasFixedSize(true);
                recyclerView2.setLayoutManager(new LinearLayoutManager(ThemeActivity.this));

                ArrayList<String[]> list2;
                if (lookFeel) {
                    list2 = new ArrayList<>();
                    list2.add(ThemeHelper.getThemeColorNames(ThemeActivity.this));
                    list2.add(ThemeHelper.getThemeColorNames(ThemeActivity.this));
                    list2.add(ThemeHelper.getThemeColorNames(ThemeActivity.this));
                } else if (nightTheme) {
                    list2 = ThemePresets.getNightPresets();
                } else {
                    list2 = ThemePresets.getDayPresets();
                }

                ThemeAdapter adapter2 = new ThemeAdapter(ThemeActivity.this, dialog, list2, false, false, true);
                recyclerView2.setAdapter(adapter2);
                break;
            // The toolbar title position uses the same dialog. Look-and-feel gives it two copies
            // of the screen colours, so two rows, and only the adapter's first flag is set.
            case R.id.toolbar_title_position:
                Dialog dialog2 = new Dialog(ThemeActivity.this, ThemeColors.getDialogTheme(ThemeActivity.this));
                if (dialog2.getWindow() != null)
                    dialog2.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog2.setContentView(R.layout.dialog_recycler_themes);
                dialog2.setCanceledOnTouchOutside(true);
                dialog2.setCancelable(true);

                dialog2.show();
                ThemeUtils.applyViewBackground(ThemeActivity.this, dialog2.findViewById(R.id.root_themes_dialog));

                RecyclerView recyclerView3 = (RecyclerView) dialog2.findViewById(R.id.recycler_themes);
                recyclerView3.setHasFixedSize(true);
                recyclerView3.setLayoutManager(new LinearLayoutManager(ThemeActivity.this));

                ArrayList<String[]> list3;
                if (lookFeel) {
                    list3 = new ArrayList<>();
                    list3.add(ThemeHelper.getThemeColorNames(ThemeActivity.this));
                    list3.add(ThemeHelper.getThemeColorNames(ThemeActivity.this));
                } else if (nightTheme) {
                    list3 = ThemePresets.getNightPresets();
                } else {
                    list3 = ThemePresets.getDayPresets();
                }

                ThemeAdapter adapter3 = new ThemeAdapter(ThemeActivity.this, dialog2, list3, true, false, false);
                recyclerView3.setAdapter(adapter3);
                break;
            // No break: after the toggle, control runs into the next case, which stores the state.
            case R.id.collapse_toolbar:
                ((SwitchCompat) findViewById(R.id.switch_collapse_toolbar)).toggle();
            // Only stores the flag. Unlike tabs text and card layout, this option neither updates
            // the mock nor sets RESULT_OK. The same holds for swipe tabs, peek, splash screen and
            // confirm close.
            case R.id.switch_collapse_toolbar:
                UserPrefs.setCollapseToolbarEnabled(ThemeActivity.this, ((SwitchCompat) findViewById(R.id.switch_collapse_toolbar)).isChecked());
                break;
            // The tab position chooser has the same two-row shape as the title chooser, but only
            // the adapter's second flag is set.
            case R.id.tabs_position:
                Dialog dialog3 = new Dialog(ThemeActivity.this, ThemeColors.getDialogTheme(ThemeActivity.this));
                if (dialog3.getWindow() != null)
                    dialog3.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog3.setContentView(R.layout.dialog_recycler_themes);
                dialog3.setCanceledOnTouchOutside(true);
                dialog3.setCancelable(true);

                dialog3.show();
                ThemeUtils.applyViewBackground(ThemeActivity.this, dialog3.findViewById(R.id.root_themes_dialog));

                RecyclerView recyclerView4 = (RecyclerView) dialog3.findViewById(R.id.recycler_themes);
                recyclerView4.setHasFixedSize(true);
                recyclerView4.setLayoutManager(new LinearLayoutManager(ThemeActivity.this));

                ArrayList<String[]> list4;
                if (lookFeel) {
                    list4 = new ArrayList<>();
                    list4.add(ThemeHelper.getThemeColorNames(ThemeActivity.this));
                    list4.add(ThemeHelper.getThemeColorNames(ThemeActivity.this));
                } else if (nightTheme) {
                    list4 = ThemePresets.getNightPresets();
                } else {
                    list4 = ThemePresets.getDayPresets();
                }

                ThemeAdapter adapter4 = new ThemeAdapter(ThemeActivity.this, dialog3, list4, false, true, false);
                recyclerView4.setAdapter(adapter4);
                break;
            case R.id.swipe_tabs:
                ((SwitchCompat) findViewById(R.id.switch_swipe_tabs)).toggle();
            case R.id.switch_swipe_tabs:
                UserPrefs.setSwipeTabsEnabled(ThemeActivity.this, ((SwitchCompat) findViewById(R.id.switch_swipe_tabs)).isChecked());
                break;
            case R.id.tabs_text:
                ((SwitchCompat) findViewById(R.id.switch_tabs_text)).toggle();
            case R.id.switch_tabs_text:
                // After storing, the mock's tab labels change right away. The value is read back
                // from UserPrefs rather than from the switch, and RESULT_OK marks for the caller
                // that a layout option changed.
                UserPrefs.setTabsTextEnabled(ThemeActivity.this, ((SwitchCompat) findViewById(R.id.switch_tabs_text)).isChecked());
                if (UserPrefs.getTabsTextEnabled(ThemeActivity.this)) {
                    findViewById(R.id.theme_tabs_text1).setVisibility(View.VISIBLE);
                    findViewById(R.id.theme_tabs_text2).setVisibility(View.VISIBLE);
                    findViewById(R.id.theme_tabs_text3).setVisibility(View.VISIBLE);
                    findViewById(R.id.theme_tabs_text4).setVisibility(View.VISIBLE);
                    findViewById(R.id.theme_tabs_bt_text1).setVisibility(View.VISIBLE);
                    findViewById(R.id.theme_tabs_bt_text2).setVisibility(View.VISIBLE);
                    findViewById(R.id.theme_tabs_bt_text3).setVisibility(View.VISIBLE);
                    findViewById(R.id.theme_tabs_bt_text4).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.theme_tabs_text1).setVisibility(View.GONE);
                    findViewById(R.id.theme_tabs_text2).setVisibility(View.GONE);
                    findViewById(R.id.theme_tabs_text3).setVisibility(View.GONE);
                    findViewById(R.id.theme_tabs_text4).setVisibility(View.GONE);
                    findViewById(R.id.theme_tabs_bt_text1).setVisibility(View.GONE);
                    findViewById(R.id.theme_tabs_bt_text2).setVisibility(View.GONE);
                    findViewById(R.id.theme_tabs_bt_text3).setVisibility(View.GONE);
                    findViewById(R.id.theme_tabs_bt_text4).setVisibility(View.GONE);
                }
                setResult(Activity.RESULT_OK);
                break;
            case R.id.card_layout:
                ((SwitchCompat) findViewById(R.id.switch_card_layout)).toggle();
            case R.id.switch_card_layout:
                // Applies the same card shaping as applyThemeToPreview so the mock updates at
                // once, and then sets RESULT_OK.
                UserPrefs.setUseCardsLayout(ThemeActivity.this, ((SwitchCompat) findViewById(R.id.switch_card_layout)).isChecked());

                FrameLayout.LayoutParams layoutParams;
                if (UserPrefs.getUseCardsLayout(ThemeActivity.this)) {
                    ((CardView) findViewById(R.id.theme_content_card)).setRadius(Helpers.dpToPx(ThemeActivity.this, 12));
                    layoutParams = new FrameLayout.LayoutParams(findViewById(R.id.theme_content_card).getLayoutParams());
                    layoutParams.setMargins(Helpers.dpToPx(ThemeActivity.this, 8), Helpers.dpToPx(ThemeActivity.this, 8), Helpers.dpToPx(ThemeActivity.this, 8), Helpers.dpToPx(ThemeActivity.this, 8));
                } else {
                    ((CardView) findViewById(R.id.theme_content_card)).setRadius(0);
                    layoutParams = new FrameLayout.LayoutParams(findViewById(R.id.theme_content_card).getLayoutParams());
                    layoutParams.setMargins(0, Helpers.dpToPx(ThemeActivity.this, 8), 0, Helpers.dpToPx(ThemeActivity.this, 8));
                }
                findViewById(R.id.theme_content_card).setLayoutParams(layoutParams);
                setResult(Activity.RESULT_OK);
                break;
            case R.id.peek:
                ((SwitchCompat) findViewById(R.id.switch_peek)).toggle();
            case R.id.switch_peek:
                UserPrefs.setPeekEnabled(ThemeActivity.this, ((SwitchCompat) findViewById(R.id.switch_peek)).isChecked());
                break;
            case R.id.enable_splash_screen:
                ((SwitchCompat) findViewById(R.id.switch_enable_splash_screen)).toggle();
            case R.id.switch_enable_splash_screen:
                UserPrefs.setSplashScreenEnabled(ThemeActivity.this, ((SwitchCompat) findViewById(R.id.switch_enable_splash_screen)).isChecked());
                break;
            case R.id.confirm_close:
                ((SwitchCompat) findViewById(R.id.switch_confirm_close)).toggle();
            case R.id.switch_confirm_close:
                UserPrefs.setConfirmCloseEnabled(ThemeActivity.this, ((SwitchCompat) findViewById(R.id.switch_confirm_close)).isChecked());
                break;
            case R.id.night_theme:
                ((SwitchCompat) findViewById(R.id.switch_night_theme)).toggle();
            case R.id.switch_night_theme:
                // Turning manual night theme on forces auto off, both on screen and in
                // preferences, and hides the hours and system rows. Turning it off leaves auto
                // untouched. The manual flag is stored afterwards, and the screen colours are then
                // re-read from the helper and reapplied.
                if (((SwitchCompat) findViewById(R.id.switch_night_theme)).isChecked()) {
                    ((SwitchCompat) findViewById(R.id.switch_night_theme_auto)).setChecked(false);
                    Preferences.setNightThemeAutoEnabled(ThemeActivity.this, false);
                    updateNightThemeVisibility(false);
                }
                Preferences.setNightThemeManualEnabled(ThemeActivity.this, ((SwitchCompat) findViewById(R.id.switch_night_theme)).isChecked());
                themeColors = ThemeHelper.getThemeColorNames(ThemeActivity.this);
                applySettingsColors();
                ThemeHelper.styleThemeCards(ThemeActivity.this);
                break;
            case R.id.night_theme_auto:
                ((SwitchCompat) findViewById(R.id.switch_night_theme_auto)).toggle();
            case R.id.switch_night_theme_auto:
                // Visibility is updated before the auto flag is stored. With auto on, that call
                // also unchecks the manual switch and stores it as off, so the two switches never
                // both end up on.
                updateNightThemeVisibility(((SwitchCompat) findViewById(R.id.switch_night_theme_auto)).isChecked());
                Preferences.setNightThemeAutoEnabled(ThemeActivity.this, ((SwitchCompat) findViewById(R.id.switch_night_theme_auto)).isChecked());
                themeColors = ThemeHelper.getThemeColorNames(ThemeActivity.this);
                applySettingsColors();
                ThemeHelper.styleThemeCards(ThemeActivity.this);
                break;
            // Opens one time picker per stage: stage 0 edits the start and stage 1 the end. The
            // stored time is a four-digit HHmm string such as "2230", parsed so that only its hour
            // 22 and minute 30 are read for the picker. If parsing fails, the stack trace is
            // printed and the picker opens at the current time. onTimeSet advances the stage and
            // runs this case again to open the end picker.
            case R.id.night_theme_hours:
                FragmentManager fm = getFragmentManager();
                Calendar cal = Calendar.getInstance();
                String rawTime;
                if (hoursPickerStage == 0)
                    rawTime = Preferences.getNightThemeHoursStart(ThemeActivity.this);
                else
                    rawTime = Preferences.getNightThemeHoursEnd(ThemeActivity.this);
                try {
                    cal.setTime(new SimpleDateFormat("HHmm", Locale.getDefault()).parse(rawTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                TimePickerDialog d = TimePickerDialog.newInstance(ThemeActivity.this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
                d.setTitle(getResources().getString(R.string.settings_night_hours_title));
                // The picker's accent follows the screen accent at index 1. Its dark flag follows
                // a test on the screen's page background at index 8.
                d.setAccentColor(Color.parseColor(themeColors[1]));
                if (com.thebluealliance.spectrum.internal.ColorUtil.isColorDark(Color.parseColor(themeColors[8])))
                    d.setThemeDark(true);
                else
                    d.setThemeDark(false);
                d.setOkText(getResources().getString(R.string.dialog_confirm));
                d.setCancelText(getResources().getString(R.string.dialog_cancel));
                // The end picker is made non-cancelable, so once a start is stored the user is
                // taken through to an end time. The start picker stays cancelable. Cancelling it
                // leaves the stage at 0, since only onTimeSet changes the stage.
                if (hoursPickerStage == 0) {
                    d.setSubtitle("Night Theme Start");
                } else {
                    d.setSubtitle("Night Theme End");
                    d.setCancelable(false);
                }
                // The time picker goes through the platform FragmentManager, while the colour
                // pickers below use the support one.
                d.show(fm, "TimepickerDialog");
                break;
            // The two checkboxes act as a radio pair backed by one flag. Each tap sets both boxes
            // explicitly, so tapping the box that is already checked leaves it checked instead of
            // clearing it. The screen colours are then refreshed the same way as for the night
            // switches.
            case R.id.night_theme_hours_checkbox:
                Preferences.setNightThemeSystemEnabled(ThemeActivity.this, false);
                ((AppCompatCheckBox) findViewById(R.id.night_theme_system_checkbox)).setChecked(false);
                ((AppCompatCheckBox) findViewById(R.id.night_theme_hours_checkbox)).setChecked(true);
                themeColors = ThemeHelper.getThemeColorNames(ThemeActivity.this);
                applySettingsColors();
                ThemeHelper.styleThemeCards(ThemeActivity.this);
                break;
            case R.id.night_theme_system_checkbox:
                Preferences.setNightThemeSystemEnabled(ThemeActivity.this, true);
                ((AppCompatCheckBox) findViewById(R.id.night_theme_system_checkbox)).setChecked(true);
                ((AppCompatCheckBox) findViewById(R.id.night_theme_hours_checkbox)).setChecked(false);
                themeColors = ThemeHelper.getThemeColorNames(ThemeActivity.this);
                applySettingsColors();
                ThemeHelper.styleThemeCards(ThemeActivity.this);
                break;
            // Palettes are built from colour resources each time the row is tapped, and the
            // current value is marked as selected.
            case R.id.primary_color:
                ColorPickerDialog.ColorPickerBuilder builder = buildColorPicker("Primary Color", new int[]{
                        ContextCompat.getColor(this, R.color.FAECBOOK_BLUE),
                        ThemeColors.darkenSlightly(ContextCompat.getColor(this, R.color.FAECBOOK_BLUE)),
                        ContextCompat.getColor(this, R.color.MESSNGER_BLUE_ACCENT),
                        ContextCompat.getColor(this, R.color.WHITE),
                        ContextCompat.getColor(this, R.color.KEEP___YELLOW_ACCENT),
                        ContextCompat.getColor(this, R.color.YOUTUBE___RED_ACCENT),
                        ContextCompat.getColor(this, R.color.MATERIAL_DARK),
                        ContextCompat.getColor(this, R.color.AMOLED__BLACK),
                        ContextCompat.getColor(this, R.color.RIBBON___PINK_ACCENT),
                        ContextCompat.getColor(this, R.color.LIGHT_RED),
                        ContextCompat.getColor(this, R.color.YOUTUBE___RED),
                        ContextCompat.getColor(this, R.color.REDDIT__SLATE_ACCENT),
                        ContextCompat.getColor(this, R.color.KEEP___YELLOW),
                        ContextCompat.getColor(this, R.color.WHTSAPP_GREEN_ACCENT),
                        ContextCompat.getColor(this, R.color.LINE_____LIME),
                        ContextCompat.getColor(this, R.color.WHTSAPP_GREEN),
                        ContextCompat.getColor(this, R.color.REDDIT_DSKTOP),
                        ContextCompat.getColor(this, R.color.VIBER__PURPLE_ACCENT),
                        ContextCompat.getColor(this, R.color.TWITTER__CYAN),
                        ContextCompat.getColor(this, R.color.TWITTER__CYAN_ACCENT),
                        ContextCompat.getColor(this, R.color.REDDIT__SLATE),
                        ContextCompat.getColor(this, R.color.LINE_____LIME_ACCENT),
                        ContextCompat.getColor(this, R.color.VIBER__PURPLE),
                        ContextCompat.getColor(this, R.color.DEEP_PURPLE)}, Color.parseColor(primaryColor));
                builder.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean confirm, @ColorInt int newColor) {
                        if (confirm) {
                            // A confirmed primary colour also becomes the status bar colour. The
                            // status bar can still be changed afterwards through its own row.
                            primaryColor = colorToHex(newColor);
                            statusBarColor = colorToHex(newColor);
                            applyThemeToPreview();
                        }
                    }
                });
                builder.setCustomEnabled(true);
                builder.build().show(getSupportFragmentManager(), null);
                break;
            case R.id.accent_color:
                builder = buildColorPicker("Accent Color", new int[]{
                        ContextCompat.getColor(this, R.color.FAECBOOK_BLUE),
                        ThemeColors.darkenSlightly(ContextCompat.getColor(this, R.color.FAECBOOK_BLUE)),
                        ContextCompat.getColor(this, R.color.MESSNGER_BLUE_ACCENT),
                        ThemeColors.darkenSlightly(ContextCompat.getColor(this, R.color.MESSNGER_BLUE)),
                        ContextCompat.getColor(this, R.color.KEEP___YELLOW_ACCENT),
                        ContextCompat.getColor(this, R.color.YOUTUBE___RED_ACCENT),
                        ContextCompat.getColor(this, R.color.MATERIAL_DARK),
                        ContextCompat.getColor(this, R.color.AMOLED__BLACK),
                        ContextCompat.getColor(this, R.color.RIBBON___PINK_ACCENT),
                        ContextCompat.getColor(this, R.color.LIGHT_RED),
                        ContextCompat.getColor(this, R.color.YOUTUBE___RED),
                        ContextCompat.getColor(this, R.color.REDDIT__SLATE_ACCENT),
                        ContextCompat.getColor(this, R.color.KEEP___YELLOW),
                        ContextCompat.getColor(this, R.color.WHTSAPP_GREEN_ACCENT),
                        ContextCompat.getColor(this, R.color.LINE_____LIME),
                        ContextCompat.getColor(this, R.color.WHTSAPP_GREEN),
                        ContextCompat.getColor(this, R.color.REDDIT_DSKTOP),
                        ContextCompat.getColor(this, R.color.VIBER__PURPLE_ACCENT),
                        ContextCompat.getColor(this, R.color.TWITTER__CYAN),
                        ContextCompat.getColor(this, R.color.TWITTER__CYAN_ACCENT),
                        ContextCompat.getColor(this, R.color.REDDIT__SLATE),
                        ContextCompat.getColor(this, R.color.LINE_____LIME_ACCENT),
                        ContextCompat.getColor(this, R.color.VIBER__PURPLE),
                        ContextCompat.getColor(this, R.color.DEEP_PURPLE)}, Color.parseColor(accentColor));
                builder.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean confirm, @ColorInt int newColor) {
                        if (confirm) {
                            accentColor = colorToHex(newColor);
                            applyThemeToPreview();
                        }
                    }
                });
                builder.setCustomEnabled(true);
                builder.build().show(getSupportFragmentManager(), null);
                break;
            case R.id.toolbar_icons_color:
                // The first swatch is the accent as currently edited, read when the picker opens.
                builder = buildColorPicker("Toolbar Icons/Text Color", new int[]{
                        Color.parseColor(accentColor),
                        ContextCompat.getColor(this, R.color.WHITE),
                        ContextCompat.getColor(this, R.color.GRAY),
                        ContextCompat.getColor(this, R.color.DARK_GRAY)}, Color.parseColor(toolbarIconsColor));
                builder.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean confirm, @ColorInt int newColor) {
                        if (confirm) {
                            toolbarIconsColor = colorToHex(newColor);
                            applyThemeToPreview();
                        }
                    }
                });
                // Custom input is turned off only here, so toolbar icons are limited to the
                // current accent, white, gray and dark gray.
                builder.setCustomEnabled(false);
                builder.build().show(getSupportFragmentManager(), null);
                break;
            case R.id.tabs_color:
                builder = buildColorPicker("Tabs Background Color", new int[]{
                        ContextCompat.getColor(this, R.color.FAECBOOK_BLUE),
                        ThemeColors.darkenSlightly(ContextCompat.getColor(this, R.color.FAECBOOK_BLUE)),
                        ContextCompat.getColor(this, R.color.MESSNGER_BLUE_ACCENT),
                        ContextCompat.getColor(this, R.color.WHITE),
                        ContextCompat.getColor(this, R.color.KEEP___YELLOW_ACCENT),
                        ContextCompat.getColor(this, R.color.YOUTUBE___RED_ACCENT),
                        ContextCompat.getColor(this, R.color.MATERIAL_DARK),
                        ContextCompat.getColor(this, R.color.AMOLED__BLACK),
                        ContextCompat.getColor(this, R.color.RIBBON___PINK_ACCENT),
                        ThemeColors.darkenSlightly(ContextCompat.getColor(this, R.color.LIGHT_RED)),
                        ContextCompat.getColor(this, R.color.YOUTUBE___RED),
                        ContextCompat.getColor(this, R.color.REDDIT__SLATE_ACCENT),
                        ContextCompat.getColor(this, R.color.KEEP___YELLOW),
                        ContextCompat.getColor(this, R.color.WHTSAPP_GREEN_ACCENT),
                        ContextCompat.getColor(this, R.color.LINE_____LIME),
                        ThemeColors.darkenSlightly(ContextCompat.getColor(this, R.color.WHTSAPP_GREEN)),
                        ContextCompat.getColor(this, R.color.REDDIT_DSKTOP),
                        ContextCompat.getColor(this, R.color.VIBER__PURPLE_ACCENT),
                        ContextCompat.getColor(this, R.color.TWITTER__CYAN),
                        ContextCompat.getColor(this, R.color.TWITTER__CYAN_ACCENT),
                        ContextCompat.getColor(this, R.color.REDDIT__SLATE),
                        ContextCompat.getColor(this, R.color.LINE_____LIME_ACCENT),
                        ContextCompat.getColor(this, R.color.VIBER__PURPLE),
                        ContextCompat.getColor(this, R.color.DEEP_PURPLE)}, Color.parseColor(tabsColor));
                builder.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean confirm, @ColorInt int newColor) {
                        if (confirm) {
                            tabsColor = colorToHex(newColor);
                            applyThemeToPreview();
                        }
                    }
                });
                builder.setCustomEnabled(true);
                builder.build().show(getSupportFragmentManager(), null);
                break;
            case R.id.tabs_icons_color_active:
                builder = buildColorPicker("Tabs Icon/Text Color (Active)", new int[]{
                        ContextCompat.getColor(this, R.color.FAECBOOK_BLUE),
                        ThemeColors.darkenSlightly(ContextCompat.getColor(this, R.color.FAECBOOK_BLUE)),
                        ContextCompat.getColor(this, R.color.MESSNGER_BLUE_ACCENT),
                        ContextCompat.getColor(this, R.color.WHITE),
                        ContextCompat.getColor(this, R.color.KEEP___YELLOW_ACCENT),
                        ContextCompat.getColor(this, R.color.YOUTUBE___RED_ACCENT),
                        ContextCompat.getColor(this, R.color.MATERIAL_DARK),
                        ContextCompat.getColor(this, R.color.AMOLED__BLACK),
                        ContextCompat.getColor(this, R.color.RIBBON___PINK_ACCENT),
                        ContextCompat.getColor(this, R.color.LIGHT_RED),
                        ContextCompat.getColor(this, R.color.YOUTUBE___RED),
                        ContextCompat.getColor(this, R.color.REDDIT__SLATE_ACCENT),
                        ContextCompat.getColor(this, R.color.KEEP___YELLOW),
                        ContextCompat.getColor(this, R.color.WHTSAPP_GREEN_ACCENT),
                        ContextCompat.getColor(this, R.color.LINE_____LIME),
                        ContextCompat.getColor(this, R.color.WHTSAPP_GREEN),
                        ContextCompat.getColor(this, R.color.REDDIT_DSKTOP),
                        ContextCompat.getColor(this, R.color.VIBER__PURPLE_ACCENT),
                        ContextCompat.getColor(this, R.color.TWITTER__CYAN),
                        ContextCompat.getColor(this, R.color.TWITTER__CYAN_ACCENT),
                        ContextCompat.getColor(this, R.color.REDDIT__SLATE),
                        ContextCompat.getColor(this, R.color.LINE_____LIME_ACCENT),
                        ContextCompat.getColor(this, R.color.VIBER__PURPLE),
                        ContextCompat.getColor(this, R.color.DEEP_PURPLE)}, Color.parseColor(tabsIconsActiveColor));
                builder.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean confirm, @ColorInt int newColor) {
                        if (confirm) {
                            tabsIconsActiveColor = colorToHex(newColor);
                            applyThemeToPreview();
                        }
                    }
                });
                builder.setCustomEnabled(true);
                builder.build().show(getSupportFragmentManager(), null);
                break;
            case R.id.tabs_icons_color:
                // Inactive tab icons get a short list that includes translucent swatches.
                // colorToHex keeps any alpha below FF as eight hex digits, so the translucency
                // survives into the field and the saved preference.
                builder = buildColorPicker("Tabs Icon/Text Color (Inactive)", new int[]{
                        ContextCompat.getColor(this, R.color.TRANSLUCENT_WHITE),
                        ContextCompat.getColor(this, R.color.TRANSLUCENT_BLACK),
                        ContextCompat.getColor(this, R.color.WHITE),
                        ContextCompat.getColor(this, R.color.LIGHT_GRAY),
                        ContextCompat.getColor(this, R.color.GRAY),
                        ContextCompat.getColor(this, R.color.DARK_GRAY)}, Color.parseColor(tabsIconsColor));
                builder.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean confirm, @ColorInt int newColor) {
                        if (confirm) {
                            tabsIconsColor = colorToHex(newColor);
                            applyThemeToPreview();
                        }
                    }
                });
                builder.setCustomEnabled(true);
                builder.build().show(getSupportFragmentManager(), null);
                break;
            case R.id.main_text_color:
                builder = buildColorPicker("Main Text Color", new int[]{
                        ContextCompat.getColor(this, R.color.WHITE),
                        ContextCompat.getColor(this, R.color.BLACK)}, Color.parseColor(mainTextColor));
                builder.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean confirm, @ColorInt int newColor) {
                        if (confirm) {
                            mainTextColor = colorToHex(newColor);
                            applyThemeToPreview();
                        }
                    }
                });
                builder.setCustomEnabled(true);
                builder.build().show(getSupportFragmentManager(), null);
                break;
            case R.id.content_bg_color:
                builder = buildColorPicker("Content Background Color", new int[]{
                        ContextCompat.getColor(this, R.color.WHITE),
                        ContextCompat.getColor(this, R.color.MEDIUM_GRAY),
                        ContextCompat.getColor(this, R.color.BLACK)}, Color.parseColor(contentBgColor));
                builder.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean confirm, @ColorInt int newColor) {
                        if (confirm) {
                            contentBgColor = colorToHex(newColor);
                            applyThemeToPreview();
                        }
                    }
                });
                builder.setCustomEnabled(true);
                builder.build().show(getSupportFragmentManager(), null);
                break;
            case R.id.page_bg_color:
                builder = buildColorPicker("Page Background Color", new int[]{
                        ContextCompat.getColor(this, R.color.WHITE),
                        ContextCompat.getColor(this, R.color.MEDIUM_WHITE),
                        ContextCompat.getColor(this, R.color.FACEBOOK_BG),
                        ContextCompat.getColor(this, R.color.DARK_GRAY),
                        ContextCompat.getColor(this, R.color.BLACK)}, Color.parseColor(pageBgColor));
                builder.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean confirm, @ColorInt int newColor) {
                        if (confirm) {
                            pageBgColor = colorToHex(newColor);
                            applyThemeToPreview();
                        }
                    }
                });
                builder.setCustomEnabled(true);
                builder.build().show(getSupportFragmentManager(), null);
                break;
            case R.id.status_bar_color:
                // Status bar swatches start with the current primary and accent, each followed by
                // a slightly darkened version. They are computed from the working fields when the
                // row is tapped, so they reflect unsaved picks.
                builder = buildColorPicker("Status Bar Color", new int[]{
                        Color.parseColor(primaryColor),
                        ThemeColors.darkenSlightly(Color.parseColor(primaryColor)),
                        Color.parseColor(accentColor),
                        ThemeColors.darkenSlightly(Color.parseColor(accentColor)),
                        ContextCompat.getColor(this, R.color.FAECBOOK_BLUE),
                        ThemeColors.darkenSlightly(ContextCompat.getColor(this, R.color.FAECBOOK_BLUE)),
                        ContextCompat.getColor(this, R.color.MESSNGER_BLUE),
                        ContextCompat.getColor(this, R.color.WHITE),
                        ContextCompat.getColor(this, R.color.KEEP___YELLOW_ACCENT),
                        ContextCompat.getColor(this, R.color.YOUTUBE___RED_ACCENT),
                        ContextCompat.getColor(this, R.color.MATERIAL_DARK),
                        ContextCompat.getColor(this, R.color.AMOLED__BLACK),
                        ContextCompat.getColor(this, R.color.RIBBON___PINK_ACCENT),
                        ContextCompat.getColor(this, R.color.LIGHT_RED),
                        ContextCompat.getColor(this, R.color.YOUTUBE___RED),
                        ContextCompat.getColor(this, R.color.REDDIT__SLATE_ACCENT),
                        ContextCompat.getColor(this, R.color.KEEP___YELLOW),
                        ContextCompat.getColor(this, R.color.WHTSAPP_GREEN_ACCENT),
                        ContextCompat.getColor(this, R.color.LINE_____LIME),
                        ContextCompat.getColor(this, R.color.WHTSAPP_GREEN),
                        ContextCompat.getColor(this, R.color.REDDIT_DSKTOP),
                        ContextCompat.getColor(this, R.color.VIBER__PURPLE_ACCENT),
                        ContextCompat.getColor(this, R.color.TWITTER__CYAN),
                        ContextCompat.getColor(this, R.color.TWITTER__CYAN_ACCENT),
                        ContextCompat.getColor(this, R.color.REDDIT__SLATE),
                        ContextCompat.getColor(this, R.color.LINE_____LIME_ACCENT),
                        ContextCompat.getColor(this, R.color.VIBER__PURPLE),
                        ContextCompat.getColor(this, R.color.DEEP_PURPLE)}, Color.parseColor(statusBarColor));
                builder.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean confirm, @ColorInt int newColor) {
                        if (confirm) {
                            statusBarColor = colorToHex(newColor);
                            applyThemeToPreview();
                        }
                    }
                });
                builder.setCustomEnabled(true);
                builder.build().show(getSupportFragmentManager(), null);
                break;
            case R.id.navbar_color:
                // The navigation bar palette is built exactly like the status bar palette,
                // starting from the current primary and accent and their darkened versions.
                builder = buildColorPicker("Navigation Bar Color", new int[]{
                        Color.parseColor(primaryColor),
                        ThemeColors.darkenSlightly(Color.parseColor(primaryColor)),
                        Color.parseColor(accentColor),
                        ThemeColors.darkenSlightly(Color.parseColor(accentColor)),
                        ContextCompat.getColor(this, R.color.FAECBOOK_BLUE),
                        ThemeColors.darkenSlightly(ContextCompat.getColor(this, R.color.FAECBOOK_BLUE)),
                        ContextCompat.getColor(this, R.color.MESSNGER_BLUE),
                        ContextCompat.getColor(this, R.color.WHITE),
                        ContextCompat.getColor(this, R.color.KEEP___YELLOW_ACCENT),
                        ContextCompat.getColor(this, R.color.YOUTUBE___RED_ACCENT),
                        ContextCompat.getColor(this, R.color.MATERIAL_DARK),
                        ContextCompat.getColor(this, R.color.AMOLED__BLACK),
                        ContextCompat.getColor(this, R.color.RIBBON___PINK_ACCENT),
                        ContextCompat.getColor(this, R.color.LIGHT_RED),
                        ContextCompat.getColor(this, R.color.YOUTUBE___RED),
                        ContextCompat.getColor(this, R.color.REDDIT__SLATE_ACCENT),
                        ContextCompat.getColor(this, R.color.KEEP___YELLOW),
                        ContextCompat.getColor(this, R.color.WHTSAPP_GREEN_ACCENT),
                        ContextCompat.getColor(this, R.color.LINE_____LIME),
                        ContextCompat.getColor(this, R.color.WHTSAPP_GREEN),
                        ContextCompat.getColor(this, R.color.REDDIT_DSKTOP),
                        ContextCompat.getColor(this, R.color.VIBER__PURPLE_ACCENT),
                        ContextCompat.getColor(this, R.color.TWITTER__CYAN),
                        ContextCompat.getColor(this, R.color.TWITTER__CYAN_ACCENT),
                        ContextCompat.getColor(this, R.color.REDDIT__SLATE),
                        ContextCompat.getColor(this, R.color.LINE_____LIME_ACCENT),
                        ContextCompat.getColor(this, R.color.VIBER__PURPLE),
                        ContextCompat.getColor(this, R.color.DEEP_PURPLE)}, Color.parseColor(navbarColor));
                builder.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean confirm, @ColorInt int newColor) {
                        if (confirm) {
                            navbarColor = colorToHex(newColor);
                            applyThemeToPreview();
                        }
                    }
                });
                builder.setCustomEnabled(true);
                builder.build().show(getSupportFragmentManager(), null);
                break;
        }
    }

    /**
     * Receives each picked time and ignores the seconds argument. Stage 0 stores the start, moves
     * to stage 1, and re-clicks the hours row so onClick opens the end picker at once. Stage 1
     * resets to 0 before storing the end, then refreshes the screen colours. The hours label is
     * updated after either stage, so right after stage 0 it shows the new start with the old end.
     */
    @Override
    public void onTimeSet(mRadialPickerLayout radialPickerLayout, int hourOfDay, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        // Only the hour and minute are set. The rest of the current date stays but is never
        // written, because only HHmm is formatted. Example: 7 and 5 give "0705", and 23 and 45
        // give "2345".
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        Date date = cal.getTime();
        if (hoursPickerStage == 0) {
            Preferences.setNightThemeHoursStart(this, new SimpleDateFormat("HHmm", Locale.getDefault()).format(date));
            hoursPickerStage = 1;
            // callOnClick runs onClick synchronously, so the end picker is shown from inside this
            // callback. It reads stage 1, which is set just above.
            findViewById(R.id.night_theme_hours).callOnClick();
        } else {
            // The stage goes back to 0 before anything else, so the next tap on the hours row
            // starts again with the start time.
            hoursPickerStage = 0;
            Preferences.setNightThemeHoursEnd(this, new SimpleDateFormat("HHmm", Locale.getDefault()).format(date));
            themeColors = ThemeHelper.getThemeColorNames(ThemeActivity.this);
            applySettingsColors();
            ThemeHelper.styleThemeCards(ThemeActivity.this);
        }
        ((TextView) findViewById(R.id.night_theme_hours_text)).setText(Preferences.formatNightThemeHours(ThemeActivity.this) + getResources().getString(R.string.settings_night_hours_message_suffix));
    }
}
