/*
 * Tests which colour set ThemeHelper chooses, by checking whether the first colour name it returns
 * equals the night primary colour. clockAt sets the local time to a chosen hh:mm by installing a
 * matching default time zone, and restoreZone puts the real zone back after each test. The cases
 * cover manual night overriding hours, a window that wraps midnight, a window inside one day,
 * following the system night mode, and the menu buttons recolouring the toolbar.
 */
package com.gartevia.studios.swipeforfacebook.theme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.preferences.DayThemePrefs;
import com.gartevia.studios.swipeforfacebook.preferences.NightThemePrefs;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The night-theme rule: which colour set the app draws with. */
@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {

    private final TimeZone zone = TimeZone.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Puts the local clock at hh:mm by choosing the time zone. */
    private static void clockAt(int hour, int minute) {
        // Milliseconds since UTC midnight; floorMod keeps the value in 0..86,399,999.
        long ofDay = Math.floorMod(System.currentTimeMillis(), 86_400_000L);
        // The zone's offset is the target time minus the current UTC time of day; at 10:00 UTC
        // (36,000,000 ms), a target of 12:00 (43,200,000 ms) gives an offset of +7,200,000, and a
        // target earlier than UTC gives a negative offset.
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60L + minute) * 60_000L - ofDay), "clock"));
    }

    private boolean night() {
        // Night is chosen exactly when the first theme colour name equals the night primary
        // colour.
        return ThemeHelper.getThemeColorNames(context)[0].equals(NightThemePrefs.getPrimaryColor(context));
    }

    private void autoHours(String start, String end) {
        Preferences.setNightThemeAutoEnabled(context, true);
        Preferences.setNightThemeHoursStart(context, start);
        Preferences.setNightThemeHoursEnd(context, end);
    }

    @Test
    public void menuNightAndDayButtonsSwitchTheToolbar() {
        // showMenu opens the menu holding the day and night buttons; each click should recolour
        // the appbar's ColorDrawable at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showMenu();
        main.findViewById(R.id.action_app_theme_night).performClick();
        assertEquals(Color.parseColor(NightThemePrefs.getPrimaryColor(main)), ((ColorDrawable) main.findViewById(R.id.appbar).getBackground()).getColor());
        main.findViewById(R.id.action_app_theme_day).performClick();
        assertEquals(Color.parseColor(DayThemePrefs.getPrimaryColor(main)), ((ColorDrawable) main.findViewById(R.id.appbar).getBackground()).getColor());
    }

    @Test
    public void manualNightWinsOverHoursAndNothingOnIsDay() {
        // No night setting is on yet, so noon is day.
        clockAt(12, 0);
        assertEquals(false, night());
        autoHours("2200", "0600");
        // Manual night is on and noon lies outside 22:00–06:00, yet night is chosen, so manual
        // wins over the hours.
        Preferences.setNightThemeManualEnabled(context, true);
        assertEquals(true, night());
    }

    @Test
    public void hoursAcrossMidnight() {
        autoHours("2200", "0600");
        clockAt(23, 30);
        assertEquals(true, night());
        clockAt(5, 0);
        assertEquals(true, night());
        // 06:00 is day again, so the end time itself is outside the night window.
        clockAt(6, 0);
        assertEquals(false, night());
        clockAt(12, 0);
        assertEquals(false, night());
    }

    @Test
    public void hoursWithinOneDay() {
        autoHours("0900", "1700");
        clockAt(12, 0);
        assertEquals(true, night());
        clockAt(8, 30);
        assertEquals(false, night());
        // 17:00 is day, so the end time is outside the night window here too.
        clockAt(17, 0);
        assertEquals(false, night());
    }

    @Test
    public void followSystemOverridesHours() {
        // The window covers the whole day, so only the system setting can make noon day.
        autoHours("0000", "2359");
        Preferences.setNightThemeSystemEnabled(context, true);
        clockAt(12, 0);
        // Switching Robolectric's notnight and night qualifiers decides the result on its own.
        RuntimeEnvironment.setQualifiers("+notnight");
        assertEquals(false, night());
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(true, night());
    }
}
