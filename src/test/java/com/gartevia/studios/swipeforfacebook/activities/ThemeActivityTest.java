/*
 * Robolectric tests of the theme editor, opened in its different modes through a boolean extra
 * named after the mode. Each test changes colours, presets, tab position or night hours through
 * the editor's own views and dialogs, then often builds a fresh main activity to see that the
 * stored choice reaches it. Saving is followed by a 2-second idle before the main screen is built.
 * `background` and `collect` read view colours and find views by type, and `pickTime` drives the
 * time picker the editor shows.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.gartevia.studios.swipeforfacebook.data.UserProfile;
import com.gartevia.studios.swipeforfacebook.preferences.DayThemePrefs;
import com.gartevia.studios.swipeforfacebook.preferences.NightThemePrefs;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.theme.ThemePresets;
import com.gartevia.studios.swipeforfacebook.views.ColorPickerDialog;
import com.gartevia.studios.swipeforfacebook.views.CustomTimePicker.mRadialPickerLayout;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.thebluealliance.spectrum.internal.ColorItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The theme editor: its modes, colour pickers, presets and night hours, and what the main screen draws after. */
@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

    private ThemeActivity open(String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeActivity.class);
        // With no mode the intent carries no extra and the editor opens in its default mode.
        if (mode != null) intent.putExtra(mode, true);
        return Robolectric.buildActivity(ThemeActivity.class, intent).setup().get();
    }

    private static int background(View view) {
        // Throws `ClassCastException` when the background is not a plain colour drawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Pre-order and depth-first, so the list follows layout order; the swatch index used below
     * depends on that order.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    @Test
    public void opensInBothModesAndLookFeelTabsPositionReachesMainScreen() {
        ThemeActivity night = open("nightTheme");
        assertEquals(View.VISIBLE, night.findViewById(R.id.card_night_theme).getVisibility());
        // Each mode shows only its own card; the look-and-feel mode also hides the appearance
        // card.
        assertEquals(View.GONE, night.findViewById(R.id.card_look_feel).getVisibility());
        ThemeActivity lookFeel = open("lookFeel");
        assertEquals(View.VISIBLE, lookFeel.findViewById(R.id.card_look_feel).getVisibility());
        assertEquals(View.GONE, lookFeel.findViewById(R.id.card_appearance).getVisibility());

        lookFeel.findViewById(R.id.tabs_position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView choices = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_themes);
        // `getChildAt(1)` is the second laid-out row, so the dialog's list must have laid out at
        // least two.
        choices.getChildAt(1).findViewById(R.id.theme_sample_card).performClick(); // tabs at the bottom
        assertEquals(View.VISIBLE, lookFeel.findViewById(R.id.theme_tabs_bt).getVisibility());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A `ViewStub` drops out of the hierarchy once inflated, so a missing bottom stub and a
        // still-present top stub show which tabs were built.
        assertNull(main.findViewById(R.id.stub_tabs_bt)); // inflated in place of the top tabs
        assertNotNull(main.findViewById(R.id.stub_tabs));
    }

    @Test
    public void pickedColourPaintsMockAndOnceSavedTheMainToolbar() {
        ThemeActivity activity = open(null);
        int red = ContextCompat.getColor(activity, R.color.YOUTUBE___RED);
        activity.findViewById(R.id.primary_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ColorPickerDialog picker = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ColorPickerDialog) picker = (ColorPickerDialog) f;
        assertNotNull(picker);
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        List<View> swatches = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), ColorItem.class, swatches);
        swatches.get(10).performClick(); // the palette's eleventh swatch is YOUTUBE___RED
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The mock toolbar is repainted before anything is saved.
        assertEquals(red, background(activity.findViewById(R.id.theme_toolbar)));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // ORing with 0xFF000000 forces full alpha, so a red stored with or without an alpha byte
        // compares equal; for an opaque resource colour it changes nothing.
        assertEquals(red | 0xFF000000, Color.parseColor(DayThemePrefs.getPrimaryColor(activity)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(red, background(main.findViewById(R.id.appbar)));
    }

    @Test
    public void presetAppliesItsColoursToMockAndMainScreen() {
        ThemeActivity activity = open(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_presets));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_themes);
        // Row 1 is the second preset, matching `getDayPresets().get(1)` below.
        list.getChildAt(1).findViewById(R.id.theme_sample_card).performClick();
        String[] preset = ThemePresets.getDayPresets().get(1);
        assertEquals(Color.parseColor(preset[0]), background(activity.findViewById(R.id.theme_toolbar)));
        assertEquals(Color.parseColor(preset[3]), background(activity.findViewById(R.id.theme_tabs)));
        // Entries 0, 3 and 8 of the preset paint the toolbar, the tabs and the background, as
        // these assertions pair them.
        assertEquals(Color.parseColor(preset[8]), background(activity.findViewById(R.id.theme_bg)));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Color.parseColor(preset[0]), background(main.findViewById(R.id.appbar)));
        assertEquals(Color.parseColor(preset[3]), background(main.findViewById(R.id.sliding_tabs)));
        // On the main screen the background colour sits on the first child of the content frame.
        assertEquals(Color.parseColor(preset[8]), background(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)));
    }

    @Test
    public void profilePictureThatFailsGivesDefaultAvatarInMockAndPresets() throws InterruptedException {
        UserProfile me = new UserProfile();
        // A file URL that does not exist, so loading the picture fails.
        me.setPictureUrl("file:///no/such/picture.jpg");
        UserPrefs2.setCurrentProfile(RuntimeEnvironment.getApplication(), me);
        ThemeActivity activity = open(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_presets));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_themes);
        ImageView mock = activity.findViewById(R.id.theme_content_pic);
        ImageView preset = list.getChildAt(0).findViewById(R.id.theme_content_pic);
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds of real time, idling the main
        // looper so results of the off-thread image load are delivered.
        for (int i = 0; i < 100 && (mock.getDrawable() == null || preset.getDrawable() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(mock.getDrawable());
        assertNotNull(preset.getDrawable());
    }

    /** Sets the time on the picker ThemeActivity shows and confirms it. */
    private static void pickTime(ThemeActivity activity, Calendar time) {
        shadowOf(Looper.getMainLooper()).idle();
        // The picker lives in the framework fragment manager, not the support one, under this tag.
        android.app.DialogFragment picker = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("TimepickerDialog");
        android.app.AlertDialog dialog = (android.app.AlertDialog) picker.getDialog();
        List<View> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), mRadialPickerLayout.class, found);
        ((mRadialPickerLayout) found.get(0)).setHour(time.get(Calendar.HOUR_OF_DAY));
        ((mRadialPickerLayout) found.get(0)).setMinute(time.get(Calendar.MINUTE));
        // Confirming the first picker is expected to show a second one, which the next call to
        // `pickTime` finds under the same tag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Calendar hoursFromNow(int hours) {
        Calendar time = Calendar.getInstance();
        // Adding hours rolls the date as needed, e.g. 23:30 plus 1 gives 00:30 the next day; only
        // hour and minute are used by `pickTime`.
        time.add(Calendar.HOUR_OF_DAY, hours);
        return time;
    }

    @Test
    public void nightHoursAroundNowDrawNightColoursOutsideDayColours() {
        // A phone's screen is in touch mode: nothing in the picker holds focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ThemeActivity activity = open("nightTheme");
        activity.findViewById(R.id.night_theme_auto).performClick();
        activity.findViewById(R.id.night_theme_hours).performClick();
        // Start an hour ago and end an hour ahead, so now falls inside the night hours and the
        // main toolbar takes the night primary colour.
        pickTime(activity, hoursFromNow(-1));
        pickTime(activity, hoursFromNow(1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Color.parseColor(NightThemePrefs.getPrimaryColor(main)), background(main.findViewById(R.id.appbar)));

        activity.findViewById(R.id.night_theme_hours).performClick();
        // From one to two hours ahead excludes now, so the day colour is drawn.
        pickTime(activity, hoursFromNow(1));
        pickTime(activity, hoursFromNow(2));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Color.parseColor(DayThemePrefs.getPrimaryColor(main)), background(main.findViewById(R.id.appbar)));

        // The row shows the picked hours, around noon too.
        Calendar late = Calendar.getInstance(), noon = Calendar.getInstance();
        late.set(Calendar.HOUR_OF_DAY, 23);
        late.set(Calendar.MINUTE, 15);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 40);
        activity.findViewById(R.id.night_theme_hours).performClick();
        pickTime(activity, late);
        pickTime(activity, noon);
        // Worked example: hour 23 shows as "11:15 PM" and hour 12 as "12:40 PM", not "0:40"; the
        // end comes before the start, so the range runs past midnight.
        assertTrue(((TextView) activity.findViewById(R.id.night_theme_hours_text)).getText().toString().startsWith("11:15 PM - 12:40 PM"));
    }
}
