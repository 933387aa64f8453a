/*
 * Converts HTML from the Facebook mobile site, parsed with Jsoup, into the app's model objects:
 * message threads, group chats, category labels, friend requests and suggestions, notifications,
 * photo and video pages, a profile header and search results. Each public parse method selects
 * elements with CSS selectors and fills one new model object per matching element through its
 * setters. Most methods then save the list through UserPrefs2 and refresh widgets through
 * ActivityHelper. Each value goes through a fixed setter (the thread snippet through
 * setSessionToken, the avatar URL through setUserId), and getAccountNameForUrl reads those saved
 * lists back through the same getters. The private helpers toAbsoluteUrl, decodeUrlEscapes and
 * unescape normalize the strings pulled out of the markup.
 */
package com.gartevia.studios.swipeforfacebook.data;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.util.ActivityHelper;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Every method is static and keeps no fields, so any state shared between calls lives only in what
 * UserPrefs2 saves and returns.
 */
public class FacebookParser
{
    /**
     * Parses a raw HTML string of the thread list and saves the rows only when at least one was
     * found. A page without an element with id "threadlist_rows" makes getElementById return null,
     * and the following select throws a NullPointerException to the caller.
     */
    public static void parseAndSaveThreads(Context appContext, String html)
    {
        Document tempDoc = Jsoup.parse(html);

        Element tempDocElement = tempDoc.getElementById("threadlist_rows");

        // Jsoup's Elements extends ArrayList<Element>, which is why the selection can be held in
        // an ArrayList. "[id*=...]" matches any id containing the text, so "threadlist_row_17" and
        // similar ids all match.
        ArrayList<Element> threads = tempDocElement.select("[id*=\"threadlist_row_\"]");

        // The code point is above 0xFFFF, so Character.toChars returns a surrogate pair of two
        // chars and the string has length 2.
        String thumbsUp = new String(Character.toChars(128077));

        ArrayList<AppSettings> tempSettings = new ArrayList<>();

        for(Element e : threads)
        {
            AppSettings tempSetting = new AppSettings();

            // first() returns null when a row has no header h3, so text() then throws and the
            // whole parse stops with no save.
            tempSetting.setAccountName(e.select("header").select("h3").first().text());

            // A like is shown by an emoji image (an i whose style names both emoji.php and
            // f0000.png) or by an img whose alt contains "like". text() skips images, so when
            // either is present the character is appended to keep the snippet from losing it.
            if(e.select("header span.snippet i[style*=\"emoji.php\"][style*=\"f0000.png\"]").isEmpty() && e.select("header span.snippet img[alt*=\"like\"]").isEmpty())
            {
                tempSetting.setSessionToken(e.select("header").select("span.snippet").first().text());
            }
            else
            {
                tempSetting.setSessionToken(e.select("header").select("span.snippet").first().text() + thumbsUp);
            }

            // The first span.time anywhere in the row is taken, and its display text is stored
            // through setLang.
            tempSetting.setLang(e.select("span.time").first().text());

            // Rows with the "aclb" class (unread) are marked false and all others true.
            if(e.className().contains("aclb"))
                tempSetting.setLoggedIn(false);
            else
                tempSetting.setLoggedIn(true);

            tempSetting.setBaseUrl("https://m.facebook.com" + e.select("a").first().attr("href"));
            // The thread id is derived from the URL just built together with the signed-in user
            // id. getAccountNameForUrl later matches it through getUserAgent, so the base URL must
            // be set first.
            tempSetting.setUserAgent(UrlRouter.extractThreadId(tempSetting.getBaseUrl(), UserPrefs2.getUserId(appContext)));

            // The first i in the row carries the avatar as an inline style, and extractImageUrl
            // pulls the image URL out of that style text.
            String tempMul = e.select("i").first().attr("style");
            tempMul = UrlRouter.extractImageUrl(tempMul);

            // Every backslash is removed from the extracted URL before it is stored as the avatar.
            if(tempMul.contains("\\"))
                tempMul = tempMul.replace("\\", "");

            tempSetting.setUserId(tempMul);

            tempSettings.add(tempSetting);
        }

        // Skipping the save on an empty result keeps the previously saved message list instead of
        // overwriting it with nothing. The widget updates run after the save.
        if(!tempSettings.isEmpty())
        {
            UserPrefs2.setMessages(appContext, tempSettings);

            ActivityHelper.updateMessagesWidget(appContext);
            ActivityHelper.updateDualWidget(appContext);
        }
    }

    /**
     * Same row parsing as parseAndSaveThreads, but it works on an already parsed Document, always
     * saves (even an empty list) and returns the list.
     */
    public static ArrayList<AppSettings> parseThreadList(Context appContext, Document doc)
    {
        // Jsoup keeps everything inside an HTML comment as one comment node, so markup wrapped in
        // comments is invisible to selectors. Deleting the delimiters and parsing again turns it
        // into real elements. Only the exact forms "<!-- " and " -->", with their spaces, are
        // removed.
        Document tempDoc = Jsoup.parse(doc.html().replace("<!-- ", "").replace(" -->", ""));

        Element tempDocElement = tempDoc.getElementById("threadlist_rows");

        ArrayList<Element> threads = tempDocElement.select("[id*=\"threadlist_row_\"]");

        String thumbsUp = new String(Character.toChars(128077));

        ArrayList<AppSettings> tempSettings = new ArrayList<>();

        for(Element e : threads)
        {
            AppSettings tempSetting = new AppSettings();

            tempSetting.setAccountName(e.select("header").select("h3").first().text());

            if(e.select("header span.snippet i[style*=\"emoji.php\"][style*=\"f0000.png\"]").isEmpty() && e.select("header span.snippet img[alt*=\"like\"]").isEmpty())
            {
                tempSetting.setSessionToken(e.select("header").select("span.snippet").first().text());
            }
            else
            {
                tempSetting.setSessionToken(e.select("header").select("span.snippet").first().text() + thumbsUp);
            }

            tempSetting.setLang(e.select("span.time").first().text());

            if(e.className().contains("aclb"))
                tempSetting.setLoggedIn(false);
            else
                tempSetting.setLoggedIn(true);

            tempSetting.setBaseUrl("https://m.facebook.com" + e.select("a").first().attr("href"));
            tempSetting.setUserAgent(UrlRouter.extractThreadId(tempSetting.getBaseUrl(), UserPrefs2.getUserId(appContext)));

            String tempMul = e.select("i").first().attr("style");
            tempMul = UrlRouter.extractImageUrl(tempMul);

            if(tempMul.contains("\\"))
                tempMul = tempMul.replace("\\", "");

            tempSetting.setUserId(tempMul);

            tempSettings.add(tempSetting);
        }

        // The save is unconditional here, so an empty page replaces the saved message list with an
        // empty one.
        UserPrefs2.setMessages(appContext, tempSettings);

        ActivityHelper.updateMessagesWidget(appContext);
        ActivityHelper.updateDualWidget(appContext);

        return tempSettings;
    }

    /**
     * Each "table.bo" is one group conversation. Its h3 elements are read by position: index 0 as
     * the name, 1 as the snippet and 2 as the time. A table with fewer than three h3 elements
     * throws IndexOutOfBoundsException out of the method.
     */
    public static ArrayList<AppSettings> parseGroupList(Context appContext, Document doc)
    {
        ArrayList<Element> groups = doc.select("table.bo");

        String thumbsUp = new String(Character.toChars(128077));

        ArrayList<AppSettings> tempSettings = new ArrayList<>();

        for(Element e : groups)
        {
            AppSettings tempSetting = new AppSettings();

            tempSetting.setAccountName(e.select("h3").first().text());

            // The like check covers every h3 in the table, the name included, but the suffix is
            // added only to the snippet (the second h3).
            if(e.select("h3 i[style*=\"emoji.php\"][style*=\"f0000.png\"]").isEmpty() && e.select("h3 img[alt*=\"like\"]").isEmpty())
            {
                tempSetting.setSessionToken(e.select("h3").get(1).text());
            }
            else
            {
                tempSetting.setSessionToken(e.select("h3").get(1).text() + thumbsUp);
            }

            tempSetting.setLang(e.select("h3").get(2).text());

            // The avatar starts as null and is only replaced below when the URL and the stored
            // user id allow one to be found.
            tempSetting.setUserId(null);

            // contains tests the whole class attribute as one string, so any class holding the
            // letter f counts. Examples: "bo f" gives true, "bo cf" gives false (it contains
            // "cf"), and "bo" gives false.
            tempSetting.setLoggedIn(e.className().contains("f") && !e.className().contains("cf"));

            // This gives the same value as the line above, since (contains "cf" or not contains
            // "f") is the negation of (contains "f" and not contains "cf").
            if(e.className().contains("cf") || !e.className().contains("f"))
                tempSetting.setLoggedIn(false);
            else
                tempSetting.setLoggedIn(true);

            // Unlike the thread list, the group href is stored as found, without adding the host.
            String tempUrl = e.select("a").first().attr("href");
            tempSetting.setBaseUrl(tempUrl);
            tempSetting.setUserAgent(UrlRouter.extractThreadId(tempSetting.getBaseUrl(), UserPrefs2.getUserId(appContext)));

            String facebookId = UserPrefs2.getUserId(appContext);

            // The avatar is resolved only when both the link and the saved user id are non-empty.
            // Otherwise the null set above stays.
            if (tempUrl != null && !tempUrl.isEmpty() && facebookId != null && !facebookId.isEmpty()) {
                // A link containing "id.g." gets the literal marker "group" in place of a picture
                // URL.
                if(tempUrl.contains("id.g.")) {
                    tempSetting.setUserId("group");
                } else {
                    String profilePictureUrl = UrlRouter.profilePictureUrl(tempUrl, facebookId);

                    // An empty result from profilePictureUrl leaves the avatar as null.
                    if (!profilePictureUrl.isEmpty())
                    {
                        tempSetting.setUserId(profilePictureUrl);
                    }
                }
            }

            tempSettings.add(tempSetting);
        }

        // Groups are saved through the same setMessages call as threads, so whichever of
        // parseThreadList and parseGroupList runs last decides the saved list.
        UserPrefs2.setMessages(appContext, tempSettings);

        ActivityHelper.updateMessagesWidget(appContext);
        ActivityHelper.updateDualWidget(appContext);

        return tempSettings;
    }

    /**
     * Finds the avatar (getUserId) of the saved thread whose thread id matches a URL. It searches
     * the message, group, pinned and archived lists in that order. Returns null for an empty URL,
     * for the bare messages page, or when nothing matches.
     */
    public static String getAccountNameForUrl(Context appContext, String url)
    {
        String accountName = null;

        if(url != null && !url.isEmpty())
        {
            // Only a URL that ends exactly with "facebook.com/messages" is excluded. A trailing
            // slash or query string goes on to the search.
            if(url.endsWith("facebook.com/messages"))
                return null;

            // Each call reads all four saved lists anew and concatenates them, so the order of the
            // addAll calls sets which entry comes last.
            ArrayList<AppSettings> savedThreads = new ArrayList<>();
            savedThreads.addAll(UserPrefs2.getMessages(appContext));
            savedThreads.addAll(UserPrefs2.getMessageChats(appContext));
            savedThreads.addAll(UserPrefs2.getMessageRequests(appContext));
            savedThreads.addAll(UserPrefs2.getHiddenMessages(appContext));

            if(savedThreads.isEmpty())
                return null;

            if(url.contains("&"))
                url = url.substring(0, url.indexOf("&"));

            // The last matching entry wins
            for(AppSettings savedThread : savedThreads)
            {
                String threadId = savedThread.getUserAgent(appContext);

                // Containment is tested both ways, so a stored id that is only part of the URL
                // matches, and so does a URL that is only part of the id. An entry whose thread id
                // is the empty string matches every URL.
                if(threadId != null && (threadId.contains(url) || url.contains(threadId)))
                    accountName = savedThread.getUserId();
            }
        }

        return accountName;
    }

    /**
     * Builds one LabelHolder per li, sorts them by label and saves the sorted list through
     * setGroups. An li without an anchor makes first() null and throws out of the method.
     */
    public static ArrayList<LabelHolder> parseCategories(Context appContext, Element e)
    {
        ArrayList<Element> listItems = e.select("li");

        ArrayList<LabelHolder> tempItems = new ArrayList<>();

        for(Element sectionTitle : listItems)
        {
            LabelHolder tempItem = new LabelHolder();
            // The label is the anchor text, and the anchor href is passed to onClear.
            tempItem.setLabel(sectionTitle.select("a").first().text());
            tempItem.onClear(sectionTitle.select("a").first().attr("href"));

            Element tempSpan = sectionTitle.select("span").first();

            // The count or extra text from a span is optional, so onUpdate is only called when the
            // li has one.
            if(tempSpan != null)
                tempItem.onUpdate(tempSpan.text());

            tempItems.add(tempItem);
        }

        Collections.sort(tempItems, new Comparator<LabelHolder>() {
            @Override
            public int compare(LabelHolder string1, LabelHolder string2) {
                // Labels are lower-cased (in the default locale) before comparing, so "apple"
                // sorts before "Banana". Plain compareTo would put "Banana" first, since uppercase
                // letters sort before lowercase ones.
                return string1.getLabel().toLowerCase().compareTo(string2.getLabel().toLowerCase());
            }
        });

        UserPrefs2.setGroups(appContext, tempItems);

        return tempItems;
    }

    /**
     * Turns each friend-request block (a div whose data-store mentions "userid") into a
     * NavigationLinks. Each field has its own try/catch, so one missing piece logs the block's
     * HTML and keeps a default instead of dropping the entry. It always saves the list and then
     * updates the "no requests" title.
     */
    public static ArrayList<NavigationLinks> parseFriendRequests(Context appContext, Element e)
    {
        ArrayList<Element> friendRequests = e.select("div[data-store*='userid']");

        ArrayList<NavigationLinks> friendRs = new ArrayList<>();

        for(Element f : friendRequests)
        {
            NavigationLinks tempNav = new NavigationLinks();

            /**
             * This is the name of the requester.
             */
            try
            {
                // first() returns null when the block has no h3, and the NullPointerException from
                // text() is what moves the name lookup on to h1 and then to "".
                tempNav.setGroupsUrl(f.select("h3").first().text());
            }
            catch(Exception ex)
            {
                try
                {
                    tempNav.setGroupsUrl(f.select("h1").first().text());
                }
                catch(Exception ex2)
                {
                    tempNav.setGroupsUrl("");
                    Log.e("FriendRequest", "Name is null. HTML: \n" + f.html());
                }
            }

            /**
             * This is the mutual friends text.
             */
            try
            {
                tempNav.setPhotosUrl(f.select("span[data-sigil*='m-optimistic-response-action']").text());
            }
            catch(Exception ex)
            {
                tempNav.setPhotosUrl("");
                Log.e("FriendRequest", "Mutual is null. HTML: \n" + f.html());
            }

            /**
             * This is the link the requester's profile.
             */
            try
            {
                // Elements.attr returns "" when no element has the attribute. So if an h3 exists
                // but holds no anchor, the link is "" and the h1 and plain-anchor fallbacks are
                // not tried. They run only when first() finds no h3 or h1.
                tempNav.setSettingsUrl(f.select("h3").first().select("a").attr("href"));
            }
            catch(Exception ex)
            {
                try
                {
                    tempNav.setSettingsUrl(f.select("h1").first().select("a").attr("href"));
                }
                catch(Exception ex2)
                {
                    try
                    {
                        tempNav.setSettingsUrl(f.select("a").first().attr("href"));
                    }
                    catch(Exception ex3)
                    {
                        Log.e("FriendRequest", "User Link is null. HTML: \n" + f.html());
                    }
                }
            }

            /**
             * This is the profile picture of the requester.
             */
            try
            {
                // Elements.attr reads the style of the first i that has one, and extractImageUrl
                // pulls the picture URL out of that style.
                tempNav.setFeedUrl(UrlRouter.extractImageUrl(f.select("i").attr("style")));
            }
            catch(Exception ex)
            {
                Log.e("FriendRequest", "Style for imageUrl was null. HTML: \n" + f.html());
            }

            /**
             * This is the text to confirm the friend request.
             */
            try
            {
                // The button labels and post-action texts are selected from the whole container e,
                // not from the block f. Every request therefore gets the texts of the first
                // matching elements on the page.
                tempNav.setChatUrl(e.select("button[data-store*='confirm']").first().text());
            }
            catch(Exception ex)
            {
                tempNav.setChatUrl("");
                Log.e("FriendRequest", "Confirm text was null. HTML: \n" + f.html());
            }

            /**
             * This is the text after they confirm the friend request.
             */
            try
            {
                tempNav.setFriendsUrl(e.select("span[data-sigil*='m-optimistic-response-confirm']").first().text());
            }
            catch (Exception ex)
            {
                tempNav.setFriendsUrl("");
                Log.e("FriendRequest", "Post-confirm text was null. HTML: \n" + f.html());
            }

            /**
             * This is the text to reject them.
             */
            try
            {
                tempNav.setProfileUrl(e.select("button[data-store*='reject']").first().text());
            }
            catch (Exception ex)
            {
                tempNav.setProfileUrl("");
                Log.e("FriendRequest", "Reject text was null. HTML: \n" + f.html());
            }

            /**
             * This is the text after they reject the friend request.
             */
            try
            {
                tempNav.setPagesUrl(e.select("span[data-sigil*='m-optimistic-response-ignore']").first().text());
            }
            catch (Exception ex)
            {
                tempNav.setPagesUrl("");
                Log.e("FriendRequest", "Post-reject text was null. HTML: \n" + f.html());
            }

            //get link to confirm
            String tempLink = f.select("button[data-store*='confirm']").attr("data-store");

            try
            {
                // Pulls the value of "optimistic_uri" from the button's JSON data-store. Example:
                // {"optimistic_uri":"\/a\/b?x=1","y":2} becomes "/a/b?x=1". Only the first colon
                // (the key separator) is removed. A missing key makes indexOf return -1 and
                // substring throw, which stores an empty link.
                tempLink = tempLink.substring(tempLink.indexOf("\"optimistic_uri\":\""));
                tempLink = tempLink.replace("optimistic_uri", "");
                // The value ends at the first comma. A data-store with no comma after the key
                // makes indexOf return -1, substring throws, and the link becomes "".
                tempLink = tempLink.substring(0, tempLink.indexOf(","));
                tempLink = tempLink.replace("\\", "");
                tempLink = tempLink.replace("\"", "");
                tempLink = tempLink.replaceFirst(":", "");
            }
            catch (Exception ex)
            {
                Log.e("FriendRequest", "Confirm URL was null. HTML: \n" + f.html());
                tempLink = "";
            }

            tempNav.setHomeUrl(tempLink);

            //get link to ignore
            tempLink = f.select("button[data-store*='reject']").attr("data-store");

            try
            {
                tempLink = tempLink.substring(tempLink.indexOf("\"optimistic_uri\":\""));
                tempLink = tempLink.replace("optimistic_uri", "");
                tempLink = tempLink.substring(0, tempLink.indexOf(","));
                tempLink = tempLink.replace("\\", "");
                tempLink = tempLink.replace("\"", "");
                tempLink = tempLink.replaceFirst(":", "");
            }
            catch (Exception ex)
            {
                Log.e("FriendRequest", "Reject URL was null. HTML: \n" + f.html());
                tempLink = "";
            }

            tempNav.setNotificationsUrl(tempLink);
            // Every parsed request starts with setEnabled(false).
            tempNav.setEnabled(false);

            friendRs.add(tempNav);
        }

        // The list is saved even when empty, so a page with no requests clears the saved ones.
        UserPrefs2.setFriendRequests(appContext, friendRs);

        // With no requests, the page's own empty-state text is saved, if present and non-empty.
        // With requests, the saved title is cleared.
        if(friendRs.isEmpty())
        {
            try
            {
                Element tempElement = e.select("#friends_center_main")
                        .select("._52lz").first();

                if(tempElement != null && !tempElement.text().isEmpty())
                    UserPrefs2.setNoRequestsTitle(appContext, tempElement.text());
            }
            catch(Exception ex)
            {
                Log.e("FriendRequest", "No friend requests - but retrieving 'no requests' message produced null" +
                        "HTML: \n" + e.html());
            }
        }
        else
            UserPrefs2.setNoRequestsTitle(appContext, (String) null);

        return friendRs;
    }

    /**
     * Same parsing as parseFriendRequests with two differences. The last profile-link fallback
     * accepts any element with an href, not only anchors. The list is saved only when non-empty,
     * and the "no requests" title is never touched.
     */
    public static ArrayList<NavigationLinks> parseFriendRequestsLenient(Context appContext, Element e)
    {
        ArrayList<Element> friendRequests = e.select("div[data-store*='userid']");

        ArrayList<NavigationLinks> friendRs = new ArrayList<>();

        for(Element f : friendRequests)
        {
            NavigationLinks tempNav = new NavigationLinks();

            /**
             * This is the name of the requester.
             */
            try
            {
                tempNav.setGroupsUrl(f.select("h3").first().text());
            }
            catch(Exception ex)
            {
                try
                {
                    tempNav.setGroupsUrl(f.select("h1").first().text());
                }
                catch(Exception ex2)
                {
                    tempNav.setGroupsUrl("");
                    Log.e("FriendRequest", "Name is null. HTML: \n" + f.html());
                }
            }

            /**
             * This is the mutual friends text.
             */
            try
            {
                tempNav.setPhotosUrl(f.select("span[data-sigil*='m-optimistic-response-action']").text());
            }
            catch(Exception ex)
            {
                tempNav.setPhotosUrl("");
                Log.e("FriendRequest", "Mutual is null. HTML: \n" + f.html());
            }

            /**
             * This is the link the requester's profile.
             */
            try
            {
                tempNav.setSettingsUrl(f.select("h3").first().select("a").attr("href"));
            }
            catch(Exception ex)
            {
                try
                {
                    tempNav.setSettingsUrl(f.select("h1").first().select("a").attr("href"));
                }
                catch(Exception ex2)
                {
                    try
                    {
                        tempNav.setSettingsUrl(f.select("[href]").first().attr("href"));
                    }
                    catch(Exception ex3)
                    {
                        Log.e("FriendRequest", "User Link is null. HTML: \n" + f.html());
                    }
                }
            }

            /**
             * This is the profile picture of the requester.
             */
            try
            {
                tempNav.setFeedUrl(UrlRouter.extractImageUrl(f.select("i").attr("style")));
            }
            catch(Exception ex)
            {
                Log.e("FriendRequest", "Style for imageUrl was null. HTML: \n" + f.html());
            }

            /**
             * This is the text to confirm the friend request.
             */
            try
            {
                tempNav.setChatUrl(e.select("button[data-store*='confirm']").first().text());
            }
            catch(Exception ex)
            {
                tempNav.setChatUrl("");
                Log.e("FriendRequest", "Confirm text was null. HTML: \n" + f.html());
            }

            /**
             * This is the text after they confirm the friend request.
             */
            try
            {
                tempNav.setFriendsUrl(e.select("span[data-sigil*='m-optimistic-response-confirm']").first().text());
            }
            catch (Exception ex)
            {
                tempNav.setFriendsUrl("");
                Log.e("FriendRequest", "Post-confirm text was null. HTML: \n" + f.html());
            }

            /**
             * This is the text to reject them.
             */
            try
            {
                tempNav.setProfileUrl(e.select("button[data-store*='reject']").first().text());
            }
            catch (Exception ex)
            {
                tempNav.setProfileUrl("");
                Log.e("FriendRequest", "Reject text was null. HTML: \n" + f.html());
            }

            /**
             * This is the text after they reject the friend request.
             */
            try
            {
                tempNav.setPagesUrl(e.select("span[data-sigil*='m-optimistic-response-ignore']").first().text());
            }
            catch (Exception ex)
            {
                tempNav.setPagesUrl("");
                Log.e("FriendRequest", "Post-reject text was null. HTML: \n" + f.html());
            }

            //get link to confirm
            String tempLink = f.select("button[data-store*='confirm']").attr("data-store");

            try
            {
                tempLink = tempLink.substring(tempLink.indexOf("\"optimistic_uri\":\""));
                tempLink = tempLink.replace("optimistic_uri", "");
                tempLink = tempLink.substring(0, tempLink.indexOf(","));
                tempLink = tempLink.replace("\\", "");
                tempLink = tempLink.replace("\"", "");
                tempLink = tempLink.replaceFirst(":", "");
            }
            catch (Exception ex)
            {
                Log.e("FriendRequest", "Confirm URL was null. HTML: \n" + f.html());
                tempLink = "";
            }

            tempNav.setHomeUrl(tempLink);

            //get link to ignore
            tempLink = f.select("button[data-store*='reject']").attr("data-store");

            try
            {
                tempLink = tempLink.substring(tempLink.indexOf("\"optimistic_uri\":\""));
                tempLink = tempLink.replace("optimistic_uri", "");
                tempLink = tempLink.substring(0, tempLink.indexOf(","));
                tempLink = tempLink.replace("\\", "");
                tempLink = tempLink.replace("\"", "");
                tempLink = tempLink.replaceFirst(":", "");
            }
            catch (Exception ex)
            {
                Log.e("FriendRequest", "Reject URL was null. HTML: \n" + f.html());
                tempLink = "";
            }

            tempNav.setNotificationsUrl(tempLink);
            tempNav.setEnabled(false);

            friendRs.add(tempNav);
        }

        // An empty result leaves the previously saved requests in place.
        if(!friendRs.isEmpty())
            UserPrefs2.setFriendRequests(appContext, friendRs);

        return friendRs;
    }

    /**
     * Builds one NavigationLinks per suggested friend, taken from divs whose data-sigil contains
     * "undoable-action". The slots are filled the way parseFriendRequests fills them, and the list
     * is always saved through setFriendSuggestions.
     */
    public static ArrayList<NavigationLinks> parseFriendSuggestions(Context appContext, Element e)
    {
        ArrayList<Element> friendRequests = e.select("div[data-sigil*='undoable-action']");

        ArrayList<NavigationLinks> friendRs = new ArrayList<>();

        for(Element f : friendRequests)
        {
            NavigationLinks tempNav = new NavigationLinks();

            /**
             * This is the name of the suggestion.
             */
            try
            {
                tempNav.setGroupsUrl(f.select("h3").first().text());
            }
            catch(Exception ex)
            {
                try
                {
                    tempNav.setGroupsUrl(f.select("h1").first().text());
                }
                catch(Exception ex2)
                {
                    tempNav.setGroupsUrl("");
                    Log.e("FriendSuggestion", "Name is null. HTML: \n" + f.html());
                }
            }

            /**
             * This is the mutual friends text.
             */
            try
            {
                // The div selector is tried first. Its Elements.text() returns "" rather than
                // throwing when nothing matches.
                tempNav.setPhotosUrl(f.select("div[data-sigil*='m-add-friend-source-replaceable']").text());
            }
            catch(Exception ex)
            {
                try
                {
                    tempNav.setPhotosUrl(f.select("span[data-sigil*='m-add-friend-source-replaceable']").text());
                }
                catch(Exception ex2)
                {
                    tempNav.setPhotosUrl("");
                    Log.e("FriendSuggestion", "Mutual is null. HTML: \n" + f.html());
                }
            }

            /**
             * This is the link the suggestion's profile.
             */
            try
            {
                tempNav.setSettingsUrl(f.select("h3").first().select("a").attr("href"));
            }
            catch(Exception ex)
            {
                try
                {
                    tempNav.setSettingsUrl(f.select("h1").first().select("a").attr("href"));
                }
                catch(Exception ex2)
                {
                    try
                    {
                        // The last fallback accepts any element with an href in the block, not
                        // only an anchor.
                        tempNav.setSettingsUrl(f.select("[href]").first().attr("href"));
                    }
                    catch(Exception ex3)
                    {
                        Log.e("FriendSuggestion", "User Link is null. HTML: \n" + f.html());
                    }
                }
            }

            /**
             * This is the profile picture of the requester.
             */
            try
            {
                tempNav.setFeedUrl(UrlRouter.extractImageUrl(f.select("i").attr("style")));
            }
            catch(Exception ex)
            {
                Log.e("FriendSuggestion", "Style for imageUrl is null. HTML: \n" + f.html());
            }

            /**
             * This is the text to send the friend request.
             */
            try
            {
                // As with requests, the action labels come from the first matches in the whole
                // container e, so all suggestions share them.
                tempNav.setChatUrl(e.select("a[href*='add_friend.php?']").first().text());
            }
            catch(Exception ex)
            {
                tempNav.setChatUrl("");
                Log.e("FriendSuggestion", "Add friend text is null. HTML: \n" + f.html());
            }

            /**
             * This is the text after they send the friend request.
             */
            try
            {
                tempNav.setFriendsUrl(e.select("div[data-sigil*='m-add-friend-request-sent']").first().text());
            }
            catch(Exception ex)
            {
                tempNav.setFriendsUrl("");
                Log.e("FriendSuggestion", "Post add friend text is null. HTML: \n" + f.html());
            }

            /**
             * This is the text to remove suggestion.
             */
            try
            {
                tempNav.setProfileUrl(e.select("a[href*='xout']").first().text());
            }
            catch(Exception ex)
            {
                tempNav.setProfileUrl("");
                Log.e("FriendSuggestion", "Remove text is null. HTML: \n" + f.html());
            }

            // For friend requests this slot holds the text shown after rejecting; suggestions
            // store null in it.
            tempNav.setPagesUrl(null);

            //get link to confirm
            String tempLink = "";

            try
            {
                // Elements.attr returns "" when the block has no add-friend link, so the stored
                // link is empty rather than null.
                tempLink = f.select("a[href*='add_friend.php?']").attr("href");
            }
            catch(Exception ex)
            {
                Log.e("FriendSuggestion", "Add friend URL is null. HTML: \n" + f.html());
            }

            tempNav.setHomeUrl(tempLink);

            tempLink = "";

            //get link to ignore
            try
            {
                // The remove link is the href of the first anchor in the block whose href contains
                // "xout", or "" when there is none.
                tempLink = f.select("a[href*='xout']").attr("href");
            }
            catch(Exception ex)
            {
                Log.e("FriendSuggestion", "Remove URL is null. HTML: \n" + f.html());
            }

            tempNav.setNotificationsUrl(tempLink);
            tempNav.setEnabled(false);

            friendRs.add(tempNav);
        }

        UserPrefs2.setFriendSuggestions(appContext, friendRs);

        return friendRs;
    }

    /**
     * Turns each "div.touchable-notification" into a ContentText, decides whether it is visible,
     * appends a final "see more" entry when the page has that link, then always saves the list and
     * refreshes the notification and dual widgets.
     */
    public static ArrayList<ContentText> parseNotifications(Context appContext, Element e)
    {
        ArrayList<Element> notifications = e.select("div.touchable-notification");

        ArrayList<ContentText> tempTexts = new ArrayList<>();

        for(Element n : notifications)
        {
            ContentText tempText = new ContentText();

            // The timestamp is looked up in three forms, in order: span.mfss.fcg, an abbr with a
            // timestamp attribute, then any abbr. Without one, the text is never set for this
            // item.
            Element timestamp = n.select("span.mfss.fcg").first();

            if(timestamp == null)
                timestamp = n.select("abbr[timestamp]").first();

            if(timestamp == null)
                timestamp = n.select("abbr").first();

            if(timestamp != null)
            {
                tempText.setTimestamp(timestamp.text());
                Element unreadAccessText;

                /**
                 * This is the description of the notification.
                 */
                try
                {
                    unreadAccessText = n.select("span.accessible_elem").first();

                    try
                    {
                        // The body text is the whole notification text with the timestamp and
                        // accessible-label texts removed. For example "A liked B. 2h X" with
                        // timestamp "2h" and label "X" becomes "A liked B.  " (the spaces stay, as
                        // nothing trims). replace removes every occurrence, including any inside
                        // the body.
                        if(unreadAccessText != null)
                            tempText.setText(n.text()
                                    .replace(timestamp.text(), "")
                                    .replace(unreadAccessText.text(), ""));
                        else
                            tempText.setText(n.text()
                                    .replace(timestamp.text(), ""));
                    }
                    catch(Exception ex)
                    {
                        tempText.setText(n.text()
                                .replace(timestamp.text(), ""));

                        Log.e("Notifications", "Issue with unreadAccessText. HTML: \n" + n.html());
                    }
                }
                catch(Exception ex)
                {
                    Log.e("Notifications", "Notification description is null. HTML: \n" + n.html());
                }
            }
            else
            {
                Log.e("Notifications", "Timestamp  text was null. HTML: \n" + n.html());
            }

            /**
             * This is the notification profile picture.
             */
            try
            {
                // Elements.attr returns "" when there is no i.img, which sends the lookup to the
                // first img with a src. That src is passed through cleanUrl instead of
                // extractImageUrl.
                String temp = n.select("i.img").attr("style");

                if(temp != null && !temp.isEmpty())
                {
                    temp = UrlRouter.extractImageUrl(temp);
                    tempText.setAuthor(temp);
                }
                else
                {
                    Element legImage = n.select("img[src]").first();

                    if(legImage != null)
                    {
                        temp = legImage.attr("src");
                        temp = UrlRouter.cleanUrl(temp);
                        tempText.setAuthor(temp);
                    }
                }
            }
            catch(Exception ex)
            {
                Log.e("Notifications", "Getting imageUrl Failed. HTML: \n" + n.html());
            }

            /**
             * This is the notification's attached image, if any.
             */
            try
            {
                // A notification without a "div.ext" or an img inside it makes first() null. The
                // exception is ignored and the title is left unset.
                Element composePhoto = n.select("div.ext").first();
                String src = composePhoto.select("img").first().attr("src");
                tempText.setTitle(src);
            }
            catch(Exception ex)
            {}

            // This lookup is outside any try. A notification with no element carrying an href
            // throws out of the method, and nothing is saved.
            tempText.setLink(n.select("[href]").first().attr("href"));

            Boolean unreadVisible;

            // A notification whose parent class contains "aclb" starts hidden. It is shown only if
            // a previously saved notification with the same text was visible, so a visible state
            // already saved carries over to the new list.
            if(!n.parent().className().contains("aclb"))
            {
                unreadVisible = true;
            }
            else
            {
                unreadVisible = false;

                ArrayList<ContentText> contentTextsHidden = UserPrefs2.getNotifications(appContext);

                try
                {
                    for (ContentText ch : contentTextsHidden)
                    {
                        // Any exception in this comparison, such as a null text, is swallowed and
                        // leaves the item hidden.
                        if (tempText.getText().equals(ch.getText()))
                        {
                            if (ch.isVisible())
                                unreadVisible = true;
                        }
                    }
                }
                catch(Exception ex) {}
            }

            tempText.setVisible(unreadVisible);

            /**
             * This is here to hold the see more text.
             */
            tempText.setCaption("");

            /**
             * Finally, add it to the data set!
             */
            tempTexts.add(tempText);
        }

        // The "see more" entry is a ContentText with only its caption set. Normal entries carry an
        // empty caption, which is what tells the two apart.
        Element seeMoreElement = e.select("a[href*='/notifications.php?more']").first();

        try
        {
            if (seeMoreElement != null)
            {
                ContentText tempText = new ContentText();
                tempText.setCaption(seeMoreElement.text());
                tempTexts.add(tempText);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        /**
         * Save the list!
         */
        UserPrefs2.setNotifications(appContext, tempTexts);

        // Both widget updates follow the save.
        ActivityHelper.updateNotificationsWidget(appContext);
        ActivityHelper.updateDualWidget(appContext);

        return tempTexts;
    }

    /**
     * Same as parseNotifications with three differences. There is no attached-image lookup, and
     * read notifications (parent without "aclb") are shown only when they have no
     * live-notification element. The "see more" entry is marked visible, and the list is saved
     * only when non-empty.
     */
    public static ArrayList<ContentText> parseNotificationsAlt(Context appContext, Element e)
    {
        ArrayList<Element> notifications = e.select("div.touchable-notification");

        ArrayList<ContentText> tempTexts = new ArrayList<>();

        for(Element n : notifications)
        {
            ContentText tempText = new ContentText();

            Element timestamp = n.select("span.mfss.fcg").first();

            if(timestamp == null)
                timestamp = n.select("abbr[timestamp]").first();

            if(timestamp == null)
                timestamp = n.select("abbr").first();

            if(timestamp != null)
            {
                tempText.setTimestamp(timestamp.text());
                Element unreadAccessText;

                /**
                 * This is the description of the notification.
                 */
                try
                {
                    unreadAccessText = n.select("span.accessible_elem").first();

                    try
                    {
                        if(unreadAccessText != null)
                            tempText.setText(n.text()
                                    .replace(timestamp.text(), "")
                                    .replace(unreadAccessText.text(), ""));
                        else
                            tempText.setText(n.text()
                                    .replace(timestamp.text(), ""));
                    }
                    catch(Exception ex)
                    {
                        tempText.setText(n.text()
                                .replace(timestamp.text(), ""));

                        Log.e("Notifications", "Issue with unreadAccessText. HTML: \n" + n.html());
                    }
                }
                catch(Exception ex)
                {
                    Log.e("Notifications", "Notification description is null. HTML: \n" + n.html());
                }
            }
            else
            {
                Log.e("Notifications", "Timestamp  text was null. HTML: \n" + n.html());
            }

            /**
             * This is the notification profile picture.
             */
            try
            {
                String temp = n.select("i.img").attr("style");

                if(temp != null && !temp.isEmpty())
                {
                    temp = UrlRouter.extractImageUrl(temp);
                    tempText.setAuthor(temp);
                }
                else
                {
                    Element legImage = n.select("img[src]").first();

                    if(legImage != null)
                    {
                        temp = legImage.attr("src");
                        temp = UrlRouter.cleanUrl(temp);
                        tempText.setAuthor(temp);
                    }
                }
            }
            catch(Exception ex)
            {
                Log.e("Notifications", "Getting imageUrl Failed. HTML: \n" + n.html());
            }

            // As in parseNotifications, a notification with no href throws out of the method
            // before anything is saved.
            tempText.setLink(n.select("[href]").first().attr("href"));


            Boolean unreadVisible;

            if(n.parent().className().contains("aclb"))
            {
                unreadVisible = false;

                ArrayList<ContentText> contentTextsHidden = UserPrefs2.getNotifications(appContext);

                try
                {
                    for(ContentText ch : contentTextsHidden)
                    {
                        if(tempText.getText().equals(ch.getText()))
                        {
                            if(ch.isVisible())
                                unreadVisible = true;
                        }
                    }
                }
                catch(Exception ex)
                {

                }
            }
            else
            {
                // This determines whether the div is a live notification or not
                Element checkStatus = n.select("[data-sigil*=\"live-notification\"]").first();

                // A read notification that contains an element with a "live-notification"
                // data-sigil is hidden; all others without "aclb" are shown.
                if(checkStatus == null)
                    unreadVisible = true;
                else
                    unreadVisible = false;
            }

            tempText.setVisible(unreadVisible);

            /**
             * This is here to hold the see more text.
             */
            tempText.setCaption("");

            /**
             * Finally, add it to the data set!
             */
            tempTexts.add(tempText);
        }

        Element seeMoreElement = e.select("a[href*='/notifications.php?more']").first();

        try
        {
            if (seeMoreElement != null)
            {
                ContentText tempText = new ContentText();

                // Here the "see more" entry is explicitly visible.
                tempText.setVisible(true);
                tempText.setCaption(seeMoreElement.text());

                tempTexts.add(tempText);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        /**
         * Save the list!
         */

        if(!tempTexts.isEmpty())
        {
            UserPrefs2.setNotifications(appContext, tempTexts);

            ActivityHelper.updateNotificationsWidget(appContext);
            ActivityHelper.updateDualWidget(appContext);
        }

        return tempTexts;
    }

    /**
     * Reads a single photo page into a UrlConverter. The first try reads the image and its
     * neighbour links, the second the author, time and caption. Each failure is logged with the
     * page HTML and leaves those fields unset, and the object is always returned.
     */
    public static UrlConverter parsePhoto(String url, Document doc)
    {
        UrlConverter tempPhoto = new UrlConverter();

        tempPhoto.setRawUrl(url);

        try
        {
            Element root = doc.select("div#root").first();

            if(root != null)
            {
                // The first img whose src contains ".jpg" is preferred, then one containing
                // "scontent". If neither exists, image is null and the attr call throws into the
                // catch, so the neighbour links below are also skipped.
                Element image = root.select("img[src*=\".jpg\"]").first();

                if(image == null)
                    image = root.select("img[src*=\"scontent\"]").first();

                tempPhoto.setLastUrl(image.attr("src"));

                // Candidate neighbour links are anchors with "photo" in their href, inside tables
                // that do not have role="presentation". The first becomes the share URL and the
                // second the video URL, both made absolute.
                ArrayList<Element> navLinks = root.select("table").not("[role=\"presentation\"]")
                        .select("tbody").select("tr").select("td").select("a[href*=\"photo\"]");

                if(navLinks != null && !navLinks.isEmpty())
                {
                    // Links pointing back at the current photo are skipped
                    if(navLinks.get(0) != null
                            && navLinks.get(0).attr("href") != null
                            && !navLinks.get(0).attr("href").isEmpty()
                            && !navLinks.get(0).attr("href").contains("view_full_size"))
                    {
                        String temp = navLinks.get(0).attr("href");

                        if(!temp.contains(UrlRouter.extractPhotoId(url)))
                            tempPhoto.setShareUrl(toAbsoluteUrl(temp.trim()));
                    }

                    // get(1) throws IndexOutOfBoundsException when only one link matched. The
                    // catch logs it, but the first link has already been stored by then.
                    if(navLinks.get(1) != null
                            && navLinks.get(1).attr("href") != null
                            && !navLinks.get(1).attr("href").isEmpty()
                            && !navLinks.get(1).attr("href").contains("view_full_size"))
                    {
                        String temp = navLinks.get(1).attr("href");

                        if(!temp.contains(UrlRouter.extractPhotoId(url)))
                            tempPhoto.setVideoUrl(toAbsoluteUrl(temp.trim()));
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Log.e("Photos", "Exception was produced getting photo and left/right photos. This is not good.. HTML: \n" + doc.html());
        }

        try
        {
            // Only the first div under div#MPhotoContent is read. The first anchor in it supplies
            // the author name and link, and the first abbr supplies the time.
            Element details = doc.select("div#root").select("div#MPhotoContent").select("div").first();

            if(details != null)
            {
                Element author = details.select("a").first();

                if(author != null)
                {
                    if(author.text() != null && !author.text().isEmpty())
                        tempPhoto.setMessageUrl(author.text());

                    if(author.attr("href") != null && !author.attr("href").isEmpty())
                        tempPhoto.setLinkUrl(toAbsoluteUrl(author.attr("href")));
                }

                Element timestamp = details.select("abbr").first();

                if(timestamp != null && timestamp.text() != null && !timestamp.text().isEmpty())
                    tempPhoto.setPhotoUrl(timestamp.text());

                if(tempPhoto.getMessageUrl() != null && tempPhoto.getPhotoUrl() != null)
                {
                    // remove() detaches the anchor from the Document passed in, so the caller's
                    // doc is changed too. Removing it keeps its text out of the caption.
                    if(details.select("a[href*=\"&tra=\"]").first() != null)
                        details.select("a[href*=\"&tra=\"]").first().remove();

                    String caption;

                    try
                    {
                        // Html.fromHtml turns the markup into display text. Images become the
                        // object replacement character U+FFFC, which is stripped a few steps
                        // later.
                        caption = Html.fromHtml(details.html()).toString();
                    }
                    catch(Exception ex)
                    {
                        caption = details.text();
                    }

                    // Worked example: the text "Ann Nice day 3 hrs" with author "Ann" and time "3
                    // hrs" becomes " Nice day 3 hrs" here. It is then cut before "3 hrs" and
                    // trimmed to "Nice day", which is stored through setDraftUrl.
                    if(caption.contains(tempPhoto.getMessageUrl()))
                        caption = caption.replace(tempPhoto.getMessageUrl(), "");

                    // The caption ends where the timestamp begins
                    if(caption.contains(tempPhoto.getPhotoUrl()))
                        caption = caption.substring(0, caption.indexOf(tempPhoto.getPhotoUrl()));

                    caption = caption.replace(" \ufffc", "").replace("\ufffc", "").trim();

                    if(!caption.isEmpty())
                        tempPhoto.setDraftUrl(caption);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Log.e("Photos", "Exception was produced getting photo details. This is not good.. HTML: \n" + doc.html());
        }

        return tempPhoto;
    }

    /**
     * Searches a video page's HTML for the first tag containing "videoID". It then takes one audio
     * BaseURL and one video BaseURL of the best listed quality from the manifest text in that tag.
     * Without "videoID" only the original URL is set.
     */
    public static ShareTarget parseVideo(String url, String html)
    {
        ShareTarget videoReturn = new ShareTarget();

        videoReturn.onTargetUpdated(url);

        String temp;

        if(html.contains("videoID"))
        {
            // temp becomes everything before the last "<" that precedes the first "videoID".
            // Removing that prefix leaves html starting at the tag that holds "videoID".
            int id = html.indexOf("videoID");
            temp = html.substring(0, id);

            id = temp.lastIndexOf("<");
            temp = temp.substring(0, id);

            html = html.replace(temp, "");

            // temp is that opening tag, up to and including the first literal ">". The manifest
            // inside it is still escaped at this point.
            id = html.indexOf(">") + 1;
            temp = html.substring(0, id);
            temp = temp.replace("&gt;", ">");
            temp = temp.replace("&quot;", "\"");
            temp = temp.replace("u00253D", "%3D");
            temp = temp.replace("u003C", "<");
            temp = temp.replace("\\", "");
            temp = temp.trim();

            String selectQuality = null;

            // The audio URL is the first <BaseURL>…</BaseURL> after the first
            // "AudioChannelConfiguration". If either tag is missing after it, indexOf gives -1 and
            // substring throws StringIndexOutOfBoundsException out of the method.
            if(temp.contains("AudioChannelConfiguration"))
            {
                id = temp.indexOf("AudioChannelConfiguration");

                String audio = temp.substring(id);

                id = audio.indexOf("<BaseURL>");
                audio = audio.substring(id);
                audio = audio.replace("<BaseURL>", "");

                id = audio.indexOf("</BaseURL>");
                audio = audio.substring(0, id);

                // "&amp&amp;" is replaced first. Replacing "&amp;" first would leave a stray
                // "&amp" behind.
                audio = audio.replace("&amp&amp;", "&");
                audio = audio.replace("&amp;", "&");

                String unescaped = StringEscapeUtils.unescapeHtml4(audio);
                unescaped = StringEscapeUtils.unescapeJava(unescaped);

                // The URL is accepted only if no quote, backslash or apostrophe remains after both
                // unescape passes. Otherwise the target URL is left unset.
                if(!unescaped.contains("\"") && !unescaped.contains("\\") && !unescaped.contains("'"))
                    videoReturn.setTargetUrl(unescaped);
            }

            // Quality labels are tried from 1080p down to 240p, and the first one present wins.
            // For example a manifest with 720p and 360p entries gives the 720p one. The text from
            // that label onward is then searched for its BaseURL.
            if(temp.contains("FBQualityLabel=\"1080p\""))
            {
                id = temp.indexOf("FBQualityLabel=\"1080p\"");

                selectQuality = temp.substring(id);
            }
            else if(temp.contains("FBQualityLabel=\"840p\""))
            {
                id = temp.indexOf("FBQualityLabel=\"840p\"");

                selectQuality = temp.substring(id);
            }
            else if(temp.contains("FBQualityLabel=\"720p\""))
            {
                id = temp.indexOf("FBQualityLabel=\"720p\"");

                selectQuality = temp.substring(id);
            }
            else if(temp.contains("FBQualityLabel=\"640p\""))
            {
                id = temp.indexOf("FBQualityLabel=\"640p\"");

                selectQuality = temp.substring(id);
            }
            else if(temp.contains("FBQualityLabel=\"540p\""))
            {
                id = temp.indexOf("FBQualityLabel=\"540p\"");

                selectQuality = temp.substring(id);
            }
            else if(temp.contains("FBQualityLabel=\"480p\""))
            {
                id = temp.indexOf("FBQualityLabel=\"480p\"");

                selectQuality = temp.substring(id);
            }
            else if(temp.contains("FBQualityLabel=\"360p\""))
            {
                id = temp.indexOf("FBQualityLabel=\"360p\"");

                selectQuality = temp.substring(id);
            }
            else if(temp.contains("FBQualityLabel=\"240p\""))
            {
                id = temp.indexOf("FBQualityLabel=\"240p\"");

                selectQuality = temp.substring(id);
            }

            // The first BaseURL after the chosen label is cleaned and checked the same way as the
            // audio URL, and is stored through setLabel.
            if(selectQuality != null)
            {
                id = selectQuality.indexOf("<BaseURL>");
                selectQuality = selectQuality.substring(id);
                selectQuality = selectQuality.replace("<BaseURL>", "");

                id = selectQuality.indexOf("</BaseURL>");
                selectQuality = selectQuality.substring(0, id);

                selectQuality = selectQuality.replace("&amp&amp;", "&");
                selectQuality = selectQuality.replace("&amp;", "&");

                String unescaped = StringEscapeUtils.unescapeHtml4(selectQuality);
                unescaped = StringEscapeUtils.unescapeJava(unescaped);

                if(!unescaped.contains("\"") && !unescaped.contains("\\") && !unescaped.contains("'"))
                    videoReturn.setLabel(unescaped);
            }
        }

        if(html.contains("<header") || html.contains("u003Cheader"))
        {
            if(!html.contains("<header"))
            {
                if(html.contains("u003Cheader"))
                {

                }
            }
        }

        return videoReturn;
    }

    /**
     * Removes backslash escapes from a URL taken from a style. When the string contains spaces,
     * each space is treated as ending a backslash escape of two characters and is URL-decoded. For
     * example "a\2f b" turns "\2f " into "%2f", which decodes to "/", giving "a/b".
     */
    private static String decodeUrlEscapes(String temp)
    {
        if(temp.contains(" "))
        {
            // Trimming first means only inner spaces drive the loop, so a trailing space is never
            // read as an escape terminator.
            temp = temp.trim();

            try
            {
                while(temp.contains(" "))
                {
                    // The section is the three characters before the space plus the space. A space
                    // within the first three characters gives a negative index, substring throws,
                    // and the catch drops to the plain backslash removal on the partly decoded
                    // string.
                    String badSection = temp.substring(temp.indexOf(" ") - 3, temp.indexOf(" ") + 1);
                    String goodSection = badSection.replace("\\", "%").replace(" ", "");

                    // replace swaps every copy of that section at once, so repeated escapes of the
                    // same character are decoded in one pass.
                    temp = temp.replace(badSection, URLDecoder.decode(goodSection, "UTF-8"));
                }

                temp = temp.replace("\\", "");

                return temp;
            }
            catch(Exception ex)
            {}
        }

        temp = temp.replace("\\", "");

        return temp;
    }

    /**
     * Cuts the cover section out of the profile page's HTML, which may be plain or
     * backslash-escaped inside a script string. It parses that section again and fills a
     * UserProfile with the user id, cover image, profile picture, name and bio, each in its own
     * try. The profile is saved through setCurrentProfile, or null is returned if the cover div
     * cannot be found.
     */
    public static UserProfile parseProfile(Context appContext, Element e)
    {
        UserProfile tempProfile = new UserProfile();
        tempProfile.setFallbackUrl("https://m.facebook.com/me");

        String elementText = e.html();

        if (elementText != null && !elementText.isEmpty())
        {
            // The start is searched in order: the cover-section id, the same id with escaped
            // quotes, the class "timeline" in both quotings, then "timelineX" in both. The first
            // form found decides where the text begins, and if none is found the whole HTML is
            // kept.
            int id = elementText.indexOf("id=\"m-timeline-cover-section");

            if(elementText.contains("id=\"m-timeline-cover-section"))
                elementText = elementText.substring(id);
            else
            {
                if(elementText.contains("id=\\\"m-timeline-cover-section"))
                {
                    id = elementText.indexOf("id=\\\"m-timeline-cover-section");
                    elementText = elementText.substring(id);
                }
                else if(elementText.contains("class=\"timeline"))
                {
                    elementText = elementText.substring(elementText.indexOf(" class=\"timeline"));
                }
                else if(elementText.contains("class=\\\"timeline"))
                {
                    elementText = elementText.substring(elementText.indexOf(" class=\\\"timeline"));
                }
                else if(elementText.contains("timelineX\""))
                {
                    elementText = elementText.substring(elementText.indexOf("timelineX\""));
                }
                else if(elementText.contains("timelineX\\\""))
                {
                    elementText = elementText.substring(elementText.indexOf("timelineX\\\""));
                }
            }

            // The section ends just before the timelineBody id, in whichever quoting is present.
            if (elementText.contains("id=\"timelineBody"))
            {
                elementText = elementText.substring(0, elementText.indexOf("id=\"timelineBody"));
            }
            else if (elementText.contains("id=\\\"timelineBody"))
            {
                elementText = elementText.substring(0, elementText.indexOf("id=\\\"timelineBody"));
            }

            // A cut at the id leaves text such as 'id="m-timeline-cover-section">…', so "<div " is
            // put in front to make it an opening tag again.
            if (elementText.startsWith("id=") || elementText.startsWith("class="))
                elementText = "<div " + elementText;

            if (elementText.contains("<"))
                elementText = elementText.substring(elementText.indexOf("<"));

            // lastIndexOf cuts before the final ">", so the string no longer ends with its last
            // tag's closing bracket.
            if (elementText.contains(">"))
                elementText = elementText.substring(0, elementText.lastIndexOf(">"));

            // Unescaping after the cuts turns escaped quotes such as \" back into plain quotes, so
            // the selectors below can match the reparsed markup.
            elementText = unescape(elementText);
        }

        Element tempDoc = Jsoup.parse(elementText);

        if(tempDoc == null)
            return null;

        Element thisElement = null;

        // Everything below needs div#m-timeline-cover-section in the reparsed text. Without it the
        // method returns null and saves nothing.
        if (tempDoc.select("div#m-timeline-cover-section").first() != null)
            thisElement = tempDoc.select("div#m-timeline-cover-section").first();
        else
            return null;

        try
        {
            // The "timeline-cover" block is tried first and "cover=photo" second. The fallback is
            // used when the first block is missing or has no usable link.
            Element coverBlock = thisElement.select("[data-sigil=\"timeline-cover\"]").first();
            Element userId = coverBlock != null ? coverBlock.select("a:not([href=\"#\"])").first() : null;

            // If the "cover=photo" block is also missing, first() is null and select throws. The
            // catch logs it and the user id stays unset.
            if(userId == null)
                userId = thisElement.select("[data-sigil=\"cover=photo\"]").first()
                        .select("a:not([href=\"#\"])").first();

            if (userId != null)
            {
                if (userId.attr("href") != null)
                {
                    String temp = userId.attr("href");
                    int id;

                    // The id is read from the "&id=" parameter only. For example
                    // "/p.php?fbid=1&id=12345&set=a" becomes "12345&set=a" and then "12345". A
                    // link that uses "?id=" yields "" and sets nothing.
                    if(temp.contains("&id="))
                    {
                        id = temp.indexOf("&id=");
                        temp = temp.substring(id);
                        temp = temp.replace("&id=", "");

                        if(temp.contains("?"))
                        {
                            id = temp.indexOf("?");
                            temp = temp.substring(0, id);
                        }

                        if(temp.contains("&"))
                        {
                            id = temp.indexOf("&");
                            temp = temp.substring(0, id);
                        }
                    }
                    else
                        temp = "";

                    // Only a string of digits, with an optional leading sign, is stored, so
                    // anything still containing other characters is dropped.
                    if(temp.matches("^[+-]?\\d+$"))
                        tempProfile.setUserId(temp);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("Profile", "Exception was produced getting facebook ID. This is not good.. HTML: \n" + tempDoc.html());
        }

        try
        {
            // The cover image comes from the first i in the "timeline-cover" block, or else in the
            // "cover=photo" block. Its style URL is decoded and stored through setDisplayName.
            Element coverBlock = thisElement.select("[data-sigil=\"timeline-cover\"]").first();
            Element coverPhotoUrl = coverBlock != null ? coverBlock.select("i").first() : null;

            if(coverPhotoUrl == null)
                coverPhotoUrl = thisElement.select("[data-sigil=\"cover=photo\"]").first()
                        .select("i").first();

            if (coverPhotoUrl != null)
            {
                if (coverPhotoUrl.attr("style") != null)
                {
                    String temp = coverPhotoUrl.attr("style");

                    temp = UrlRouter.extractImageUrl(temp);

                    if(temp != null && !temp.isEmpty())
                    {
                        temp = decodeUrlEscapes(temp);
                        tempProfile.setDisplayName(temp);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("Profile", "Exception was produced getting cover image. This is not good.. HTML: \n" + tempDoc.html());
        }

        try
        {
            Element coverBlock = thisElement.select("[data-sigil=\"timeline-cover\"]").first();
            // The profile picture is the first i whose class contains "profpic", first inside the
            // "timeline-cover" block and then anywhere in the section. It is stored through
            // setPictureUrl.
            Element profilePicUrl = coverBlock != null ? coverBlock.select("i[class*=\"profpic\"]").first() : null;

            if(profilePicUrl == null)
                profilePicUrl = thisElement.select("i[class*=\"profpic\"]").first();

            if (profilePicUrl != null)
            {
                if (profilePicUrl.attr("style") != null)
                {
                    String temp = profilePicUrl.attr("style");

                    temp = UrlRouter.extractImageUrl(temp);

                    if(temp != null && !temp.isEmpty())
                    {
                        temp = decodeUrlEscapes(temp);

                        tempProfile.setPictureUrl(temp);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("Profile", "Exception was produced getting profile image. This is not good.. HTML: \n" + tempDoc.html());
        }

        try
        {
            // The name comes from #cover-name-root, or else from the first h3 in the section, and
            // is stored only when non-empty.
            Element profileTitle = thisElement
                    .select("#cover-name-root").first();

            if(profileTitle == null)
                profileTitle = thisElement
                        .select("h3").first();

            if (profileTitle != null)
            {
                String temp = profileTitle.text();

                if(!temp.isEmpty())
                    tempProfile.setCover(temp);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("Profile", "Exception was produced getting profile name. This is not good.. HTML: \n" + tempDoc.html());
        }

        try
        {
            // The bio is the first non-empty source of three: the intro card, the context list,
            // then an anchor whose data-store mentions "bio". It is passed to onPictureUpdated.
            Element profileDescriptionText = thisElement
                    .select("#profile_intro_card").first();

            if(profileDescriptionText == null)
                profileDescriptionText = thisElement
                        .select("#timelineContextList").first();

            if(profileDescriptionText == null)
                profileDescriptionText = thisElement
                        .select("a[data-store*=\"bio\"]").first();

            if (profileDescriptionText != null)
            {
                String temp = profileDescriptionText.text();

                if(!temp.isEmpty())
                    tempProfile.onPictureUpdated(temp);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("Profile", "Exception was produced getting profile bio. This is not good.. HTML: \n" + tempDoc.html());
        }

        UserPrefs2.setCurrentProfile(appContext, tempProfile);

        return tempProfile;
    }

    private static String unescape(String elementText)
    {
        try
        {
            return StringEscapeUtils.unescapeJava(elementText);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return elementText;
    }

    /**
     * Reads search results from "a.touchable.primary" items. When there are none, or any item
     * throws, it clears what was collected and runs parseFilteredSearch on the same element
     * instead. The list is saved through setSearches in every case, even when empty.
     */
    public static ArrayList<AccountInfo> parseSearchResults(Context appContext, Element e)
    {
        ArrayList<AccountInfo> tempAccountInfo = new ArrayList<>();

        try
        {
            ArrayList<Element> searchItems = e.select("a.touchable.primary");

            if (searchItems != null && !searchItems.isEmpty())
            {
                for (Element searchItem : searchItems)
                {
                    AccountInfo tempInfo = new AccountInfo();

                    // This href is stored without making it absolute, unlike the filtered layout.
                    if (searchItem.attr("href") != null && !searchItem.attr("href").isEmpty())
                        tempInfo.setProfileUrl(searchItem.attr("href"));
                    else
                        Log.e("Search", "SearchItem link was null. This is not good.. HTML: \n" + searchItem.html());

                    // A result without a div whose class contains "content" makes first() null and
                    // throws. That sends the whole parse to the filtered fallback and drops the
                    // items read so far.
                    Element titleText = searchItem.select("div[class*=\"content\"]").first()
                            .select("[class*=\"title\"]").first();

                    if (titleText != null)
                    {
                        if (titleText.text() != null && !titleText.text().isEmpty())
                            tempInfo.setUsername(titleText.text());
                        else
                            Log.e("Search", "SearchItem titleText was null or empty. This is not good.. HTML: \n" + searchItem.html());
                    }
                    else
                        Log.e("Search", "SearchItem title was null. This is not good.. HTML: \n" + searchItem.html());


                    Element descriptionText = searchItem.select("div[class*=\"content\"]").first()
                            .select("[class*=\"subtitle\"]").first();

                    if (descriptionText != null)
                    {
                        if (descriptionText.text() != null && !descriptionText.text().isEmpty())
                        {
                            String tempDescriptionString = descriptionText.text();

                            // getAllElements includes the subtitle element itself, and the
                            // equality check keeps a hidden style on it from erasing the whole
                            // text. Only children whose style contains the exact text "display:
                            // none;" are removed. Example: "Friend · 2 mutual X" with a hidden
                            // child "X" gives "Friend · 2 mutual".
                            for(Element children : descriptionText.getAllElements())
                            {
                                if(children.attr("style") != null && !children.attr("style").isEmpty())
                                    if(!tempDescriptionString.equals(children.text()))
                                        if(children.attr("style").contains("display: none;"))
                                            tempDescriptionString = tempDescriptionString.replace(children.text(), "");
                            }

                            tempInfo.setEmail(tempDescriptionString.trim());
                        }
                        else
                            Log.e("Search", "SearchItem descriptionText was null or empty. This is not good.. HTML: \n" + searchItem.html());
                    }
                    else
                        Log.e("Search", "SearchItem description was null. This is not good.. HTML: \n" + searchItem.html());


                    Element imageUrlElement = searchItem.select("i[role*=\"img\"]").first();

                    if (imageUrlElement != null)
                    {
                        String temp = imageUrlElement.attr("style");

                        if (temp != null && !temp.isEmpty())
                        {
                            temp = UrlRouter.extractImageUrl(temp);

                            if (temp != null && !temp.isEmpty())
                                tempInfo.setFullName(temp);
                        }
                    }

                    // Every result starts with onFlagChanged(false).
                    tempInfo.onFlagChanged(false);

                    tempAccountInfo.add(tempInfo);
                }
            }
            else
            {
                Log.e("Search", "Search list was null or empty. Trying filtered search.. HTML: \n" + e.html());

                // parseFilteredSearch fills tempAccountInfo in place, so its return value is not
                // needed here.
                parseFilteredSearch(tempAccountInfo, e);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();

            try
            {
                Log.e("Search", "Exception was produced with making search list. Trying filtered search.. HTML: \n" + e.html());

                // Clearing drops entries added before the exception so the fallback does not mix
                // two layouts. A second failure is only logged, leaving the list empty.
                tempAccountInfo.clear();
                parseFilteredSearch(tempAccountInfo, e);
            }
            catch(Exception ex2)
            {
                Log.e("Search", "Unrecoverable exception was produced with making search list. This is not good.. HTML: \n" + e.html());
            }
        }

        UserPrefs2.setSearches(appContext, tempAccountInfo);

        return tempAccountInfo;
    }

    /**
     * Parses search results laid out as "table[role*=\"presentation\"]" elements,
     * skipping entries whose first link is a "/join/" link.
     *
     * @param users Reference to the array of search results.
     * @param e Reference to the HTML to parse.
     * @return The updated array of search results.
     */
    private static ArrayList<AccountInfo> parseFilteredSearch(ArrayList<AccountInfo> users, Element e)
    {
        ArrayList<Element> searchItems = e.select("table[role*=\"presentation\"]");

        if(searchItems != null && !searchItems.isEmpty())
        {
            for (Element searchItem : searchItems)
            {
                // Results whose first link contains "/join/" are skipped entirely.
                if(searchItem.select("a").first() != null
                        && searchItem.select("a").first().attr("href") != null
                        && !searchItem.select("a").first().attr("href").isEmpty()
                        && searchItem.select("a").first().attr("href").contains("/join/"))
                    continue;

                AccountInfo tempInfo = new AccountInfo();

                Element infoElement = searchItem.select("a").first();

                if (infoElement != null)
                {

                    if (infoElement.attr("href") != null && !infoElement.attr("href").isEmpty())
                        tempInfo.setProfileUrl(toAbsoluteUrl(infoElement.attr("href")));

                    // The first img's src is stored through setFullName. Elements.attr returns ""
                    // when there is no img, which the empty check rejects.
                    if (infoElement.select("img") != null 
                            && infoElement.select("img").attr("src") != null 
                            && !infoElement.select("img").attr("src").isEmpty())
                        tempInfo.setFullName(infoElement.select("img").attr("src"));
                }

                Element titleText = null;

                // The title anchor is the first anchor with non-empty text. The image anchor above
                // usually has none and is passed over.
                for(Element titleTextElement : searchItem.select("a"))
                {
                    if(titleTextElement.text() != null && !titleTextElement.text().isEmpty())
                    {
                        titleText = titleTextElement;
                        break;
                    }
                }

                if (titleText != null)
                {
                    // The username is the text of the anchor's first child element. An anchor with
                    // no child elements makes first() null and throws to the caller.
                    if (titleText.children().first().text() != null 
                            && !titleText.children().first().text().isEmpty())
                        tempInfo.setUsername(titleText.children().first().text());

                    Elements t = titleText.children();
                    Elements s = new Elements();

                    // Children with empty text are dropped and the last remaining one becomes the
                    // description. For example children "Ann", "", "Paris" give "Paris". With a
                    // single non-empty child, the same text ends up as both username and
                    // description.
                    if (t != null && !t.isEmpty())
                    {
                        for(Element te : t)
                        {
                            if(te.text() == null || te.text().isEmpty())
                                s.add(te);
                        }

                        t.removeAll(s);

                        tempInfo.setEmail(t.last().text().trim());
                    }
                }

                tempInfo.onFlagChanged(false);

                users.add(tempInfo);
            }
        }

        return users;
    }

    private static String toAbsoluteUrl(String url) 
    {
        if (url != null) 
        {
            // Checking for the prefix "http" covers both http and https links, so any absolute
            // link keeps its scheme.
            if (!url.startsWith("http")) 
            {
                url = url.startsWith("/") ? ("https://m.facebook.com" + url) : ("https://m.facebook.com/" + url);
            } 
            else 
            {
                if (url.contains("//mbasic.facebook.com/")) 
                {
                    url = url.replace("//mbasic.facebook.com", "//m.facebook.com");
                }
            }
        }

        return url;
    }
}
