/*
 * Renders widget theme previews in a RecyclerView and handles a tap in one of two modes fixed at
 * construction. With pickMode on, each row is a toolbar-title style: row 0 shows a bold title at
 * the start, any other row a centered one. A tap stores that choice in WidgetThemePrefs, reports
 * RESULT_OK and refreshes all widgets. With pickMode off, each row is a color theme: the title
 * follows the stored preference, and rows past the first three are marked and blocked unless
 * UserPrefs2.isPro is true. A tap copies the colors into WidgetActivity fields. In both modes the
 * preview is then re-applied and the dialog, if showing, is closed.
 */
package com.gartevia.studios.swipeforfacebook.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.gartevia.studios.swipeforfacebook.activities.WidgetActivity;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.preferences.WidgetThemePrefs;
import com.gartevia.studios.swipeforfacebook.util.ActivityHelper;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;

public class WidgetThemeAdapter extends RecyclerView.Adapter<WidgetThemeAdapter.WidgetThemeViewHolder> {

    private WidgetActivity activity;
    private Dialog dialog;
    /**
     * Chosen once per adapter; it decides both how bind styles the title and what onClick does.
     */
    private boolean pickMode;
    private ArrayList<String[]> themes;
    private LayoutInflater inflater;

    public WidgetThemeAdapter(WidgetActivity activity, Dialog dialog, ArrayList<String[]> themes, boolean pickMode){
        this.activity = activity;
        this.dialog = dialog;
        this.themes = themes;
        this.pickMode = pickMode;
        inflater = LayoutInflater.from(activity);
    }

    @NonNull
    @Override
    public WidgetThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.theme_widget_sample, parent, false);
        return new WidgetThemeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WidgetThemeViewHolder holder, int position) {
        holder.bind(themes.get(position));
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    public class WidgetThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View itemView;
        /**
         * Only indices 0 to 7 are read, so each array needs at least eight parseable color
         * strings. The index meanings match the activity fields set in onClick.
         */
        String[] colors;

        WidgetThemeViewHolder(View itemView){
            super(itemView);
            this.itemView = itemView;
        }

        void bind(String[] colors){
            itemView.findViewById(R.id.theme_sample_card).setOnClickListener(this);

            this.colors = colors;
            // Coloring is the same in both modes; only the title style and the pro marker depend
            // on pickMode.
            itemView.findViewById(R.id.theme_toolbar).setBackgroundColor(Color.parseColor(colors[0]));
            ((TextView)itemView.findViewById(R.id.theme_toolbar_title)).setTextColor(Color.parseColor(colors[2]));
            ((ImageView) itemView.findViewById(R.id.theme_toolbar_icon1)).setColorFilter(Color.parseColor(colors[2]));

            // This preview has only a bottom bar: its first icon uses the active color at index 4,
            // the second the inactive color at index 5.
            itemView.findViewById(R.id.theme_tabs_bt).setBackgroundColor(Color.parseColor(colors[3]));
            ((ImageView)itemView.findViewById(R.id.theme_tabs_bt_icon1)).setColorFilter(Color.parseColor(colors[4]), PorterDuff.Mode.SRC_IN);
            ((ImageView)itemView.findViewById(R.id.theme_tabs_bt_icon2)).setColorFilter(Color.parseColor(colors[5]), PorterDuff.Mode.SRC_IN);

            ((CardView) itemView.findViewById(R.id.theme_content_card)).setCardBackgroundColor(Color.parseColor(colors[7]));

            itemView.findViewById(R.id.theme_content_description1).setBackgroundColor(Color.parseColor(colors[6]));
            itemView.findViewById(R.id.theme_content_description2).setBackgroundColor(Color.parseColor(colors[6]));
            itemView.findViewById(R.id.theme_content_description3).setBackgroundColor(Color.parseColor(colors[6]));

            // The details bars take the accent color, and the three pictures are tinted with the
            // text color.
            itemView.findViewById(R.id.theme_content_details1).setBackgroundColor(Color.parseColor(colors[1]));
            itemView.findViewById(R.id.theme_content_details2).setBackgroundColor(Color.parseColor(colors[1]));
            itemView.findViewById(R.id.theme_content_details3).setBackgroundColor(Color.parseColor(colors[1]));
            ((ImageView) itemView.findViewById(R.id.theme_content_pic1)).setColorFilter(Color.parseColor(colors[6]));
            ((ImageView) itemView.findViewById(R.id.theme_content_pic2)).setColorFilter(Color.parseColor(colors[6]));
            ((ImageView) itemView.findViewById(R.id.theme_content_pic3)).setColorFilter(Color.parseColor(colors[6]));

            // In pick mode the row position, not the preference, decides the title style, so each
            // row previews one option. Each branch removes the opposite rule because the params
            // keep rules from an earlier bind.
            if(pickMode) {
                //Centered toolbar title
                if(getAdapterPosition() == 0){
                    ((TextView) itemView.findViewById(R.id.theme_toolbar_title)).setTypeface(null, Typeface.BOLD);
                    ((TextView) itemView.findViewById(R.id.theme_toolbar_title)).setTextSize(16);
                    RelativeLayout.LayoutParams layoutParamsToolbarTitle = (RelativeLayout.LayoutParams)itemView.findViewById(R.id.theme_toolbar_title).getLayoutParams();
                    layoutParamsToolbarTitle.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                    layoutParamsToolbarTitle.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    itemView.findViewById(R.id.theme_toolbar_title).setLayoutParams(layoutParamsToolbarTitle);
                } else {
                    ((TextView) itemView.findViewById(R.id.theme_toolbar_title)).setTypeface(null, Typeface.NORMAL);
                    ((TextView) itemView.findViewById(R.id.theme_toolbar_title)).setTextSize(14);
                    RelativeLayout.LayoutParams layoutParamsToolbarTitle = (RelativeLayout.LayoutParams)itemView.findViewById(R.id.theme_toolbar_title).getLayoutParams();
                    layoutParamsToolbarTitle.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    layoutParamsToolbarTitle.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    itemView.findViewById(R.id.theme_toolbar_title).setLayoutParams(layoutParamsToolbarTitle);
                }
            } else {
                //Centered toolbar title
                if (WidgetThemePrefs.getToolbarTitleCentered(activity)) {
                    ((TextView) itemView.findViewById(R.id.theme_toolbar_title)).setTypeface(null, Typeface.NORMAL);
                    ((TextView) itemView.findViewById(R.id.theme_toolbar_title)).setTextSize(14);
                    // Outside pick mode, every row shows the stored title preference.
                    RelativeLayout.LayoutParams layoutParamsToolbarTitle = (RelativeLayout.LayoutParams) itemView.findViewById(R.id.theme_toolbar_title).getLayoutParams();
                    layoutParamsToolbarTitle.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    layoutParamsToolbarTitle.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    itemView.findViewById(R.id.theme_toolbar_title).setLayoutParams(layoutParamsToolbarTitle);
                } else {
                    ((TextView) itemView.findViewById(R.id.theme_toolbar_title)).setTypeface(null, Typeface.BOLD);
                    ((TextView) itemView.findViewById(R.id.theme_toolbar_title)).setTextSize(16);
                    RelativeLayout.LayoutParams layoutParamsToolbarTitle = (RelativeLayout.LayoutParams) itemView.findViewById(R.id.theme_toolbar_title).getLayoutParams();
                    layoutParamsToolbarTitle.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                    layoutParamsToolbarTitle.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    itemView.findViewById(R.id.theme_toolbar_title).setLayoutParams(layoutParamsToolbarTitle);
                }

                // Positions 0, 1 and 2 are free; any other row shows the pro marker unless the
                // user is pro. For example, a non-pro user sees the marker on position 4, but
                // never on position 1. The marker is hidden explicitly in case this holder showed
                // it before.
                if (getAdapterPosition() != 0 && getAdapterPosition() != 1 && getAdapterPosition() != 2 && !UserPrefs2.isPro(activity)) {
                    itemView.findViewById(R.id.theme_requires_pro).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.theme_requires_pro).setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if(pickMode){
                // Position 0 is the only non-centered option, matching what bind draws for it.
                if(getAdapterPosition() == 0) {
                    WidgetThemePrefs.setToolbarTitleCentered(activity, false);
                } else {
                    WidgetThemePrefs.setToolbarTitleCentered(activity, true);
                }
                // RESULT_OK tells whoever started the activity for a result that a choice was
                // made.
                activity.setResult(Activity.RESULT_OK);
                ActivityHelper.refreshAllWidgets(activity);
            } else {
                // Uses the same position test as bind, so a row marked pro-only opens the support
                // dialog and changes no color.
                if (getAdapterPosition() != 0 && getAdapterPosition() != 1 && getAdapterPosition() != 2 && !UserPrefs2.isPro(activity)) {
                    activity.showSupportDialog();
                } else {
                    // The colors go only into activity fields, not into preferences; indices 8 and
                    // above are ignored.
                    activity.primaryColor = colors[0];
                    activity.accentColor = colors[1];
                    activity.toolbarIconsColor = colors[2];
                    activity.tabsColor = colors[3];
                    activity.tabsIconsColorActive = colors[4];
                    activity.tabsIconsColor = colors[5];
                    activity.mainTextColor = colors[6];
                    activity.contentBgColor = colors[7];
                }
            }
            // Called after every branch, including pick mode and the pro-blocked case.
            activity.applyThemeToPreview();

            // The dialog may be null; the choice still takes effect without it.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

}
