package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.gartevia.studios.swipeforfacebookpro.R;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the viewer tests share: the page a viewer is opened from, the opened screen, waits and gestures. */
final class Viewers {

    private Viewers() {
    }

    /** A page shown full screen in a peek, the kind of screen viewers are opened from. */
    static PeekActivity page(String url) {
        Intent intent = new Intent().putExtra("url", url).putExtra("title", "").putExtra("fullscreen", true);
        return Robolectric.buildActivity(PeekActivity.class, intent).setup().get();
    }

    /** Starts the screen the opener asked for, with the intent it put, as Android would. */
    static <T extends Activity> T open(Activity opener, Class<T> type) {
        Intent intent = shadowOf(opener).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper (where Volley, broadcasts and the player deliver) until done holds, 15 s
     * at most. The clock moves 1 ms a round, so the player's work goes on while its load retries
     * (a second apart) stay far off.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(20);
        }
    }

    static String clipboardText(Context context) {
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Opens the actions panel and copies, shares and opens the page in the browser, each acting on url. */
    static void actionsPanelActsOn(BaseActivity activity, String url) {
        activity.optionsMenu.performIdentifierAction(R.id.action_menu, 0);
        assertEquals(View.VISIBLE, activity.mainMenu.getVisibility());

        activity.findViewById(R.id.action_copy_url).performClick();
        assertEquals(url, clipboardText(activity));

        activity.optionsMenu.performIdentifierAction(R.id.action_menu, 0);
        activity.findViewById(R.id.action_share_url).performClick();
        assertEquals(url, shared(shadowOf(activity).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));

        activity.optionsMenu.performIdentifierAction(R.id.action_menu, 0);
        activity.findViewById(R.id.action_open_browser).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    /** The intent offered by the chooser that was started. */
    static Intent shared(Intent started) {
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        return started.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Drags from the left edge across most of the window and lets go, then lets the slide-out run. */
    static void swipeFromLeftEdge(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int y = decor.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, y, 0));
        for (int x = 20; x <= 240; x += 20)
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 260, MotionEvent.ACTION_UP, 240, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
