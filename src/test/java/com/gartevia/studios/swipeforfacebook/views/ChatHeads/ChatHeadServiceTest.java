/*
 * Robolectric tests of ChatHeadService. open() starts the service through
 * Helpers.startChatHeadService and feeds each started intent to one ServiceController per test,
 * created on first delivery. The overlay window is found among the shadow window manager's views
 * by its TYPE_APPLICATION_OVERLAY type and holds one ChatHead per key along with the pages.
 * heads() and head() read those keys, and shownWebView walks the visible views to find the page on
 * show. The tests cover opening, selecting and dragging away heads, the PIN screen that gates
 * them, and file picking through the upload screen.
 */
package com.gartevia.studios.swipeforfacebook.views.ChatHeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.ChatHead;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {

    private static final String HOME = "https://m.facebook.com/messages";
    private static final String THREAD = "https://m.facebook.com/messages/read/?tid=cid.c.100001%3A100002";
    private static final String THREAD2 = "https://m.facebook.com/messages/read/?tid=cid.c.100001%3A100003";

    private Application app;
    private ServiceController<ChatHeadService> service;

    @Before
    public void grantOverlay() {
        app = RuntimeEnvironment.getApplication();
        // ShadowSettings reports that the app may draw overlays.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Opens a URL as the app's opener does, and delivers the intent to the service. */
    private void open(String url) {
        Helpers.startChatHeadService(app, url, false, true);
        deliver(shadowOf(app).getNextStartedService());
    }

    private void deliver(Intent intent) {
        // Only the first intent creates the service; later intents reuse it, so heads pile up
        // across open() calls within a test.
        if (service == null) service = Robolectric.buildService(ChatHeadService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        // Half a second of looper time lets the work posted by the command run before checks.
        idle(500);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ViewGroup overlay() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews())
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                return (ViewGroup) window;
        // Returns null when no overlay window exists; heads() and head() would then throw.
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<String> heads() {
        List<String> keys = new ArrayList<>();
        ViewGroup frame = overlay();
        for (int i = 0; i < frame.getChildCount(); i++)
            if (frame.getChildAt(i) instanceof ChatHead) keys.add(((ChatHead<String>) frame.getChildAt(i)).getKey());
        return keys;
    }

    @SuppressWarnings("unchecked")
    private ChatHead<String> head(String key) {
        ViewGroup frame = overlay();
        for (int i = 0; i < frame.getChildCount(); i++)
            if (frame.getChildAt(i) instanceof ChatHead && key.equals(((ChatHead<String>) frame.getChildAt(i)).getKey()))
                return (ChatHead<String>) frame.getChildAt(i);
        return null;
    }

    private static WebView shownWebView(View view) {
        // Hidden subtrees are skipped and the search is depth first, so the first visible WebView
        // found is taken as the one on show.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = shownWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private String shownUrl() {
        WebView web = shownWebView(overlay());
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    /** A finger drag of a head by (dx, dy) in screen pixels. */
    private static void drag(View view, float dx, float dy) {
        // Sends a DOWN at (0, 0), five MOVEs in equal steps 10 ms apart, then an UP at (dx, dy);
        // for dx = 100 the moves land at 20, 40, 60, 80 and 100.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, dx * i / 5, dy * i / 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, dx, dy, 0));
    }

    @Test
    public void threadHeadsOpenSelectAndRemove() {
        open(THREAD);
        // Opening one thread shows two heads: the messages home first, then the thread.
        assertEquals(List.of(HOME, THREAD), heads());
        WebView first = shownWebView(overlay());
        assertEquals(THREAD, shadowOf(first).getLastLoadedUrl());

        open(THREAD2);
        assertEquals(3, heads().size());
        assertEquals(THREAD2, shownUrl());

        // Clicking the first thread's head shows the same WebView instance again, so each head
        // keeps its own page.
        head(THREAD).performClick();
        assertSame(first, shownWebView(overlay()));

        // Drag the second thread's head onto the close target at the bottom centre.
        ChatHead<String> second = head(THREAD2);
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        int size = second.getLayoutParams().width;
        // The target centres the head horizontally and puts it two head heights above the bottom,
        // measured from where the head sits now; on a 320 px wide screen with a 40 px head, x is
        // 140 minus the current translation.
        drag(second, (screen.widthPixels - size) / 2f - second.getTranslationX(),
                screen.heightPixels - 2 * size - second.getTranslationY());
        assertEquals(List.of(HOME, THREAD), heads());
        assertSame(first, shownWebView(overlay()));
        service.destroy();
    }

    @Test
    public void lockShowsPinScreenFirstAndRightPinOpensHeads() {
        Preferences.setSecurityPin(app, "1234");
        Preferences.setSecurityLockEnabled(app, true);
        // The last open is set one minute back, so the lock applies to this open.
        Preferences.setTimeLastAppOpened(app, System.currentTimeMillis() - 60000);

        open(THREAD);
        // With the lock on, the service starts ChatHeadPWActivity and shows no page.
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatHeadPWActivity.class.getName(), lock.getComponent().getClassName());
        assertNull(shownUrl());

        ChatHeadPWActivity pin = Robolectric.buildActivity(ChatHeadPWActivity.class, lock).setup().get();
        // A wrong PIN, 1235, keeps the PIN screen open and still shows no page.
        for (int key : new int[]{R.id.key1, R.id.key2, R.id.key3, R.id.key5}) pin.findViewById(key).performClick();
        idle(300);
        assertFalse(pin.isFinishing());
        assertNull(shownUrl());

        for (int key : new int[]{R.id.key1, R.id.key2, R.id.key3, R.id.key4}) pin.findViewById(key).performClick();
        idle(300);
        // The right PIN finishes the screen and starts the service again; delivering that intent
        // shows the thread.
        assertTrue(pin.isFinishing());
        deliver(shadowOf(app).getNextStartedService());
        assertEquals(THREAD, shownUrl());
        service.destroy();
    }

    @Test
    public void pickedFileGoesBackToTheHeadsPage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(THREAD);
        WebView web = shownWebView(overlay());
        final List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> page = received::add;

        // The page's file input asks for a file: the upload screen opens and returns the pick.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Returning true means the app has taken the page's callback and must answer it.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null));
        idle(600);
        pick(picked);
        assertEquals(1, received.size());
        assertEquals(picked, received.get(0)[0]);

        // A cancelled pick answers the next request with nothing, not the earlier image.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null);
        idle(600);
        // The cancelled pick must answer with null, not repeat the image from the first pick.
        pick(null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
        service.destroy();
    }

    private void pick(Uri picked) {
        Intent upload = shadowOf(app).getNextStartedActivity();
        // The upload screen is opened with the thread's URL, and it starts the system GET_CONTENT
        // picker for a result.
        assertEquals(ChatHeadUploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(THREAD, upload.getStringExtra("url"));
        ActivityController<ChatHeadUploadActivity> controller = Robolectric.buildActivity(ChatHeadUploadActivity.class, upload).setup();
        ShadowActivity.IntentForResult chooser = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // The phone is turned while the system picker is open; its answer comes back under the
        // request code it was started with.
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        ChatHeadUploadActivity screen = controller.configurationChange(turned).get();
        // onActivityResult is protected, so it is reached through reflection; a null pick becomes
        // RESULT_CANCELED with no data.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onActivityResult",
                ClassParameter.from(int.class, chooser.requestCode),
                ClassParameter.from(int.class, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK),
                ClassParameter.from(Intent.class, picked == null ? null : new Intent().setData(picked)));
        // The upload screen finishes and starts the service again; delivering that intent is what
        // passes the pick back to the page's callback.
        assertTrue(screen.isFinishing());
        Intent back = shadowOf(app).getNextStartedService();
        assertNotNull(back);
        deliver(back);
    }
}
