/*
 * Lets the user pick the eight colors of a home-screen widget theme, preview them live and then
 * save them. onCreate loads the stored colors from WidgetThemePrefs into the eight String fields.
 * Each color row opens a picker, and a confirmed pick writes a hex string back into its field and
 * redraws the preview. Nothing is persisted until the save menu item runs saveColors and refreshes
 * the widgets. A second set of colors from ThemeHelper styles the screen's own cards and labels,
 * and it is re-applied when the configuration changes.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.adapters.WidgetThemeAdapter;
import com.gartevia.studios.swipeforfacebook.preferences.WidgetThemePrefs;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebook.theme.ThemePresets;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebook.theme.ThemeUtils;
import com.gartevia.studios.swipeforfacebook.util.ActivityHelper;
import com.gartevia.studios.swipeforfacebook.views.ColorItem;
import com.gartevia.studios.swipeforfacebook.views.ColorPickerDialog;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.jude.swipbackhelper.SwipeBackHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as the click listener for every color row. onClick tells the rows apart by view id, so a
 * new row needs a case there and a registration in bindClickListeners.
 */
public class WidgetActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Working copies of the widget theme colors, kept as strings that Color.parseColor accepts,
     * either "#RRGGBB" or "#AARRGGBB". They stay null until loadColors runs. Every method that
     * draws parses them, so an unparsable value makes that method throw.
     */
    public String primaryColor = null;
    public String accentColor = null;
    public String toolbarIconsColor = null;
    public String tabsColor = null;
    public String tabsIconsColorActive = null;
    public String tabsIconsColor = null;
    public String mainTextColor = null;
    public String contentBgColor = null;
    /**
     * Stays null until onCreateOptionsMenu runs. The two item fields are looked up from the
     * inflated menu at the same point.
     */
    public Menu menu;
    public MenuItem presetsItem, saveItem;
    /**
     * Screen color strings from ThemeHelper.getThemeColorNames, indexed by position.
     * applyColorsToViews reads indices 1, 6, 7 and 8, so the array must hold at least nine
     * entries.
     */
    public String[] colors;

    /**
     * Builds the swatch picker without showing it, with `color` preselected. The caller adds a
     * listener and calls build().show(). Alpha stays off, so a pick keeps the alpha its swatch
     * already has.
     */
    private ColorPickerDialog.ColorPickerBuilder createColorPicker(final String title, final int[] mColors, final @ColorInt int color) {
        // Read once per builder. For a non-pro user the positive button is relabelled and
        // disabled, which blocks applying a color from the dialog itself.
        final boolean isPro = UserPrefs2.isPro(this);
        ColorPickerDialog.ColorPickerBuilder builder = new ColorPickerDialog.ColorPickerBuilder(WidgetActivity.this, ThemeColors.getDialogTheme(WidgetActivity.this));
        builder.setDialogType(2);
        builder.setTitle(title);
        builder.setColors(mColors);
        builder.setSelectedColor(color);
        builder.setShowAlphaSlider(false);
        // Only the positive button changes with pro status. The negative button is always the
        // plain cancel label.
        if (isPro) {
            builder.setPositiveButtonText(getResources().getString(R.string.dialog_apply));
            builder.setPositiveEnabled(true);
        } else{
            builder.setPositiveButtonText(getResources().getString(R.string.requires_pro));
            builder.setPositiveEnabled(false);
        }
        // Cancelling still calls the listener, but with isPositive false, and every listener in
        // onClick ignores that case.
        builder.setNegativeButtonText(getResources().getString(R.string.dialog_cancel));
        return builder;
    }

    /**
     * Turns a packed color int into the string form the color fields use, dropping the alpha
     * digits only when the color is fully opaque. For example, 0xFF123456 formats to "#FF123456"
     * and becomes "#123456". A transparent 0x00000000 stays "#00000000", and Color.parseColor
     * reads that as alpha plus RGB.
     */
    private String ARGBtoRGB(@ColorInt int color) {
        // %08X always yields eight upper-case digits, even for negative ints, because Java formats
        // an int with %X as unsigned. This keeps the "#FF" prefix test reliable.
        String hex = String.format("#%08X", color);
        // Only the leading "#FF" can match, because the string has a single '#'. Red or green
        // digits equal to FF later in the string are never touched.
        if (hex != null && hex.startsWith("#FF")) {
            hex = hex.replace("#FF", "#"); /* this removes the alpha quantifier */
        }
        return hex;
    }

    /**
     * Styles the editor screen itself, not the widget preview, using the colors array. It runs
     * from onCreate and again from onConfigurationChanged when the theme colors differ.
     */
    @SuppressWarnings("all")
    private void applyColorsToViews() {

        // Index 8 paints the root background and index 7 each card background. Headers use index 1
        // and every row label uses index 6.
        findViewById(R.id.root_theme).setBackgroundColor(Color.parseColor(colors[8]));

        ((CardView) findViewById(R.id.card_look_feel)).setCardBackgroundColor(Color.parseColor(colors[7]));
        ((TextView) findViewById(R.id.header_look_feel)).setTextColor(Color.parseColor(colors[1]));
        ((TextView) findViewById(R.id.toolbar_title_position_text)).setTextColor(Color.parseColor(colors[6]));

        ((CardView) findViewById(R.id.card_appearance)).setCardBackgroundColor(Color.parseColor(colors[7]));
        ((TextView) findViewById(R.id.header_styles)).setTextColor(Color.parseColor(colors[1]));
        ((TextView) findViewById(R.id.primary_color_text)).setTextColor(Color.parseColor(colors[6]));
        ((TextView) findViewById(R.id.accent_color_text)).setTextColor(Color.parseColor(colors[6]));
        ((TextView) findViewById(R.id.toolbar_icons_color_text)).setTextColor(Color.parseColor(colors[6]));
        ((TextView) findViewById(R.id.tabs_color_text)).setTextColor(Color.parseColor(colors[6]));
        ((TextView) findViewById(R.id.tabs_icons_color_active_text)).setTextColor(Color.parseColor(colors[6]));
        ((TextView) findViewById(R.id.tabs_icons_color_text)).setTextColor(Color.parseColor(colors[6]));
        ((TextView) findViewById(R.id.main_text_color_text)).setTextColor(Color.parseColor(colors[6]));
        ((TextView) findViewById(R.id.content_bg_color_text)).setTextColor(Color.parseColor(colors[6]));
    }

    /**
     * Fills all eight fields from the stored widget theme. It must run before applyThemeToPreview
     * or onClick, since both parse these fields and a null string cannot be parsed.
     */
    private void loadColors() {
        primaryColor = WidgetThemePrefs.getPrimaryColor(this);
        accentColor = WidgetThemePrefs.getAccentColor(this);
        toolbarIconsColor = WidgetThemePrefs.getToolbarIconsTextColor(this);
        tabsColor = WidgetThemePrefs.getTabBackgroundColor(this);
        tabsIconsColorActive = WidgetThemePrefs.getTabIconsTextColorActive(this);
        tabsIconsColor = WidgetThemePrefs.getTabIconsTextColor(this);
        mainTextColor = WidgetThemePrefs.getTextColor(this);
        contentBgColor = WidgetThemePrefs.getContentBgColor(this);
    }

    /**
     * Routes every tappable row to onClick. Any row left out here never opens its picker.
     */
    private void bindClickListeners() {
        findViewById(R.id.toolbar_title_position).setOnClickListener(this);
        findViewById(R.id.primary_color).setOnClickListener(this);
        findViewById(R.id.accent_color).setOnClickListener(this);
        findViewById(R.id.toolbar_icons_color).setOnClickListener(this);
        findViewById(R.id.tabs_color).setOnClickListener(this);
        findViewById(R.id.tabs_icons_color_active).setOnClickListener(this);
        findViewById(R.id.tabs_icons_color).setOnClickListener(this);
        findViewById(R.id.main_text_color).setOnClickListener(this);
        findViewById(R.id.content_bg_color).setOnClickListener(this);
    }

    /**
     * Writes all eight fields back to WidgetThemePrefs in one pass. It is called only from the
     * delayed save task in onOptionsItemSelected, so color picks stay in memory until then.
     */
    private void saveColors() {
        WidgetThemePrefs.setPrimaryColor(this, primaryColor);
        WidgetThemePrefs.setAccentColor(this, accentColor);
        WidgetThemePrefs.setToolbarIconsTextColor(this, toolbarIconsColor);
        WidgetThemePrefs.setTabBackgroundColor(this, tabsColor);
        WidgetThemePrefs.setTabIconsTextColorActive(this, tabsIconsColorActive);
        WidgetThemePrefs.setTabIconsTextColor(this, tabsIconsColor);
        WidgetThemePrefs.setTextColor(this, mainTextColor);
        WidgetThemePrefs.setContentBgColor(this, contentBgColor);
    }

    /**
     * Shown when a non-pro user confirms a color. The colors are not changed, and the dialog
     * either closes this screen or is dismissed.
     */
    public void showSupportDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WidgetActivity.this, ThemeColors.getDialogTheme(WidgetActivity.this));

        alertDialogBuilder.setTitle(getResources().getString(R.string.support_development_title));

        alertDialogBuilder.setMessage(getString(R.string.support_development_message));

        // Accepting sets RESULT_OK and finishes with the slide-out animation. Unsaved picks held
        // in the fields are dropped.
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.support_development_yes),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        setResult(Activity.RESULT_OK);
                        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
                        finish();
                    }
                });

        // Declining only closes the dialog, so the user stays in the editor with the earlier
        // colors.
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.support_development_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.create().show();
    }

    /**
     * Wraps the base context with the app's locale helper before the activity uses it, so string
     * resources resolve in the chosen language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyApplication.localeHelper.attach(newBase));
    }

    /**
     * Redraws the sample widget and the row swatches from the eight fields. Each picker listener
     * calls it after changing one field, so every part is repainted from current state rather than
     * tracking what changed.
     */
    @SuppressWarnings("all")
    public void applyThemeToPreview() {

        ((ImageView) findViewById(R.id.background_holder)).setImageDrawable(ThemeUtils.getSampleBackground(this));

        // The toolbar background takes the primary color, and its title and icon take the toolbar
        // icons color. ImageView.setColorFilter(int) without a mode uses SRC_ATOP.
        findViewById(R.id.theme_toolbar).setBackgroundColor(Color.parseColor(primaryColor));
        ((TextView) findViewById(R.id.theme_toolbar_title)).setTextColor(Color.parseColor(toolbarIconsColor));
        ((ImageView) findViewById(R.id.theme_toolbar_icon1)).setColorFilter(Color.parseColor(toolbarIconsColor));

        // The tab icons use SRC_IN, so only their opaque pixels take the active or inactive color.
        findViewById(R.id.theme_tabs_bt).setBackgroundColor(Color.parseColor(tabsColor));
        ((ImageView) findViewById(R.id.theme_tabs_bt_icon1)).setColorFilter(Color.parseColor(tabsIconsColorActive), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.theme_tabs_bt_icon2)).setColorFilter(Color.parseColor(tabsIconsColor), PorterDuff.Mode.SRC_IN);

        ((CardView) findViewById(R.id.theme_content_card)).setCardBackgroundColor(Color.parseColor(contentBgColor));
        // The description bars are plain views whose background is set to the main text color, and
        // the detail bars below use the accent color.
        findViewById(R.id.theme_content_description1).setBackgroundColor(Color.parseColor(mainTextColor));
        findViewById(R.id.theme_content_description2).setBackgroundColor(Color.parseColor(mainTextColor));
        findViewById(R.id.theme_content_description3).setBackgroundColor(Color.parseColor(mainTextColor));
        // The accent color appears only in these three detail bars and in its row swatch.
        findViewById(R.id.theme_content_details1).setBackgroundColor(Color.parseColor(accentColor));
        findViewById(R.id.theme_content_details2).setBackgroundColor(Color.parseColor(accentColor));
        findViewById(R.id.theme_content_details3).setBackgroundColor(Color.parseColor(accentColor));
        ((ImageView) findViewById(R.id.theme_content_pic1)).setColorFilter(Color.parseColor(mainTextColor));
        ((ImageView) findViewById(R.id.theme_content_pic2)).setColorFilter(Color.parseColor(mainTextColor));
        ((ImageView) findViewById(R.id.theme_content_pic3)).setColorFilter(Color.parseColor(mainTextColor));

        ((ColorItem) findViewById(R.id.primary_color_hint)).updateColor(Color.parseColor(primaryColor), 1);
        ((ColorItem) findViewById(R.id.accent_color_hint)).updateColor(Color.parseColor(accentColor), 1);
        ((ColorItem) findViewById(R.id.toolbar_icons_color_hint)).updateColor(Color.parseColor(toolbarIconsColor), 1);
        ((ColorItem) findViewById(R.id.tabs_color_hint)).updateColor(Color.parseColor(tabsColor), 1);
        ((ColorItem) findViewById(R.id.tabs_icons_color_active_hint)).updateColor(Color.parseColor(tabsIconsColorActive), 1);
        ((ColorItem) findViewById(R.id.tabs_icons_color_hint)).updateColor(Color.parseColor(tabsIconsColor), 1);
        ((ColorItem) findViewById(R.id.main_text_color_hint)).updateColor(Color.parseColor(mainTextColor), 1);
        ((ColorItem) findViewById(R.id.content_bg_color_hint)).updateColor(Color.parseColor(contentBgColor), 1);

        // The same LayoutParams object is changed in place by whichever branch runs, then set back
        // on the title view.
        RelativeLayout.LayoutParams lp;

        // The centered style is read from WidgetThemePrefs directly, not from a field. onClick
        // gives it no picker, so it is never staged before a save.
        if (WidgetThemePrefs.getToolbarTitleCentered(this)) {
            ((TextView) findViewById(R.id.theme_toolbar_title)).setTypeface(null, Typeface.NORMAL);
            ((TextView) findViewById(R.id.theme_toolbar_title)).setTextSize(14);
            lp = (RelativeLayout.LayoutParams) findViewById(R.id.theme_toolbar_title).getLayoutParams();
            // Each rule that is added has its opposite removed, so flipping the setting back and
            // forth never leaves both rules on. -1 is the value of RelativeLayout.TRUE.
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_START);
        } else {
            ((TextView) findViewById(R.id.theme_toolbar_title)).setTypeface(null, Typeface.BOLD);
            ((TextView) findViewById(R.id.theme_toolbar_title)).setTextSize(16);
            lp = (RelativeLayout.LayoutParams) findViewById(R.id.theme_toolbar_title).getLayoutParams();
            // The left-aligned style uses a bold 16 sp title, while the centered one uses normal
            // weight at 14 sp.
            lp.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
            lp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        // Setting the params again asks for a new layout. Changing the rules on the existing
        // object alone would not move the title on screen.
        findViewById(R.id.theme_toolbar_title).setLayoutParams(lp);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Runs the default back handling, swaps in the slide-out animation and then calls finish. The
     * color fields are not saved on the way out.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);

        finish();
    }

    /**
     * Opens the editor for the tapped row. The title-position row gets a list dialog, and each
     * color row gets a picker seeded with its current field value and a fixed swatch list.
     */
    @Override
    public void onClick(View view) {
        // Captured at click time, so the listeners below use the pro status as it was when the
        // picker opened.
        final boolean isPro = UserPrefs2.isPro(WidgetActivity.this);
        final ColorPickerDialog.ColorPickerBuilder dialog;
        switch (view.getId()) {
            // The dialog holds a RecyclerView of theme rows drawn over the sample background. It
            // is sized to full width and wraps its height when a window exists.
            case R.id.toolbar_title_position:
                final Dialog themesDialog = new Dialog(WidgetActivity.this, ThemeColors.getDialogTheme(WidgetActivity.this));
                if (themesDialog.getWindow() != null) {
                    themesDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                themesDialog.setContentView(R.layout.dialog_recycler_themes);
                themesDialog.setCanceledOnTouchOutside(true);
                themesDialog.setCancelable(true);
                themesDialog.show();

                ((ImageView) themesDialog.findViewById(R.id.background_holder_dialog))
                        .setImageDrawable(ThemeUtils.getSampleBackground(this));

                // Each row is a String[] of eight colors. The order, from primary through content
                // background, must match what WidgetThemeAdapter expects.
                RecyclerView recyclerView = (RecyclerView) themesDialog.findViewById(R.id.recycler_themes);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(WidgetActivity.this));
                ArrayList<String[]> list = new ArrayList<>();

                // Two rows are built, each from the current eight fields, so they show the theme
                // being edited rather than a preset.
                list.add(new String[]{primaryColor, accentColor, toolbarIconsColor, tabsColor, tabsIconsColorActive, tabsIconsColor, mainTextColor, contentBgColor});
                list.add(new String[]{primaryColor, accentColor, toolbarIconsColor, tabsColor, tabsIconsColorActive, tabsIconsColor, mainTextColor, contentBgColor});

                // The adapter is given the dialog so it can manage it, and true here versus false
                // for the presets list in onOptionsItemSelected.
                WidgetThemeAdapter adapter = new WidgetThemeAdapter(this, themesDialog, list, true);
                recyclerView.setAdapter(adapter);
                break;
            // The primary swatch list has 25 entries, including one darkened variant and a final
            // transparent color. Whichever swatch is picked becomes the new primary color.
            case R.id.primary_color:
                dialog = createColorPicker("Primary Color",
                        new int[]{
                                ContextCompat.getColor(WidgetActivity.this, R.color.FAECBOOK_BLUE),
                                ThemeColors.darkenSlightly(ContextCompat.getColor(WidgetActivity.this, R.color.FAECBOOK_BLUE)),
                                ContextCompat.getColor(WidgetActivity.this, R.color.MESSNGER_BLUE_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHITE),
                                ContextCompat.getColor(WidgetActivity.this, R.color.KEEP___YELLOW_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.YOUTUBE___RED_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.MATERIAL_DARK),
                                ContextCompat.getColor(WidgetActivity.this, R.color.AMOLED__BLACK),
                                ContextCompat.getColor(WidgetActivity.this, R.color.RIBBON___PINK_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.LIGHT_RED),
                                ContextCompat.getColor(WidgetActivity.this, R.color.YOUTUBE___RED),
                                ContextCompat.getColor(WidgetActivity.this, R.color.REDDIT__SLATE_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.KEEP___YELLOW),
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHTSAPP_GREEN_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.LINE_____LIME),
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHTSAPP_GREEN),
                                ContextCompat.getColor(WidgetActivity.this, R.color.REDDIT_DSKTOP),
                                ContextCompat.getColor(WidgetActivity.this, R.color.VIBER__PURPLE_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.TWITTER__CYAN),
                                ContextCompat.getColor(WidgetActivity.this, R.color.TWITTER__CYAN_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.REDDIT__SLATE),
                                ContextCompat.getColor(WidgetActivity.this, R.color.LINE_____LIME_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.VIBER__PURPLE),
                                ContextCompat.getColor(WidgetActivity.this, R.color.DEEP_PURPLE),
                                ContextCompat.getColor(WidgetActivity.this, R.color.TRANSPARENT)},
                        Color.parseColor(primaryColor));
                // A confirmed pick is converted by ARGBtoRGB and stored, and the preview is
                // redrawn. Non-pro users get the support dialog instead, even though the picker's
                // apply button was disabled for them.
                dialog.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean isPositive, @ColorInt int color) {
                        if (isPositive) {
                            // This is a second pro check after the disabled button, so a positive
                            // callback still cannot change a field for non-pro users.
                            if (isPro) {
                                primaryColor = ARGBtoRGB(color);
                                applyThemeToPreview();
                            } else {
                                showSupportDialog();
                            }
                        }
                    }
                });
                // The picker is shown as a fragment with no tag. Each tap creates a new one, and
                // the switch ends after showing it.
                dialog.build().show(getSupportFragmentManager(), null);
                break;
            // The accent swatch list has 24 entries. A darkened variant takes the place of white
            // and there is no transparent swatch, so the accent is always opaque unless a swatch
            // itself carries alpha.
            case R.id.accent_color:
                dialog = createColorPicker("Accent Color",
                        new int[]{
                                ContextCompat.getColor(WidgetActivity.this, R.color.FAECBOOK_BLUE),
                                ThemeColors.darkenSlightly(ContextCompat.getColor(WidgetActivity.this, R.color.FAECBOOK_BLUE)),
                                ContextCompat.getColor(WidgetActivity.this, R.color.MESSNGER_BLUE_ACCENT),
                                ThemeColors.darkenSlightly(ContextCompat.getColor(WidgetActivity.this, R.color.MESSNGER_BLUE)),
                                ContextCompat.getColor(WidgetActivity.this, R.color.KEEP___YELLOW_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.YOUTUBE___RED_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.MATERIAL_DARK),
                                ContextCompat.getColor(WidgetActivity.this, R.color.AMOLED__BLACK),
                                ContextCompat.getColor(WidgetActivity.this, R.color.RIBBON___PINK_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.LIGHT_RED),
                                ContextCompat.getColor(WidgetActivity.this, R.color.YOUTUBE___RED),
                                ContextCompat.getColor(WidgetActivity.this, R.color.REDDIT__SLATE_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.KEEP___YELLOW),
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHTSAPP_GREEN_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.LINE_____LIME),
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHTSAPP_GREEN),
                                ContextCompat.getColor(WidgetActivity.this, R.color.REDDIT_DSKTOP),
                                ContextCompat.getColor(WidgetActivity.this, R.color.VIBER__PURPLE_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.TWITTER__CYAN),
                                ContextCompat.getColor(WidgetActivity.this, R.color.TWITTER__CYAN_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.REDDIT__SLATE),
                                ContextCompat.getColor(WidgetActivity.this, R.color.LINE_____LIME_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.VIBER__PURPLE),
                                ContextCompat.getColor(WidgetActivity.this, R.color.DEEP_PURPLE)},
                        Color.parseColor(accentColor));
                dialog.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean isPositive, @ColorInt int color) {
                        if (isPositive) {
                            if (isPro) {
                                accentColor = ARGBtoRGB(color);
                                applyThemeToPreview();
                            } else {
                                showSupportDialog();
                            }
                        }
                    }
                });
                dialog.build().show(getSupportFragmentManager(), null);
                break;
            // Only three neutral swatches are offered for toolbar icons and text. The one
            // preselected is the current value, even if that value is missing from the list.
            case R.id.toolbar_icons_color:
                dialog = createColorPicker("Toolbar Icons/Text Color",
                        new int[]{/*White*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHITE),/*Gray*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.GRAY),/*Dark Gray*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.DARK_GRAY)},
                        Color.parseColor(toolbarIconsColor));
                dialog.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean isPositive, @ColorInt int color) {
                        if (isPositive) {
                            if (isPro) {
                                toolbarIconsColor = ARGBtoRGB(color);
                                applyThemeToPreview();
                            } else {
                                showSupportDialog();
                            }
                        }
                    }
                });
                dialog.build().show(getSupportFragmentManager(), null);
                break;
            // The tab background list matches the primary list entry for entry, including the
            // final transparent swatch.
            case R.id.tabs_color:
                dialog = createColorPicker("Tabs Background Color",
                        new int[]{
                                ContextCompat.getColor(WidgetActivity.this, R.color.FAECBOOK_BLUE),
                                ThemeColors.darkenSlightly(ContextCompat.getColor(WidgetActivity.this, R.color.FAECBOOK_BLUE)),
                                ContextCompat.getColor(WidgetActivity.this, R.color.MESSNGER_BLUE_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHITE),
                                ContextCompat.getColor(WidgetActivity.this, R.color.KEEP___YELLOW_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.YOUTUBE___RED_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.MATERIAL_DARK),
                                ContextCompat.getColor(WidgetActivity.this, R.color.AMOLED__BLACK),
                                ContextCompat.getColor(WidgetActivity.this, R.color.RIBBON___PINK_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.LIGHT_RED),
                                ContextCompat.getColor(WidgetActivity.this, R.color.YOUTUBE___RED),
                                ContextCompat.getColor(WidgetActivity.this, R.color.REDDIT__SLATE_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.KEEP___YELLOW),
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHTSAPP_GREEN_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.LINE_____LIME),
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHTSAPP_GREEN),
                                ContextCompat.getColor(WidgetActivity.this, R.color.REDDIT_DSKTOP),
                                ContextCompat.getColor(WidgetActivity.this, R.color.VIBER__PURPLE_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.TWITTER__CYAN),
                                ContextCompat.getColor(WidgetActivity.this, R.color.TWITTER__CYAN_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.REDDIT__SLATE),
                                ContextCompat.getColor(WidgetActivity.this, R.color.LINE_____LIME_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.VIBER__PURPLE),
                                ContextCompat.getColor(WidgetActivity.this, R.color.DEEP_PURPLE),
                                ContextCompat.getColor(WidgetActivity.this, R.color.TRANSPARENT)},
                        Color.parseColor(tabsColor));
                dialog.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean isPositive, @ColorInt int color) {
                        if (isPositive) {
                            if (isPro) {
                                tabsColor = ARGBtoRGB(color);
                                applyThemeToPreview();
                            } else {
                                showSupportDialog();
                            }
                        }
                    }
                });
                dialog.build().show(getSupportFragmentManager(), null);
                break;
            // The active tab icon list is the primary list without the transparent swatch, which
            // gives 24 entries.
            case R.id.tabs_icons_color_active:
                dialog = createColorPicker("Tabs Icon/Text Color (Active)",
                        new int[]{
                                ContextCompat.getColor(WidgetActivity.this, R.color.FAECBOOK_BLUE),
                                ThemeColors.darkenSlightly(ContextCompat.getColor(WidgetActivity.this, R.color.FAECBOOK_BLUE)),
                                ContextCompat.getColor(WidgetActivity.this, R.color.MESSNGER_BLUE_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHITE),
                                ContextCompat.getColor(WidgetActivity.this, R.color.KEEP___YELLOW_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.YOUTUBE___RED_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.MATERIAL_DARK),
                                ContextCompat.getColor(WidgetActivity.this, R.color.AMOLED__BLACK),
                                ContextCompat.getColor(WidgetActivity.this, R.color.RIBBON___PINK_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.LIGHT_RED),
                                ContextCompat.getColor(WidgetActivity.this, R.color.YOUTUBE___RED),
                                ContextCompat.getColor(WidgetActivity.this, R.color.REDDIT__SLATE_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.KEEP___YELLOW),
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHTSAPP_GREEN_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.LINE_____LIME),
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHTSAPP_GREEN),
                                ContextCompat.getColor(WidgetActivity.this, R.color.REDDIT_DSKTOP),
                                ContextCompat.getColor(WidgetActivity.this, R.color.VIBER__PURPLE_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.TWITTER__CYAN),
                                ContextCompat.getColor(WidgetActivity.this, R.color.TWITTER__CYAN_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.REDDIT__SLATE),
                                ContextCompat.getColor(WidgetActivity.this, R.color.LINE_____LIME_ACCENT),
                                ContextCompat.getColor(WidgetActivity.this, R.color.VIBER__PURPLE),
                                ContextCompat.getColor(WidgetActivity.this, R.color.DEEP_PURPLE)},
                        Color.parseColor(tabsIconsColorActive));
                dialog.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean isPositive, @ColorInt int color) {
                        if (isPositive) {
                            if (isPro) {
                                tabsIconsColorActive = ARGBtoRGB(color);
                                applyThemeToPreview();
                            } else {
                                showSupportDialog();
                            }
                        }
                    }
                });
                dialog.build().show(getSupportFragmentManager(), null);
                break;
            // The inactive tab icon list starts with two translucent swatches. Their alpha
            // survives ARGBtoRGB as eight-digit strings.
            case R.id.tabs_icons_color:
                dialog = createColorPicker("Tabs Icon/Text Color (Inactive)",
                        new int[]{/*Translucent White*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.TRANSLUCENT_WHITE),/*Translucent Black*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.TRANSLUCENT_BLACK),/*White*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHITE),/*Light Gray*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.LIGHT_GRAY),/*Gray*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.GRAY),/*Dark Gray*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.DARK_GRAY)},
                        Color.parseColor(tabsIconsColor));
                dialog.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean isPositive, @ColorInt int color) {
                        if (isPositive) {
                            if (isPro) {
                                tabsIconsColor = ARGBtoRGB(color);
                                applyThemeToPreview();
                            } else {
                                showSupportDialog();
                            }
                        }
                    }
                });
                dialog.build().show(getSupportFragmentManager(), null);
                break;
            // The main text color can only be set to white or black.
            case R.id.main_text_color:
                dialog = createColorPicker("Main Text Color",
                        new int[]{/*White*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHITE),/*Black*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.BLACK)},
                        Color.parseColor(mainTextColor));
                dialog.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean isPositive, @ColorInt int color) {
                        if (isPositive) {
                            if (isPro) {
                                mainTextColor = ARGBtoRGB(color);
                                applyThemeToPreview();
                            } else {
                                showSupportDialog();
                            }
                        }
                    }
                });
                dialog.build().show(getSupportFragmentManager(), null);
                break;
            // The content background can be made fully transparent, which ARGBtoRGB stores as
            // "#00000000".
            case R.id.content_bg_color:
                dialog = createColorPicker("Content Background Color",
                        new int[]{/*White*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.WHITE),/*Medium Gray*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.MEDIUM_GRAY),/*Black*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.BLACK),/*Transparent*/
                                ContextCompat.getColor(WidgetActivity.this, R.color.TRANSPARENT)},
                        Color.parseColor(contentBgColor));
                dialog.setOnColorSelectedListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(boolean isPositive, @ColorInt int color) {
                        if (isPositive) {
                            if (isPro) {
                                contentBgColor = ARGBtoRGB(color);
                                applyThemeToPreview();
                            } else {
                                showSupportDialog();
                            }
                        }
                    }
                });
                dialog.build().show(getSupportFragmentManager(), null);
                break;
        }
    }

    /**
     * Recomputes the screen colors after a configuration change and restyles only when they
     * differ. Arrays.equals compares contents, so an unchanged theme skips the redraw.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String[] currentColors = ThemeHelper.getThemeColorNames(this);
        // Getting a new array with the same strings counts as equal here, so the restyle calls run
        // only for a real color change.
        if (!Arrays.equals(colors, currentColors)) {
            colors = ThemeHelper.getThemeColorNames(this);
            applyColorsToViews();
            ThemeHelper.styleWidgetCards(this);
        }
    }

    /**
     * Sets up the screen, loads the stored theme and draws both the preview and the screen colors.
     * The swipe-back page is initialized last.
     */
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filled before applyColorsToViews, which indexes into it.
        colors = ThemeHelper.getThemeColorNames(this);
        ThemeHelper.setupWidgetScreen(this);
        // Must come before applyThemeToPreview, which parses all eight fields.
        loadColors();
        bindClickListeners();

        // Both draw calls run after the fields and the colors array are filled, so no null strings
        // reach Color.parseColor.
        applyThemeToPreview();
        applyColorsToViews();

        // The swipe-back setup is split across onCreate, onPostCreate and onDestroy. Swipes are
        // taken only from the outer 15% of the screen width.
        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeEdgePercent(0.15f);
        ThemeUtils.registerSwipeBackListener(this);
    }

    /**
     * Inflates the menu and keeps the menu and its presets and save items in fields before
     * ThemeHelper styles the icons. Returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.theme, menu);
        // These assignments come before applyWidgetScreenIcons, which is given this activity after
        // the fields are set.
        this.menu = menu;
        presetsItem = menu.findItem(R.id.action_presets);
        saveItem = menu.findItem(R.id.action_save);
        ThemeHelper.applyWidgetScreenIcons(this);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SwipeBackHelper.onDestroy(this);
    }

    /**
     * Handles the home, presets and save items. All three branches except home fall through to the
     * superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The home item runs onBackPressed, which already animates and finishes, and then repeats
        // the transition and finish calls before returning true.
        if (id == android.R.id.home) {
            onBackPressed();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);

            finish();
            return true;
        } else if (id == R.id.action_presets) {
            final Dialog themesDialog = new Dialog(WidgetActivity.this, ThemeColors.getDialogTheme(WidgetActivity.this));
            if (themesDialog.getWindow() != null) {
                themesDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            themesDialog.setContentView(R.layout.dialog_recycler_themes);
            themesDialog.setCanceledOnTouchOutside(true);
            themesDialog.setCancelable(true);
            themesDialog.show();

            ((ImageView) themesDialog.findViewById(R.id.background_holder_dialog))
                    .setImageDrawable(ThemeUtils.getSampleBackground(this));

            RecyclerView recyclerView = (RecyclerView) themesDialog.findViewById(R.id.recycler_themes);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(WidgetActivity.this));
            // Each preset is a String[] in the same eight-color order the adapter reads.
            ArrayList<String[]> list = ThemePresets.getPresets();

            // Returning from this branch is left to the call at the end of the method.
            WidgetThemeAdapter adapter = new WidgetThemeAdapter(this, themesDialog, list, false);
            recyclerView.setAdapter(adapter);
        } else if (id == R.id.action_save) {
            final ProgressDialog progress = new ProgressDialog(WidgetActivity.this, ThemeColors.getProgressDialogTheme(this));
            progress.setMessage("Loading...");
            // The dialog cannot be cancelled, so the user has to wait the full delay before the
            // screen can be used again.
            progress.setCancelable(false);
            progress.show();
            // A Handler built with no arguments posts to the thread that creates it, so the
            // runnable runs on the main thread.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog is dismissed before saving. If any step throws, the remaining
                    // steps are skipped and the exception is discarded. Saving comes first so the
                    // stored values are in place before the restyle and widget refresh run.
                    try {
                        progress.dismiss();
                        saveColors();
                        ThemeHelper.styleWidgetCards(WidgetActivity.this);
                        ActivityHelper.refreshAllWidgets(WidgetActivity.this);
                    } catch (Exception ignored) {
                    }
                }
            }, 2000);
        }

        // Both the presets and save branches reach this line, so the click is also passed to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the time on every pause, which happens each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Preferences.markAppOpenedNow(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    /**
     * When the security lock is active, every resume launches the password screen on top of this
     * one. Newer devices get the standard screen and KitKat or older gets the separate KitKat
     * variant.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Preferences.isSecurityLockActive(this)) {
            Intent intent;
            // The test is strictly greater than KITKAT, so devices on KitKat itself get the KitKat
            // variant.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                intent = new Intent(this, PasswordActivity.class);
            } else {
                intent = new Intent(this, PasswordActivityKitKat.class);
            }
            startActivity(intent);
        }
    }
}
