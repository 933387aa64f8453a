/*
 * Robolectric tests for the background sync booked under the "SyncJob" tag. Every test seeds
 * FacebookServer with two notifications and one message thread and switches on login, messages and
 * notifications. It then runs the booked job through android-job's JobProxy.Common and reads what
 * the shadow NotificationManager holds. sync() counts parse broadcasts through fetches() to tell
 * that both pages were handled, then pumps 1.5 s more so posting can finish. posted() returns the
 * texts of one channel without group summaries, sorted so posting order does not matter.
 */
package com.gartevia.studios.swipeforfacebook.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.FacebookServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationSyncJobTest {

    /**
     * Channel ids the app posts on; posted() filters by them and the first test checks both
     * channels exist.
     */
    private static final String NOTIFS = "com.gartevia.studios.swipeforfacebook.notifications";
    private static final String MESSAGES = "com.gartevia.studios.swipeforfacebook.messages";

    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        FacebookServer.start();
        FacebookServer.clear();
        FacebookServer.pageSize = 10;
        FacebookServer.notifications.add(new FacebookServer.Notification("n1", "200", "Sam Lee commented on your photo.", "5 minutes ago"));
        FacebookServer.notifications.add(new FacebookServer.Notification("n2", "201", "Kim Park likes your post.", "1 hour ago"));
        FacebookServer.threads.add(new FacebookServer.Thread("cid.c.100001:100002", "Robin Gray", "See you at eight", "10:15"));
        Preferences.setLoggedIn(app, true);
        UserPrefs2.setUserId(app, FacebookServer.userId);
        Preferences.setMessagesEnabled(app, true);
        Preferences.setNotifsEnabled(app, true);
    }

    /** Runs the one booked "SyncJob" as android-job's PlatformJobService does. */
    private void runBookedSync() {
        // The copy lets the list be indexed; the size check proves exactly one sync is booked.
        List<JobRequest> booked = new ArrayList<>(JobManager.instance().getAllJobRequestsForTag("SyncJob"));
        assertEquals(1, booked.size());
        JobProxy.Common common = new JobProxy.Common(app, new JobCat(NotificationSyncJobTest.class), booked.get(0).getJobId());
        JobRequest request = common.getPendingRequest(true, false);
        // Marking the request as starting before executing it follows the order the platform job
        // service uses.
        common.markStarting(request);
        common.executeJobRequest(request, null);
    }

    /** Runs the booked sync and waits until both pages are parsed and what they post is posted. */
    private void sync() {
        // Broadcasts build up over a test, so the count taken before this run is the baseline and
        // the run must add at least two.
        int before = fetches();
        runBookedSync();
        waitFor(() -> fetches() >= before + 2, 15000);
        // The condition is never true, so this always pumps the full 1.5 s; this waitFor does not
        // assert, unlike the one in FacebookFetcherTest.
        waitFor(() -> false, 1500);
    }

    /** Parsed pages: the notifications page tells "onNotifsFetched", the threads page redraws the messages widget. */
    private int fetches() {
        // Counts one per parsed page: an "onNotifsFetched" broadcast, or an "onUpdateWidget"
        // broadcast aimed at a component whose class name ends in MessagesWidgetProvider.
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("onNotifsFetched".equals(i.getAction()) || ("onUpdateWidget".equals(i.getAction())
                    && i.getComponent().getClassName().endsWith("MessagesWidgetProvider")))
                n++;
        return n;
    }

    /**
     * Each round advances the looper by 100 ms and sleeps 20 ms of real time so background threads
     * can progress; an interrupt ends the wait early without failing.
     */
    private static void waitFor(BooleanSupplier done, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    private List<String> posted(String channel) {
        List<String> texts = new ArrayList<>();
        // Group summaries are skipped so only one entry per item is counted.
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (channel.equals(n.getChannelId()) && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0)
                texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Collections.sort(texts);
        return texts;
    }

    @Test
    public void bookedSyncPostsNewNotificationsAndMessagesOnceOnTheirChannels() {
        runBookedSync();
        // Waits until both channels hold what was seeded: two notifications and one message.
        waitFor(() -> posted(NOTIFS).size() == 2 && posted(MESSAGES).size() == 1, 15000);

        assertEquals(Arrays.asList("Kim Park likes your post.", "Sam Lee commented on your photo."), posted(NOTIFS));
        assertEquals(Arrays.asList("See you at eight"), posted(MESSAGES));
        // The post with id 1 carries the thread's sender as its title.
        assertEquals("Robin Gray", String.valueOf(shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertNotNull(manager.getNotificationChannel(NOTIFS));
        assertNotNull(manager.getNotificationChannel(MESSAGES));

        // After cancelling every post, a second sync of the same server data posts nothing, so
        // items already posted are not posted again.
        manager.cancelAll();
        sync();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void messagesPastTheEleventhArePostedByTheNextSync() {
        FacebookServer.threads.clear();
        // Twelve threads with ids ending 10 to 21, each distinct.
        for (int i = 10; i < 22; i++)
            FacebookServer.threads.add(new FacebookServer.Thread("cid.c.100001:1000" + i, "Friend " + i, "Message " + i, "10:" + i));
        sync();
        // The first sync posts 11 of the 12 messages; the remaining one is posted only by the next
        // sync.
        assertEquals(11, posted(MESSAGES).size());

        manager.cancelAll();
        sync();
        assertEquals(1, posted(MESSAGES).size());
    }

    @Test
    public void notificationMatchingAFilterWordIsNotPosted() {
        Preferences.setNotifFiltersEnabled(app, true);
        // The filter word is upper case and still drops "likes your post", so the match ignores
        // case.
        Preferences.setUserFilters(app, new ArrayList<>(Collections.singletonList("LIKES")));
        sync();
        assertEquals(Collections.singletonList("Sam Lee commented on your photo."), posted(NOTIFS));
    }

    @Test
    public void quietHoursPostNothingButBookTheNextRun() {
        Preferences.setQuietHoursEnabled(app, true);
        // Every hour is marked quiet, so the run falls in quiet hours whatever the current time
        // is.
        LinkedHashMap<String, Boolean> allDay = Preferences.getQuickHideStates(app);
        allDay.replaceAll((hour, quiet) -> true);
        Preferences.setQuickHideStates(app, allDay);

        runBookedSync();
        // A fixed 2 s pump, since nothing is expected to be posted that could be waited on.
        waitFor(() -> false, 2000);

        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        List<JobRequest> next = new ArrayList<>(JobManager.instance().getAllJobRequestsForTag("SyncJob"));
        assertEquals(1, next.size());
        // Even when nothing is posted, one new request is booked, and its start equals the sync
        // frequency preference.
        assertEquals(Preferences.getNotifSyncFrequency(app), next.get(0).getStartMs());
    }

    @Test
    public void tapOnTheNotificationsSummaryOpensTheNotificationsTab() {
        sync();
        // The PendingIntent of the post with id 2, the notifications summary, is unwrapped to the
        // intent it would start.
        Intent tap = shadowOf(shadowOf(manager).getNotification(2).contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 is the notifications tab.
        assertEquals(2, main.viewPager.getCurrentItem());
    }

    @Test
    public void bootStartsTheSyncAgain() {
        // Every booking is cancelled first, so the one found afterwards must come from the boot
        // broadcast.
        JobManager.instance().cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<JobRequest> booked = new ArrayList<>(JobManager.instance().getAllJobRequestsForTag("SyncJob"));
        assertEquals(1, booked.size());
        assertEquals("sync", booked.get(0).getExtras().getString("type", null));
    }
}
