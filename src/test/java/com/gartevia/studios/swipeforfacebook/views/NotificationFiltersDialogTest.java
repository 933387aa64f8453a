/*
 * Robolectric test of the notification keyword filter dialog opened from Settings: a word is
 * added, an empty word is refused, the list is saved on OK, and a saved word is deleted.
 * openFilters builds a new SettingsActivity each time, turns notifications on if they are off, and
 * opens the dialog from its row. add types into the dialog's input and presses add. Words reach
 * Preferences only when OK is pressed, so the second opening shows only what the first one saved.
 */
package com.gartevia.studios.swipeforfacebook.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartevia.studios.swipeforfacebook.activities.SettingsActivity;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The notification keyword filters, opened from Settings' filters row. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFiltersDialogTest {

    /** Opens a fresh Settings screen and its filters dialog, as after a restart of the app. */
    private static View openFilters() {
        // setup() takes the activity through create, start and resume, so its views are attached
        // and clickable.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The filters row is shown once notifications are on
        if (!Preferences.isNotifsEnabled(settings)) settings.findViewById(R.id.enable_notifs).performClick();
        // Fails here rather than on the click below if the enable toggle did not reveal the
        // filters row.
        assertTrue(settings.findViewById(R.id.notif_filters).isShown());
        settings.findViewById(R.id.notif_filters).performClick();
        // DialogFragment.show commits its fragment transaction asynchronously, so without idling
        // the main looper the tag lookup below may find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return ((NotificationFiltersDialog) settings.getSupportFragmentManager().findFragmentByTag("fragment_notification_filters")).getView();
    }

    private static void add(View filters, String word) {
        ((EditText) filters.findViewById(R.id.filter_input)).setText(word);
        filters.findViewById(R.id.filter_add).performClick();
        // Idling lets the adapter update finish before the caller counts rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(View filters) {
        return filters.findViewById(R.id.recycler_filters);
    }

    @Test
    public void addKeepDeleteBirthday() {
        View filters = openFilters();
        add(filters, "birthday");
        // After the empty word the count must still be one, so a blank input must add no row.
        add(filters, "");
        assertEquals(1, list(filters).getAdapter().getItemCount());
        filters.findViewById(R.id.ok).performClick();
        // The stored list must hold exactly the one word, in a list equal to a singleton.
        assertEquals(Collections.singletonList("birthday"), Preferences.getUserFilters(filters.getContext()));

        // A new activity and dialog, so the row read below comes from the saved filters and not
        // from the first dialog's adapter.
        filters = openFilters();
        View row = list(filters).getChildAt(0);
        assertEquals("birthday", ((TextView) row.findViewById(R.id.filter_title)).getText().toString());
        // Deleting the row is saved only by the OK press that follows, and the stored list must
        // then be empty.
        row.findViewById(R.id.filter_delete).performClick();
        filters.findViewById(R.id.ok).performClick();
        assertEquals(Collections.emptyList(), Preferences.getUserFilters(filters.getContext()));
    }
}
