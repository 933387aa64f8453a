/*
 * Robolectric tests that drive the Settings screen through its rows, switches and dialogs and
 * check what each choice changes elsewhere: the booked sync job, the notifications a sync posts,
 * where a message link opens, the launcher entries, the sponsored-posts preference and the web
 * session. The helpers below share state through the FacebookServer lists, the JobManager
 * singleton and the shadow NotificationManager. `settingsWithNotifications` must run before
 * `runBookedSync`, because only switching notifications on books the job that `runBookedSync`
 * executes. Syncs fetch off the main thread, so results are awaited with `waitFor` rather than
 * read at once.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.launchers.MessageLauncher;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.FacebookServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsOpensFromMainMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // `performIdentifierAction` returns true only when the menu handled the id; the settings
        // entry it reveals is then clicked in the main activity's hierarchy.
        assertTrue(main.optionsMenu.performIdentifierAction(R.id.action_menu, 0));
        main.findViewById(R.id.action_settings).performClick();
        // Pops the intent the shadow recorded; if nothing was started it is null and the next line
        // throws.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Built from the captured intent so Settings gets exactly what the main screen sent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertTrue(settings.findViewById(R.id.root_settings).isShown());
    }

    @Test
    public void notificationsSwitchSchedulesAndCancelsSync() {
        SettingsActivity settings = openSettings();
        // The first click switches notifications on and books one job tagged "SyncJob"; the second
        // click below cancels it, leaving none.
        settings.findViewById(R.id.enable_notifs).performClick();
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("SyncJob").size());

        settings.findViewById(R.id.enable_notifs).performClick();
        assertEquals(0, JobManager.instance().getAllJobRequestsForTag("SyncJob").size());
    }

    @Test
    public void quietHoursRowsSilenceTheSync() throws Exception {
        SettingsActivity settings = settingsWithNotifications();
        runBookedSync(settings);
        // `waitFor` gives up silently after 30 seconds, so a sync that never posts is caught by
        // the assertion that follows, not by a hang.
        waitFor(() -> postedTexts(settings).size() == 2, 30000);
        assertEquals(2, postedTexts(settings).size());

        // Quiet hours are switched on before their row is opened, so the hours picked below take
        // effect.
        settings.findViewById(R.id.switch_quiet_hours).performClick();
        settings.findViewById(R.id.quiet_hours).performClick();
        AlertDialog dialog = shownDialog();
        ListView hours = dialog.getListView();
        // Item i is hour i + 1 ("1 AM" .. "12 AM (Midnight)"); the next hour too, in case the clock turns
        int item = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 23) % 24;
        hours.performItemClick(hours.getAdapter().getView(item, null, hours), item, item);
        hours.performItemClick(hours.getAdapter().getView((item + 1) % 24, null, hours), (item + 1) % 24, (item + 1) % 24);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dismissal and whatever the positive button posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // A new notification with a fresh id goes at the head of the list, so only quiet hours can
        // keep it from being posted.
        FacebookServer.notifications.add(0, new FacebookServer.Notification("n3", "202", "Robin Gray mentioned you.", "now"));
        runBookedSync(settings);
        // Here the wait is expected to run out; the 3 seconds give a wrongly posted notification
        // time to show before the count is checked.
        waitFor(() -> postedTexts(settings).size() > 2, 3000);
        assertEquals(2, postedTexts(settings).size());
    }

    @Test
    public void filterRowsDropMatchingNotifications() throws Exception {
        SettingsActivity settings = settingsWithNotifications();
        settings.findViewById(R.id.switch_notif_filters).performClick();
        settings.findViewById(R.id.notif_filters).performClick();
        // Idling commits the dialog fragment; before that `findFragmentByTag` returns null and
        // `getView` would throw.
        shadowOf(Looper.getMainLooper()).idle();
        View filters = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("fragment_notification_filters")).getView();
        ((EditText) filters.findViewById(R.id.filter_input)).setText("likes");
        filters.findViewById(R.id.filter_add).performClick();
        filters.findViewById(R.id.ok).performClick();

        runBookedSync(settings);
        waitFor(() -> !postedTexts(settings).isEmpty(), 30000);
        // A condition that is never true makes this a plain 1.5-second pump, letting a late second
        // notification surface before the list is compared.
        waitFor(() -> false, 1500);
        assertEquals(Collections.singletonList("Sam Lee commented on your photo."), postedTexts(settings));
    }

    @Test
    public void messagingClientDecidesWhereThreadLinkOpens() {
        // The signed-in id is one side of the thread id below, whose encoded ':' separates it from
        // the other participant, 100042.
        UserPrefs2.setUserId(RuntimeEnvironment.getApplication(), "100001");
        String thread = "https://m.facebook.com/messages/read/?tid=cid.c.100001%3A100042";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UrlRouter.openMessageLink(main, thread, "Sam");
        // With the default client the thread opens inside the app's own web view.
        assertEquals(WebViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.messaging_client).performClick();
        AlertDialog dialog = shownDialog();
        ListView clients = dialog.getListView();
        clients.performItemClick(clients.getAdapter().getView(3, null, clients), 3, 3); // "FB Messenger"
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the client choice be stored before the link is opened again.
        shadowOf(Looper.getMainLooper()).idle();

        // With the Messenger app installed the thread opens in it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.facebook.orca");
        UrlRouter.openMessageLink(main, thread, "Sam");
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The Messenger link carries the other participant's id taken from the thread id.
        assertEquals("https://www.messenger.com/t/100042", opened.getDataString());
    }

    @Test
    public void messagesShortcutSwitchAddsAndRemovesItsLauncherIcon() {
        SettingsActivity settings = openSettings();
        // `launcherIcons` lists launcher activities resolved for this package, so the messages
        // entry is absent until the switch turns it on.
        assertFalse(launcherIcons(settings).contains(MessageLauncher.class.getName()));

        settings.findViewById(R.id.enable_messages_shortcut).performClick();
        assertTrue(launcherIcons(settings).contains(MessageLauncher.class.getName()));

        settings.findViewById(R.id.enable_messages_shortcut).performClick();
        assertFalse(launcherIcons(settings).contains(MessageLauncher.class.getName()));
    }

    @Test
    public void hideSponsoredRowSendsNonProToTheStoreAndWorksForPro() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.hide_sponsored).performClick();
        // For a user without the pro flag the switch stays off and a dialog is shown instead.
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_hide_sponsored)).isChecked());
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.gartevia.studios.swipeforfacebookpro", shadowOf(settings).getNextStartedActivity().getDataString());
        // Going to the store leaves the preference unchanged.
        assertFalse(Preferences.isSponsoredPostsHidden(settings));

        // `commit` writes synchronously, so the Settings instance built next reads the pro flag.
        UserPrefs2.getEditor(settings).putBoolean("appIsPro", true).commit();
        settings = openSettings();
        settings.findViewById(R.id.hide_sponsored).performClick();
        assertTrue(Preferences.isSponsoredPostsHidden(settings));
    }

    @Test
    public void logOutClearsCookiesAndShowsLogin() {
        // A session cookie stands for a signed-in user before the main screen loads.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=100001");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView feed = findWebView(controller.get().viewPager);
        // The callback is invoked directly because the Robolectric web view loads no page and
        // would never call it.
        shadowOf(feed).getWebViewClient().onPageFinished(feed, "https://m.facebook.com/home.php");
        // Pausing and stopping the main screen matches Settings being opened over it.
        controller.pause().stop();

        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.log_out).performClick();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // `getCookie` returns null once no cookie is left for the URL.
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com"));
        settings.finish();

        // Back on the main screen, it starts afresh; without cookies the feed gets the login page.
        controller.restart().resume();
        // The main screen, on restart, starts a new copy of itself; that intent is taken and
        // built, and a null one would mean no relaunch happened.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        feed = findWebView(main.viewPager);
        // A login page URL, with the feed as its `next` target, is what the feed reports once
        // cookies are gone.
        shadowOf(feed).getWebViewClient().onPageFinished(feed, "https://m.facebook.com/login/?next=https%3A%2F%2Fm.facebook.com%2Fhome.php");
        assertEquals(main.getString(R.string.splash_login), main.getActionBarTitle());
        // The tabs are hidden while the login page is shown.
        assertEquals(View.GONE, main.tabsHolder.getVisibility());
    }

    private static SettingsActivity openSettings() {
        // Each call builds a new activity with no extras, so it reads whatever preferences earlier
        // steps stored.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static AlertDialog shownDialog() {
        // Idling first lets any posted `show()` run; the cast fails if the latest dialog is not an
        // AppCompat `AlertDialog`.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A signed-in user with two new notifications, and Settings open with notifications switched on. */
    private static SettingsActivity settingsWithNotifications() throws Exception {
        FacebookServer.start();
        FacebookServer.clear();
        FacebookServer.notifications.add(new FacebookServer.Notification("n1", "200", "Sam Lee commented on your photo.", "5 minutes ago"));
        FacebookServer.notifications.add(new FacebookServer.Notification("n2", "201", "Kim Park likes your post.", "1 hour ago"));
        Preferences.setLoggedIn(RuntimeEnvironment.getApplication(), true);
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.enable_notifs).performClick();
        return settings;
    }

    /** Runs the booked "SyncJob" as android-job's PlatformJobService does. */
    private static void runBookedSync(Context context) {
        // `booked.get(0)` throws if no "SyncJob" is booked, so notifications must have been
        // switched on beforehand.
        List<JobRequest> booked = new ArrayList<>(JobManager.instance().getAllJobRequestsForTag("SyncJob"));
        JobProxy.Common common = new JobProxy.Common(context, new JobCat(SettingsActivityTest.class), booked.get(0).getJobId());
        JobRequest request = common.getPendingRequest(true, false);
        // The request is marked as starting before it runs, in the same order the job service
        // uses.
        common.markStarting(request);
        common.executeJobRequest(request, null);
    }

    /** Idles the main looper until done, or ms of real time have passed (fetches and images load off it). */
    private static void waitFor(BooleanSupplier done, long ms) {
        // The deadline is in wall-clock time: each pass advances the main looper 100 ms of
        // simulated time, then sleeps 20 ms of real time so background fetches can progress; a
        // timeout or interrupt just returns and leaves the check to the caller.
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    private static List<String> postedTexts(Context context) {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0)
                texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return texts;
    }

    private static List<String> launcherIcons(Context context) {
        // Setting the package limits the query to this app's own launcher entries.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(home, 0))
            names.add(info.activityInfo.name);
        return names;
    }

    private static WebView findWebView(View view) {
        // Depth-first search returning the first web view in child order, or null when the tree
        // has none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
