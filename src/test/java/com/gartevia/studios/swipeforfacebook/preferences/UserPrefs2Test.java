package com.gartevia.studios.swipeforfacebook.preferences;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPrefs2Test {

    @Test
    public void proStaysOffInTheAppUntilTheStoredFlagIsSet() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(UserPrefs2.isPro(app));

        // Only test code sets the stored flag.
        UserPrefs2.getEditor(app).putBoolean("appIsPro", true).commit();
        assertTrue(UserPrefs2.isPro(app));
    }
}
