/*
 * Keeps per-user app state in one private SharedPreferences file, turning lists, maps and profile
 * objects into JSON strings with Gson and parsing them back through TypeToken types. Every getter
 * reads through getPrefs and every setter writes through a fresh editor from getEditor followed by
 * apply(), so a later read in the same process already sees the new value while the disk write
 * happens in the background. Callers pair set and get methods that share a key, and the two clear
 * methods remove groups of those keys and then refresh widgets through ActivityHelper. The
 * published-notification and sent-message histories are read, checked for duplicates, trimmed from
 * the front to a fixed size, appended to and written back.
 */
package com.gartevia.studios.swipeforfacebook.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartevia.studios.swipeforfacebook.data.ContentText;
import com.gartevia.studios.swipeforfacebook.data.UserProfile;
import com.gartevia.studios.swipeforfacebook.data.AccountInfo;
import com.gartevia.studios.swipeforfacebook.data.PostDraft;
import com.gartevia.studios.swipeforfacebook.data.NavigationLinks;
import com.gartevia.studios.swipeforfacebook.data.LabelHolder;
import com.gartevia.studios.swipeforfacebook.data.ShareLink;
import com.gartevia.studios.swipeforfacebook.data.AppSettings;
import com.gartevia.studios.swipeforfacebook.util.ActivityHelper;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Has only static methods and no fields, so all shared state lives in the preferences file named
 * in getPrefs and getEditor.
 */
public class UserPrefs2 {

    /**
     * getEditor opens the same file name, so both literals must change together or readers and
     * writers would use different files.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.gartevia.studios.swipeforfacebook.userdata", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new editor on each call, so each chained remove or put must be committed by its
     * own apply(), as the clear methods do key by key.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences("com.gartevia.studios.swipeforfacebook.userdata", Context.MODE_PRIVATE).edit();
    }

    /**
     * Check if there are pro features
     *
     */
    public static Boolean isPro(Context context) {
        // True when the package name contains the pro marker or the stored appIsPro flag is set; a
        // missing flag counts as false.
        if (context.getPackageName().contains("swipeforfacebookpro")
                || getPrefs(context).getBoolean("appIsPro", false)) {
            return true;
        }
        return false;
    }

    public static String getAppName(Context context) {
        // Returns the resource name when the package is the pro build or the flag is unset; only a
        // non-pro package with appIsPro set to true makes both conditions false and gets the fixed
        // label.
        if (context.getPackageName().contains("swipeforfacebookpro") || !getPrefs(context).getBoolean("appIsPro", false)) {
            return context.getResources().getString(R.string.app_name);
        } else {
            return "Swipe (Pro Key)";
        }
    }



    /**
     * Get all the debugging urls
     *
     * @param context the application context
     * @return string that holds the urls
     */
    public static String getDebugUrls(Context context) {
        // The empty-string default lets appendDebugUrl concatenate onto it without a null check.
        return getPrefs(context).getString("debugURLs", "");
    }

    /**
     * Clears all the debugging urls
     *
     * @param context the application context
     */
    public static void clearDebugUrls(Context context) {
        getEditor(context).remove("debugURLs").apply();
    }

    /**
     * Save all the debugging urls with where they were made
     *
     * @param activity the activity where they were made
     * @param url      the actual url
     */
    public static void appendDebugUrl(Activity activity, String url) {
        String current = getDebugUrls(activity);
        // Each entry is the activity's simple class name, a colon, the URL and a blank line, e.g.
        // an activity named MainActivity logging x adds "MainActivity: x" plus two newlines to the
        // existing text.
        current = current + activity.getClass().getSimpleName() + ": " + url + "\n\n";
        getEditor(activity).putString("debugURLs", current).apply();
    }

    /**
     * Clears the cached notifications, requests, suggestions and menus
     * @param context the application context
     */
    public static void clearUserData(Context context) {
        // Keeps messages, chats, the fetched flags and the current profile; only clearAllUserData
        // removes those.
        getEditor(context).remove("newsfeedScreenshotPath").apply();
        getEditor(context).remove("forwardScreenshotPath").apply();

        getEditor(context).remove("userNotifications").apply();
        getEditor(context).remove("userFriendRequests").apply();
        getEditor(context).remove("userRequestsTitle").apply();
        getEditor(context).remove("userNoRequestsTitle").apply();
        getEditor(context).remove("userFriendSuggestions").apply();
        getEditor(context).remove("userSuggestionsTitle").apply();

        getEditor(context).remove("userMenus").apply();

        // Runs after the removals so widgets re-read data that is already gone from the in-memory
        // preferences.
        ActivityHelper.refreshAllWidgets(context);
    }

    /**
     * Clears all the cached user data, including messages, fetched flags and the current profile
     * @param context the application context
     */
    public static void clearAllUserData(Context context) {
        getEditor(context).remove("newsfeedScreenshotPath").apply();
        getEditor(context).remove("forwardScreenshotPath").apply();

        getEditor(context).remove("userNotifications").apply();
        // Unlike clearUserData, this also resets both fetched flags, so getNotifsFetched and
        // getFriendsFetched return false afterwards and getCurrentProfile returns null.
        getEditor(context).remove("notifsHaveBeenFetched").apply();
        getEditor(context).remove("userMessages").apply();
        getEditor(context).remove("userMessageChats").apply();
        getEditor(context).remove("userFriendRequests").apply();
        getEditor(context).remove("friendsHaveBeenFetched").apply();
        getEditor(context).remove("userRequestsTitle").apply();
        getEditor(context).remove("userNoRequestsTitle").apply();
        getEditor(context).remove("userFriendSuggestions").apply();
        getEditor(context).remove("userSuggestionsTitle").apply();

        getEditor(context).remove("userMenus").apply();
        getEditor(context).remove("currentProfile").apply();

        ActivityHelper.refreshAllWidgets(context);
    }

    public static String getUserId(Context context) {
        // Returns null when no id has been stored.
        return getPrefs(context).getString("userId", null);
    }

    public static void setUserId(Context context, String id) {
        // The id must be non-null, because trim() on null throws; leading and trailing whitespace
        // is dropped before storing.
        String trimedId = id.trim();

        getEditor(context).putString("userId", trimedId).apply();
    }

    // Searches
    public static void setSearches(Context context, ArrayList<AccountInfo> content) {
        getEditor(context).putString("userSearches", new Gson().toJson(content)).apply();
    }

    public static ArrayList<AccountInfo> getSearches(Context context) {
        // The "[]" default makes this return an empty list rather than null when nothing was
        // saved.
        String cachedContent = getPrefs(context).getString("userSearches", "[]");

        return new Gson().fromJson(cachedContent,
                new TypeToken<ArrayList<AccountInfo>>() {
                }.getType());
    }

    // Current Profile
    public static void setCurrentProfile(Context context, UserProfile content) {
        getEditor(context).putString("currentProfile", new Gson().toJson(content)).apply();
    }

    public static UserProfile getCurrentProfile(Context context) {
        // No default is given, so an absent key yields null, both before any save and after
        // clearAllUserData.
        String cachedContent = getPrefs(context).getString("currentProfile", null);

        if (cachedContent != null) {
            return new Gson().fromJson(cachedContent,
                    new TypeToken<UserProfile>() {
                    }.getType());
        }

        return null;
    }

    // Navigation list
    public static void clearNavigationList(Context context) {
        getEditor(context).remove("navigationList").apply();
    }

    public static void setNavigationList(Context context, ArrayList<ShareLink> content) {
        getEditor(context).putString("navigationList", new Gson().toJson(content)).apply();
    }

    public static void setNavigationItem(Context context, int position, String url) {
        // Treats the stored list as a history stack. An empty list or a position at or past the
        // end appends the value. A differing entry at position cuts the list from position onward
        // and then appends, so the new entry lands at position. A matching entry causes no write.
        // Example: [A,B,C] with position 1 and value D clears sublist 1..3 to give [A], then
        // appends to give [A,D]; position 1 with value B leaves it unchanged. With [A] and
        // position 5 the value lands at index 1. A negative position reaches get() and throws.
        ArrayList<ShareLink> navigationItems = getNavigationList(context);

        if (navigationItems.isEmpty()) {
            ShareLink link = new ShareLink();
            link.setTitle(url);
            navigationItems.add(link);

            setNavigationList(context, navigationItems);
        } else if (position >= navigationItems.size()) {
            ShareLink link = new ShareLink();
            link.setTitle(url);
            navigationItems.add(link);

            setNavigationList(context, navigationItems);
        } else if (!url.equals(navigationItems.get(position).getTitle())) {
            navigationItems.subList(position, navigationItems.size()).clear();

            ShareLink link = new ShareLink();
            link.setTitle(url);
            navigationItems.add(link);

            setNavigationList(context, navigationItems);
        }
    }

    public static void updateNavigationItem(Context context, int position, String title) {

        ArrayList<ShareLink> navigationItems = getNavigationList(context);

        // Positions outside the list are ignored without a write; otherwise the title argument is
        // passed to setUrl on the existing entry and the whole list is saved again.
        if (!navigationItems.isEmpty() && position < navigationItems.size()) {
            navigationItems.get(position).setUrl(title);
            setNavigationList(context, navigationItems);
        }
    }

    public static ArrayList<ShareLink> getNavigationList(Context context) {
        // The "[]" default guarantees a non-null list, which setNavigationItem and
        // updateNavigationItem rely on when calling isEmpty and size.
        return new Gson().fromJson(getPrefs(context).getString("navigationList", "[]"),
                new TypeToken<ArrayList<ShareLink>>() {
                }.getType());
    }

    // Gif uri
    public static void setGifUri(Context context, String target) {
        getEditor(context).putString("uriForGif", target).apply();
    }

    public static String getGifUri(Context context) {
        // Returns null when no URI has been stored.
        return getPrefs(context).getString("uriForGif", null);
    }

    // Friends Flag (has fetched)
    public static void setFriendsFetched(Context context, Boolean target) {
        getEditor(context).putBoolean("friendsHaveBeenFetched", target).apply();
    }

    public static Boolean getFriendsFetched(Context context) {
        // Defaults to false; clearAllUserData removes the key, which makes it false again.
        return getPrefs(context).getBoolean("friendsHaveBeenFetched", false);
    }

    // Bookmarks
    public static long getFavoriteBookmarksLastUpdated(Context context) {
        // -1 marks "never set": the first such read stores the current time and returns it, so
        // callers never see -1, and later calls return that stored value until
        // setFavoriteBookmarks stamps a new one.
        long lastTime = getPrefs(context).getLong("userFavoriteBookmarksLastUpdated", -1);

        if (lastTime == -1) {
            lastTime = System.currentTimeMillis();
            setFavoriteBookmarksLastUpdated(context, lastTime);
        }

        return lastTime;
    }

    public static void setFavoriteBookmarksLastUpdated(Context context, long lastTime) {
        getEditor(context).putLong("userFavoriteBookmarksLastUpdated", lastTime).apply();
    }

    public static void setUserBookmarks(Context context, ArrayList<PostDraft> content) {
        getEditor(context).putString("userBookmarks", new Gson().toJson(content)).apply();
    }

    public static ArrayList<PostDraft> getUserBookmarks(Context context) {
        // A null default separates "never saved" from a saved empty list: a stored "[]" returns an
        // empty list, while an absent key falls through to the defaults below.
        String cachedContent = getPrefs(context).getString("userBookmarks", null);

        if (cachedContent != null) {
            return new Gson().fromJson(cachedContent,
                    new TypeToken<ArrayList<PostDraft>>() {
                    }.getType());
        }

        // Builds six default shortcuts on each call, with localized titles and mobile-site
        // addresses in the body; they are not saved, so they keep being returned until
        // setUserBookmarks is called.
        ArrayList<PostDraft> defaultShortcuts = new ArrayList<>();

        PostDraft timelineNav = new PostDraft();
        timelineNav.setTitle(context.getResources().getString(R.string.action_me));
        timelineNav.setBody("https://m.facebook.com/me");
        defaultShortcuts.add(timelineNav);

        PostDraft onThisDayNav = new PostDraft();
        onThisDayNav.setTitle(context.getResources().getString(R.string.action_this_day));
        onThisDayNav.setBody("https://m.facebook.com/onthisday");
        defaultShortcuts.add(onThisDayNav);

        PostDraft photosNav = new PostDraft();
        photosNav.setTitle(context.getResources().getString(R.string.action_photos));
        photosNav.setBody("https://m.facebook.com/me/photos");
        defaultShortcuts.add(photosNav);

        PostDraft pagesNav = new PostDraft();
        pagesNav.setTitle(context.getResources().getString(R.string.action_pages));
        pagesNav.setBody("https://m.facebook.com/pages/launchpoint/");
        defaultShortcuts.add(pagesNav);

        PostDraft groupsNav = new PostDraft();
        groupsNav.setTitle(context.getResources().getString(R.string.action_groups));
        groupsNav.setBody("https://m.facebook.com/groups");
        defaultShortcuts.add(groupsNav);

        PostDraft eventsNav = new PostDraft();
        eventsNav.setTitle(context.getResources().getString(R.string.action_events));
        eventsNav.setBody("https://m.facebook.com/events");
        defaultShortcuts.add(eventsNav);

        return defaultShortcuts;
    }

    // Favorite Bookmarks
    public static void setFavoriteBookmarks(Context context, ArrayList<PostDraft> content) {
        getEditor(context).putString("userFavoriteBookmarks", new Gson().toJson(content)).apply();
        // Saving favorites also updates the timestamp read by getFavoriteBookmarksLastUpdated.
        setFavoriteBookmarksLastUpdated(context, System.currentTimeMillis());
    }

    public static ArrayList<PostDraft> getFavoriteBookmarks(Context context) {
        // Unlike getUserBookmarks, an absent key yields an empty list and no default entries.
        String cachedContent = getPrefs(context).getString("userFavoriteBookmarks", null);

        if (cachedContent != null) {
            return new Gson().fromJson(cachedContent,
                    new TypeToken<ArrayList<PostDraft>>() {
                    }.getType());
        }

        return new ArrayList<>();
    }

    // Notifications
    public static void setNotifications(Context context, ArrayList<ContentText> content) {
        getEditor(context).putString("userNotifications", new Gson().toJson(content)).apply();
    }

    public static ArrayList<ContentText> getNotifications(Context context) {
        // The "[]" default returns an empty list when nothing is cached, including after either
        // clear method.
        String cachedContent = getPrefs(context).getString("userNotifications", "[]");
        return new Gson().fromJson(cachedContent, new TypeToken<ArrayList<ContentText>>() {
        }.getType());
    }

    // Notifications fetched Flag
    public static Boolean getNotifsFetched(Context context) {
        // Defaults to false; only clearAllUserData removes this flag, so clearUserData leaves it
        // set.
        return getPrefs(context).getBoolean("notifsHaveBeenFetched", false);
    }

    public static void setNotifsFetched(Context context, Boolean target) {
        getEditor(context).putBoolean("notifsHaveBeenFetched", target).apply();
    }

    // Published/Sent
    public static void setPublishedMessages(Context context, Map<String, String> messages) {
        getEditor(context).putString("publishedMessages", new Gson().toJson(messages)).apply();
    }

    public static Map<String, String> getPublishedMessages(Context context) {
        // The "{}" default yields an empty map when nothing is stored.
        String cachedContent = getPrefs(context).getString("publishedMessages", "{}");
        return new Gson().fromJson(cachedContent, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    public static void addPublishedNotification(Context context, String notification) {
        // Null or empty values and values already present are ignored, so the list holds distinct
        // entries in insertion order and a repeat does not move to the end.
        if (notification == null || notification.isEmpty()) {
            return;
        }

        ArrayList<String> messages = getPublishedNotifications(context);

        if (messages.contains(notification)) {
            return;
        }

        // Caps the history at 100: at 100 or more entries it drops the oldest from the front until
        // 99 remain, then the append brings it back to 100. Example: 100 stored gives toRemove 1;
        // 105 stored gives toRemove 6.
        if (messages.size() >= 100) {
            int toRemove = messages.size() - 99;

            for (int i = 0; i < toRemove; i++) {
                messages.remove(0);
            }
        }

        messages.add(notification);
        savePublishedNotifications(context, messages);
    }

    /**
     * Private, so new entries only go through addPublishedNotification, which applies the
     * uniqueness check and the size cap.
     */
    private static void savePublishedNotifications(Context context, ArrayList<String> messages) {
        getEditor(context).putString("publishedNotifications", new Gson().toJson(messages)).apply();
    }

    public static ArrayList<String> getPublishedNotifications(Context context) {
        String cachedContent = getPrefs(context).getString("publishedNotifications", "[]");
        return new Gson().fromJson(cachedContent, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    /**
     * Private, so new entries only go through addSentMessage and its checks.
     */
    private static void saveSentMessages(Context context, ArrayList<String> messages) {
        getEditor(context).putString("sentMessages", new Gson().toJson(messages)).apply();
    }

    public static ArrayList<String> getSentMessages(Context context) {
        String cachedContent = getPrefs(context).getString("sentMessages", "[]");
        return new Gson().fromJson(cachedContent, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public static void addSentMessage(Context context, String message) {
        if (message == null || message.isEmpty()) {
            return;
        }

        ArrayList<String> messages = getSentMessages(context);

        if (messages.contains(message)) {
            return;
        }

        // Same scheme with a cap of 10: with 10 stored, toRemove is 1, leaving 9 before the new
        // message makes 10 again; with 12 stored, 3 are removed.
        if (messages.size() >= 10) {
            int toRemove = messages.size() - 9;

            for (int i = 0; i < toRemove; i++) {
                messages.remove(0);
            }
        }

        messages.add(message);
        saveSentMessages(context, messages);
    }

    // Messages
    public static void setMessages(Context context, ArrayList<AppSettings> content) {
        // Messages, hidden messages, message requests and chats each have their own key;
        // clearAllUserData removes only userMessages and userMessageChats, so the hidden and
        // request lists survive both clear methods.
        getEditor(context).putString("userMessages", new Gson().toJson(content)).apply();
    }

    public static ArrayList<AppSettings> getMessages(Context context) {
        String cachedContent = getPrefs(context).getString("userMessages", "[]");
        return new Gson().fromJson(cachedContent, new TypeToken<ArrayList<AppSettings>>() {
        }.getType());
    }

    // Hidden Messages
    public static void setHiddenMessages(Context context, ArrayList<AppSettings> content) {
        getEditor(context).putString("userMessageHidden", new Gson().toJson(content)).apply();
    }

    public static ArrayList<AppSettings> getHiddenMessages(Context context) {
        String cachedContent = getPrefs(context).getString("userMessageHidden", "[]");
        return new Gson().fromJson(cachedContent, new TypeToken<ArrayList<AppSettings>>() {
        }.getType());
    }

    // Message Requests
    public static void setMessageRequests(Context context, ArrayList<AppSettings> content) {
        getEditor(context).putString("userMessageRequests", new Gson().toJson(content)).apply();
    }

    public static ArrayList<AppSettings> getMessageRequests(Context context) {
        String cachedContent = getPrefs(context).getString("userMessageRequests", "[]");
        return new Gson().fromJson(cachedContent, new TypeToken<ArrayList<AppSettings>>() {
        }.getType());
    }

    // Chats
    public static void setMessageChats(Context context, ArrayList<AppSettings> content) {
        getEditor(context).putString("userMessageChats", new Gson().toJson(content)).apply();
    }

    public static ArrayList<AppSettings> getMessageChats(Context context) {
        String cachedContent = getPrefs(context).getString("userMessageChats", "[]");
        return new Gson().fromJson(cachedContent, new TypeToken<ArrayList<AppSettings>>() {
        }.getType());
    }

    // Requests
    public static void setFriendRequests(Context context, ArrayList<NavigationLinks> content) {
        getEditor(context).putString("userFriendRequests", new Gson().toJson(content)).apply();
    }

    public static ArrayList<NavigationLinks> getFriendRequests(Context context) {
        // The "[]" default returns an empty list when nothing is cached or after either clear
        // method.
        String cachedContent = getPrefs(context).getString("userFriendRequests", "[]");
        return new Gson().fromJson(cachedContent,
                new TypeToken<ArrayList<NavigationLinks>>() {
                }.getType());
    }

    public static void setNoRequestsTitle(Context context, String content) {
        // capitalizeFully lowercases the text and capitalizes each whitespace-separated word, e.g.
        // "NO NEW REQUESTS" becomes "No New Requests".
        String titleCase = WordUtils.capitalizeFully(content);
        getEditor(context).putString("userNoRequestsTitle", titleCase).apply();
    }

    public static String getNoRequestsTitle(Context context) {
        // Returns null when unset; both clear methods remove this key.
        return getPrefs(context).getString("userNoRequestsTitle", null);
    }

    // Groups
    public static void setGroups(Context context, ArrayList<LabelHolder> content) {
        // Written as a JSON list under its own key, which neither clear method removes.
        getEditor(context).putString("userGroups", new Gson().toJson(content)).apply();
    }

    // Friend suggestions
    public static void setFriendSuggestions(Context context, ArrayList<NavigationLinks> content) {
        // Both clear methods remove this key, along with userSuggestionsTitle.
        getEditor(context).putString("userFriendSuggestions", new Gson().toJson(content)).apply();
    }

    public static ArrayList<NavigationLinks> getFriendSuggestions(Context context) {
        // The "[]" default returns an empty list when nothing is cached.
        String cachedContent = getPrefs(context).getString("userFriendSuggestions", "[]");
        return new Gson().fromJson(cachedContent,
                new TypeToken<ArrayList<NavigationLinks>>() {
                }.getType());
    }

}
