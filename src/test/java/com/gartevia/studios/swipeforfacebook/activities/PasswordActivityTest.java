/*
 * Exercises the PIN lock in four situations: setting a PIN from SettingsActivity, the lock shown
 * when the app is launched through SplashActivity and MainActivity, fingerprint unlock through
 * Robolectric's fingerprint shadow, and the timing rules in Preferences. Preferences are written
 * directly on the application context to put the lock into a known state before each activity is
 * built. Digits are entered by clicking the key views and then idling, so the delayed prompt
 * changes and finishes run. Results are read from the message text and from whether the lock
 * activity is finishing.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

import standin.FacebookServer;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    /**
     * The array index equals the digit, so KEYS[digit - '0'] maps '0' to '9'. Any other character
     * gives an out-of-range index and throws.
     */
    private static final int[] KEYS = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void type(Activity lock, String pin) {
        for (char digit : pin.toCharArray()) lock.findViewById(KEYS[digit - '0']).performClick();
        // The prompt change and the finish after a full PIN happen after a delay, so 300 ms is
        // idled once after all the digits.
        idle(300);
    }

    private static String message(Activity lock) {
        return ((TextView) lock.findViewById(R.id.message)).getText().toString();
    }

    /** The state a set PIN leaves, with the app last left a minute ago. */
    private void lockOn(String pin) {
        Preferences.setSecurityPin(app, pin);
        Preferences.setSecurityLockEnabled(app, true);
        // Sixty seconds back is well past the 5 s limit described in lockRules, so
        // isSecurityLockActive reports true.
        Preferences.setTimeLastAppOpened(app, System.currentTimeMillis() - 60000);
    }

    @Test
    public void settingsSetsPinAfterConfirmationRetryingAMismatch() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no PIN stored, turning the switch on starts PasswordActivity. Its intent is reused
        // so the lock opens in set-PIN mode.
        settings.findViewById(R.id.switch_security_lock).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), opened.getComponent().getClassName());
        PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class, opened).setup().get();
        assertEquals(app.getString(R.string.password_set_pin), message(lock));

        type(lock, "1111");
        assertEquals(app.getString(R.string.password_set_pin_confirm), message(lock));
        type(lock, "2222");
        assertEquals(app.getString(R.string.password_set_retry), message(lock));
        // A mismatched confirmation stores nothing: the PIN stays null until two equal entries are
        // typed.
        assertNull(Preferences.getSecurityPin(app));

        // After the retry message the flow starts again from the first entry, so the same PIN is
        // typed twice.
        type(lock, "4321");
        type(lock, "4321");
        assertEquals("4321", Preferences.getSecurityPin(app));
        assertTrue(Preferences.isSecurityLockEnabled(app));
    }

    @Test
    public void openingTheAppShowsLockFirstAndOnlyTheRightPinReachesMain() throws Exception {
        FacebookServer.start();
        FacebookServer.clear();
        Preferences.updateAppVersion(app);
        lockOn("1234");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash forwards to MainActivity after a delay, and idling 1 s passes it.
        idle(1000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), opened.getComponent().getClassName());
        // MainActivity is paused while the lock covers it, as it would be on a device, so it can
        // be resumed after unlocking.
        main.pause();

        ActivityController<PasswordActivity> lock = Robolectric.buildActivity(PasswordActivity.class, opened).setup();
        // A PIN differing only in its last digit shows the incorrect message and leaves the lock
        // open for another try.
        type(lock.get(), "1235");
        assertEquals(app.getString(R.string.password_incorrect), message(lock.get()));
        assertFalse(lock.get().isFinishing());

        type(lock.get(), "1234");
        assertTrue(lock.get().isFinishing());
        lock.pause();
        main.resume();
        // After the right PIN the lock is no longer active, so resuming MainActivity starts no
        // second lock.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void fingerprintUnlocks() {
        lockOn("1234");
        Preferences.setFingerprintLockEnabled(app, true);
        // The shadow comes from the real system service, so the activity sees the detected
        // hardware and the one enrolled fingerprint set here. It therefore prompts for a
        // fingerprint instead of the PIN.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        assertEquals(app.getString(R.string.password_fingerprint), message(lock));
        sensor.authenticationFails();
        assertEquals(app.getString(R.string.password_fingerprint_unrecognized), message(lock));
        assertFalse(lock.isFinishing());

        sensor.authenticationSucceeds();
        // Success finishes the activity after a delay, and 400 ms of idling covers it.
        idle(400);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void lockRules() {
        // Off without a PIN, on once the app was left more than 5 s ago, off right after an open.
        Preferences.setSecurityLockEnabled(app, true);
        Preferences.setTimeLastAppOpened(app, System.currentTimeMillis() - 60000);
        // Enabled, and last left a minute ago, but with no PIN the lock is still inactive.
        assertFalse(Preferences.isSecurityLockActive(app));
        lockOn("1234");
        assertTrue(Preferences.isSecurityLockActive(app));
        Preferences.markAppOpenedNow(app);
        assertFalse(Preferences.isSecurityLockActive(app));

        // Backspace drops the last digit; Back goes home without unlocking; leaving keeps it locked.
        lockOn("1234");
        ActivityController<PasswordActivity> lock = Robolectric.buildActivity(PasswordActivity.class).setup();
        type(lock.get(), "12");
        // The keys give 1, 2, 9. Backspace then drops the 9, leaving 12, so typing 34 later
        // completes 1234.
        lock.get().findViewById(R.id.key9).performClick();
        lock.get().findViewById(R.id.backspace).performClick();
        // Back sends a home intent through the application and does not finish the lock, which
        // keeps the typed digits.
        lock.get().onBackPressed();
        assertFalse(lock.get().isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        type(lock.get(), "34");
        assertTrue(lock.get().isFinishing());

        lockOn("1234");
        ActivityController<PasswordActivity> left = Robolectric.buildActivity(PasswordActivity.class).setup();
        // Pausing without unlocking does not record an open, so the lock stays active.
        left.pause();
        assertTrue(Preferences.isSecurityLockActive(app));
    }
}
