/*
 * Shows bookmarks in a RecyclerView, one inflated row per entry, and reacts to taps on a row or on
 * its delete icon. A row tap passes the bookmark's title and URL to the onBookmarkSelected
 * callback given to the constructor. The delete icon opens a confirmation dialog whose positive
 * button removes the entry from the list and redraws every row. The adapter holds the list object
 * it was given, not a copy, so a caller holding that list, or the one returned by
 * getListBookmarks, sees each add and delete until notifyDatasetUpdated swaps in another list.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.Bookmark;

import java.util.ArrayList;

public class AdapterBookmarks extends RecyclerView.Adapter<AdapterBookmarks.ViewHolderBookmark> {

    private ArrayList<Bookmark> listBookmarks = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Holds this adapter so the delete dialog's listener can refresh it; it is set once in the
     * constructor.
     */
    private AdapterBookmarks adapter;
    private AdapterBookmarks.onBookmarkSelected onBookmarkSelected;

    /**
     * The given list replaces the empty list from the field initializer; a null list would make
     * getItemCount throw a NullPointerException.
     */
    public AdapterBookmarks(Context context, ArrayList<Bookmark> listBookmarks, onBookmarkSelected onBookmarkSelected){
        this.context = context;
        this.listBookmarks = listBookmarks;
        this.onBookmarkSelected = onBookmarkSelected;
        this.layoutInflater = LayoutInflater.from(context);
        this.adapter = this;
    }

    /**
     * Appends at the end and redraws all rows; no duplicate check is made, so the same bookmark
     * can appear twice.
     */
    public void addItem(Bookmark bookmark){
        listBookmarks.add(bookmark);
        notifyDataSetChanged();
    }

    public ArrayList<Bookmark> getListBookmarks(){
        return listBookmarks;
    }

    /**
     * Replaces the backing list outright, so references to the old list stop tracking the adapter
     * and getListBookmarks returns the new object.
     */
    public void notifyDatasetUpdated(ArrayList<Bookmark> listBookmarks){
        this.listBookmarks = listBookmarks;
        notifyDataSetChanged();
    }

    @Override
    public AdapterBookmarks.ViewHolderBookmark onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.bookmark_item, parent, false);
        AdapterBookmarks.ViewHolderBookmark viewHolder = new AdapterBookmarks.ViewHolderBookmark(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterBookmarks.ViewHolderBookmark holder, int position) {
        // The position indexes straight into the list, so rows follow the list's order.
        holder.bind(listBookmarks.get(position));
    }

    @Override
    public int getItemCount() {
        return listBookmarks.size();
    }

    public class ViewHolderBookmark extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private ImageView delete;
        private RelativeLayout bookmarkHolder;

        private Bookmark bookmark;

        public ViewHolderBookmark(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.bookmark_title);
            delete = (ImageView) itemView.findViewById(R.id.bookmark_delete);
            bookmarkHolder = (RelativeLayout) itemView.findViewById(R.id.bookmark_holder);
        }

        public void bind(Bookmark bookmark) {
            // Kept so onClick acts on whichever bookmark this recycled holder currently shows, not
            // the one it was first bound to.
            this.bookmark = bookmark;

            title.setText(bookmark.getTitle());
            // Themes 1 and 2 get white text and every other theme gets dark gray; the check runs
            // on each bind, so a theme change shows once rows are rebound.
            if (AppCustomizer.getTheme(context) == 1 || AppCustomizer.getTheme(context) == 2) {
                title.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            } else {
                title.setTextColor(ContextCompat.getColor(context, R.color.colorGrayDark));
            }
            // Both views share this holder as their listener, and onClick tells them apart by view
            // id.
            bookmarkHolder.setOnClickListener(this);
            delete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bookmark_holder:
                    onBookmarkSelected.loadBookmark(bookmark.getTitle(), bookmark.getUrl());
                    break;
                case R.id.bookmark_delete:
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setTitle(context.getResources().getString(R.string.bookmarks_delete_title));

                    dialogBuilder.setPositiveButton(context.getResources().getString(R.string.bookmarks_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // remove(Object) drops the first entry equal to this bookmark by
                            // Bookmark's equals; since no position is tracked, the whole list is
                            // redrawn.
                            listBookmarks.remove(bookmark);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    dialogBuilder.setNegativeButton(context.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    final AlertDialog dialogB = dialogBuilder.create();
                    // Button colours are set in onShow because the dialog's buttons only exist
                    // once the dialog has been shown.
                    dialogB.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            dialogB.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorGray));
                            dialogB.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppCustomizer.getColorPrimary(context));
                        }
                    });
                    dialogB.show();
                    break;
            }
        }
    }

    /**
     * Implemented by whoever shows the list, to load the chosen bookmark; being package-private,
     * only classes in this package can implement it.
     */
    interface onBookmarkSelected{
        void loadBookmark(String title, String url);
    }
}
