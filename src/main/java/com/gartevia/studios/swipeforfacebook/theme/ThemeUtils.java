/*
 * Recolours and re-lays out an activity's views, toolbar and system bars from its theme colours,
 * holding no state of its own. Most methods read hex strings from the activity's themeColors
 * array, parse them with Color.parseColor and push them into views found by id, so they must run
 * after the layout holding those ids is inflated; an absent id gives a null that fails on the cast
 * or the first call. Many branches hinge on ColorUtil.isColorDark of a background colour: light or
 * dark bar icons, the toolbar theme, and the fixed fallback card colours. Window changes are gated
 * on API level. setupHomeButton and setupBackButton act only once a support action bar exists,
 * which setupToolbar installs.
 */
package com.gartevia.studios.swipeforfacebook.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.gartevia.studios.swipeforfacebook.activities.BaseActivity;
import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.activities.MessengerActivity;
import com.gartevia.studios.swipeforfacebook.data.AppSettings;
import com.gartevia.studios.swipeforfacebook.data.ContentText;
import com.gartevia.studios.swipeforfacebook.preferences.DayThemePrefs;
import com.gartevia.studios.swipeforfacebook.preferences.NightThemePrefs;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.thebluealliance.spectrum.internal.ColorUtil;

/**
 * Every member is static and takes the activity or views it acts on, so calls from different
 * screens share nothing through this class.
 */
public class ThemeUtils {

    /**
     * Picks medium gray or darker white from ColorUtil.isColorDark on the parsed colour. contrast must be a string
     * that Color.parseColor accepts, or it throws IllegalArgumentException.
     */
    public static int getContrastColor(Context context, String contrast) {
        // applyMessengerItemState passes the text colour themeColors[6] here. A dark text colour
        // therefore yields MEDIUM_GRAY for secondary text, and a light one yields DARKER_WHITE.
        return ColorUtil.isColorDark(Color.parseColor(contrast)) ?
                ContextCompat.getColor(context, R.color.MEDIUM_GRAY) : ContextCompat.getColor(context, R.color.DARKER_WHITE);
    }

    /**
     * Loads the drawable through the activity's Resources on every call. Nothing here tints,
     * caches or copies it.
     */
    public static Drawable getSampleBackground(AppCompatActivity activity) {
        return activity.getResources().getDrawable(R.drawable.widget_theme_sample_bg);
    }

    /**
     * Below Lollipop the call does nothing, because Window.setNavigationBarColor only exists from
     * that level.
     */
    public static void setNavigationBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setNavigationBarColor(color);
            // The light-navigation-bar flag only exists from API O, so older devices keep the
            // default icons. It is ORed into the current visibility, so flags already set by other
            // calls survive.
            if (!ColorUtil.isColorDark(color) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
                activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * Overwrites stored colour preferences on older platforms each time it runs. Below O both day
     * and night navigation bars are stored as "#000000". Below M the day status bar gets a fixed
     * colour as well. These API cut-offs match those below which setNavigationBarColor and
     * setStatusBarColor set no light-icon flags.
     */
    public static void applyLegacyBarColors(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            DayThemePrefs.setNavbarBgColor(context,"#000000");
            NightThemePrefs.setNavbarBgColor(context,"#000000");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            DayThemePrefs.setStatusBarBgColor(context,"#3578e5");
        }
    }

    public static void applyViewBackground(Context ctx, View view){
        // The colour comes from the divider colour, not from themeColors. A dark divider gives
        // GRAY and a light one gives WHITE.
        int c = ContextCompat.getColor( ctx, ColorUtil.isColorDark(ThemeColors.getDividerColor(ctx)) ? R.color.GRAY : R.color.WHITE);
        // setBackgroundColor on a CardView would replace its card background drawable, so cards go
        // through setCardBackgroundColor instead.
        if (view instanceof CardView) {
            ((CardView) view).setCardBackgroundColor(c);
        } else {
            view.setBackgroundColor(c);
        }
    }

    private static void tintCompoundDrawables(TextView textView, @ColorInt int color) {
        // The relative array holds the start, top, end and bottom drawables. Empty slots are null
        // and are skipped.
        for (Drawable drawable : textView.getCompoundDrawablesRelative()) {
            if (drawable != null) {
                // SRC_IN keeps each drawable's alpha shape and replaces its colours with the given
                // colour. Icons therefore become flat silhouettes in that colour.
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public static void setStatusBarColor(AppCompatActivity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The window only paints a custom status bar colour while
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the flag is added before the colour.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);

            // Unlike setNavigationBarColor, this replaces the whole visibility value with either 0
            // or the light-status flag. Calling it after setNavigationBarColor clears any
            // light-navigation flag set there. For example, a dark colour writes 0 and so wipes
            // every other system UI flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                activity.getWindow().getDecorView().setSystemUiVisibility(ColorUtil.isColorDark(color) ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void setupHomeButton(AppCompatActivity activity, int homeButtonRes, int color) {
        // A resource id of 0 means no icon was chosen, and the default back arrow is used.
        // setupBackButton relies on this.
        int homeButton = (homeButtonRes == 0) ? R.drawable.ic_arrow_back_white_24dp : homeButtonRes;
        // Without a support action bar nothing changes, so this must follow setupToolbar or
        // another setSupportActionBar call.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ThemeHelper.tintHomeIndicator(activity, homeButton, color);
        }
    }

    /**
     * Writes into the toolbar_title TextView, not the action bar title, which setupToolbar blanks.
     */
    public static void setToolbarTitle(AppCompatActivity activity, String title){
        ((TextView) activity.findViewById(R.id.toolbar_title)).setText(title);
    }

    public static void tintSwitch(SwitchCompat sw, int tintColor) {
        // Keeps the tint's RGB at alpha 77 of 255 (0x4D). Tint 0xFFFF0000 gives a track of
        // 0x4DFF0000.
        int trackColor = Color.argb(77, Color.red(tintColor),
                Color.green(tintColor), Color.blue(tintColor));

        // ColorStateList takes the first spec that matches. The empty spec matches every state, so
        // the checked entry must come first or checked switches would show the fallback.
        DrawableCompat.setTintList(sw.getThumbDrawable(), new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        tintColor,
                        Color.WHITE
                }));
        // The unchecked track is black at the same 0x4D alpha as the checked track, so only the
        // hue changes when the switch is toggled.
        DrawableCompat.setTintList(sw.getTrackDrawable(), new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        trackColor,
                        Color.parseColor("#4D000000")
                }));
    }

    public static void tintThemeButtons(BaseActivity activity){
        // Exactly one of the three mode icons gets themeColors[1] and the other two get
        // themeColors[6]. THEME_DEFAULT highlights the day icon, THEME_DARK highlights the auto
        // icon, and any other result highlights the night icon. resolveTheme may be called twice,
        // once per comparison.
        if (ThemeHelper.resolveTheme(activity) == ThemeHelper.THEME_DEFAULT){
            ((ImageView)activity.findViewById(R.id.action_app_theme_day)).setColorFilter(Color.parseColor(activity.themeColors[1]));
            ((ImageView)activity.findViewById(R.id.action_app_theme_night)).setColorFilter(Color.parseColor(activity.themeColors[6]));
            ((ImageView)activity.findViewById(R.id.action_app_theme_auto)).setColorFilter(Color.parseColor(activity.themeColors[6]));
        }else if (ThemeHelper.resolveTheme(activity) == ThemeHelper.THEME_DARK){
            ((ImageView)activity.findViewById(R.id.action_app_theme_day)).setColorFilter(Color.parseColor(activity.themeColors[6]));
            ((ImageView)activity.findViewById(R.id.action_app_theme_night)).setColorFilter(Color.parseColor(activity.themeColors[6]));
            ((ImageView)activity.findViewById(R.id.action_app_theme_auto)).setColorFilter(Color.parseColor(activity.themeColors[1]));
        }else{
            ((ImageView)activity.findViewById(R.id.action_app_theme_day)).setColorFilter(Color.parseColor(activity.themeColors[6]));
            ((ImageView)activity.findViewById(R.id.action_app_theme_night)).setColorFilter(Color.parseColor(activity.themeColors[1]));
            ((ImageView)activity.findViewById(R.id.action_app_theme_auto)).setColorFilter(Color.parseColor(activity.themeColors[6]));
        }
    }

    /**
     * The sheet card gets themeColors[7], and its header and the three FAB labels get
     * themeColors[6].
     */
    public static void applyMainMenuColors(MainActivity activity){
        ((CardView)activity.findViewById(R.id.cardSheet)).setCardBackgroundColor(Color.parseColor(activity.themeColors[7]));
        ((TextView)activity.findViewById(R.id.headerSheet)).setTextColor(Color.parseColor(activity.themeColors[6]));
        ((TextView)activity.findViewById(R.id.textSheetFAB)).setTextColor(Color.parseColor(activity.themeColors[6]));
        ((TextView)activity.findViewById(R.id.photoSheetFAB)).setTextColor(Color.parseColor(activity.themeColors[6]));
        ((TextView)activity.findViewById(R.id.checkinSheetFAB)).setTextColor(Color.parseColor(activity.themeColors[6]));

        // The feed preference picks which of the two action-sheet icons carries the highlight
        // themeColors[1]. When the top feed is preferred the top icon is highlighted and the
        // recent icon gets plain text colour; otherwise the roles swap.
        if (Preferences.isTopFeedPreferred(activity)) {
            setRecentIconColor(activity,Color.parseColor(activity.themeColors[6]));
            setActionSheetTopIconColor(activity, Color.parseColor(activity.themeColors[1]));
        }else {
            setRecentIconColor(activity,Color.parseColor(activity.themeColors[1]));
            setActionSheetTopIconColor(activity, Color.parseColor(activity.themeColors[6]));
        }

        // The sheet indicator and the two action cards get fixed colours, picked by ColorUtil.isColorDark on the
        // sheet background themeColors[7].
        if (ColorUtil.isColorDark(Color.parseColor(activity.themeColors[7]))){
            ((CardView)activity.findViewById(R.id.indicatorSheet)).setCardBackgroundColor(
                    ThemeColors.darkenHalf(ContextCompat.getColor(activity,R.color.WHITE)));
            ((CardView)activity.findViewById(R.id.actionSheetRecentCard)).setCardBackgroundColor(
                    ContextCompat.getColor(activity,R.color.DARK_GRAY));
            ((CardView)activity.findViewById(R.id.actionSheetTopCard)).setCardBackgroundColor(
                    ContextCompat.getColor(activity,R.color.DARK_GRAY));
        }else{
            ((CardView)activity.findViewById(R.id.indicatorSheet)).setCardBackgroundColor(
                    ThemeColors.darkenStrongly(ContextCompat.getColor(activity,R.color.BLACK)));
            ((CardView)activity.findViewById(R.id.actionSheetRecentCard)).setCardBackgroundColor(
                    ContextCompat.getColor(activity,R.color.MEDIUM_WHITE));
            ((CardView)activity.findViewById(R.id.actionSheetTopCard)).setCardBackgroundColor(
                    ContextCompat.getColor(activity,R.color.MEDIUM_WHITE));
        }
    }
    /**
     * Colours the label text and every compound icon of the same TextView, so text and icon always
     * match.
     */
    public static void setRecentIconColor(MainActivity activity, @ColorInt int color){
        ((TextView)activity.findViewById(R.id.actionSheetRecentIconText)).setTextColor(color);
        tintCompoundDrawables((TextView)activity.findViewById(R.id.actionSheetRecentIconText), color);
    }

    public static void applyMenuColors(MainActivity activity, View v, SwipeRefreshLayout slFriends){
        // Returns without changes when activity or v is null. slFriends is used directly after
        // this check.
        if(activity == null || v==null){
            return;
        }
        slFriends.setColorSchemeColors(Color.parseColor(activity.themeColors[1]));
        // Read once, so the header, card and text loops all follow one layout mode for the whole
        // call.
        boolean useCards = UserPrefs.getUseCardsLayout(activity);
        int[] headerIds = new int[]{R.id.menu_suggested_header_text,R.id.menu_bookmarks_header_text,
                R.id.menu_friends_header_text,R.id.menu_groups_header_text,R.id.menu_pages_header_text,
                R.id.menu_settings_header_text};
        for (int header : headerIds) {
            // In card mode each header is centred, set to 16sp, and given three times its current
            // top padding with zero left, right and bottom padding. A top padding of 8px becomes
            // 24px, and running this again on the same view gives 72px. In flat mode headers are
            // left as they are.
            if (useCards) {
                ((TextView) v.findViewById(header)).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                ((TextView) v.findViewById(header)).setTextSize(16);
                ((TextView) v.findViewById(header)).setPadding(0,((TextView) v.findViewById(header)).getPaddingTop()*3,0,0);
                ((TextView) v.findViewById(header)).requestLayout();
            }
        }
        int[] cardIds = new int[]{R.id.menu_videos_on_watch_card,R.id.menu_photos_card,
                R.id.menu_marketplace_card,R.id.menu_onthisday_card,R.id.menu_events_card,
                R.id.menu_saved_card,R.id.menu_activity_card,R.id.menu_bookmarks_0_card,
                R.id.menu_bookmarks_1_card,R.id.menu_bookmarks_2_card,R.id.menu_bookmarks_3_card,
                R.id.menu_bookmarks_4_card,R.id.menu_bookmarks_5_card,R.id.menu_bookmarks_6_card,
                R.id.menu_bookmarks_7_card,R.id.menu_bookmarks_8_card,R.id.menu_bookmarks_9_card,
                R.id.menu_bookmarks_all_card,R.id.menu_messenger_card,R.id.menu_chatheads_card,
                R.id.menu_active_friends_card,R.id.menu_friends_card,R.id.menu_groups_all_card,
                R.id.menu_groups_new_card,R.id.menu_pages_all_card,R.id.menu_pages_new_card,
                R.id.menu_language_card,R.id.menu_privacy_card,R.id.menu_settings_card,R.id.menu_logout_card};

        // Every listed card gets the card colour themeColors[7], whatever the layout mode.
        for (int card : cardIds) {
            ((CardView) v.findViewById(card)).setCardBackgroundColor(Color.parseColor(activity.themeColors[7]));
            // Flat mode removes the rounded corners and the margins so the cards sit flush against
            // each other.
            if (!useCards){
                ((CardView) v.findViewById(card)).setRadius(0);
                // The LinearLayout.LayoutParams copy constructor keeps only width and height from
                // the old params. Any weight or gravity is dropped, and the card's parent must be
                // a LinearLayout for the new params to apply.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.findViewById(card).getLayoutParams());
                params.setMargins(0,0,0,0);
                v.findViewById(card).setLayoutParams(params);
            }
        }
        int[] textIds = new int[]{R.id.menu_suggested_header_text,R.id.menu_videos_on_watch_text,
                R.id.menu_photos_text,R.id.menu_marketplace_text,R.id.menu_onthisday_text,
                R.id.menu_events_text,R.id.menu_saved_text,R.id.menu_activity_text,
                R.id.menu_friends_header_text,R.id.menu_messenger_text,R.id.menu_chatheads_text,
                R.id.menu_active_friends_text,R.id.menu_bookmarks_header_text,R.id.menu_bookmarks_0_text,
                R.id.menu_bookmarks_1_text,R.id.menu_bookmarks_2_text,R.id.menu_bookmarks_3_text,
                R.id.menu_bookmarks_4_text,R.id.menu_bookmarks_5_text,R.id.menu_bookmarks_6_text,
                R.id.menu_bookmarks_7_text,R.id.menu_bookmarks_8_text,R.id.menu_bookmarks_9_text,
                R.id.menu_bookmarks_all_text,R.id.menu_friends_text,R.id.menu_groups_header_text,
                R.id.menu_groups_all_text,R.id.menu_groups_new_text,R.id.menu_pages_header_text,
                R.id.menu_pages_all_text,R.id.menu_pages_new_text,R.id.menu_settings_header_text,
                R.id.menu_language_text,R.id.menu_privacy_text,R.id.menu_settings_text,
                R.id.menu_logout_text};

        // The list covers the section headers as well as the item labels, so all of them share the
        // text colour themeColors[6].
        for (int text : textIds) {
            ((TextView) v.findViewById(text)).setTextColor(Color.parseColor(activity.themeColors[6]));
        }
    }

    /**
     * Uses the same background and text pairing as the menu cards: themeColors[7] behind and
     * themeColors[6] for text.
     */
    public static void applySheetCard(MainActivity activity, CardView cv, TextView tv){
        cv.setCardBackgroundColor(Color.parseColor(activity.themeColors[7]));
        tv.setTextColor(Color.parseColor(activity.themeColors[6]));
    }

    /**
     * The layout card and label follow the sheet colours. The count badge gets the highlight
     * themeColors[1], and cvNew gets a fixed colour resource that does not change with the theme.
     */
    public static void applyCardGroup(MainActivity activity, CardView cvLayout, TextView newText, TextView newCount,
                                      CardView cvNewCount, CardView cvNew){
        cvLayout.setCardBackgroundColor(Color.parseColor(activity.themeColors[7]));
        newText.setTextColor(Color.parseColor(activity.themeColors[6]));
        cvNewCount.setCardBackgroundColor(Color.parseColor(activity.themeColors[1]));
        cvNew.setCardBackgroundColor(ContextCompat.getColor(activity,R.color.FACEBOOK_BG));
    }

    public static void setRefreshColor(MainActivity activity, SwipeRefreshLayout slFriends){
        // Passing one colour makes the pull-to-refresh spinner use that single colour rather than
        // cycling.
        slFriends.setColorSchemeColors(Color.parseColor(activity.themeColors[1]));
    }

    /**
     * Themes the inbox refresh prompt: card in themeColors[7], spinner in themeColors[1], text in
     * themeColors[6].
     */
    public static void applyRefreshCard(MainActivity activity, SwipeRefreshLayout slInbox, CardView cvRefreshInbox, TextView tvRefreshInbox){
        cvRefreshInbox.setCardBackgroundColor(Color.parseColor(activity.themeColors[7]));
        slInbox.setColorSchemeColors(Color.parseColor(activity.themeColors[1]));
        tvRefreshInbox.setTextColor(Color.parseColor(activity.themeColors[6]));
    }

    public static void applyHeaderRow(MainActivity activity, SwipeRefreshLayout slFriends, CardView cvRefreshFriends,
                                      TextView suggestedTabHeader, TextView allTabHeader, TextView tvRefreshFriends){
        cvRefreshFriends.setCardBackgroundColor(Color.parseColor(activity.themeColors[7]));
        slFriends.setColorSchemeColors(Color.parseColor(activity.themeColors[1]));
        tvRefreshFriends.setTextColor(Color.parseColor(activity.themeColors[6]));

        // The header of the tab that the preference selects is dimmed to LIGHT_GRAY, and the other
        // header gets the full text colour. When suggestions are shown, the suggested header is
        // dimmed.
        if (Preferences.getShowSuggestionsInFriendsTab(activity)) {
            suggestedTabHeader.setTextColor(ContextCompat.getColor(activity, R.color.LIGHT_GRAY));
            allTabHeader.setTextColor(Color.parseColor(activity.themeColors[6]));
        }else {
            suggestedTabHeader.setTextColor(Color.parseColor(activity.themeColors[6]));
            allTabHeader.setTextColor(ContextCompat.getColor(activity, R.color.LIGHT_GRAY));
        }
    }

    public static void applyItemState(MainActivity activity, ContentText content, CardView cvListItem, TextView tvListItem, TextView listItemActive){
        // The title colour is set before the branch because both states share it.
        tvListItem.setTextColor(Color.parseColor(activity.themeColors[6]));

        // A visible item is drawn plain: normal weight, ordinary card colour and a gray marker.
        // Otherwise the title is bold, the card takes themeColors[11] and the marker takes the
        // highlight themeColors[1].
        if (content.isVisible()){
            // Passing a null typeface with a style selects the default family in that style, so
            // only the weight changes.
            tvListItem.setTypeface(null,Typeface.NORMAL);
            cvListItem.setCardBackgroundColor(Color.parseColor(activity.themeColors[7]));
            listItemActive.setTextColor(ContextCompat.getColor(activity, R.color.LIGHT_GRAY));
        } else {
            tvListItem.setTypeface(null,Typeface.BOLD);
            cvListItem.setCardBackgroundColor(Color.parseColor(activity.themeColors[11]));
            listItemActive.setTextColor(Color.parseColor(activity.themeColors[1]));
        }
    }

    public static void applyMessengerItemState(MessengerActivity activity, AppSettings settings, CardView cvListItem, TextView tvListItem, TextView body, TextView listItemActive){
        tvListItem.setTextColor(Color.parseColor(activity.themeColors[6]));
        // The body's colour is derived from the title colour through getContrastColor, whatever
        // the branch below decides.
        body.setTextColor(ThemeUtils.getContrastColor(activity,activity.themeColors[6]));

        // Follows the same two-state styling as applyItemState, but keyed on settings.isLoggedIn.
        // When it is true the marker uses the contrast colour instead of LIGHT_GRAY.
        if (settings.isLoggedIn()){
            tvListItem.setTypeface(null,Typeface.NORMAL);
            cvListItem.setCardBackgroundColor(Color.parseColor(activity.themeColors[7]));
            listItemActive.setTextColor(ThemeUtils.getContrastColor(activity,activity.themeColors[6]));
        } else {
            tvListItem.setTypeface(null,Typeface.BOLD);
            cvListItem.setCardBackgroundColor(Color.parseColor(activity.themeColors[11]));
            listItemActive.setTextColor(Color.parseColor(activity.themeColors[1]));
        }
    }

    public static void setLightStatusIcons(AppCompatActivity activity){
        // Replaces every system UI flag with the light-status flag alone, so any earlier
        // navigation-bar flag is cleared. Below M nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void setupBackButton(AppCompatActivity activity, int color) {
        // A resource id of 0 makes setupHomeButton fall back to the default back arrow.
        setupHomeButton(activity,0,color);
    }

    public static void setupToolbar(AppCompatActivity activity, int bgColor, int titleColor){
        // The layout must contain appbar, toolbar and toolbar_title. The app bar, rather than the
        // toolbar, carries the background colour.
        AppBarLayout appbarLayout = activity.findViewById(R.id.appbar);
        appbarLayout.setBackgroundColor(bgColor);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((TextView)activity.findViewById(R.id.toolbar_title)).setTextColor(titleColor);
        // The toolbar must become the support action bar before getSupportActionBar can return it
        // in the next step.
        activity.setSupportActionBar(toolbar);

        // The built-in title is blanked, so only the toolbar_title TextView shows text.
        // setToolbarTitle fills that TextView.
        if (activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setTitle("");

        // Which theme is used follows ColorUtil.isColorDark on the same background colour that was applied to the
        // app bar above.
        if (ColorUtil.isColorDark(bgColor)) {
            toolbar.getContext().setTheme(R.style.ToolbarDarkTheme);
        } else {
            toolbar.getContext().setTheme(R.style.ToolbarLightTheme);
        }
    }

    public static void applyBaseActivityColors(BaseActivity activity){
        // The main menu must be a CardView. Its colour comes from the divider-based rule in
        // applyViewBackground, not from themeColors[7].
        applyViewBackground(activity,(CardView)activity.findViewById(R.id.main_menu));
        LinearLayout layout = activity.findViewById(R.id.menu_actions_holder);
        // Only direct children that are TextViews, including subclasses, are recoloured. Text
        // nested deeper in the holder keeps its colour.
        for (int i = 0; i < layout.getChildCount(); i++){
            if (layout.getChildAt(i) instanceof TextView) {
                ((TextView) layout.getChildAt(i)).setTextColor(Color.parseColor(activity.themeColors[6]));
            }
        }
        ((TextView) activity.findViewById(R.id.action_app_theme_text)).setTextColor(Color.parseColor(activity.themeColors[6]));
        ((ImageView) activity.findViewById(R.id.action_app_theme_icon)).setColorFilter(Color.parseColor(activity.themeColors[6]));
        // The day, night and auto mode icons are coloured by tintThemeButtons, which highlights
        // the current mode.
        tintThemeButtons(activity);
    }

    public static void applyFabColors(MainActivity activity){
        // Apply Menu FAB colors
        FloatingActionMenu actionMenu = activity.findViewById(R.id.menuFAB);
        // Normal and pressed colours are the same, so pressing gives no colour change. The three
        // FABs below follow the same rule.
        actionMenu.setMenuButtonColorNormal(Color.parseColor(activity.themeColors[1]));
        actionMenu.setMenuButtonColorPressed(Color.parseColor(activity.themeColors[1]));
        // Apply Text FAB colors
        FloatingActionButton fabText = activity.findViewById(R.id.textFAB);
        fabText.setColorNormal(Color.parseColor(activity.themeColors[1]));
        fabText.setColorPressed(Color.parseColor(activity.themeColors[1]));
        // Apply Photo FAB colors
        FloatingActionButton fabPhoto = activity.findViewById(R.id.photoFAB);
        fabPhoto.setColorNormal(Color.parseColor(activity.themeColors[1]));
        fabPhoto.setColorPressed(Color.parseColor(activity.themeColors[1]));
        // Apply Check-in FAB colors
        FloatingActionButton fabTextPhoto = activity.findViewById(R.id.checkinFAB);
        fabTextPhoto.setColorNormal(Color.parseColor(activity.themeColors[1]));
        fabTextPhoto.setColorPressed(Color.parseColor(activity.themeColors[1]));
    }

    public static void setActionSheetTopIconColor(MainActivity activity, @ColorInt int color){
        ((TextView)activity.findViewById(R.id.actionSheetTopIconText)).setTextColor(color);
        tintCompoundDrawables((TextView)activity.findViewById(R.id.actionSheetTopIconText), color);
    }

    public static void adjustTitleLayout(AppCompatActivity activity){
        View vToolbar;
        ActionBar.LayoutParams layoutParams;
        // In MainActivity the title and logo sit in a FrameLayout inside toolbar_main_frame, so
        // their gravity goes through FrameLayout.LayoutParams. Other activities place
        // toolbar_title directly in the Toolbar.
        if (activity instanceof MainActivity){
            // Centred mode uses normal weight at 18sp. Otherwise the title is bold at 22sp and
            // aligned start and vertically centred. Each branch sets all three properties, so
            // switching modes fully replaces the earlier style.
            if (UserPrefs.getToolbarTitleCentered(activity)){
                ((TextView)activity.findViewById(R.id.toolbar_title)).setTypeface(null,Typeface.NORMAL);
                ((TextView)activity.findViewById(R.id.toolbar_title)).setTextSize(18);
                FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams)activity.findViewById(R.id.toolbar_title).getLayoutParams();
                titleParams.gravity = Gravity.CENTER;
                activity.findViewById(R.id.toolbar_title).setLayoutParams(titleParams);
                FrameLayout.LayoutParams logoParams = (FrameLayout.LayoutParams)activity.findViewById(R.id.toolbar_logo).getLayoutParams();
                logoParams.gravity = Gravity.CENTER;
                activity.findViewById(R.id.toolbar_logo).setLayoutParams(logoParams);
                // The Toolbar.LayoutParams of the frame are only changed here; the change takes
                // effect when vToolbar.setLayoutParams runs at the end of the method.
                layoutParams = (Toolbar.LayoutParams)activity.findViewById(R.id.toolbar_main_frame).getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
            }else{
                ((TextView)activity.findViewById(R.id.toolbar_title)).setTypeface(null,Typeface.BOLD);
                ((TextView)activity.findViewById(R.id.toolbar_title)).setTextSize(22);
                FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams)activity.findViewById(R.id.toolbar_title).getLayoutParams();
                titleParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                activity.findViewById(R.id.toolbar_title).setLayoutParams(titleParams);
                FrameLayout.LayoutParams logoParams = (FrameLayout.LayoutParams)activity.findViewById(R.id.toolbar_logo).getLayoutParams();
                logoParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                activity.findViewById(R.id.toolbar_logo).setLayoutParams(logoParams);
                layoutParams = (Toolbar.LayoutParams)activity.findViewById(R.id.toolbar_main_frame).getLayoutParams();
                layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            }
            vToolbar = activity.findViewById(R.id.toolbar_main_frame);
        }else{
            // Here the title's text gravity and its gravity as a Toolbar child are both set, so
            // the text is placed correctly inside the view as well as within the bar.
            if (UserPrefs.getToolbarTitleCentered(activity)){
                ((TextView)activity.findViewById(R.id.toolbar_title)).setTypeface(null,Typeface.NORMAL);
                ((TextView)activity.findViewById(R.id.toolbar_title)).setGravity(Gravity.CENTER);
                ((TextView)activity.findViewById(R.id.toolbar_title)).setTextSize(18);
                layoutParams = (Toolbar.LayoutParams)activity.findViewById(R.id.toolbar_title).getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
            }else{
                ((TextView)activity.findViewById(R.id.toolbar_title)).setTypeface(null,Typeface.BOLD);
                ((TextView)activity.findViewById(R.id.toolbar_title)).setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                ((TextView)activity.findViewById(R.id.toolbar_title)).setTextSize(22);
                layoutParams = (Toolbar.LayoutParams)activity.findViewById(R.id.toolbar_title).getLayoutParams();
                layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            }
            vToolbar = activity.findViewById(R.id.toolbar_title);
        }
        // The params object was mutated in place. Setting it again makes the view lay itself out
        // again, so the new gravity is actually applied.
        vToolbar.setLayoutParams(layoutParams);
    }

    public static void setContentBackground(AppCompatActivity activity, int color){
        // The first child of android.R.id.content is the root of the layout passed to
        // setContentView. This must run after setContentView, or getChildAt(0) returns null.
        ViewGroup contentLayout = activity.findViewById(android.R.id.content);
        (contentLayout.getChildAt(0)).setBackgroundColor(color);
    }

    public static void applySearchColors(MainActivity activity){
        SearchView searchView = activity.findViewById(R.id.search_view);
        CardView cardView = activity.findViewById(R.id.search_card);
        // The close button is looked up inside the search card and gets a fixed LIGHT_GRAY,
        // whatever the theme.
        ImageView closeBtn = (ImageView) cardView.findViewById(androidx.preference.R.id.search_close_btn);
        closeBtn.setColorFilter(ContextCompat.getColor(activity, R.color.LIGHT_GRAY));

        EditText searchEditText = searchView.findViewById(androidx.preference.R.id.search_src_text);
        // The hint colour is ThemeColors.darkenHalf applied to the same themeColors[6] used for
        // typed text.
        searchEditText.setHintTextColor(ThemeColors.darkenHalf(Color.parseColor(activity.themeColors[6])));
        searchEditText.setTextColor(Color.parseColor(activity.themeColors[6]));
        // The search card background follows the divider-based rule in applyViewBackground, not
        // the themeColors card colour.
        applyViewBackground(activity,cardView);
        ((TextView)activity.findViewById(R.id.search_title0)).setTextColor(Color.parseColor(activity.themeColors[6]));
        ((TextView)activity.findViewById(R.id.search_title1)).setTextColor(Color.parseColor(activity.themeColors[6]));
        ((TextView)activity.findViewById(R.id.search_title2)).setTextColor(Color.parseColor(activity.themeColors[6]));
        ((TextView)activity.findViewById(R.id.search_title3)).setTextColor(Color.parseColor(activity.themeColors[6]));
        ((TextView)activity.findViewById(R.id.search_title4)).setTextColor(Color.parseColor(activity.themeColors[6]));
        ((TextView)activity.findViewById(R.id.search_more_title)).setTextColor(Color.parseColor(activity.themeColors[6]));
    }

    public static void registerSwipeBackListener(AppCompatActivity activity){
        // Attaches to the swipe-back page for this activity. onScroll and onEdgeTouch are left
        // empty, so only the close event has an effect.
        SwipeBackHelper.getCurrentPage(activity).addListener(new SwipeListener() {
            @Override
            public void onScroll(float percent, int px) {

            }

            @Override
            public void onEdgeTouch() {

            }

            @Override
            public void onScrollToClose() {
                // When the swipe is about to close the page, the status bar is made transparent
                // from Lollipop on. The flag is added first, as in setStatusBarColor, so the
                // window paints the new colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = activity.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(ContextCompat.getColor(activity, R.color.TRANSPARENT));
                }
            }
        });
    }
}
