/*
 * Lists the user's saved bookmarks in a RecyclerView, lets the user add one through a dialog, and
 * opens a tapped bookmark in PeekActivity. The adapter holds the live list during the session; the
 * list is read from UserPrefs2 in onCreate and written back, together with a short favorites list,
 * in onPause. Theme colour names are cached in themeColors and
 * compared on configuration changes, so restyling runs only when they differ. Every exit path
 * slides the root view off screen before finishing.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.adapters.BookmarkAdapter;
import com.gartevia.studios.swipeforfacebook.data.PostDraft;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebook.theme.ThemeUtils;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class BookmarksActivity extends AppCompatActivity implements BookmarkAdapter.BookmarkListener {

    /**
     * Kept from onCreateOptionsMenu so that onConfigurationChanged can retint the add icon.
     */
    private Menu menu;

    RecyclerView recyclerView;
    public BookmarkAdapter adapter;

    /**
     * Colour names from ThemeHelper; entry 9 colours the status bar on close and entry 6 tints the
     * add icon.
     */
    public String[] themeColors;

    /**
     * Tints the status bar, slides the root down to y=3000 over 200ms, then finishes after 200ms
     * with the stay transition, so only the slide is seen.
     */
    public void closeWithAnimation () {
        ThemeUtils.setStatusBarColor(this, Color.parseColor(themeColors[9]));

        findViewById(R.id.root_main)
                .animate()
                .y(3000)
                .setDuration(200)
                .start();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                BookmarksActivity.this.finish();
                BookmarksActivity.this.overridePendingTransition(R.anim.stay, R.anim.stay);
            }
        }, 200);
    }

    @Override
    public void onOpen(final String title, final String url) {
        findViewById(R.id.root_main)
                .animate()
                .y(3000)
                .setDuration(200)
                .start();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent i = new Intent(BookmarksActivity.this, PeekActivity.class);
                i.putExtra("url", url);
                i.putExtra("title", title);
                i.putExtra("fullscreen", true);
                startActivity(i);
                UserPrefs2.setNavigationItem(BookmarksActivity.this, (MyApplication.getNavigationIndex()+1), url);
                overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                BookmarksActivity.this.finish();
            }
        }, 200);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before any resources are loaded.
        super.attachBaseContext(MyApplication.localeHelper.setLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back uses the same animated close as the Up button.
        closeWithAnimation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Restyles only when the colour names have changed; the adapter is then refreshed so its
        // rows redraw with the new colours.
        if (!Arrays.equals(themeColors, ThemeHelper.getThemeColorNames(this))) {
            themeColors = ThemeHelper.getThemeColorNames(this);
            ThemeHelper.styleBookmarksScreen(this);

            ThemeHelper.tintMenuIcon(menu.findItem(R.id.action_bookmark_add), Color.parseColor(themeColors[6]));

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onCreateOptionsMenu runs, because that method tints with it.
        themeColors = ThemeHelper.getThemeColorNames(this);

        ThemeHelper.applyBookmarksTheme(this);
        // This lookup relies on applyBookmarksTheme having set the content view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler_bookmarks);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Built from the stored bookmarks, with this activity as the click listener that receives
        // onOpen.
        adapter = new BookmarkAdapter(this, UserPrefs2.getUserBookmarks(this), this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bookmarks, menu);

        this.menu = menu;

        ThemeHelper.tintMenuIcon(menu.findItem(R.id.action_bookmark_add), Color.parseColor(themeColors[6]));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            closeWithAnimation();
            return true;
        }

        if (id == R.id.action_bookmark_add) {
            // Non-cancelable dialog for a title and a URL, with the URL prefilled with the mobile
            // site root.
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, ThemeColors.getDialogTheme(this));
            LayoutInflater dialogInflater = getLayoutInflater();
            final View dialogView = dialogInflater.inflate(R.layout.dialog_bookmark_rename, null);
            dialogBuilder.setView(dialogView);

            dialogBuilder.setCancelable(false);

            final EditText editTitle = (EditText) dialogView.findViewById(R.id.bookmark_rename_title);
            editTitle.setSingleLine();
            editTitle.setHint(getResources().getString(R.string.bookmarks_new));

            final EditText editUrl = (EditText) dialogView.findViewById(R.id.bookmark_rename_url);
            editUrl.setHint("https://m.facebook.com/");
            editUrl.setText("https://m.facebook.com/");

            final AlertDialog dialog = dialogBuilder.create();

            // A placeholder listener makes the positive button exist; the real one is attached
            // after show, since getButton returns null before then and the default handler would
            // dismiss the dialog even on bad input.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog.show();

            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (editTitle.getText().toString().trim().isEmpty() || editUrl.getText().toString().replace(" ", "").replace("\n", "").isEmpty()) {
                        return;
                    }

                    // A bookmark is stored as a PostDraft, with the URL kept in its body.
                    PostDraft item = new PostDraft();

                    item.setTitle(editTitle.getText().toString().trim());
                    item.setBody(editUrl.getText().toString().replace(" ", "").replace("\n", ""));

                    adapter.addBookmark(item);

                    dialog.dismiss();
                }
            });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On every resume, an active security lock starts the password screen, with the variant
        // chosen by API level.
        if (Preferences.isSecurityLockActive(this)) {
            Intent secureIntent;

            if (Build.VERSION.SDK_INT > 19) {
                secureIntent = new Intent(this, PasswordActivity.class);
            } else {
                secureIntent = new Intent(this, PasswordActivityKitKat.class);
            }

            startActivity(secureIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so a process killed in the background keeps the list.
        UserPrefs2.setUserBookmarks(this, adapter.getBookmarks());

        // Save favorites, sorted alphabetically; at most the first 10 are kept
        ArrayList<PostDraft> draftsList = new ArrayList<>();

        // The cap is applied before sorting: the loop stops at 10 entries, so it keeps the
        // first ten active bookmarks in list order; these are then sorted by lower-cased
        // title, e.g. "banana" and "Apple" become "Apple", "banana".
        for (PostDraft item : adapter.getBookmarks()) {
            if (draftsList.size() > 9) {
                break;
            }

            if (item.isActive()) {
                draftsList.add(item);
            }
        }

        if (draftsList.size() > 0) {
            Collections.sort(draftsList, new Comparator<PostDraft>() {
                @Override
                public int compare(PostDraft entry1, PostDraft entry2) {
                    return entry1.getTitle().toLowerCase().compareTo(entry2.getTitle().toLowerCase());
                }
            });
        }

        // The list is passed even when empty, which happens when no bookmark is active.
        UserPrefs2.setFavoriteBookmarks(this, draftsList);

        // Runs on every pause, whether or not the activity is finishing.
        Preferences.markAppOpenedNow(this);
    }
}
