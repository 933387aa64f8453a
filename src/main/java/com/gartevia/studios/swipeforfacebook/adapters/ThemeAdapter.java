/*
 * Renders each color set from a list as a miniature app preview, with its toolbar, top and bottom
 * tab strips, content card, profile picture, action button and system bars colored from that set,
 * and turns a tap on a preview into a settings change. When one of the three mode flags is set,
 * the list instead offers layout variants: the item's adapter position picks the variant to draw
 * and to store, and the stored preference is not read. With no flag set, the stored preferences
 * decide the layout and a tap copies the tapped color set into the host activity. In every mode, a
 * tap asks the activity to refresh its own preview and dismisses the dialog if it is showing.
 */
package com.gartevia.studios.swipeforfacebook.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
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
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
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
import com.gartevia.studios.swipeforfacebook.activities.ThemeActivity;
import com.gartevia.studios.swipeforfacebook.data.UserProfile;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.thebluealliance.spectrum.internal.ColorUtil;

import java.util.ArrayList;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {

    /**
     * Each array is one color set, indexed as onClick copies it: 0 primary, 1 accent, 2 toolbar
     * icons, 3 tabs, 4 active tab icon, 5 tab icons, 6 main text, 7 content background, 8 page
     * background, 9 status bar, 10 navigation bar. Every entry up to index 10 must exist and be
     * accepted by Color.parseColor, which throws on an unparsable string. The list is held by
     * reference.
     */
    private ArrayList<String[]> themes;
    private LayoutInflater inflater;
    private ThemeActivity activity;
    /**
     * May be null; onClick checks for null before dismissing.
     */
    private Dialog dialog;

    /**
     * The three flags choose the mode, and onClick tests them in this order: title, then tabs,
     * then action menu. Only the first flag that is true takes effect on a tap.
     */
    private boolean titleCentered;
    private boolean tabsOnBottom;
    private boolean fabMode;

    public ThemeAdapter(ThemeActivity activity, Dialog dialog, ArrayList<String[]> themes, boolean titleCentered, boolean tabsOnBottom, boolean fabMode) {
        this.activity = activity;
        this.dialog = dialog;
        this.themes = themes;
        this.titleCentered = titleCentered;
        this.tabsOnBottom = tabsOnBottom;
        this.fabMode = fabMode;
        // Inflating from the activity gives the previews the activity's theme and context.
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public void onBindViewHolder(@NonNull ThemeViewHolder holder, int position) {
        // All styling happens in applyTheme, so a recycled holder is fully repainted for its new
        // position.
        holder.applyTheme(themes.get(position));
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    @Override
    @NonNull
    public ThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;

        // attachToRoot is false because RecyclerView adds the item view itself.
        v = inflater.inflate(R.layout.theme_sample, parent, false);

        return new ThemeViewHolder(v);
    }


    public class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View v;
        /**
         * Kept from the latest bind so that onClick copies the colors this holder currently shows,
         * not those of an earlier position.
         */
        String[] colors;

        ThemeViewHolder(View v) {
            super(v);
            this.v = v;
        }

        void applyTheme(final String[] colors) {
            // The holder itself is the listener, so a click reads the holder's current colors and
            // adapter position.
            v.findViewById(R.id.theme_sample_card).setOnClickListener(this);

            this.colors = colors;

            //Toolbar Colors
            (v.findViewById(R.id.theme_toolbar)).setBackgroundColor(Color.parseColor(colors[0]));
            ((TextView) v.findViewById(R.id.theme_toolbar_title)).setTextColor(Color.parseColor(colors[2]));
            ((ImageView) v.findViewById(R.id.theme_toolbar_icon1)).setColorFilter(Color.parseColor(colors[2]));
            ((ImageView) v.findViewById(R.id.theme_toolbar_icon2)).setColorFilter(Color.parseColor(colors[2]));
            ((ImageView) v.findViewById(R.id.theme_toolbar_icon3)).setColorFilter(Color.parseColor(colors[2]));

            //Tabs Colors
            (v.findViewById(R.id.theme_tabs)).setBackgroundColor(Color.parseColor(colors[3]));
            ((ImageView) v.findViewById(R.id.theme_tabs_icon1)).setColorFilter(Color.parseColor(colors[4]), android.graphics.PorterDuff.Mode.SRC_IN);
            ((TextView) v.findViewById(R.id.theme_tabs_text1)).setTextColor(Color.parseColor(colors[4]));
            ((ImageView) v.findViewById(R.id.theme_tabs_icon2)).setColorFilter(Color.parseColor(colors[5]), android.graphics.PorterDuff.Mode.SRC_IN);
            ((TextView) v.findViewById(R.id.theme_tabs_text2)).setTextColor(Color.parseColor(colors[5]));
            ((ImageView) v.findViewById(R.id.theme_tabs_icon3)).setColorFilter(Color.parseColor(colors[5]), android.graphics.PorterDuff.Mode.SRC_IN);
            ((TextView) v.findViewById(R.id.theme_tabs_text3)).setTextColor(Color.parseColor(colors[5]));
            ((ImageView) v.findViewById(R.id.theme_tabs_icon4)).setColorFilter(Color.parseColor(colors[5]), android.graphics.PorterDuff.Mode.SRC_IN);
            ((TextView) v.findViewById(R.id.theme_tabs_text4)).setTextColor(Color.parseColor(colors[5]));

            // The bottom strip gets the same colors as the top strip, because updateTabsVisibility
            // later shows only one of the two.
            v.findViewById(R.id.theme_tabs_bt).setBackgroundColor(Color.parseColor(colors[3]));
            ((ImageView) v.findViewById(R.id.theme_tabs_bt_icon1)).setColorFilter(Color.parseColor(colors[4]), android.graphics.PorterDuff.Mode.SRC_IN);
            ((TextView) v.findViewById(R.id.theme_tabs_bt_text1)).setTextColor(Color.parseColor(colors[4]));
            ((ImageView) v.findViewById(R.id.theme_tabs_bt_icon2)).setColorFilter(Color.parseColor(colors[5]), android.graphics.PorterDuff.Mode.SRC_IN);
            ((TextView) v.findViewById(R.id.theme_tabs_bt_text2)).setTextColor(Color.parseColor(colors[5]));
            ((ImageView) v.findViewById(R.id.theme_tabs_bt_icon3)).setColorFilter(Color.parseColor(colors[5]), android.graphics.PorterDuff.Mode.SRC_IN);
            ((TextView) v.findViewById(R.id.theme_tabs_bt_text3)).setTextColor(Color.parseColor(colors[5]));
            ((ImageView) v.findViewById(R.id.theme_tabs_bt_icon4)).setColorFilter(Color.parseColor(colors[5]), android.graphics.PorterDuff.Mode.SRC_IN);
            ((TextView) v.findViewById(R.id.theme_tabs_bt_text4)).setTextColor(Color.parseColor(colors[5]));

            //Content Colors
            ((CardView) v.findViewById(R.id.theme_content_card)).setCardBackgroundColor(Color.parseColor(colors[7]));
            (v.findViewById(R.id.theme_content_description1)).setBackgroundColor(Color.parseColor(colors[6]));
            (v.findViewById(R.id.theme_content_description2)).setBackgroundColor(Color.parseColor(colors[6]));
            (v.findViewById(R.id.theme_content_details)).setBackgroundColor(Color.parseColor(colors[1]));

            // The same options serve the profile request and the default-avatar fallback: source
            // data is cached on disk, the image is loaded at its original size and cropped to a
            // circle.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .circleCrop();
            RequestBuilder<Drawable> requestBuilder;


            // With no current profile, or a profile without a picture URL, the default avatar is
            // loaded directly.
            UserProfile user = UserPrefs2.getCurrentProfile(activity);

            if(user != null && user.getPictureUrl() != null){
                requestBuilder = Glide.with(activity)
                        .load(user.getPictureUrl())
                        .apply(options);

                // If the profile picture fails to load, the default avatar is loaded into the same
                // ImageView, posted because Glide refuses to start a load inside its own callback.
                // Returning false still lets Glide run its own failure handling for the first request.
                requestBuilder.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        final RequestBuilder<Drawable> requestBuilder2 = Glide.with(activity)
                                .load(R.drawable.default_avatar)
                                .apply(options);
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                requestBuilder2.into((ImageView) v.findViewById(R.id.theme_content_pic));
                            }
                        });
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                });
            }
            else{
                requestBuilder = Glide.with(activity)
                        .load(R.drawable.default_avatar)
                        .apply(options);

            }

            // Starts the chosen request. On failure the listener queues a second load into this
            // same ImageView, which replaces the first request.
            requestBuilder.into((ImageView) v.findViewById(R.id.theme_content_pic));


            //FAB Color
            ((FloatingActionButton) v.findViewById(R.id.theme_fab)).setColorNormal(Color.parseColor(colors[1]));
            ((FloatingActionButton) v.findViewById(R.id.theme_fab)).setColorPressed(Color.parseColor(colors[1]));

            //BAM Icon Color
            ((CardView) v.findViewById(R.id.theme_bam)).setCardBackgroundColor(Color.parseColor(colors[7]));

            // Picks an indicator that contrasts with the content background at index 7. A dark
            // background gets a half-darkened white; a light one gets a strongly darkened black.
            if(ColorUtil.isColorDark(Color.parseColor(colors[7]))){
                ((CardView) v.findViewById(R.id.theme_bam_indicator)).setCardBackgroundColor(ThemeColors.darkenHalf(ContextCompat.getColor(activity, R.color.WHITE)));
            }
            else{
                ((CardView) v.findViewById(R.id.theme_bam_indicator)).setCardBackgroundColor(ThemeColors.darkenStrongly(ContextCompat.getColor(activity, R.color.BLACK)));
            }

            //Page background
            (v.findViewById(R.id.theme_bg)).setBackgroundColor(Color.parseColor(colors[8]));

            // STATUS BARS
            v.findViewById(R.id.theme_statusbar).setBackgroundColor(Color.parseColor(colors[9]));
            // Index 10 is the last entry read, so a color set shorter than eleven entries fails
            // here at the latest.
            v.findViewById(R.id.theme_navbar).setBackgroundColor(Color.parseColor(colors[10]));

            // Tab labels follow one stored setting, applied to both strips so that either strip is
            // right whichever one is visible.
            if (UserPrefs.getTabsTextEnabled(activity)) {
                v.findViewById(R.id.theme_tabs_text1).setVisibility(View.VISIBLE);
                v.findViewById(R.id.theme_tabs_text2).setVisibility(View.VISIBLE);
                v.findViewById(R.id.theme_tabs_text3).setVisibility(View.VISIBLE);
                v.findViewById(R.id.theme_tabs_text4).setVisibility(View.VISIBLE);

                v.findViewById(R.id.theme_tabs_bt_text1).setVisibility(View.VISIBLE);
                v.findViewById(R.id.theme_tabs_bt_text2).setVisibility(View.VISIBLE);
                v.findViewById(R.id.theme_tabs_bt_text3).setVisibility(View.VISIBLE);
                v.findViewById(R.id.theme_tabs_bt_text4).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.theme_tabs_text1).setVisibility(View.GONE);
                v.findViewById(R.id.theme_tabs_text2).setVisibility(View.GONE);
                v.findViewById(R.id.theme_tabs_text3).setVisibility(View.GONE);
                v.findViewById(R.id.theme_tabs_text4).setVisibility(View.GONE);

                v.findViewById(R.id.theme_tabs_bt_text1).setVisibility(View.GONE);
                v.findViewById(R.id.theme_tabs_bt_text2).setVisibility(View.GONE);
                v.findViewById(R.id.theme_tabs_bt_text3).setVisibility(View.GONE);
                v.findViewById(R.id.theme_tabs_bt_text4).setVisibility(View.GONE);
            }

            FrameLayout.LayoutParams params;
            // Cards layout gives the content card a 12dp radius and an 8dp margin on all four
            // sides. The flat layout gives no radius and keeps only the 8dp top and bottom
            // margins.
            if (UserPrefs.getUseCardsLayout(activity)) {
                ((CardView) v.findViewById(R.id.theme_content_card)).setRadius(Helpers.dpToPx(activity, 12));

                // The existing params are copied into FrameLayout params so that setMargins is
                // available while the size values are kept.
                params = new FrameLayout.LayoutParams(v.findViewById(R.id.theme_content_card).getLayoutParams());
                params.setMargins(Helpers.dpToPx(activity, 8), Helpers.dpToPx(activity, 8),
                        Helpers.dpToPx(activity, 8), Helpers.dpToPx(activity, 8));
            } else {
                ((CardView) v.findViewById(R.id.theme_content_card)).setRadius(0);

                params = new FrameLayout.LayoutParams(v.findViewById(R.id.theme_content_card).getLayoutParams());
                params.setMargins(0, Helpers.dpToPx(activity, 8), 0, Helpers.dpToPx(activity, 8));

            }
            v.findViewById(R.id.theme_content_card).setLayoutParams(params);

            // These run after all colors are set. Each one uses the adapter position when its mode
            // flag is on, and the stored preference otherwise.
            updateToolbarLayout(titleCentered);
            updateTabsVisibility(tabsOnBottom);
            updateFabVisibility(fabMode);
        }

        @Override
        public void onClick(View v) {
            // In the title and tabs modes, position 0 stands for off and any other position stands
            // for on. For example, a tap on position 1 in title mode stores a centered title.
            if (titleCentered) {
                if (getAdapterPosition() == 0) {
                    UserPrefs.setToolbarTitleCentered(activity, false);
                } else {
                    UserPrefs.setToolbarTitleCentered(activity, true);
                }
                // Marks the activity result as OK whenever a layout preference was written.
                activity.setResult(Activity.RESULT_OK);
            } else if (tabsOnBottom) {
                if (getAdapterPosition() == 0) {
                    UserPrefs.setTabsBottom(activity, false);
                } else {
                    UserPrefs.setTabsBottom(activity, true);
                }
                activity.setResult(Activity.RESULT_OK);
            } else if (fabMode) {
                // Positions 0, 1 and 2 store action menu types 0, 1 and 2. A tap on any other
                // position stores nothing, but the result is still set to OK.
                if (getAdapterPosition() == 0) {
                    UserPrefs.setActionMenuType(activity, 0);
                } else if (getAdapterPosition() == 1) {
                    UserPrefs.setActionMenuType(activity, 1);
                } else if (getAdapterPosition() == 2) {
                    UserPrefs.setActionMenuType(activity, 2);
                }
                activity.setResult(Activity.RESULT_OK);
            } else {
                // Color mode writes all eleven colors into the activity's fields and sets no
                // result. The colors are applied only through applyThemeToPreview below.
                activity.primaryColor = colors[0];
                activity.accentColor = colors[1];
                activity.toolbarIconsColor = colors[2];
                activity.tabsColor = colors[3];
                activity.tabsIconsActiveColor = colors[4];
                activity.tabsIconsColor = colors[5];
                activity.mainTextColor = colors[6];
                activity.contentBgColor = colors[7];
                activity.pageBgColor = colors[8];
                activity.statusBarColor = colors[9];
                activity.navbarColor = colors[10];
            }

            // Runs in every branch, so the activity's preview reflects either the new preference
            // or the copied colors.
            activity.applyThemeToPreview();

            // Dismisses the dialog only when it exists and is still showing.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }

        /**
         * The parameter shadows the field of the same name; applyTheme passes in the field's
         * value.
         */
        private void updateToolbarLayout(boolean titleCentered) {
            RelativeLayout.LayoutParams params;
            boolean titleCenteredEnabled;

            if (titleCentered) {
                // In title mode the preview draws its own variant: position 0 left-aligned and any
                // other position centered, whatever is stored.
                titleCenteredEnabled = getAdapterPosition() != 0;
            } else {
                titleCenteredEnabled = UserPrefs.getToolbarTitleCentered(activity);
            }

            // Each branch both adds its own rules and removes the other branch's rules. A recycled
            // view bound earlier with the other variant would otherwise keep conflicting
            // RelativeLayout rules. The centered variant pins icon1 to the start and uses a 14sp
            // normal title.
            if (titleCenteredEnabled) {
                params = (RelativeLayout.LayoutParams) v.findViewById(R.id.theme_toolbar_icon1).getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                params.removeRule(RelativeLayout.START_OF);
                v.findViewById(R.id.theme_toolbar_icon1).setLayoutParams(params);

                ((TextView) v.findViewById(R.id.theme_toolbar_title)).setTypeface(null, Typeface.NORMAL);
                ((TextView) v.findViewById(R.id.theme_toolbar_title)).setTextSize(14);
                params = (RelativeLayout.LayoutParams) v.findViewById(R.id.theme_toolbar_title).getLayoutParams();
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                v.findViewById(R.id.theme_toolbar_title).setLayoutParams(params);
            } else {
                // The left-aligned variant places icon1 before icon3 and pins the title to the
                // start in bold 16sp.
                params = (RelativeLayout.LayoutParams) v.findViewById(R.id.theme_toolbar_icon1).getLayoutParams();
                params.addRule(RelativeLayout.START_OF, R.id.theme_toolbar_icon3);
                params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                v.findViewById(R.id.theme_toolbar_icon1).setLayoutParams(params);

                ((TextView) v.findViewById(R.id.theme_toolbar_title)).setTypeface(null, Typeface.BOLD);
                ((TextView) v.findViewById(R.id.theme_toolbar_title)).setTextSize(16);
                params = (RelativeLayout.LayoutParams) v.findViewById(R.id.theme_toolbar_title).getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                v.findViewById(R.id.theme_toolbar_title).setLayoutParams(params);
            }
        }

        private void updateTabsVisibility(boolean tabsOnBottom) {
            boolean tabsOnBottomEnabled;

            if (tabsOnBottom) {
                // Same position rule as in title mode: position 0 shows the top strip, any other
                // position the bottom strip.
                tabsOnBottomEnabled = getAdapterPosition() != 0;
            } else {
                tabsOnBottomEnabled = UserPrefs.getTabsBottom(activity);
            }

            // Exactly one strip stays visible, so the colors set on both strips in applyTheme are
            // never shown twice.
            if (tabsOnBottomEnabled) {
                v.findViewById(R.id.theme_tabs).setVisibility(View.GONE);
                v.findViewById(R.id.theme_tabs_bt).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.theme_tabs).setVisibility(View.VISIBLE);
                v.findViewById(R.id.theme_tabs_bt).setVisibility(View.GONE);
            }
        }

        private void updateFabVisibility(boolean fabMode) {
            int type;

            // In action-menu mode, position 0 shows neither control, position 1 shows only the
            // bottom menu card and position 2 shows only the floating button, matching the types
            // onClick stores.
            if (fabMode) {
                if (getAdapterPosition() == 0) {
                    v.findViewById(R.id.theme_bam).setVisibility(View.GONE);
                    v.findViewById(R.id.theme_fab).setVisibility(View.GONE);
                } else if (getAdapterPosition() == 1) {
                    v.findViewById(R.id.theme_bam).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.theme_fab).setVisibility(View.GONE);
                } else if (getAdapterPosition() == 2) {
                    v.findViewById(R.id.theme_bam).setVisibility(View.GONE);
                    v.findViewById(R.id.theme_fab).setVisibility(View.VISIBLE);
                }
            } else {
                // Outside action-menu mode the stored type uses the same mapping. A type other
                // than 0, 1 or 2 leaves both visibilities as the view last had them.
                type = UserPrefs.getActionMenuType(activity);

                if (type == 0) {
                    v.findViewById(R.id.theme_bam).setVisibility(View.GONE);
                    v.findViewById(R.id.theme_fab).setVisibility(View.GONE);
                } else if (type == 1) {
                    v.findViewById(R.id.theme_bam).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.theme_fab).setVisibility(View.GONE);
                } else if (type == 2) {
                    v.findViewById(R.id.theme_bam).setVisibility(View.GONE);
                    v.findViewById(R.id.theme_fab).setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
