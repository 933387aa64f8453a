/*
 * Lists saved bookmarks from BookmarkStore in a RecyclerView, filters them as the toolbar search
 * text changes, and opens a chosen bookmark full-screen in PeekActivity after sliding the screen
 * away. The list loaded in onCreate stays the unfiltered source for every filter, while the
 * adapter holds what is shown. When the activity finishes, the full unfiltered list is written
 * back to the store. Lock preferences are checked on resume and cleared before each outgoing
 * navigation.
 */
package com.gartevia.studios.swipeforfacebookpro.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.adapters.BookmarkAdapter;
import com.gartevia.studios.swipeforfacebookpro.models.Bookmark;
import com.gartevia.studios.swipeforfacebookpro.prefs.BookmarkStore;
import com.gartevia.studios.swipeforfacebookpro.prefs.SettingsPrefs;
import com.gartevia.studios.swipeforfacebookpro.utils.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

/**
* The bookmarks activity shows all saved bookmarks. When a bookmark is tapped the app opens PeekActivity for that bookmark.
*/
public class BookmarksActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, BookmarkAdapter.BookmarkListener {

    public BookmarkAdapter adapter;
    RecyclerView bookmarksList;
    private SearchView searchView;
    /**
     * The unfiltered list; filtering always starts from it, never from the adapter's contents.
     */
    private ArrayList<Bookmark> bookmarks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_bookmarks);

        SettingsPrefs.setInnerActivityOpen(this, true);

        setSupportActionBar(((Toolbar) findViewById(R.id.toolbar)));
        if (g() != null) {
            g().a(true);
            g().a(getResources().getString(R.string.bookmarks));
        }
        bookmarks = BookmarkStore.getBookmarks(this);

        bookmarksList = (RecyclerView) findViewById(R.id.recycler_bookmarks);
        bookmarksList.setLayoutManager(new LinearLayoutManager(this));
        // The activity is passed as the listener, so a tap on an item reaches onBookmarkSelected.
        adapter = new BookmarkAdapter(this, bookmarks, this);
        bookmarksList.setAdapter(adapter);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Slides the root view down to Y 3000 over 200 ms. After the same delay, it opens the bookmark
     * full-screen in PeekActivity and finishes this activity. Lock-on-resume is cleared both
     * before the animation and again in the delayed step.
     */
    @Override
    public void onBookmarkSelected(final String title, final String url) {
        SettingsPrefs.setLockOnResume(this, false);
        findViewById(R.id.root_main).animate().y(3000).setDuration(200).start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(BookmarksActivity.this, PeekActivity.class);
                i.putExtra("url", url);
                i.putExtra("title", title);
                i.putExtra("fullscreen", true);
                BookmarksActivity.this.startActivity(i);
                BookmarksActivity.this.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                SettingsPrefs.setLockOnResume(BookmarksActivity.this, false);
                finish();
            }
        }, 200);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The lock screen starts only when the lock is enabled, a code exists, it is armed and it
        // is due. SDK levels above 19 use PasswordActivity, and older ones use
        // PasswordActivityKitKat.
        if (SettingsPrefs.isLockEnabled(this) && SettingsPrefs.getLockCode(this) != null && SettingsPrefs.isLockArmed(BookmarksActivity.this) && SettingsPrefs.isLockDue(this)) {
            if (Build.VERSION.SDK_INT > 19) {
                startActivity(new Intent(this, PasswordActivity.class));
            } else {
                startActivity(new Intent(this, PasswordActivityKitKat.class));
            }
        } else {
            SettingsPrefs.setInnerActivityOpen(this, true);
            SettingsPrefs.setLockOnResume(this, true);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Bookmarks are saved on every pause, using the full unfiltered list, so a process killed
        // in the background keeps them.
        BookmarkStore.saveBookmarks(this, bookmarks);
        if (isFinishing()) {
            SettingsPrefs.setLockOnResume(this, false);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Theme modes 1 and 2 use the dark menu, and every other mode uses the default one.
        if (ThemeHelper.getThemeMode(this) == 1 || ThemeHelper.getThemeMode(this) == 2) {
            getMenuInflater().inflate(R.menu.bookmarks_dark, menu);
        } else {
            getMenuInflater().inflate(R.menu.bookmarks, menu);
        }
        // searchView is set only here, and onBackPressed relies on it.
        searchView = (SearchView) MenuItemCompat.a(menu.findItem(R.id.action_search));
        searchView.setIconified(true);
        searchView.setQueryHint(getResources().getString(R.string.action_search));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            closeWithAnimation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While c() returns false, back collapses the search view; otherwise it closes the
        // activity with the slide animation.
        if (!searchView.c()) {
            searchView.setIconified(true);
        } else {
            closeWithAnimation();
        }
    }

    /**
     * The 200 ms delay matches the slide duration, so finish runs once the view has moved off
     * screen.
     */
    public void closeWithAnimation() {
        SettingsPrefs.setLockOnResume(this, false);
        findViewById(R.id.root_main).animate().y(3000).setDuration(200).start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(R.anim.stay, R.anim.stay);
            }
        }, 200);
    }

    /**
     * Submitting a query does nothing extra and returns false.
     */
    @Override
    public boolean a(String query) {
        return false;
    }

    /**
     * Refilters from the full list on every text change and scrolls the list back to position 0.
     */
    @Override
    public boolean b(String newText) {
        if (adapter != null) {
            List<Bookmark> filtered = filterBookmarks(bookmarks, newText);
            adapter.updateBookmarks(filtered);
            bookmarksList.a(0);
        }
        return true;
    }

    /**
     * Matches the query case-insensitively as a substring of the title and URL joined by a space.
     * An empty query keeps every bookmark. Example: the query "News" becomes "news" and matches a
     * bookmark titled "Daily News".
     */
    private List<Bookmark> filterBookmarks(List<Bookmark> bookmarks, String query) {

        query = query.toLowerCase();
        final List<Bookmark> filteredModelList = new ArrayList<>();
        if (bookmarks != null && bookmarks.size() > 0) {
            for (Bookmark bookmark : bookmarks) {
                final String text = bookmark.getTitle() + " " + bookmark.getUrl();
                if (text == null || text.isEmpty())
                    continue;
                if (text.toLowerCase().contains(query.toLowerCase())) {
                    filteredModelList.add(bookmark);
                }
            }
        }
        return filteredModelList;
    }

}
