/*
 * End-to-end Robolectric tests that open each screen or run the sync job against FacebookServer,
 * wait for the fetched page to be parsed, and then check the list shown, the data saved in
 * UserPrefs2 and the broadcasts sent. setUp empties FacebookServer, resets its page size and
 * forgets recorded WebViews before every test. It also plants a c_user cookie for m.facebook.com
 * that holds FacebookServer.userId. LoadedWebView records every WebView that calls loadUrl.
 * finishLoad then performs that page's request itself and reports onPageFinished to the app's
 * client, which is how tests complete the actions the app runs in hidden WebViews. waitFor pumps
 * the main looper until a condition holds, and row lays out a RecyclerView so a test can click
 * inside a bound row.
 */
package com.gartevia.studios.swipeforfacebook.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.activities.PeekActivity;
import com.gartevia.studios.swipeforfacebook.activities.PhotoActivity;
import com.gartevia.studios.swipeforfacebook.activities.VideoActivity;
import com.gartevia.studios.swipeforfacebook.data.AppSettings;
import com.gartevia.studios.swipeforfacebook.data.ContentText;
import com.gartevia.studios.swipeforfacebook.data.NavigationLinks;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.jsbridge.ComposerBridge;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.FacebookServer;

/**
 * Each job as its screen starts it: the app fetches from the stand-in server, parses, broadcasts,
 * and the screen shows the stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookFetcherTest.LoadedWebView.class)
public class FacebookFetcherTest {

    /** Keeps the WebViews that load a page, so a test can finish the load as the page would. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView in the run; setUp clears it, and tests read its
         * last entry as the WebView that loaded most recently.
         */
        static final List<WebView> loaded = new ArrayList<>();
        /**
         * Robolectric injects the WebView this shadow belongs to, so the list holds the app's own
         * views rather than shadows.
         */
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            // The superclass call runs first so ShadowWebView still records the last loaded URL,
            // which finishLoad and the assertions read back.
            super.loadUrl(url);
            loaded.add(real);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server is started and then cleared, so lists filled by an earlier test never leak
        // into this one.
        FacebookServer.start();
        FacebookServer.clear();
        // Ten is the default page size; the notifications test lowers it to 2 to force paging.
        FacebookServer.pageSize = 10;
        LoadedWebView.loaded.clear();
        // The session cookie the login WebView leaves for m.facebook.com.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=" + FacebookServer.userId);
    }

    /**
     * Polls for up to 30 s of wall time, advancing the paused main looper 50 ms per round so
     * posted callbacks run while background fetches progress; the final assertion fails with
     * "timed out" if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * setup() takes the activity through create, start and resume before the tab is selected; the
     * tests use index 1 for friends and 2 for notifications.
     */
    private static MainActivity mainOnTab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        main.tabLayout.getTabAt(tab).select();
        return main;
    }

    /**
     * Filters every broadcast the shadow application has recorded in this test, keeping their send
     * order, so get(0) is the first one sent.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    /** Loads a URL as the WebView would (its cookie and user agent), then tells its client the page finished. */
    private static void finishLoad(WebView webView) throws Exception {
        // The shadow does not fetch anything, so the URL the app asked for is read back and
        // requested here by hand.
        String url = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The cookie and user agent are copied from the app's WebView settings so the server sees
        // the same identity a real page load would send.
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        connection.setRequestProperty("User-Agent", webView.getSettings().getUserAgentString());
        // A non-200 answer fails the test before the app is told that the page finished.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // The body is read to the end so the request has completed before the app reacts to
            // onPageFinished.
            in.readAllBytes();
        }
        // The app's own WebViewClient is called directly, which stands in for the browser engine's
        // completion callback.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /**
     * A RecyclerView has no size under Robolectric until it is measured, and
     * findViewHolderForAdapterPosition returns null for rows that are not laid out; an exact
     * 1080×4000 pass binds enough rows for the positions used here.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void notificationsTabListsUnreadAndReadAndLoadsMore() throws Exception {
        // With a page size of 2 and three notifications, the first page gives two rows plus a "See
        // more" row (count 3); loading more turns that third slot into the third notification, so
        // the count stays 3.
        FacebookServer.pageSize = 2;
        FacebookServer.notifications.add(new FacebookServer.Notification("1", "200", "Ann Lee liked your photo.", "2 hrs"));
        FacebookServer.Notification read = new FacebookServer.Notification("2", "201", "Bob Stone commented on your post.", "5 hrs");
        read.unread = false;
        FacebookServer.notifications.add(read);
        FacebookServer.notifications.add(new FacebookServer.Notification("3", "202", "Cy Moss shared a link.", "Yesterday"));

        MainActivity main = mainOnTab(2);
        RecyclerView list = main.findViewById(R.id.recycler_notifications);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // The parsed list saved in UserPrefs2 is checked field by field: the text, the timestamp,
        // the author as a picture URL built from the actor id 200, and isVisible false for the
        // unread row.
        ArrayList<ContentText> shown = UserPrefs2.getNotifications(main);
        assertEquals("Ann Lee liked your photo.", shown.get(0).getText().trim());
        assertEquals("2 hrs", shown.get(0).getTimestamp());
        assertEquals("https://graph.facebook.com/200/picture", shown.get(0).getAuthor());
        assertFalse(shown.get(0).isVisible());   // row in an "aclb" block: unread
        assertTrue(shown.get(1).isVisible());
        assertEquals("See more", shown.get(2).getCaption());
        assertEquals("Ann Lee liked your photo.",
                ((TextView) row(list, 0).findViewById(R.id.notif_description)).getText().toString().trim());

        // Clicking the "See more" row asks the server for the next page.
        row(list, 2).findViewById(R.id.notif_background).performClick();
        // The count is already 3 before the click, so the wait also needs the third entry to have
        // text, which only the next page supplies.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && UserPrefs2.getNotifications(main).get(2).getText() != null);
        assertEquals("Cy Moss shared a link.", UserPrefs2.getNotifications(main).get(2).getText().trim());

        // Opening one marks that one read: the jewel bar the feed's script hands the bridge counts the other one.
        row(list, 0).findViewById(R.id.notif_background).performClick();
        // The click only records the started activity; building PeekActivity from that intent is
        // what makes its WebView load the mark-read URL.
        Robolectric.buildActivity(PeekActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        WebView page = LoadedWebView.loaded.get(LoadedWebView.loaded.size() - 1);
        assertEquals("https://m.facebook.com/notifications/read/?id=1", shadowOf(page).getLastLoadedUrl());
        finishLoad(page);
        // The ComposerBridge registered as "HTML" on the feed's WebView is fed the mJewelNav
        // markup from home.php, just as the feed's page script would hand it over.
        ViewGroup feed = main.findViewById(R.id.refresh_feed);
        for (int i = 0; i < feed.getChildCount(); i++)
            if (feed.getChildAt(i) instanceof WebView)
                ((ComposerBridge) shadowOf((WebView) feed.getChildAt(i)).getJavascriptInterface("HTML"))
                        .handleHtml(Jsoup.connect("https://m.facebook.com/home.php").get().getElementById("mJewelNav").outerHtml());
        // Runs the UI work the bridge posted, so the badge is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The badge is the second child of tab2's parent; two notifications started unread and one
        // was opened, leaving "1".
        assertEquals("1", ((TextView) ((ViewGroup) main.findViewById(R.id.tab2).getParent()).getChildAt(1)).getText().toString());
    }

    @Test
    public void notificationsPageWithoutItemsStopsTheSpinnerAndKeepsTheList() {
        // No notifications are seeded, so the fetched page has no items.
        MainActivity main = mainOnTab(2);
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_notifications);
        waitFor(() -> !broadcasts("onNotifsFetched").isEmpty());
        // The default of true means a missing "success" extra also fails this check.
        assertFalse(broadcasts("onNotifsFetched").get(0).getBooleanExtra("success", true));
        assertFalse(refresh.isRefreshing());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recycler_notifications)).getAdapter().getItemCount());
    }

    @Test
    public void notificationsAreFetchedWithTheUserAgentOfTheRemoteConfigDefaults() throws Exception {
        // The listener may run on a Volley thread while waitFor reads the list on the test thread,
        // hence a copy-on-write list.
        List<Request<?>> finished = new CopyOnWriteArrayList<>();
        RequestQueue.RequestFinishedListener<Object> listener = finished::add;
        RequestManager.getInstance(app).getRequestQueue().addRequestFinishedListener(listener);
        try {
            mainOnTab(2);
            waitFor(() -> finished.stream().anyMatch(request -> "notifications".equals(request.getTag())));
            // The tag "notifications" picks out the notifications request among everything the
            // shared queue finished.
            Request<?> sent = finished.stream().filter(request -> "notifications".equals(request.getTag())).findFirst().get();
            // What res/xml/remote_config_defaults.xml gives user_agent_notifications.
            assertEquals("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36",
                    sent.getHeaders().get("User-agent"));
        } finally {
            // RequestManager hands out one shared queue, so the listener is removed even when an
            // assertion fails, to keep it out of later tests.
            RequestManager.getInstance(app).getRequestQueue().removeRequestFinishedListener(listener);
        }
    }

    @Test
    public void friendsTabListsRequestsAndKeepsEachActionTaken() throws Exception {
        FacebookServer.friendRequests.add(new FacebookServer.Person("300", "Dana Fox", "4 mutual friends"));
        FacebookServer.friendRequests.add(new FacebookServer.Person("301", "Eli Park", "1 mutual friend"));
        // The third person has empty mutual-friends text and is the one left untouched below.
        FacebookServer.friendRequests.add(new FacebookServer.Person("302", "Fay Gold", ""));

        MainActivity main = mainOnTab(1);
        RecyclerView list = main.findViewById(R.id.recycler_friends);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        View first = row(list, 0);
        assertEquals("Dana Fox", ((TextView) first.findViewById(R.id.friend_name)).getText().toString());
        assertEquals("4 mutual friends", ((TextView) first.findViewById(R.id.friend_mutual)).getText().toString());

        // Confirm loads the confirm URL for id 300 in a hidden WebView; the row changes only after
        // finishLoad reports the page finished.
        first.findViewById(R.id.friend_confirm).performClick();
        WebView hidden = LoadedWebView.loaded.get(LoadedWebView.loaded.size() - 1);
        assertEquals("https://m.facebook.com/a/friends/confirm?id=300", shadowOf(hidden).getLastLoadedUrl());
        finishLoad(hidden);
        assertEquals("Request accepted", ((TextView) first.findViewById(R.id.friend_mutual)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.friend_confirm).getVisibility());

        // A second action, on another row, is kept beside the first.
        row(list, 1).findViewById(R.id.friend_delete).performClick();
        finishLoad(LoadedWebView.loaded.get(LoadedWebView.loaded.size() - 1));
        List<NavigationLinks> saved = UserPrefs2.getFriendRequests(main);
        assertTrue(saved.get(0).isEnabled() && saved.get(1).isEnabled() && !saved.get(2).isEnabled());

        main.tabLayout.getTabAt(1).select();   // tapping the shown tab again reloads it
        // After reloading, only the untouched request comes back from the server, so the list
        // shrinks to one row.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // getGroupsUrl holds the person's name here, as the assertion shows.
        assertEquals("Fay Gold", UserPrefs2.getFriendRequests(main).get(0).getGroupsUrl());
    }

    @Test
    public void friendsTabWithoutRequestsShowsThePagesMessage() {
        // With no requests seeded, the page's own message is what is expected to show.
        MainActivity main = mainOnTab(1);
        TextView message = main.findViewById(R.id.no_requests_text);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("No New Requests", message.getText().toString());
    }

    @Test
    public void suggestionsTabChosenLastTimeListsThemAndRemovingOneDropsItsRow() throws Exception {
        FacebookServer.suggestions.add(new FacebookServer.Person("400", "Fay Gold", "2 mutual friends"));
        FacebookServer.suggestions.add(new FacebookServer.Person("401", "Gus Hill", ""));
        FacebookServer.friendRequests.add(new FacebookServer.Person("300", "Dana Fox", ""));
        // The preference is set before MainActivity is built, so the friends tab opens on
        // suggestions and the seeded friend request is not listed.
        Preferences.setShowSuggestionsInFriendsTab(app, true);

        MainActivity main = mainOnTab(1);
        RecyclerView list = main.findViewById(R.id.recycler_friends);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Fay Gold", ((TextView) row(list, 0).findViewById(R.id.friend_name)).getText().toString());

        // Row 1 is id 401, so delete loads that id's xout URL.
        row(list, 1).findViewById(R.id.friend_delete).performClick();
        WebView hidden = LoadedWebView.loaded.get(LoadedWebView.loaded.size() - 1);
        assertEquals("https://m.facebook.com/friends/xout?id=401", shadowOf(hidden).getLastLoadedUrl());
        finishLoad(hidden);
        // After the load finishes, the row is dropped from the adapter and from the server, the
        // saved suggestions keep only the first entry, and no friend requests are saved.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, FacebookServer.suggestions.size());
        assertEquals("Fay Gold", UserPrefs2.getFriendSuggestions(main).get(0).getGroupsUrl());
        assertTrue(UserPrefs2.getFriendRequests(main).isEmpty());
    }

    @Test
    public void photoPageThatFailsToLoadLeavesTheInfoEmpty() {
        List<Object> finished = new CopyOnWriteArrayList<>();
        RequestQueue.RequestFinishedListener<Object> listener = request -> finished.add(request.getTag());
        RequestManager.getInstance(app).getRequestQueue().addRequestFinishedListener(listener);
        try {
            // No photo is seeded on the server for this page URL, so the "photoItem" request
            // finishes without data.
            Intent open = new Intent(app, PhotoActivity.class)
                    .putExtra("imageUrl", "https://scontent.facebook.com/1009.jpg")
                    .putExtra("pageUrl", "https://m.facebook.com/photo.php?fbid=1009");
            PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
            // The finished listener fires on failure as well as success; the extra idle then runs
            // anything the app posted in reply before the checks.
            waitFor(() -> finished.contains("photoItem"));
            shadowOf(Looper.getMainLooper()).idle();
            // The failure sends no "onPhotoFetched" broadcast, leaves the profile text empty and
            // keeps the screen open.
            assertTrue(broadcasts("onPhotoFetched").isEmpty());
            assertEquals("", ((TextView) photo.findViewById(R.id.profile)).getText().toString());
            assertFalse(photo.isFinishing());
        } finally {
            RequestManager.getInstance(app).getRequestQueue().removeRequestFinishedListener(listener);
        }
    }

    @Test
    public void liveVideoWithoutAStreamOpensThePageInstead() {
        // No live stream is seeded for video 778, so the fetch finds none.
        Intent open = new Intent(app, VideoActivity.class).putExtra("pageUrl", "https://m.facebook.com/video.php?v=778");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, open).setup().get();
        waitFor(video::isFinishing);
        // The extra holds the four-letter string "null", not a missing value.
        assertEquals("null", broadcasts("onVideoFetched").get(0).getStringExtra("liveURL"));
        // With no stream, the screen finishes and starts PeekActivity on the same page URL
        // instead.
        Intent next = shadowOf(video).getNextStartedActivity();
        assertEquals(PeekActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://m.facebook.com/video.php?v=778", next.getStringExtra("url"));
    }

    @Test
    public void syncJobSavesTheMessageThreads() {
        FacebookServer.threads.add(new FacebookServer.Thread("600", "Hal Ito", "See you at 8", "10:41"));
        // The second thread is marked read, so the saved flags of the two threads differ.
        FacebookServer.Thread seen = new FacebookServer.Thread("601", "Ivy Cho", "Thanks!", "Mon");
        seen.unread = false;
        FacebookServer.threads.add(seen);
        Preferences.setLoggedIn(app, true);

        // Booking the sync puts one request under the "SyncJob" tag; JobProxy.Common then runs it
        // here directly instead of waiting for the platform scheduler.
        Helpers.startWidgetSync(app);
        JobRequest request = JobManager.instance().getAllJobRequestsForTag("SyncJob").iterator().next();
        JobProxy.Common platform = new JobProxy.Common(app, new JobCat("test"), request.getJobId());
        platform.executeJobRequest(platform.getPendingRequest(true, false), null);
        waitFor(() -> UserPrefs2.getMessages(app).size() == 2);

        // The saved AppSettings fields are reused for thread data: account name is the sender,
        // session token the snippet, lang the time, isLoggedIn the read flag and base URL the
        // thread's read link.
        AppSettings first = UserPrefs2.getMessages(app).get(0);
        assertEquals("Hal Ito", first.getAccountName());
        assertEquals("See you at 8", first.getSessionToken());
        assertEquals("10:41", first.getLang());
        assertFalse(first.isLoggedIn());   // unread
        assertTrue(UserPrefs2.getMessages(app).get(1).isLoggedIn());
        assertEquals("https://m.facebook.com/messages/read/?tid=600", first.getBaseUrl());
    }
}
