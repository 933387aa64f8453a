/*
 * Renders each theme, an array of color strings, as a small app mockup in a RecyclerView, and
 * saves the tapped theme as the day theme. onBindViewHolder passes one array to
 * ThemeViewHolder.bind. bind paints the toolbar, both tab bars, the content card, FAB, page,
 * status bar and navigation bar, then shapes the mockup to the current UserPrefs layout switches.
 * A tap on the card runs onClick with the same array: it writes each color to DayThemePrefs,
 * derives a highlighted content color, has the SplashActivity rebuild and apply its colors, and
 * closes the dialog if it is showing.
 */
package com.gartevia.studios.swipeforfacebook.adapters;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.gartevia.studios.swipeforfacebook.activities.SplashActivity;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.preferences.DayThemePrefs;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;

public class ThemeAdapter2 extends RecyclerView.Adapter<ThemeAdapter2.ThemeViewHolder> {

    /**
     * Serves as the Context for inflation, preferences and Glide, and is the activity whose colors
     * are refreshed after a pick.
     */
    private SplashActivity activity;
    /**
     * May be null; onClick dismisses it only when it exists and is showing.
     */
    private Dialog dialog;
    /**
     * Stored by reference, so getItemCount and onBindViewHolder read the list's contents as they
     * are at each call.
     */
    private ArrayList<String[]> themes;
    private LayoutInflater inflater;

    public ThemeAdapter2(SplashActivity activity, Dialog dialog, ArrayList<String[]> themes){
        this.activity = activity;
        this.dialog = dialog;
        this.themes = themes;
        inflater = LayoutInflater.from(activity);
    }

    @NonNull
    @Override
    public ThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the root's layout params be resolved.
        View view = inflater.inflate(R.layout.theme_sample, parent, false);
        return new ThemeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThemeViewHolder holder, int position) {
        // position indexes straight into themes, so row 0 shows the first array.
        holder.bind(themes.get(position));
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View itemView;
        /**
         * Holds the array from the latest bind, so onClick on a recycled holder saves the theme
         * the row currently shows. The index meanings, as saved in onClick, are: 0 primary, 1
         * accent, 2 toolbar icons and text, 3 tab background, 4 active tab icons and text, 5
         * inactive tab icons and text, 6 text, 7 content background, 8 page background, 9 status
         * bar, 10 navigation bar.
         */
        String[] colors;

        ThemeViewHolder(View itemView){
            super(itemView);
            this.itemView = itemView;
        }

        void bind(String[] colors){
            // Set again on every bind; the listener is this holder, so each bind swaps in the same
            // object and listeners never stack.
            itemView.findViewById(R.id.theme_sample_card).setOnClickListener(this);

            this.colors = colors;

            // The toolbar background uses index 0, and the title and three icons are tinted with
            // index 2.
            itemView.findViewById(R.id.theme_toolbar).setBackgroundColor(Color.parseColor(colors[0]));
            ((TextView)itemView.findViewById(R.id.theme_toolbar_title)).setTextColor(Color.parseColor(colors[2]));
            ((ImageView) itemView.findViewById(R.id.theme_toolbar_icon1)).setColorFilter(Color.parseColor(colors[2]));
            ((ImageView) itemView.findViewById(R.id.theme_toolbar_icon2)).setColorFilter(Color.parseColor(colors[2]));
            ((ImageView) itemView.findViewById(R.id.theme_toolbar_icon3)).setColorFilter(Color.parseColor(colors[2]));

            // In the top tab bar, the first tab uses the active color at index 4 and the other
            // three use the inactive color at index 5; SRC_IN keeps each icon's shape and replaces
            // its color.
            itemView.findViewById(R.id.theme_tabs).setBackgroundColor(Color.parseColor(colors[3]));
            ((ImageView)itemView.findViewById(R.id.theme_tabs_icon1)).setColorFilter(Color.parseColor(colors[4]), PorterDuff.Mode.SRC_IN);
            ((TextView)itemView.findViewById(R.id.theme_tabs_text1)).setTextColor(Color.parseColor(colors[4]));
            ((ImageView)itemView.findViewById(R.id.theme_tabs_icon2)).setColorFilter(Color.parseColor(colors[5]), PorterDuff.Mode.SRC_IN);
            ((TextView)itemView.findViewById(R.id.theme_tabs_text2)).setTextColor(Color.parseColor(colors[5]));
            ((ImageView)itemView.findViewById(R.id.theme_tabs_icon3)).setColorFilter(Color.parseColor(colors[5]), PorterDuff.Mode.SRC_IN);
            ((TextView)itemView.findViewById(R.id.theme_tabs_text3)).setTextColor(Color.parseColor(colors[5]));
            ((ImageView)itemView.findViewById(R.id.theme_tabs_icon4)).setColorFilter(Color.parseColor(colors[5]), PorterDuff.Mode.SRC_IN);
            ((TextView)itemView.findViewById(R.id.theme_tabs_text4)).setTextColor(Color.parseColor(colors[5]));

            // The bottom bar is colored the same way, so whichever bar is shown later matches the
            // theme.
            itemView.findViewById(R.id.theme_tabs_bt).setBackgroundColor(Color.parseColor(colors[3]));
            ((ImageView)itemView.findViewById(R.id.theme_tabs_bt_icon1)).setColorFilter(Color.parseColor(colors[4]), PorterDuff.Mode.SRC_IN);
            ((TextView)itemView.findViewById(R.id.theme_tabs_bt_text1)).setTextColor(Color.parseColor(colors[4]));
            ((ImageView)itemView.findViewById(R.id.theme_tabs_bt_icon2)).setColorFilter(Color.parseColor(colors[5]), PorterDuff.Mode.SRC_IN);
            ((TextView)itemView.findViewById(R.id.theme_tabs_bt_text2)).setTextColor(Color.parseColor(colors[5]));
            ((ImageView)itemView.findViewById(R.id.theme_tabs_bt_icon3)).setColorFilter(Color.parseColor(colors[5]), PorterDuff.Mode.SRC_IN);
            ((TextView)itemView.findViewById(R.id.theme_tabs_bt_text3)).setTextColor(Color.parseColor(colors[5]));
            ((ImageView)itemView.findViewById(R.id.theme_tabs_bt_icon4)).setColorFilter(Color.parseColor(colors[5]), PorterDuff.Mode.SRC_IN);
            ((TextView)itemView.findViewById(R.id.theme_tabs_bt_text4)).setTextColor(Color.parseColor(colors[5]));

            ((CardView) itemView.findViewById(R.id.theme_content_card)).setCardBackgroundColor(Color.parseColor(colors[7]));

            // The description bars take the text color; the details bar takes the accent, like the
            // FAB below.
            itemView.findViewById(R.id.theme_content_description1).setBackgroundColor(Color.parseColor(colors[6]));
            itemView.findViewById(R.id.theme_content_description2).setBackgroundColor(Color.parseColor(colors[6]));
            itemView.findViewById(R.id.theme_content_details).setBackgroundColor(Color.parseColor(colors[1]));

            // Load the default avatar into the preview picture
            com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions();
            // Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, so the avatar loads at its own size; the
            // same drawable is the placeholder, and circleCrop makes it round.
            requestOptions.override(Integer.MIN_VALUE, Integer.MIN_VALUE);
            requestOptions.placeholder(R.drawable.default_avatar);
            requestOptions.circleCrop();
            com.bumptech.glide.RequestBuilder<Drawable> requestBuilder =
                    com.bumptech.glide.Glide.with(activity)
                            .load(Integer.valueOf(R.drawable.default_avatar));
            requestBuilder.apply(requestOptions);
            // into() starts the load into the preview picture, so the options are applied before
            // this call.
            requestBuilder.into((ImageView) itemView.findViewById(R.id.theme_content_pic));

            ((FloatingActionButton) itemView.findViewById(R.id.theme_fab)).setColorNormal(Color.parseColor(colors[1]));
            ((FloatingActionButton) itemView.findViewById(R.id.theme_fab)).setColorPressed(Color.parseColor(colors[1]));

            // Indices 8 to 10 are read here and in onClick, so every array needs at least eleven
            // entries. Color.parseColor throws IllegalArgumentException for any string it cannot
            // parse.
            itemView.findViewById(R.id.theme_bg).setBackgroundColor(Color.parseColor(colors[8]));

            itemView.findViewById(R.id.theme_statusbar).setBackgroundColor(Color.parseColor(colors[9]));
            itemView.findViewById(R.id.theme_navbar).setBackgroundColor(Color.parseColor(colors[10]));


            // Each switch below sets both states because RecyclerView reuses holders. A view left
            // GONE or re-laid-out by an earlier bind would otherwise keep that state.
            if(UserPrefs.getTabsTextEnabled(activity)){
                itemView.findViewById(R.id.theme_tabs_text1).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.theme_tabs_text2).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.theme_tabs_text3).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.theme_tabs_text4).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.theme_tabs_bt_text1).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.theme_tabs_bt_text2).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.theme_tabs_bt_text3).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.theme_tabs_bt_text4).setVisibility(View.VISIBLE);
            }else{
                itemView.findViewById(R.id.theme_tabs_text1).setVisibility(View.GONE);
                itemView.findViewById(R.id.theme_tabs_text2).setVisibility(View.GONE);
                itemView.findViewById(R.id.theme_tabs_text3).setVisibility(View.GONE);
                itemView.findViewById(R.id.theme_tabs_text4).setVisibility(View.GONE);
                itemView.findViewById(R.id.theme_tabs_bt_text1).setVisibility(View.GONE);
                itemView.findViewById(R.id.theme_tabs_bt_text2).setVisibility(View.GONE);
                itemView.findViewById(R.id.theme_tabs_bt_text3).setVisibility(View.GONE);
                itemView.findViewById(R.id.theme_tabs_bt_text4).setVisibility(View.GONE);
            }

            //CARDS LAYOUT
            if(UserPrefs.getUseCardsLayout(activity)){
                ((CardView) itemView.findViewById(R.id.theme_content_card)).setRadius(Helpers.dpToPx(activity, 12));
                // The new params copy the card's width and height, and the margins are set from
                // scratch each time. With cards on, the card gets 8dp on every side and 12dp
                // corners. With cards off, it gets 0 horizontal and 8dp vertical margins and
                // square corners.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemView.findViewById(R.id.theme_content_card).getLayoutParams());
                layoutParams.setMargins(Helpers.dpToPx(activity, 8), Helpers.dpToPx(activity, 8), Helpers.dpToPx(activity, 8), Helpers.dpToPx(activity, 8));
                itemView.findViewById(R.id.theme_content_card).setLayoutParams(layoutParams);
            } else {
                ((CardView) itemView.findViewById(R.id.theme_content_card)).setRadius(0);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemView.findViewById(R.id.theme_content_card).getLayoutParams());
                layoutParams.setMargins(0, Helpers.dpToPx(activity, 8), 0, Helpers.dpToPx(activity, 8));
                itemView.findViewById(R.id.theme_content_card).setLayoutParams(layoutParams);
            }

            //FAB
            if(UserPrefs.getFabEnabled(activity)){
                itemView.findViewById(R.id.theme_fab).setVisibility(View.VISIBLE);
            }else{
                itemView.findViewById(R.id.theme_fab).setVisibility(View.GONE);
            }

            //Centered toolbar title
            if(UserPrefs.getToolbarTitleCentered(activity)){
                // The params object keeps rules from earlier binds, so each branch adds its own
                // rule and removes the opposite one. When centered, icon1 pins to the parent's
                // start and the title is centered in regular 14sp text.
                RelativeLayout.LayoutParams layoutParamsToolbarIcon1 = (RelativeLayout.LayoutParams)itemView.findViewById(R.id.theme_toolbar_icon1).getLayoutParams();
                layoutParamsToolbarIcon1.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                layoutParamsToolbarIcon1.removeRule(RelativeLayout.START_OF);
                itemView.findViewById(R.id.theme_toolbar_icon1).setLayoutParams(layoutParamsToolbarIcon1);

                ((TextView) itemView.findViewById(R.id.theme_toolbar_title)).setTypeface(null, Typeface.NORMAL);
                ((TextView) itemView.findViewById(R.id.theme_toolbar_title)).setTextSize(14);
                RelativeLayout.LayoutParams layoutParamsToolbarTitle = (RelativeLayout.LayoutParams)itemView.findViewById(R.id.theme_toolbar_title).getLayoutParams();
                layoutParamsToolbarTitle.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layoutParamsToolbarTitle.removeRule(RelativeLayout.ALIGN_PARENT_START);
                itemView.findViewById(R.id.theme_toolbar_title).setLayoutParams(layoutParamsToolbarTitle);
            } else {
                // When not centered, icon1 sits at the start of icon3 and the title aligns to the
                // parent's start in bold 16sp.
                RelativeLayout.LayoutParams layoutParamsToolbarIcon1 = (RelativeLayout.LayoutParams)itemView.findViewById(R.id.theme_toolbar_icon1).getLayoutParams();
                layoutParamsToolbarIcon1.addRule(RelativeLayout.START_OF, R.id.theme_toolbar_icon3);
                layoutParamsToolbarIcon1.removeRule(RelativeLayout.ALIGN_PARENT_START);
                itemView.findViewById(R.id.theme_toolbar_icon1).setLayoutParams(layoutParamsToolbarIcon1);

                ((TextView) itemView.findViewById(R.id.theme_toolbar_title)).setTypeface(null, Typeface.BOLD);
                ((TextView) itemView.findViewById(R.id.theme_toolbar_title)).setTextSize(16);
                RelativeLayout.LayoutParams layoutParamsToolbarTitle = (RelativeLayout.LayoutParams)itemView.findViewById(R.id.theme_toolbar_title).getLayoutParams();
                layoutParamsToolbarTitle.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                layoutParamsToolbarTitle.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                itemView.findViewById(R.id.theme_toolbar_title).setLayoutParams(layoutParamsToolbarTitle);
            }

            // Only one tab bar is visible: the bottom one when tabs are at the bottom, otherwise
            // the top one.
            if(UserPrefs.getTabsBottom(activity)){ //TABS BOTTOM ENABLED
                itemView.findViewById(R.id.theme_tabs).setVisibility(View.GONE);
                itemView.findViewById(R.id.theme_tabs_bt).setVisibility(View.VISIBLE);
            }else{ //TABS ON TOP
                itemView.findViewById(R.id.theme_tabs).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.theme_tabs_bt).setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Saves the colors by index, following the mapping documented on the colors field.
            DayThemePrefs.setPrimaryColor(activity, colors[0]);
            DayThemePrefs.setAccentColor(activity, colors[1]);
            DayThemePrefs.setToolbarIconsTextColor(activity, colors[2]);
            DayThemePrefs.setTabBackgroundColor(activity, colors[3]);
            DayThemePrefs.setTabIconsTextColorActive(activity, colors[4]);
            DayThemePrefs.setTabIconsTextColor(activity, colors[5]);
            DayThemePrefs.setTextColor(activity, colors[6]);
            DayThemePrefs.setContentBgColor(activity, colors[7]);
            DayThemePrefs.setPageBgColor(activity, colors[8]);
            DayThemePrefs.setStatusBarBgColor(activity, colors[9]);
            DayThemePrefs.setNavbarBgColor(activity, colors[10]);
            // Blends 10% accent with 90% content background, masks off alpha and formats the
            // result as #RRGGBB. Example: accent #FF0000 with content #FFFFFF keeps red at 255.
            // Green and blue become 0.1·0 + 0.9·255 = 229.5, truncated to 229, which gives
            // #FFE5E5.
            DayThemePrefs.setContentBgColorHighlighted(activity, String.format("#%06X", 0xFFFFFF & ColorUtils.blendARGB(Color.parseColor(colors[1]), Color.parseColor(colors[7]), .9f)));


            // All preferences are written before the activity's color names are rebuilt and
            // applied.
            activity.colors = ThemeHelper.getThemeColorNames(activity);
            activity.applyThemeColors();

            // Without a dialog, or with one already closed, the pick still takes effect.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

}
