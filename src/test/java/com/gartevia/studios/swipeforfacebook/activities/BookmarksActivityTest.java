/*
 * Works the bookmarks screen through its UI in Robolectric and checks both what the list shows and
 * what survives a rebuilt activity. open() builds a fresh BookmarksActivity through setup, so a
 * second open reads whatever the previous instance saved. close() presses back and drives the
 * lifecycle to destroy. row() lays the RecyclerView out by hand so that rows exist to click, and
 * confirm() fills in the latest AlertDialog. The last tests follow a starred bookmark into
 * MainActivity and a bookmark added from PeekActivity back into the list.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The bookmarks manager, used as a person would: menu, row buttons and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {

    /**
     * Kept so that close() and the background step can drive pause, stop and destroy on the same
     * instance that open() built.
     */
    private ActivityController<BookmarksActivity> controller;
    private BookmarksActivity bookmarks;

    private void open() {
        controller = Robolectric.buildActivity(BookmarksActivity.class).setup();
        bookmarks = controller.get();
    }

    /** Leaves the screen with back, as the user does; the list is saved on the way out. */
    private void close() {
        bookmarks.onBackPressed();
        // Advances 300 ms of looper time so that work posted by back runs before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(bookmarks.isFinishing());
        controller.pause().stop().destroy();
    }

    private View row(int position) {
        RecyclerView list = bookmarks.findViewById(R.id.recycler_bookmarks);
        // Runs pending adapter updates posted to the main looper, then lays the list out 4000 px
        // tall. This lets findViewByPosition return rows further down; a position outside the
        // laid-out area gives null.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private int count() {
        // Counts adapter items rather than laid-out rows, so it needs no layout pass.
        return ((RecyclerView) bookmarks.findViewById(R.id.recycler_bookmarks)).getAdapter().getItemCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Fills the title / URL dialog and presses confirm; returns whether it closed. */
    private static boolean confirm(String title, String url) {
        // The latest dialog is the one opened by the click that just happened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bookmark_rename_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.bookmark_rename_url)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A refused entry leaves the dialog open, so "still showing" means the input was rejected.
        return !dialog.isShowing();
    }

    @Test
    public void addsBookmarkButRefusesEmptyTitleOrUrl() {
        open();
        int before = count();

        shadowOf(bookmarks).clickMenuItem(R.id.action_bookmark_add);
        // A whitespace-only title is refused, and on the next line a URL made only of a space and
        // a newline is refused too; the count check confirms neither was added.
        assertFalse(confirm("  ", "https://m.facebook.com/bakery"));
        assertFalse(confirm("Bakery", " \n"));
        assertEquals(before, count());
        // The title's outer spaces are trimmed to "Bakery", and the space inside the address is
        // removed, as the assertion on the URL field shows.
        assertTrue(confirm(" Bakery ", "https://m.facebook.com/ bakery"));

        assertEquals(before + 1, count());
        // A new bookmark is appended, so it sits at index before, the old end of the list.
        View added = row(before);
        assertEquals("Bakery", text(added, R.id.bookmark_title));
        assertEquals("https://m.facebook.com/bakery", text(added, R.id.bookmark_url));

        // Left in the background, the screen has already saved it for a restarted process.
        controller.pause().stop();
        open();
        assertEquals(before + 1, count());
    }

    @Test
    public void renamesStarsDeletesAndKeepsThemAfterRestart() {
        open();
        int before = count();

        row(0).findViewById(R.id.bookmark_edit).performClick();
        assertTrue(confirm("My page", "https://m.facebook.com/mypage"));
        assertEquals("My page", text(row(0), R.id.bookmark_title));

        // Starring is not asserted here; the starred-tab test checks its effect.
        row(1).findViewById(R.id.bookmark_favorite).performClick();

        // The title is read before deletion so that, after the restart, every row can be checked
        // against it.
        String third = text(row(2), R.id.bookmark_title);
        row(2).findViewById(R.id.bookmark_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before - 1, count());
        close();

        open();
        assertEquals(before - 1, count());
        assertEquals("My page", text(row(0), R.id.bookmark_title));
        assertEquals("https://m.facebook.com/mypage", text(row(0), R.id.bookmark_url));
        for (int i = 0; i < count(); i++) assertFalse(third.equals(text(row(i), R.id.bookmark_title)));
    }

    @Test
    public void starredBookmarksReachMoreTab() {
        open();
        String starred = text(row(1), R.id.bookmark_title);
        row(1).findViewById(R.id.bookmark_favorite).performClick();
        close();

        // A MainActivity built after close() reads the saved stars. With one star, the first
        // bookmark card is visible with that title and the second card is gone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_bookmarks_0_card).getVisibility());
        assertEquals(starred, ((TextView) main.findViewById(R.id.menu_bookmarks_0_text)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.menu_bookmarks_1_card).getVisibility());
    }

    @Test
    public void bookmarkAddedFromPeekAppears() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PeekActivity.class)
                .putExtra("url", "https://m.facebook.com/groups/42");
        PeekActivity peek = Robolectric.buildActivity(PeekActivity.class, intent).setup().get();
        // The page has loaded: Robolectric's WebView then answers its URL as URL and title.
        peek.webView.loadUrl("https://m.facebook.com/groups/42");
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the page's menu first; the add-bookmark button is clickable only in the view that
        // this item shows.
        peek.onOptionsItemSelected(peek.menuItem);
        peek.findViewById(R.id.action_bookmark_add).performClick();

        open();
        // The bookmark added from the page is the last row.
        assertEquals("https://m.facebook.com/groups/42", text(row(count() - 1), R.id.bookmark_url));
    }
}
