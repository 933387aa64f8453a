/*
 * Drives MessengerActivity under Robolectric by calling its "MSG" JavaScript bridge directly with
 * hand-built thread-list HTML, as the page's script would, and then reads the rows the
 * RecyclerView binds. The first test walks the chats, requests and hidden tabs. For each tab it
 * checks the title and the rows, and switching to requests must evaluate a script that calls the
 * matching bridge handler. The second test checks where a tapped row navigates. The fields
 * messenger and list must be set at the start of each test, before row() or title() is used.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartevia.studios.swipeforfacebook.jsbridge.MessageListBridge;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebookpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The built-in messenger list, fed by the messenger page through its "MSG" bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerActivityTest {

    /** One row of the thread list the way www.facebook.com/messages renders it. */
    private static String thread(String id, String name, String snippet, String time) {
        // The href carries the thread id, which later becomes the opened URL (id "200" gives
        // /messages/t/200/), and the image link keeps its query entity-escaped as in page markup.
        // The name sits in two nested spans, and the snippet and time are sibling spans.
        return "<div data-testid=\"mwthreadlist-item\"><a href=\"/messages/t/" + id + "/\">"
                + "<svg><image xlink:href=\"https://scontent.xx.fbcdn.net/v/" + id + ".jpg?a=1&amp;b=2\"></image></svg>"
                + "<div><span><span>" + name + "</span></span></div>"
                + "<span><div><span>" + snippet + "</span><span>" + time + "</span></div></span></a></div>";
    }

    private static String threadList(String... rows) {
        // Rows are joined with no separator inside the container pagelet, so passing no rows
        // yields an empty container.
        return "<body><div data-pagelet=\"MWJewelThreadListContainer\">" + String.join("", rows) + "</div></body>";
    }

    private MessengerActivity messenger;
    private RecyclerView list;

    /**
     * Idles the main looper first so list updates posted from the bridge call are applied. It then
     * measures and lays out at a fixed 1080x1920 so the layout manager attaches child views.
     * findViewByPosition returns null for a position that was not laid out.
     */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String title() {
        return ((TextView) messenger.findViewById(R.id.messenger_title)).getText().toString();
    }

    @Test
    public void listsChatsRequestsAndHiddenFromThePage() {
        messenger = Robolectric.buildActivity(MessengerActivity.class).setup().get();
        list = messenger.findViewById(R.id.recycler_messages);
        // The bridge object is fetched by the name the activity registered on its WebView, so
        // calling its handlers here takes the place of the page's script.
        MessageListBridge page = (MessageListBridge) shadowOf(messenger.webView).getJavascriptInterface("MSG");

        page.handleMessageChats(threadList(thread("200", "Ann Lee", "See you soon", "3h"), thread("300", "Bo Ray", "Thanks!", "Mon")));
        View first = row(0);
        assertEquals("Ann Lee", text(first, R.id.message_title));
        assertEquals("See you soon", text(first, R.id.message_description));
        assertEquals("3h", text(first, R.id.message_timestamp));
        assertEquals("Bo Ray", text(row(1), R.id.message_title));
        // The item count is one more than the threads passed in: 2 threads give 3 here, and 1
        // request gives 2 below.
        assertEquals(3, list.getAdapter().getItemCount());

        messenger.findViewById(R.id.messenger_requests).performClick();
        assertEquals("Message requests", title());
        // Switching to requests makes the activity evaluate script that calls back
        // window.MSG.handleMessageRequests. The test then makes that call itself with the page's
        // answer.
        assertTrue(shadowOf(messenger.webView).getLastEvaluatedJavascript().contains("window.MSG.handleMessageRequests("));
        page.handleMessageRequests(threadList(thread("400", "Cy Dee", "Hello there", "2d")));
        assertEquals("Cy Dee", text(row(0), R.id.message_title));
        assertEquals(2, list.getAdapter().getItemCount());

        messenger.findViewById(R.id.messenger_hidden).performClick();
        assertEquals("Hidden chats", title());
        page.handleMessageHidden(threadList(thread("500", "Di Eve", "Old news", "2019")));
        assertEquals("Di Eve", text(row(0), R.id.message_title));

        // Returning to chats shows the earlier list with no new handleMessageChats call, so the
        // activity keeps each tab's threads.
        messenger.findViewById(R.id.messenger_chats).performClick();
        assertEquals("Chats", title());
        assertEquals("Ann Lee", text(row(0), R.id.message_title));
    }

    @Test
    public void tappedThreadOpensInChosenMessagingClient() {
        messenger = Robolectric.buildActivity(MessengerActivity.class).setup().get();
        list = messenger.findViewById(R.id.recycler_messages);
        MessageListBridge page = (MessageListBridge) shadowOf(messenger.webView).getJavascriptInterface("MSG");
        page.handleMessageChats(threadList(thread("200", "Ann Lee", "See you soon", "3h")));

        // With default preferences, a tap opens WebViewActivity with an m.facebook.com URL built
        // from the thread id and with the row's name as its title.
        row(0).findViewById(R.id.message_background).performClick();
        Intent web = shadowOf(messenger).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://m.facebook.com/messages/t/200/", web.getStringExtra("url"));
        assertEquals("Ann Lee", web.getStringExtra("title"));

        // With the Messenger app installed the thread opens in it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.facebook.orca");
        // Client setting 3 together with the installed package makes the tap start an intent whose
        // data is the messenger.com URL for the same id, with no trailing slash. Only that data is
        // checked.
        Preferences.setUserMessagingClient(messenger, 3);
        row(0).findViewById(R.id.message_background).performClick();
        assertEquals(Uri.parse("https://www.messenger.com/t/200"), shadowOf(messenger).getNextStartedActivity().getData());
    }
}
