package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;

import java.util.ArrayList;

/**
 * Lists saved filter strings, one row each, with a delete icon on every row. The list is read from
 * UserPrefs when the adapter is built. Adding and deleting change only the list the adapter holds
 * and then redraw all rows; getListFilters returns that same list object for the caller to use.
 */
public class AdapterFilters extends RecyclerView.Adapter<AdapterFilters.ViewHolderBookmark> {

    private ArrayList<String> listFilters = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private Context context;

    public AdapterFilters(Context context){
        this.context = context;
        // The filters are read once, at construction, and this list replaces the empty one from
        // the field initializer.
        this.listFilters = UserPrefs.getFilters(context);
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Appends and redraws without a duplicate check, so the same string may be added twice.
     */
    public void addItem(String filter){
        listFilters.add(filter);
        notifyDataSetChanged();
    }

    public ArrayList<String> getListFilters(){
        return listFilters;
    }

    @Override
    public AdapterFilters.ViewHolderBookmark onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.filter_item, parent, false);
        AdapterFilters.ViewHolderBookmark viewHolder = new AdapterFilters.ViewHolderBookmark(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterFilters.ViewHolderBookmark holder, int position) {
        holder.bind(listFilters.get(position));
    }

    @Override
    public int getItemCount() {
        return listFilters.size();
    }

    public class ViewHolderBookmark extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private ImageView delete;
        private RelativeLayout filterHolder;

        private String filter;

        public ViewHolderBookmark(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.filter_title);
            delete = (ImageView) itemView.findViewById(R.id.filter_delete);
            filterHolder = (RelativeLayout) itemView.findViewById(R.id.filter_holder);
        }

        public void bind(String filter) {
            this.filter = filter;

            title.setText(filter);
            // Same colour rule as the bookmark rows: themes 1 and 2 get white text, all others
            // dark gray.
            if (AppCustomizer.getTheme(context) == 1 || AppCustomizer.getTheme(context) == 2) {
                title.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            } else {
                title.setTextColor(ContextCompat.getColor(context, R.color.colorGrayDark));
            }
            // The whole row is given this listener too, but onClick only handles the delete icon,
            // so a tap elsewhere on the row does nothing.
            filterHolder.setOnClickListener(this);
            delete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.filter_delete:
                    // remove(Object) drops the first equal string, so with duplicates the earliest
                    // copy is removed, which may not be the row that was tapped.
                    listFilters.remove(filter);
                    notifyDataSetChanged();
                    break;
            }
        }
    }
}
