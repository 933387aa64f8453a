/*
 * Robolectric tests of the home screen widgets, from stored sync data to drawn rows and taps.
 * setUp fills FacebookServer, books a widget sync through Helpers and runs the booked android-job
 * "SyncJob" by hand, then waits until two notifications and two threads are stored. add binds a
 * widget id and sends the provider an update. list asks the widget's RemoteViewsService factory
 * for its rows off the main thread and draws them into the widget's ListView. The tests then check
 * the rows and the intents or services that taps, tab buttons and refresh start, and the colours a
 * preset saved in WidgetActivity gives.
 */
package com.gartevia.studios.swipeforfacebook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.gartevia.studios.swipeforfacebook.activities.WidgetActivity;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import standin.FacebookServer;

/**
 * The Robolectric runner resets application state for each test, but static fields such as nextId
 * and FacebookServer's lists persist between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenWidgetsTest {

    /**
     * The URL the first stored thread is expected to open; its tid equals the unread thread's id
     * given to FacebookServer.
     */
    private static final String THREAD = "https://m.facebook.com/messages/read/?tid=cid.c.100001:100002";

    private Application app;
    private AppWidgetManager widgets;
    /** Widget ids, never handed out twice (RemoteViewsService keeps its factories by them). */
    private static int nextId = 1;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        widgets = AppWidgetManager.getInstance(app);
        // Every widget update then builds a new view, which lets the refresh test detect a redraw
        // by comparing view identity.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        FacebookServer.start();
        FacebookServer.clear();
        FacebookServer.notifications.add(new FacebookServer.Notification("n1", "200", "Sam Lee commented on your photo.", "5 minutes ago"));
        // One a page: the stored list ends with the page's "See more" entry, as with many notifications.
        FacebookServer.notifications.add(new FacebookServer.Notification("n0", "201", "Kim Park likes your post.", "3 days ago"));
        // With one entry per page, only the newest notification is fetched, followed by the
        // see-more entry, so two entries are stored.
        FacebookServer.pageSize = 1;
        FacebookServer.threads.add(new FacebookServer.Thread("cid.c.100001:100002", "Robin Gray", "See you at eight", "10:15"));
        FacebookServer.Thread read = new FacebookServer.Thread("cid.c.100001:100003", "Sam Lee", "Thanks!", "Mon");
        read.unread = false;
        FacebookServer.threads.add(read);
        // The sync is expected to need the logged-in flag and the server's user id.
        Preferences.setLoggedIn(app, true);
        UserPrefs2.setUserId(app, FacebookServer.userId);
        // The stored data a widget finds when it is added: what a widget sync fetched.
        Helpers.startWidgetSync(app);
        // Runs the job now instead of waiting for the scheduler.
        runBookedSync();
        // Waits for both lists, as the job may write them from another thread.
        waitFor(() -> UserPrefs2.getNotifications(app).size() == 2 && UserPrefs2.getMessages(app).size() == 2);
    }

    @After
    public void tearDown() {
        // pageSize is static on FacebookServer, so it is put back to 10 for later tests.
        FacebookServer.pageSize = 10;
    }

    /** Runs the one booked "SyncJob" as android-job's PlatformJobService does. */
    private void runBookedSync() {
        // Exactly one SyncJob must be booked; if Helpers or a refresh booked none or more than
        // one, the test fails here.
        List<JobRequest> booked = new ArrayList<>(JobManager.instance().getAllJobRequestsForTag("SyncJob"));
        assertEquals(1, booked.size());
        // The job runs for its pending request in a fixed order: fetch it, mark it starting,
        // execute it.
        JobProxy.Common common = new JobProxy.Common(app, new JobCat(HomeScreenWidgetsTest.class), booked.get(0).getJobId());
        JobRequest request = common.getPendingRequest(true, false);
        common.markStarting(request);
        common.executeJobRequest(request, null);
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls for up to 15 seconds, moving the main looper's clock 100 ms and sleeping 20 ms of
        // real time each round so that background threads can progress. On timeout or interrupt it
        // returns without failing, and the caller's next assertion reports the failure.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** Adds a widget as the launcher does: binds an id to the provider, which then gets APPWIDGET_UPDATE. */
    private int add(Class<? extends AppWidgetProvider> provider) throws Exception {
        // The id is taken from the static counter and never reset, so it differs in every test.
        int id = nextId++;
        ComponentName component = new ComponentName(app, provider);
        shadowOf(widgets).bindAppWidgetId(id, component);
        // The provider is made with its no-argument constructor and given the same update
        // broadcast the system would send for the new id.
        provider.getDeclaredConstructor().newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Idling lets the work the update posted finish before the widget's view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /**
     * The home screen's part: the list as the widget draws it now, filled with the rows of the
     * factory its service returns (asked off the main thread, as RemoteViewsAdapter does).
     */
    private ListView list(int widgetId, int listId) throws Exception {
        ListView list = shadowOf(widgets).getViewFor(widgetId).findViewById(listId);
        // The widget's drawn list holds a RemoteViewsAdapter, whose intent names the service that
        // feeds the list.
        Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // The service named by the intent is created and bound, and its binder is used as a remote
        // views factory, as the home screen's adapter would use it.
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(Robolectric.buildService(type, intent).create().get().onBind(intent));
        // onDataSetChanged, getCount and getViewAt run on another thread, as RemoteViewsAdapter
        // calls them.
        Future<List<RemoteViews>> loading = Executors.newSingleThreadExecutor().submit(() -> {
            factory.onDataSetChanged();
            List<RemoteViews> rows = new ArrayList<>();
            for (int i = 0; i < factory.getCount(); i++)
                rows.add(factory.getViewAt(i));
            return rows;
        });
        // The main looper keeps running while the factory loads, in case the loading posts to the
        // main thread.
        waitFor(loading::isDone);
        List<RemoteViews> rows = loading.get();
        // The RemoteViewsAdapter is replaced by a plain adapter over the loaded rows, and each row
        // is applied into the list as its view.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int i) { return rows.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View old, ViewGroup parent) { return rows.get(i).apply(app, parent); }
        });
        // Measures and lays the list out at 600 by 2000 pixels so that it creates child views;
        // texts and tap read only children that exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        return list;
    }

    /**
     * Collects the text view's text from each child the list has laid out, in order.
     */
    private static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    private static void tap(ListView list, int row) {
        // The row's own view, position and id go to the list's item click handling.
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int widgetId, int viewId) {
        // Clicks the view in the widget's current drawing, then idles so the broadcast or update
        // it sends has run.
        shadowOf(widgets).getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagesWidgetDrawsStoredThreadsAndARowOpensItsThread() throws Exception {
        // The messages row tap is expected to start a service carrying the thread's URL, with
        // overlay drawing allowed.
        ShadowSettings.setCanDrawOverlays(true);
        ListView list = list(add(MessagesWidgetProvider.class), R.id.widget_list_view);

        assertEquals(Arrays.asList("Robin Gray", "Sam Lee"), texts(list, R.id.widget_message_title));
        assertEquals(Arrays.asList("See you at eight", "Thanks!"), texts(list, R.id.widget_message_description));
        // The row's span decides the weight: the unread thread's title is bold, the read one's plain.
        for (int i = 0; i < 2; i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.widget_message_title);
            // Takes the title's first StyleSpan; if a title had none, this would throw.
            StyleSpan span = ((Spanned) title.getText()).getSpans(0, title.length(), StyleSpan.class)[0];
            // Weight may come from the span or from the typeface, so both styles are combined
            // before testing for bold. For example, a plain span with a bold typeface still counts
            // as bold.
            int style = span.getStyle() | (title.getTypeface() == null ? 0 : title.getTypeface().getStyle());
            assertEquals(i == 0, (style & Typeface.BOLD) != 0);
        }
        // Clears the services started so far, so the next started service is the tap's.
        shadowOf(app).clearStartedServices();
        tap(list, 0);
        assertEquals(THREAD, shadowOf(app).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void notificationsWidgetDrawsStoredNotificationsAndARowOpensIt() throws Exception {
        int id = add(NotificationsWidgetProvider.class);
        ListView list = list(id, R.id.widget_list_view);

        assertEquals("Notifications", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_title_center)).getText().toString());
        // Two entries are stored, but only the notification is drawn as a row; the see-more entry
        // is not among the rows.
        assertEquals(Arrays.asList("Sam Lee commented on your photo."), texts(list, R.id.widget_notif_description));
        tap(list, 0);
        // The tap starts an activity whose "start" extra reads the notification by its id.
        assertEquals("https://m.facebook.com/notifications/read/?id=n1", shadowOf(app).getNextStartedActivity().getStringExtra("start"));
    }

    @Test
    public void dualWidgetTabsSwapItsLists() throws Exception {
        int id = add(DualWidgetProvider.class);

        // Each tab button hides the other list and leaves its own list drawn with the stored rows.
        click(id, R.id.widget_button_messages);
        assertEquals(View.GONE, shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_list_view_notifs).getVisibility());
        assertEquals(Arrays.asList("See you at eight", "Thanks!"), texts(list(id, R.id.widget_list_view_messages), R.id.widget_message_description));

        click(id, R.id.widget_button_notifs);
        assertEquals(View.GONE, shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_list_view_messages).getVisibility());
        assertEquals(Arrays.asList("Sam Lee commented on your photo."), texts(list(id, R.id.widget_list_view_notifs), R.id.widget_notif_description));
    }

    @Test
    public void refreshSyncsAndRedrawsTheListWithTheNewRows() throws Exception {
        int id = add(NotificationsWidgetProvider.class);
        // Put first on the server, so with one entry per page only this new notification is
        // fetched.
        FacebookServer.notifications.add(0, new FacebookServer.Notification("n2", "202", "Alex Kim shared a link.", "1 minute ago"));

        // Refresh books the sync, which runBookedSync then asserts is the only one booked.
        click(id, R.id.widget_button_refresh);
        // The drawn view before the sync, kept for comparison by identity.
        View before = shadowOf(widgets).getViewFor(id);
        runBookedSync();
        // Waits until an update replaces the drawn view; setAlwaysRecreateViewsDuringUpdate makes
        // each update a new view.
        waitFor(() -> shadowOf(widgets).getViewFor(id) != before);

        assertNotSame(before, shadowOf(widgets).getViewFor(id));
        assertEquals(Arrays.asList("Alex Kim shared a link."), texts(list(id, R.id.widget_list_view), R.id.widget_notif_description));
    }

    @Test
    public void presetSavedInWidgetActivityRecoloursTheWidgets() throws Exception {
        int id = add(NotificationsWidgetProvider.class);
        WidgetActivity editor = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        // Android has one widget registry; Robolectric one per context, and a receiver gets the sender's.
        AppWidgetManager seenByEditor = AppWidgetManager.getInstance(editor);
        // The widget is bound under the same id in the editor's manager, so the broadcast
        // WidgetActivity sends reaches a provider that can draw it there.
        shadowOf(seenByEditor).bindAppWidgetId(id, new ComponentName(app, NotificationsWidgetProvider.class));

        shadowOf(editor).clickMenuItem(R.id.action_presets);
        pickPreset(1);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Three seconds of main looper time pass before the final idle, so delayed work started by
        // the save has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(Looper.getMainLooper()).idle();

        View drawn = shadowOf(seenByEditor).getViewFor(id);
        // Preset 1 must colour the toolbar #4267b2 and the centre title white.
        assertEquals(Color.parseColor("#4267b2"), ((ColorDrawable) drawn.findViewById(R.id.widget_toolbar).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) drawn.findViewById(R.id.widget_title_center)).getCurrentTextColor());
    }

    @Test
    public void lockedPresetAsksForProAndKeepsTheColours() throws Exception {
        WidgetActivity editor = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        // The colour before the presets dialog, to compare with after the locked pick.
        String primary = editor.primaryColor;

        shadowOf(editor).clickMenuItem(R.id.action_presets);
        // Row 3 is a locked preset: the colour stays as it was, and the newest dialog is the
        // support development prompt.
        pickPreset(3);

        assertEquals(primary, editor.primaryColor);
        assertEquals(editor.getString(R.string.support_development_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    private static void pickPreset(int row) {
        Dialog presets = ShadowDialog.getLatestDialog();

        RecyclerView recycler = presets.findViewById(R.id.recycler_themes);
        // A 20000 pixel height lays out enough rows that findViewHolderForAdapterPosition finds
        // the row; it returns null for a row not laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 600, 20000);
        recycler.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.theme_sample_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
