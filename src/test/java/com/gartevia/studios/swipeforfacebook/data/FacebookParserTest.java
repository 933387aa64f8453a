/*
 * Feeds the friend-request parser a minimal friends-center page and checks how it resolves each
 * action button's optimistic_uri. An absolute uri keeps its scheme and host, a relative one gains
 * the mobile host, and the escaped slashes and &amp; come out plain.
 */
package com.gartevia.studios.swipeforfacebook.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FacebookParserTest {

    /**
     * The data-store attribute holds JSON with its quotes written as &quot;. The uri is passed in
     * with its slashes already escaped as \/.
     */
    private static String button(String action, String uri) {
        return "<button data-store=\"{&quot;optimistic_uri&quot;:&quot;" + uri + "&quot;,&quot;x&quot;:1}\">" + action + "</button>";
    }

    @Test
    public void friendActionUrlsKeepTheirSchemeAndRelativeOnesGetTheMobileHost() {
        Context context = RuntimeEnvironment.getApplication();
        String html = "<div id=\"friends_center_main\"><div data-store=\"{&quot;userid&quot;:7}\"><h3><a href=\"/p\">Kim</a></h3>"
                + button("confirm", "https:\\/\\/m.facebook.com\\/a\\/friends\\/confirm?id=7&amp;ref=x")
                + button("reject", "\\/a\\/friends\\/reject?id=7") + "</div></div>";

        ArrayList<NavigationLinks> requests = FacebookParser.parseFriendRequests(context, Jsoup.parse(html));

        // The confirm action is expected in the home-url slot of the returned NavigationLinks, and
        // the reject action in its notifications slot.
        assertEquals("https://m.facebook.com/a/friends/confirm?id=7&ref=x", requests.get(0).getHomeUrl());
        assertEquals("https://m.facebook.com/a/friends/reject?id=7", requests.get(0).getNotificationsUrl());
    }
}
