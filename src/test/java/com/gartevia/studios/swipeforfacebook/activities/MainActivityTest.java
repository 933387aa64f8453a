/*
 * Tests MainActivity end to end under Robolectric against FacebookServer; each test fills the
 * server's lists (people, friend requests, notifications) before starting the screen. setUp starts
 * and clears the server and resets MyApplication.currentIndex, so tests do not see one another's
 * static state. Helpers start the activity directly or through MainLauncher, advance the main
 * looper in fixed steps, and find WebViews and texts by walking view trees. waitFor polls until
 * network answers reach the screen.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.launchers.MainLauncher;
import com.gartevia.studios.swipeforfacebook.util.ActivityHelper;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.FacebookServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        FacebookServer.start();
        FacebookServer.clear();
        // The page-depth counter is static and survives between tests, so it is reset to 0 here;
        // the depth test counts from this value.
        MyApplication.currentIndex = 0;
    }

    @Test
    public void splashLoginOpensMainWithFourTabs() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        // Built with the launcher intent, then given 3 seconds of looper time so the splash's
        // delayed work runs before the login button is pressed.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        idle(3000);
        splash.findViewById(R.id.splash_login).performClick();
        idle(100);

        // The login click starts MainActivity, and that very intent, with any extras the splash
        // added, is used to build it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Four tabs: feed, friends, notifications and more, at indices 0 to 3, as the tab test
        // below shows.
        assertEquals(4, main.tabLayout.getTabCount());
        assertEquals(View.VISIBLE, main.tabsHolder.getVisibility());
        assertEquals(main.getString(R.string.main_title_feed), main.getActionBarTitle());

        // Signed in, then the session ends: the feed reaches the login page, and home again after signing in.
        WebView feed = findWebView(main.viewPager);
        // Simulates a signed-in home page, then the login page, then home again. Only the final
        // state is asserted: tabs visible and the feed title back.
        for (String page : new String[]{"home.php", "login/", "home.php"})
            shadowOf(feed).getWebViewClient().onPageFinished(feed, "https://m.facebook.com/" + page);
        assertEquals(View.VISIBLE, main.tabsHolder.getVisibility());
        assertEquals(main.getString(R.string.main_title_feed), main.getActionBarTitle());
    }

    @Test
    public void eachTabLoadsItsPage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Data is added before startMain so that the first requests of the friends and
        // notifications tabs already return it.
        FacebookServer.friendRequests.add(new FacebookServer.Person("200", "Ann Lee", "3 mutual friends"));
        FacebookServer.notifications.add(new FacebookServer.Notification("1", "200", "Ann Lee commented on your post", "2 hours ago"));
        MainActivity main = startMain();

        main.tabLayout.getTabAt(1).select();
        // Index 1 is the friends tab; its list has to show the requester's name from the server.
        waitFor(() -> shows(main.findViewById(R.id.recycler_friends), "Ann Lee"));
        assertEquals(main.getString(R.string.main_title_friends), main.getActionBarTitle());

        main.tabLayout.getTabAt(2).select();
        waitFor(() -> shows(main.findViewById(R.id.recycler_notifications), "Ann Lee commented on your post"));
        assertEquals(main.getString(R.string.main_title_notifications), main.getActionBarTitle());

        main.tabLayout.getTabAt(3).select();
        // The more tab shows the server's userName as the profile name.
        waitFor(() -> shows(main.findViewById(R.id.profile_name), FacebookServer.userName));
        assertEquals(main.getString(R.string.main_title_more), main.getActionBarTitle());

        // Tapping the feed tab while it is shown reloads the feed page.
        main.tabLayout.getTabAt(0).select();
        // The second select on the already selected feed tab is the reselect that reloads it,
        // checked through the WebView's last loaded URL.
        main.tabLayout.getTabAt(0).select();
        assertEquals(main.getString(R.string.main_title_feed), main.getActionBarTitle());
        assertEquals("https://m.facebook.com/home.php?sk=h_nor", shadowOf(findWebView(main.viewPager)).getLastLoadedUrl());
    }

    @Test
    public void searchCardFetchesResultsAndOpensTheTappedOne() {
        FacebookServer.people.add(new FacebookServer.Person("300", "Bob Stone", "Lives in Springfield"));
        FacebookServer.people.add(new FacebookServer.Person("301", "Carol King", "Works at Acme"));
        MainActivity main = startMain();
        // The feed page finishing on the home page shows the signed-in screen with its search button.
        WebView feed = findWebView(main.viewPager);
        shadowOf(feed).getWebViewClient().onPageFinished(feed, "https://m.facebook.com/home.php?sk=h_nor");

        // The search button is the toolbar's navigation button; pressing it and idling 500 ms
        // shows the search card.
        navigationButton(main).performClick();
        idle(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_card).getVisibility());

        // setQuery with submit false still fetches results, so the search runs as the text
        // changes. "bob" matches only the first of the two people, so the second result slot stays
        // GONE.
        main.searchView.setQuery("bob", false);
        waitFor(() -> main.findViewById(R.id.search_item0).getVisibility() == View.VISIBLE);
        assertEquals("Bob Stone", ((TextView) main.findViewById(R.id.search_title0)).getText().toString());
        assertEquals("Lives in Springfield", ((TextView) main.findViewById(R.id.search_description0)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.search_item1).getVisibility());

        // Tapping the first result opens PeekActivity on the profile page of the matched person's
        // id, 300.
        main.findViewById(R.id.search_item0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PeekActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://m.facebook.com/profile.php?id=300", opened.getStringExtra("url"));

        // The pages filter finds only pages.
        FacebookServer.Person bakery = new FacebookServer.Person("302", "Bob's Bakery", "Bakery");
        // Marking this person as a page and then checking the pages filter leaves only the page as
        // a result, in slot 0, with slot 1 gone.
        bakery.kind = "pages";
        FacebookServer.people.add(bakery);
        main.findViewById(R.id.filter_pages_check).performClick();
        waitFor(() -> "Bob's Bakery".contentEquals(((TextView) main.findViewById(R.id.search_title0)).getText()));
        assertEquals(View.GONE, main.findViewById(R.id.search_item1).getVisibility());
    }

    @Test
    public void sharesFromOtherAppsReachTheirScreens() {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this https://example.com/a?b=1 today");
        // Shared text has its address pulled out of the surrounding words and passed,
        // percent-encoded, as the u parameter of the sharer page that the popup WebView loads.
        startFromLauncher(text);
        assertEquals("https://www.facebook.com/sharer.php?u=https%3A%2F%2Fexample.com%2Fa%3Fb%3D1",
                shadowOf(popupWebView()).getLastLoadedUrl());

        // A shared photo goes to the composer, whose file chooser then gets it.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // A single shared image opens the composer page, and the composer's file chooser hands
        // back exactly that URI.
        startFromLauncher(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo));
        WebView composer = popupWebView();
        assertTrue(shadowOf(composer).getLastLoadedUrl().contains("composer_photo"));
        // The one-slot array lets the lambda store each result, since a captured local must be
        // effectively final; each chooser call replaces chosen[0].
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = files -> chosen[0] = files;
        shadowOf(composer).getWebChromeClient().onShowFileChooser(composer, callback, null);
        assertEquals(photo, chosen[0][0]);

        // Of several shared photos the composer takes the first three.
        ArrayList<Uri> photos = new ArrayList<>();
        for (int i = 0; i < 4; i++) photos.add(Uri.parse("content://media/external/images/media/" + i));
        startFromLauncher(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos));
        composer = popupWebView();
        shadowOf(composer).getWebChromeClient().onShowFileChooser(composer, callback, null);
        // Four URIs were shared and three reach the chooser.
        assertEquals(3, chosen[0].length);
    }

    @Test
    public void notificationTapsReachTheirScreens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The controller is kept so that later intents go to this same activity through newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle(500);

        // The notifications intent switches the existing pager to index 2 and its title.
        controller.newIntent(ActivityHelper.createNotificationsIntent(main));
        idle(100);
        assertEquals(2, main.viewPager.getCurrentItem());
        assertEquals(main.getString(R.string.main_title_notifications), main.getActionBarTitle());

        // ALL_MESSAGES_ACTION does not switch tabs; it starts MessengerActivity.
        Intent messages = new Intent(main, MainActivity.class).setAction("ALL_MESSAGES_ACTION")
                .putExtra("start", "https://m.facebook.com/messages");
        controller.newIntent(messages);
        assertEquals(MessengerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        String story = "https://m.facebook.com/story.php?story_fbid=5&id=200";
        // An intent with only a start URL opens that URL in PeekActivity, and MainActivity stays
        // open beneath it.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("start", story));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PeekActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(story, opened.getStringExtra("url"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void pageDepthCountsPagesOpenedFromPagesAndNeverGoesBelowZero() {
        MainActivity main = startMain();
        // A page opened from MainActivity leaves the depth at 0; only a page opened from a page
        // raises it, to 1.
        main.openPeek("https://m.facebook.com/groups/1", "");
        assertEquals(0, MyApplication.getCurrentIndex());

        Intent pageIntent = shadowOf(main).getNextStartedActivity();
        ActivityController<PeekActivity> page = Robolectric.buildActivity(PeekActivity.class, pageIntent).setup();
        page.get().openPeek("https://m.facebook.com/groups/2", "");
        assertEquals(1, MyApplication.getCurrentIndex());

        ActivityController<PeekActivity> second = Robolectric.buildActivity(PeekActivity.class, shadowOf(page.get()).getNextStartedActivity()).setup();
        second.get().finish();
        second.pause().stop().destroy();
        // Destroying the second page brings the depth back to 0, and destroying the first leaves
        // it at 0 rather than -1.
        assertEquals(0, MyApplication.getCurrentIndex());
        page.get().finish();
        page.pause().stop().destroy();
        assertEquals(0, MyApplication.getCurrentIndex());
    }

    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        return main;
    }

    /**
     * Delivers the intent as Android does: to MainLauncher, which hands it on to MainActivity.
     */
    private static MainActivity startFromLauncher(Intent intent) {
        // Routes the intent to MainLauncher. create() is enough, because the forwarded intent is
        // already recorded as started once onCreate has run.
        intent.setClassName(RuntimeEnvironment.getApplication(), MainLauncher.class.getName());
        MainLauncher launcher = Robolectric.buildActivity(MainLauncher.class, intent).create().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle(500);
        return main;
    }

    private static WebView popupWebView() {
        // The popup is the latest dialog shown, and its WebView is found by walking its decor
        // view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return findWebView(dialog.getWindow().getDecorView());
    }

    private static View navigationButton(MainActivity main) {
        for (int i = 0; i < main.toolbar.getChildCount(); i++) {
            View child = main.toolbar.getChildAt(i);
            // The navigation button is recognised by sharing the toolbar's navigation icon
            // drawable; if no child matches, the test fails with the message below.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == main.toolbar.getNavigationIcon())
                return child;
        }
        throw new AssertionError("no search button in the toolbar");
    }

    private static boolean shows(View view, String text) {
        // A RecyclerView is laid out at 1080×1920 before its children are searched, so only rows
        // within that height are created and can match.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
        }
        // contentEquals compares the characters of the view's CharSequence, so styled text matches
        // its plain content.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static WebView findWebView(View view) {
        // Returns the first WebView found depth-first, or null when the tree has none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Volley answers on the main looper: idle it until the screen shows the result. */
    private static void waitFor(BooleanSupplier shown) {
        // A real-time deadline of 10 seconds, while each round advances 50 ms of looper time; an
        // answer that never arrives fails with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!shown.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle(50);
        }
    }
}
