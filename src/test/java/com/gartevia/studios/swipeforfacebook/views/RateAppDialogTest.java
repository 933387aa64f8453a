/*
 * Robolectric tests of the rating prompt that MainActivity shows when it starts. Before each start
 * the launch count is written to the app's shared preferences. launch builds MainActivity, idles,
 * and hands back the showing dialog that has a rating bar, returning the activity through a
 * one-slot array. rate sets the stars, presses the positive button and returns the newest dialog.
 * The tests check the feedback mail for two stars, the store page for five, and which buttons end
 * or postpone the prompt.
 */
package com.gartevia.studios.swipeforfacebook.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rating prompt, as MainActivity's start shows it. */
@RunWith(RobolectricTestRunner.class)
public class RateAppDialogTest {

    /**
     * The launch the prompt is expected on. The assertions expect each launch to add one to the
     * stored count, so from PROMPT_LAUNCH - 2 the first launch shows no prompt and the second one
     * does.
     */
    private static final int PROMPT_LAUNCH = 10;

    /** Starts the main screen and returns the rating prompt it showed, or null. */
    private static AlertDialog launch(MainActivity[] main) {
        // The activity goes out through main[0] so that callers can read the intents it starts.
        main[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // getShownDialogs keeps every dialog shown so far in the test, so a dialog counts only if
        // it is still showing and has a rating bar.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.ratingBar) != null) return (AlertDialog) dialog;
        return null;
    }

    /** Counts launches up to the one before the prompt, as earlier starts of the app would. */
    private static void launchedBefore(int times) {
        Context app = RuntimeEnvironment.getApplication();
        // The file is the one named after the package, opened with mode 0. commit writes
        // synchronously, so the count is stored before the next activity reads it.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("numOfAccess", times).commit();
    }

    private static AlertDialog rate(AlertDialog prompt, int stars) {
        ((RatingBar) prompt.findViewById(R.id.ratingBar)).setRating(stars);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // For two stars this is the follow-up list of choices; the five-star test ignores it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsAtTheSetLaunchAndTwoStarsMailFeedback() {
        MainActivity[] main = new MainActivity[1];
        launchedBefore(PROMPT_LAUNCH - 2);
        assertNull(launch(main));
        AlertDialog prompt = launch(main);

        AlertDialog choices = rate(prompt, 2);
        ListView list = choices.getListView();
        int feedback = 0;
        while (!list.getAdapter().getItem(feedback).equals(main[0].getString(R.string.action_feedback))) feedback++;
        list.performItemClick(list.getAdapter().getView(feedback, null, list), feedback, feedback);

        // The mail goes out through a chooser, and the send intent itself is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main[0]).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"contact@studio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(true, mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Feedback"));
    }

    @Test
    public void fiveStarsOpenTheStoreOnceAndStopThePrompt() {
        MainActivity[] main = new MainActivity[1];
        // One below PROMPT_LAUNCH, so the very first launch shows the prompt.
        launchedBefore(PROMPT_LAUNCH - 1);
        rate(launch(main), 5);
        Intent store = shadowOf(main[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main[0].getPackageName(), store.getDataString());
        // After five stars, a further launch past the set count shows no prompt.
        assertNull(launch(main));
    }

    @Test
    public void neverStopsThePromptAndNotNowWaitsAnotherCount() {
        MainActivity[] main = new MainActivity[1];
        launchedBefore(PROMPT_LAUNCH - 1);
        // The negative button. With the count set back to PROMPT_LAUNCH - 2, the next launch shows
        // nothing and the one after shows the prompt again.
        launch(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        launchedBefore(PROMPT_LAUNCH - 2);
        assertNull(launch(main));
        // The neutral button. Even with the count well past PROMPT_LAUNCH, the next launch shows
        // no prompt.
        launch(main).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        launchedBefore(PROMPT_LAUNCH + 5);
        assertNull(launch(main));
    }
}
