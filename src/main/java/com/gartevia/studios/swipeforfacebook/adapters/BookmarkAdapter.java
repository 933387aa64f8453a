/*
 * Shows a list of saved bookmarks and lets the user open, favorite, edit, copy, share or delete
 * each one; each bookmark is a PostDraft whose title is the label and whose body is the URL. The
 * adapter keeps the caller's list itself, so every change made through a row lands in that same
 * list, which getBookmarks hands back. Each view holder binds one bookmark and routes every
 * control through a single onClick that switches on the clicked view's id. Favorite toggles and
 * edits write the whole list back through UserPrefs2.setUserBookmarks. Opening a bookmark is
 * handed to the BookmarkListener given at construction.
 */
package com.gartevia.studios.swipeforfacebook.adapters;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.data.PostDraft;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;

import static com.gartevia.studios.swipeforfacebook.theme.ThemeColors.getDialogTheme;
import static com.gartevia.studios.swipeforfacebook.theme.ThemeHelper.getThemeIndex;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The list passed to the constructor, stored by reference. Rows are indexed into it by adapter
     * position, so it must not change elsewhere without a matching notify call.
     */
    private ArrayList<PostDraft> bookmarks;

    private BookmarkAdapter.BookmarkListener listener;
    /**
     * Receives the title and the body of a tapped bookmark; the body is passed as the url
     * argument.
     */
    public interface BookmarkListener {
        void onOpen(String title, String url);
    }

    /**
     * The context is used for inflating, theme lookups, resources and dialogs. The edit action
     * later casts it to AppCompatActivity, so it must be one.
     */
    public BookmarkAdapter(Context context, ArrayList<PostDraft> bookmarks, BookmarkListener listener){
        this.context = context;
        this.bookmarks = bookmarks;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        Helpers.dpToPx(context, 8);
    }

    /**
     * Returns the live list, not a copy, so it reflects favorite flags, edits, additions and
     * deletions made through the rows.
     */
    public ArrayList<PostDraft> getBookmarks() {
        return bookmarks;
    }

    @Override
    public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.bookmark_item, parent, false);
        return new BookmarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BookmarkViewHolder holder, int position) {
        holder.bind(bookmarks.get(position));
    }

    public void addBookmark(PostDraft bookmark) {
        bookmarks.add(bookmark);
        // indexOf finds the first element equal to the new bookmark. For an item with no equal
        // already in the list, that is the last slot, e.g. index 3 after adding to a list of 3.
        notifyItemInserted(bookmarks.indexOf(bookmark));
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    /**
     * Holds the views of one row and the bookmark currently bound to it. Click handlers read that
     * field at click time, so they act on whatever item the recycled holder shows at that moment.
     */
    public class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private PostDraft bookmark;

        private CardView card;
        private RelativeLayout holder;
        private ImageView favoriteButton;
        private ImageView moreButton;

        private TextView titleView;
        private TextView urlView;

        private RelativeLayout moreLayout;
        private ImageView editButton;
        private ImageView copyButton;
        private ImageView shareButton;
        private ImageView deleteButton;

        /**
         * Views are looked up once here; bind only changes their content and listeners.
         */
        public BookmarkViewHolder(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.bookmark_card);
            holder = itemView.findViewById(R.id.bookmark_holder);

            titleView = itemView.findViewById(R.id.bookmark_title);
            urlView = itemView.findViewById(R.id.bookmark_url);

            favoriteButton = itemView.findViewById(R.id.bookmark_favorite);
            moreButton = itemView.findViewById(R.id.bookmark_more);

            moreLayout = itemView.findViewById(R.id.bookmark_more_layout);
            editButton = itemView.findViewById(R.id.bookmark_edit);
            copyButton = itemView.findViewById(R.id.bookmark_copy);
            shareButton = itemView.findViewById(R.id.bookmark_share);
            deleteButton = itemView.findViewById(R.id.bookmark_delete);
        }

        /**
         * Theme index 1 or 2 gives a medium gray card with a white title; any other index gives a
         * white card with a dark gray title.
         */
        public void bind(PostDraft mBookmark) {
            bookmark = mBookmark;

            if(getThemeIndex(context) == 1 || getThemeIndex(context) == 2) {
                card.setBackgroundColor(ContextCompat.getColor(context, R.color.MEDIUM_GRAY));
            }
            else {
                card.setBackgroundColor(ContextCompat.getColor(context, R.color.WHITE));
            }

            if(getThemeIndex(context) == 1 || getThemeIndex(context) == 2) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.WHITE));
            }
            else {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.DARK_GRAY));
            }

            holder.setOnClickListener(this);
            favoriteButton.setOnClickListener(this);
            // An active bookmark shows a filled star tinted yellow. An inactive one shows the
            // outline star with its tint cleared, so a recycled holder does not keep the previous
            // row's tint.
            if(mBookmark.isActive()) {
                favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_white_24dp));
                favoriteButton.setColorFilter(ContextCompat.getColor(context, R.color.KEEP___YELLOW));
            }
            else {
                favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_outline_white_24dp));
                favoriteButton.clearColorFilter();
            }

            titleView.setText(bookmark.getTitle());
            urlView.setText(bookmark.getBody());
            // Collapses the action panel on every bind, because a recycled holder may still have
            // it open from the item it showed before. requestLayout makes the new height take
            // effect.
            moreLayout.getLayoutParams().height = 0;
            moreLayout.requestLayout();
            moreButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_down_white_24dp));
            moreButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
            copyButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The row itself, the star, the expand arrow and the four action buttons all share
            // this handler; any other id matches no case and does nothing.
            switch (view.getId()) {
                case R.id.bookmark_holder:
                    listener.onOpen(bookmark.getTitle(), bookmark.getBody());
                    break;
                case R.id.bookmark_favorite:
                    // The icon and the flag are flipped together, then the whole list is saved so
                    // the change outlasts the screen; e.g. an active bookmark turns to the outline
                    // star and becomes inactive.
                    if(bookmark.isActive()) {
                        favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_outline_white_24dp));
                        favoriteButton.clearColorFilter();
                        bookmark.setActive(false);
                    }
                    else {
                        favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_white_24dp));
                        favoriteButton.setColorFilter(ContextCompat.getColor(context, R.color.KEEP___YELLOW));
                        bookmark.setActive(true);
                    }
                    UserPrefs2.setUserBookmarks(context, bookmarks);
                    break;
                case R.id.bookmark_more:
                    // The laid-out height decides the state. After bind the panel is 0 high, so
                    // the first tap sets WRAP_CONTENT and turns the arrow up, and the next tap
                    // collapses it again.
                    if(moreLayout.getHeight() > 0) {
                        moreButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_down_white_24dp));
                        moreLayout.getLayoutParams().height = 0;
                    }
                    else {
                        moreButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_up_white_24dp));
                        moreLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    // Changing layout params alone does not relayout the view; this call applies
                    // the new height.
                    moreLayout.requestLayout();
                    break;
                case R.id.bookmark_edit: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, getDialogTheme(context));
                    // The dialog layout is inflated with the activity's inflater and a null
                    // parent, so it gets no parent layout params; the dialog supplies them.
                    LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                    @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_bookmark_rename, null);
                    builder.setView(dialogView);
                    // With cancel turned off, back presses and outside taps do not close the
                    // dialog; only its two buttons do.
                    builder.setCancelable(false);

                    final EditText titleEdit = (EditText) dialogView.findViewById(R.id.bookmark_rename_title);
                    titleEdit.setSingleLine();
                    titleEdit.setText(bookmark.getTitle());

                    final EditText urlEdit = (EditText) dialogView.findViewById(R.id.bookmark_rename_url);
                    urlEdit.setText(bookmark.getBody());

                    final AlertDialog dialog = builder.create();

                    // Registered with an empty handler so the button exists; its real handler is
                    // attached after show() below.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    // Set after show() so the dialog stays open while the input is empty
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Both fields must be non-empty after cleaning. A title of "   " trims
                            // to empty, and a URL of " \n " strips to empty; either keeps the
                            // dialog open with nothing saved. Tabs and other whitespace in the URL
                            // are not stripped.
                            if(!titleEdit.getText().toString().trim().isEmpty() && !urlEdit.getText().toString().replace(" ", "").replace("\n", "").isEmpty()) {
                                // The row's views are updated directly, with no notify call,
                                // because this holder still shows the bookmark being edited.
                                titleView.setText(titleEdit.getText().toString().trim());
                                urlView.setText(urlEdit.getText().toString().replace(" ", "").replace("\n", ""));
                                // The title is stored trimmed, as the view shows it; the URL is
                                // stored with spaces and newlines stripped, e.g. "a b\nc" becomes "abc".
                                bookmark.setTitle(titleEdit.getText().toString().trim());
                                bookmark.setBody(urlEdit.getText().toString().replace(" ", "").replace("\n", ""));
                                // The whole list is saved, including the edited item, before the
                                // dialog closes.
                                UserPrefs2.setUserBookmarks(context, bookmarks);
                                dialog.dismiss();
                            }
                        }
                    });
                    break;
                }
                case R.id.bookmark_copy: {
                    ClipboardManager mClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // getSystemService may return null; then nothing is copied and no toast
                    // appears.
                    if (mClipboard != null) {
                        // "Page URL" is only the clip's label; the copied text is the bookmark
                        // body.
                        ClipData clip = ClipData.newPlainText("Page URL", bookmark.getBody());
                        mClipboard.setPrimaryClip(clip);
                        Toast.makeText(context, context.getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case R.id.bookmark_share:
                    // A null body skips sharing. Otherwise the body is sent as plain text through
                    // a system chooser titled with the share string.
                    if (bookmark.getBody() != null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, bookmark.getBody());
                        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.context_share)));
                    }
                    break;
                case R.id.bookmark_delete: {
                    // Only the confirm button removes the bookmark; cancel just closes the dialog.
                    AlertDialog.Builder deleteDialog = new AlertDialog.Builder(context, getDialogTheme(context));
                    deleteDialog.setTitle(context.getResources().getString(R.string.bookmarks_delete_title));
                    deleteDialog.setPositiveButton(context.getResources().getString(R.string.bookmarks_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The index is read before the removal, since indexOf returns -1 once
                            // the item is gone. The notify comes after the list has changed.
                            int position = bookmarks.indexOf(bookmark);
                            // remove(Object) drops the first element equal to the bookmark.
                            bookmarks.remove(bookmark);
                            notifyItemRemoved(position);
                        }
                    });

                    deleteDialog.setNegativeButton(context.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    deleteDialog.create().show();
                    break;
                }
            }
        }
    }

}
