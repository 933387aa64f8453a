/*
 * Shows the user's filter words, loaded from Preferences when the adapter is built, and lets each
 * be deleted with its button or added through addFilter. Changes go only to the in-memory list,
 * which getFilters returns to the caller. Both add and delete refresh every row with
 * notifyDataSetChanged.
 */
package com.gartevia.studios.swipeforfacebook.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;

import static com.gartevia.studios.swipeforfacebook.theme.ThemeHelper.getThemeIndex;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * This empty list is replaced in the constructor by the loaded filters.
     */
    private ArrayList<String> filters = new ArrayList<>();

    public FilterAdapter(Context context){
        this.context = context;
        this.filters = Preferences.getUserFilters(context);

        inflater = LayoutInflater.from(context);
    }

    /**
     * Returns the live list, so it includes every addition and deletion made here.
     */
    public ArrayList<String> getFilters() {
        return filters;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.filter_item, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FilterViewHolder holder, int position) {
        holder.bind(filters.get(position));
    }

    public void addFilter(String filter) {
        // Duplicates are not checked; adding the same text twice shows two rows.
        filters.add(filter);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private String filter;

        private TextView titleView;
        private ImageView deleteButton;
        private RelativeLayout holder;

        public FilterViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.filter_title);
            deleteButton = itemView.findViewById(R.id.filter_delete);
            holder = itemView.findViewById(R.id.filter_holder);
        }

        public void bind(String mFilter) {
            filter = mFilter;
            titleView.setText(mFilter);

            if(getThemeIndex(context) == 1 || getThemeIndex(context) == 2) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.WHITE));
            }
            else {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.DARK_GRAY));
            }

            // The row is registered too, but onClick only reacts to the delete button, so tapping
            // the row itself does nothing.
            holder.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.filter_delete) {
                // remove(Object) drops the first equal string. With duplicate rows, one of the
                // copies goes, and the list looks the same whichever it is.
                filters.remove(filter);
                notifyDataSetChanged();
            }
        }
    }

}
