/*
 * Drives the dialogs behind the settings screen through the clicks a user makes, then checks what
 * they leave behind: a saved preference, a started screen, a mail intent or a store link. Each
 * test builds its own SettingsActivity. shownDialog runs the main looper first, so a dialog posted
 * by a click exists before ShadowDialog.getLatestDialog is read.
 */
package com.gartevia.studios.swipeforfacebook.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.gartevia.studios.swipeforfacebook.activities.PeekActivity;
import com.gartevia.studios.swipeforfacebook.activities.SettingsActivity;
import com.gartevia.studios.swipeforfacebook.activities.ThemeActivity;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The dialogs of Helpers, opened from the Settings rows and menu that call them. */
@RunWith(RobolectricTestRunner.class)
public class HelpersDialogsTest {

    private static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Only the latest dialog is returned, so the caller must read it right after the click that
     * shows it. The cast assumes that dialog is an appcompat AlertDialog.
     */
    private static AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void whatsNewOpensFromChangelogAndClosesOnItsButton() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.changelog).performClick();
        AlertDialog dialog = shownDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so any work the button posts completes before the dialog's state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void languagePickedIsSavedOpensTheSiteLanguagePageAndAppliesToNewScreens() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.language).performClick();
        AlertDialog dialog = shownDialog();
        // German's row is found by the position of its code in supported_languages rather than by
        // a fixed index, so reordering the array leaves the test valid. If "de" were removed,
        // indexOf would give -1 and the test would fail.
        int german = Arrays.asList(settings.getResources().getStringArray(R.array.supported_languages)).indexOf("de");
        ListView list = dialog.getListView();
        // The row is clicked on the list itself, as a tap would, and the positive button then
        // confirms the choice.
        list.performItemClick(list.getAdapter().getView(german, null, list), german, german);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("de", Preferences.getAppLanguage(settings));
        Intent peek = shadowOf(settings).getNextStartedActivity();
        assertEquals(PeekActivity.class.getName(), peek.getComponent().getClassName());
        assertEquals("https://m.facebook.com/language.php", peek.getStringExtra("url"));
        // A new screen is built after the choice, to show that the saved language applies to
        // screens created later and not just to the settings screen.
        ThemeActivity next = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        assertEquals("de", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void bugReportMenuMailsTheDeviceReport() {
        SettingsActivity settings = openSettings();
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_bug));
        // The started intent is a chooser, and the mail is carried in its EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Bug Report"));
        // The body is compared with a fresh call to Helpers.buildDeviceInfo, so it must be the
        // same text the report was built from.
        assertEquals(Helpers.buildDeviceInfo(settings), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void purchaseLeadsToThePaidAppsStorePageAndUnlocksNothing() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.support_development).performClick();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals("market://details?id=com.gartevia.studios.swipeforfacebookpro", store.getDataString());
        // Going to the store must not mark the app as paid.
        assertFalse(UserPrefs2.isPro(settings));
    }
}
