/*
 * Robolectric tests of the launcher splash screen: the launcher intent must resolve to it, it must
 * show the app name with the version, and choices made in its intro rows must still be set when it
 * is opened again. The second test changes the JVM default time zone and the shadow SIM country,
 * and restores the time zone in `finally`.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherShowsSplashWithNameAndVersion() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // The first activity the package manager resolves for the launcher intent must be the
        // splash.
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        TextView version = splash.findViewById(R.id.splash_app_version);
        // Only the prefix is checked, so the version number itself can change.
        assertTrue(version.getText().toString().startsWith(splash.getString(R.string.app_name)));
    }

    @Test
    public void introChoicesStayWhenItIsOpenedAgain() {
        // A SIM and time zone outside the EU, so the chat heads row is offered too.
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is JVM-wide, which is why the saved zone is put back in `finally`
        // even when an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        try {
            ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
            // Advancing the main looper's clock 3 seconds lets delayed posts run before the rows
            // are clicked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Clicking a row's background toggles its switch.
            controller.get().findViewById(R.id.splash_settings_notifs_bg).performClick();
            controller.get().findViewById(R.id.splash_settings_chatheads_bg).performClick();
            // Full teardown, so the second instance can only read what the first one stored.
            controller.pause().stop().destroy();

            SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertTrue(((SwitchCompat) again.findViewById(R.id.splash_settings_notifs)).isChecked());
            assertTrue(((SwitchCompat) again.findViewById(R.id.splash_settings_chatheads)).isChecked());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
