/*
 * Routes URLs and messages coming from the app's WebViews to a system intent, a viewer, a
 * messaging surface, an outside app or the in-app peek view. Phone, mail and map links go to
 * system intents, images and videos to the photo and video viewers, message links to the built-in
 * messenger, chat heads or the external messenger app, and other links to Custom Tabs, a browser
 * or peek. handleUrlLoading and handleHitTest are the main entry points: both normalise the URL
 * with cleanUrl, filter it against fixed block lists and record it with
 * UserPrefs2.setNavigationItem, then pick a branch by substring tests whose order decides the
 * outcome. handleJsMessage, handleVideoMessage and the chat-head helpers parse strings posted by
 * page scripts, using Jsoup for the HTML fragments. All members are static and hold no state;
 * choices come from Preferences, UserPrefs2 and the remote-config user agents on the BaseActivity.
 */
package com.gartevia.studios.swipeforfacebook.debug;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.activities.BaseActivity;
import com.gartevia.studios.swipeforfacebook.activities.MessengerActivity;
import com.gartevia.studios.swipeforfacebook.activities.PeekActivity;
import com.gartevia.studios.swipeforfacebook.activities.WebViewActivity;
import com.gartevia.studios.swipeforfacebook.data.UrlConverter;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.service.NotificationSyncJob;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.ChatHeadPhotoActivity;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.ChatHeadVideoActivity;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebook.webview.PageScripts;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UrlRouter {

    private static String toThreadUrl(String url){
        if (url.contains("intent://user/")){
            url = url.substring(url.indexOf("intent://user/")).replace("intent://user/", "");

            // Without a leading digit or a slash, the stripped remainder (e.g. "abc") is returned
            // as it is, not the original URL.
            if (!url.isEmpty() && Character.isDigit(url.charAt(0)) && url.contains("/"))
                url = "https://m.facebook.com/messages/thread/" + url.substring(0, url.indexOf("/"));
        } else if (url.contains("/m.me/")) {
            url = url.substring(url.indexOf("/m.me/")).replace("/m.me/", "");

            url = "https://m.facebook.com/messages/thread/" + url;
        }
        return url;
    }

    /**
     * Pulls the numeric thread id out of a message URL, or returns null when none is found; a null
     * or empty url yields myId instead. Exceptions from indexing past the end of the string are
     * swallowed and also lead to null.
     */
    public static String extractThreadId(String url, String myId) {
        if (url == null || url.isEmpty()) {
            return myId;
        }
        // Desktop and messenger links name the thread as /messages/t/<id>.
        url = url.replace("/messages/t/", "/messages/thread/");
        if (url.contains("messages/thread/")) {
            try {
                String cleanString = url.substring(url.indexOf("messages/thread/")).replace("messages/thread/", "").trim();
                // validate
                if (cleanString.matches(".*\\d+.*")) {
                    // Leading non-digits are dropped, and replace removes every occurrence of that
                    // character in the string, not just the first. Digits are never removed, so
                    // the earlier digit test guarantees the loop stops on a digit.
                    while (!Character.isDigit(cleanString.charAt(0))) {
                        cleanString = cleanString.replace(String.valueOf(cleanString.charAt(0)), "");
                    }

                    // Only the first path segment is the id: "100012345/?x=1" gives "100012345".
                    if (cleanString.contains("/")) {
                        cleanString = cleanString.substring(0, cleanString.indexOf("/"));
                    }

                    if (!cleanString.isEmpty() && cleanString.length() > 0) {
                        return cleanString;
                    }
                }
            } catch (Exception e) {
                // we don't care
            }
        } else if (url.contains("messages/read/")) {
            try {
                String cleanString = url;

                // This branch scans the whole URL, so the first digit anywhere wins. Example with
                // myId "456": ".../messages/read/?tid=cid.c.123%3A456&ref=x" is trimmed to
                // "123%3A456&ref=x" and cut at "&" to "123%3A456". Removing myId, "%3A" and ":"
                // then leaves "123". A URL with no digit at all ends in a caught exception, so
                // null is returned.
                while (!Character.isDigit(cleanString.charAt(0))) {
                    cleanString = cleanString.substring(1);
                }
                if (cleanString.contains("&")) {
                    cleanString = cleanString.substring(0, cleanString.indexOf("&"));
                }

                if (cleanString.contains("?")) {
                    cleanString = cleanString.substring(0, cleanString.indexOf("?"));
                }
                cleanString = cleanString.replace(myId, "").replace("%3A", "").replace(":", "");

                if (!cleanString.isEmpty()) {
                    return cleanString;
                }
            } catch (Exception e) {
                //we don't care
            }
        }
        return null;
    }

    /**
     * Opens the messaging screen chosen by the messaging-client preference. Value 2 loads the
     * mobile messages page, or the online-friends list when showMessenger is false, in
     * WebViewActivity; 3 and 4 launch the two external messenger packages. Any other value opens
     * the built-in MessengerActivity or the same friends list. Both in-app paths record the page
     * as navigation item 0 and slide it in, and only the messages paths clear the message
     * notification.
     */
    public static void openMessenger(Activity activity, Boolean showMessenger){
        Helpers.startSyncIfNeeded(activity);
        Resources resources = activity.getResources();

        switch(Preferences.getUserMessagingClient(activity)) {
            case 2: // web view
                if (showMessenger) {
                    Intent web_intent = new Intent(activity, WebViewActivity.class);
                    web_intent.putExtra("url", "https://m.facebook.com/messages");
                    web_intent.putExtra("title", resources.getString(R.string.action_messages));
                    activity.startActivity(web_intent);
                    UserPrefs2.setNavigationItem(activity, 0, "https://m.facebook.com/messages");
                    activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                    NotificationSyncJob.cancelMessageNotification();
                } else {
                    Intent fbIntent = new Intent(activity, WebViewActivity.class);
                    fbIntent.putExtra("url", "https://m.facebook.com/buddylist.php");
                    fbIntent.putExtra("title", resources.getString(R.string.action_friends_online));
                    activity.startActivity(fbIntent);
                    UserPrefs2.setNavigationItem(activity, 0, "https://m.facebook.com/buddylist.php");
                    activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                }
                break;
            case 3: // facebook messenger
                try {
                    // getLaunchIntentForPackage gives null when the package isn't installed, and
                    // starting a null intent throws, so any failure here sends the user to the
                    // store listing instead.
                    Intent fbmsgIntent = activity.getPackageManager().getLaunchIntentForPackage("com.facebook.orca");
                    activity.startActivity(fbmsgIntent);

                } catch (Exception e) {
                    // The market: URI needs a store app; when none handles it, the
                    // ActivityNotFoundException falls back to the store's web page in a browser.
                    Intent launchStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca"));
                    launchStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        activity.startActivity(launchStore);
                    } catch (ActivityNotFoundException e2) {
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.facebook.orca"));
                        activity.startActivity(launchBrowser);
                    }

                }
                break;
            case 4: // facebook messenger lite
                try {
                    // Same launch-then-store fallback as case 3, for the lite package.
                    Intent fblite_intent = activity.getPackageManager().getLaunchIntentForPackage("com.facebook.mlite");
                    activity.startActivity(fblite_intent);

                } catch (Exception e) {
                    Intent launchStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.mlite"));
                    launchStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        activity.startActivity(launchStore);
                    } catch (ActivityNotFoundException e2) {
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.facebook.mlite"));
                        activity.startActivity(launchBrowser);
                    }

                }
                break;
            default: // built-in messenger
                if (showMessenger) {
                    Intent messengerActivity = new Intent(activity, MessengerActivity.class);
                    activity.startActivity(messengerActivity);
                    UserPrefs2.setNavigationItem(activity, 0, "https://m.facebook.com/messages");
                    activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                    NotificationSyncJob.cancelMessageNotification();
                } else {
                    Intent fbIntent = new Intent(activity, WebViewActivity.class);
                    fbIntent.putExtra("url", "https://m.facebook.com/buddylist.php");
                    fbIntent.putExtra("title", resources.getString(R.string.action_friends_online));
                    activity.startActivity(fbIntent);
                    UserPrefs2.setNavigationItem(activity, 0, "https://m.facebook.com/buddylist.php");
                    activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                }
                break;
        }
    }

    /**
     * Routes a URL from a plain Context, so the intents this method builds carry
     * FLAG_ACTIVITY_NEW_TASK, which starting an activity outside an Activity requires. Branch
     * order matters. Phone, mail and map schemes are tested first. Next, any URL containing an
     * image extension is downloaded rather than shown. Redirect wrappers and non-Facebook links
     * then open outside the app, CDN files follow, and every remaining URL is handed to the main
     * activity as its "view" extra.
     */
    public static void openUrl(Context context, String url) {
        if (url.startsWith("tel:")) { //is phone number
            dialNumber(context, url);
        } else if (url.startsWith("mailto:")) { // is email address
            openMailto(context, url);
        } else if (url.startsWith("geo:")) {
            openInBrowser(context, url);
        } else if (url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png")) {

            // With no network the image tap is ignored silently.
            if (!Helpers.isNetworkAvailable(context)) {
                return;
            }

            // Without storage permission the user is sent to this app's system settings page to
            // grant it, and no download is attempted.
            if (!Helpers.hasStoragePermission(context)) {
                Toast.makeText(context, "No storage permission at the moment. Please grant to continue.", Toast.LENGTH_LONG).show();

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);

                return;
            }

            // When DownloadHelper.canDownload returns false nothing happens and no message is
            // shown.
            if (DownloadHelper.canDownload(context)) {
                DownloadManager downloadManager = null;

                try {
                    // Build folder and file name
                    String app_namespace = context.getResources().getString(R.string.app_name).replace(" ", "");
                    // The folder is Pictures/<app name without spaces>, the same place the request
                    // below saves to; a failed mkdirs is not checked.
                    File folder = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), app_namespace);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    String ext = ".jpg";
                    if (url.contains(".gif")) {
                        ext = ".gif";
                    } else if (url.contains(".png")) {
                        ext = ".png";
                    }

                    String filename = "IMG_" + System.currentTimeMillis() + ext;

                    downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri Download_Uri = Uri.parse(url);
                    DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES + File.separator + app_namespace, filename);
                    request.setTitle(filename);
                    request.setDescription(context.getResources().getString(R.string.context_downloading_image));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    downloadManager.enqueue(request);
                    Toast.makeText(context, context.getResources().getString(R.string.context_downloading_image), Toast.LENGTH_LONG).show();

                } catch (IllegalStateException e) {
                    // SD Card is not mounted
                    Toast.makeText(context, context.getResources().getString(R.string.error_storage), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(context, context.getResources().getString(R.string.error_general), Toast.LENGTH_LONG).show();
                }
            }
        } else if (url.contains("l.facebook.com") || url.contains("lm.facebook.com") || !url.contains("facebook.com")) {
            // Because of !url.contains("facebook.com") in the test above, every non-Facebook URL
            // lands here, including CDN hosts without "facebook.com"; the cdn.fb branch below is
            // reached only by URLs that also contain facebook.com.
            String linkUrl = url;
            if (url.startsWith("http://lm.")) {
                linkUrl = url.replace("http://lm.facebook.com/l.php?u=", "");
            } else if (url.startsWith("https://lm.")) {
                linkUrl = url.replace("https://lm.facebook.com/l.php?u=", "");
            } else if (url.startsWith("http://l.")) {
                linkUrl = url.replace("http://l.facebook.com/?u=", "");
            } else if (url.startsWith("https://l.")) {
                linkUrl = url.replace("https://l.facebook.com/?u=", "");
            }

            try {
                // Decoding also runs on plain external URLs, so their own percent escapes are
                // undone before the intent is built.
                linkUrl = URLDecoder.decode(linkUrl, "UTF-8");

                // remove also extra &h=AAQF9W-1H
                if (linkUrl.contains("?h=")) {
                    linkUrl = linkUrl.substring(0, linkUrl.indexOf("?h="));
                }

                if (linkUrl.contains("&h=")) {
                    linkUrl = linkUrl.substring(0, linkUrl.indexOf("&h="));
                }

                // Setting 2 keeps the link in the app by giving the main activity the original
                // url, not the unwrapped linkUrl; every other value opens linkUrl in whatever app
                // handles ACTION_VIEW.
                if (Preferences.getOpenLinksWith(context) == 2) {
                    Intent homeActivity = Helpers.createMainActivityIntent(context);
                    homeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    homeActivity.setAction(Intent.ACTION_VIEW);
                    homeActivity.putExtra("view", url);
                    context.startActivity(homeActivity);
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("peekActivity", "" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(browserIntent);
                } catch (ActivityNotFoundException e2) {
                    Log.e("peekActivity", "" + e2.getMessage());
                    e2.printStackTrace();
                }
            }

        } else if (url.startsWith("https://cdn.fb") || url.startsWith("http://cdn.fb")) {
            // CDN file links go straight to an external viewer without unwrapping or decoding.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(browserIntent);
            } catch (ActivityNotFoundException e2) {
                Log.e("peekActivity", "" + e2.getMessage());
                e2.printStackTrace();
            }

        } else {
            // Remaining Facebook URLs go to the main activity uncleaned; unlike setting 2 above,
            // no FLAG_ACTIVITY_CLEAR_TOP is added.
            Intent homeActivity = Helpers.createMainActivityIntent(context);

            homeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            homeActivity.setAction(Intent.ACTION_VIEW);
            homeActivity.putExtra("view", url);
            context.startActivity(homeActivity);
        }
    }

    /**
     * Picks the WebView user agent and wide-viewport mode from the URL. On messaging pages,
     * messaging client 1 gets the remote-config agent "user_agent_messenger" with a narrow
     * viewport. Client 0 and every other value, including 2 to 4, get "user_agent_fb_messages"
     * with a wide viewport. Other Facebook hosts get "user_agent_browse", and all remaining sites
     * get the device's own agent with a narrow viewport.
     */
    public static void applyUserAgent(BaseActivity activity, WebSettings webSettings, String url) {
        // configure for browsing, messenger
        if (url.contains("messenger.com") || url.contains("facebook.com/messages") || url.contains("buddylist.php")) {

            int position = Preferences.getUserMessagingClient(activity);

            switch (position) {
                case 1:
                    webSettings.setUserAgentString(activity.remoteConfig.getString("user_agent_messenger"));
                    webSettings.setUseWideViewPort(false);
                    break;
                case 0:
                default:
                    webSettings.setUserAgentString(activity.remoteConfig.getString("user_agent_fb_messages"));
                    webSettings.setUseWideViewPort(true);
                    break;
            }

        } else if (url.contains(".facebook.com") || url.contains(".fb.com")) { // browsing fb.
            webSettings.setUserAgentString(activity.remoteConfig.getString("user_agent_browse"));
            webSettings.setUseWideViewPort(true);
        } else {
            webSettings.setUserAgentString(Preferences.getDeviceUserAgent(activity));
            webSettings.setUseWideViewPort(false);
        }
    }

    /**
     * Opens a link from inside the app according to the open-links-with setting. Redirect wrappers
     * and non-Facebook URLs are unwrapped, run through cleanUrl (which also percent-decodes them)
     * and stripped of "h". They are then shown in a Custom Tab (0), an external browser (1) or the
     * peek view (2); any other setting value leaves the link unopened. CDN links that mention
     * facebook.com go to the browser, and all other Facebook links go to the peek view.
     */
    public static void openLink(BaseActivity activity, String url) {
        if (url.contains("l.facebook.com") || url.contains("lm.facebook.com") || !url.contains("facebook.com")) {
            if (url.startsWith("http://lm.")) {
                url = url.replace("http://lm.facebook.com/l.php?u=", "");
            } else if (url.startsWith("https://lm.")) {
                url = url.replace("https://lm.facebook.com/l.php?u=", "");
            } else if (url.startsWith("http://l.")) {
                url = url.replace("http://l.facebook.com/?u=", "");
            } else if (url.startsWith("https://l.")) {
                url = url.replace("https://l.facebook.com/?u=", "");
            }

            url = UrlRouter.cleanUrl(url);

            // remove also extra &h=AAQF9W-1H
            if (url.contains("?h=")) {
                url = url.substring(0, url.indexOf("?h="));
            }

            if (url.contains("&h=")) {
                url = url.substring(0, url.indexOf("&h="));
            }

            int openLinksWith = Preferences.getOpenLinksWith(activity);

            switch (openLinksWith) {
                case 0: // Custom Tabs
                    Uri uri = Uri.parse(url);
                    CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
                    // The toolbar takes the activity's first theme colour; Color.parseColor runs
                    // outside the try below, so an unparsable colour string throws out of this
                    // method.
                    customTabsIntent.setToolbarColor(Color.parseColor(activity.themeColors[0]));
                    customTabsIntent.setStartAnimations(activity, com.jude.swipbackhelper.R.anim.slide_in_right, R.anim.stay);
                    customTabsIntent.setExitAnimations(activity, R.anim.stay, com.jude.swipbackhelper.R.anim.slide_out_right);
                    customTabsIntent.setShowTitle(true);

                    try {
                        customTabsIntent.build().launchUrl(activity, uri);
                    } catch (Exception e) {
                        Log.e("shouldOverrideUrlLoad", "" + e.getMessage());
                        e.printStackTrace();
                    }
                    break;

                case 1: // Browser app
                    Intent browserIntent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        activity.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("peekActivity", "" + e.getMessage());
                        e.printStackTrace();
                    }
                    break;

                case 2: // in app
                    activity.openPeek(url, "");
                    break;
            }
        } else if (url.startsWith("https://cdn.fb") || url.startsWith("http://cdn.fb")) {
            Intent browserIntent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Log.e("peekActivity", "" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            activity.openPeek(url, "");
        }
    }

    /**
     * Opens a message link in the matching messaging surface. The URL is normalised by toThreadUrl
     * and cut to start at "/messages", so the tests below see a path such as
     * "/messages/read/?tid=123". A URL that matches none of the cases returns without opening
     * anything or showing feedback.
     */
    public static void openMessageLink(BaseActivity activity, String url, String title) {
        url = toThreadUrl(url);

        if (url.contains("/messages")) {
            url = url.substring(url.indexOf("/messages"));
        }

        String openUrl = "";

        // pageID is tested before ref=bookmarks and the digit test, so a page-message link with
        // digits still opens in the web view titled with the messages string, and "ref=bookmarks"
        // wins over a thread id.
        if (url.contains("pageID")) {
            title = activity.getResources().getString(R.string.action_messages);
            openUrl = "https://m.facebook.com" + url;
        } else if (url.contains("ref=bookmarks")) {
            openMessenger(activity, true);
            return;
        } else if (url.matches(".*\\d.*")) {
            // if the url contains any number, most probably the url is right for our messenger.
            if (url.contains("/messages/thread") && url.contains("?click=_type=buddylist")) {
                url = url.replace("?click=_type=buddylist", "");
            }

            // With client 3 the external app gets a messenger.com/t/<id> link. getPackageInfo
            // throws when the package is missing, which sends the user to the store, and to the
            // store web page if no store app exists.
            if (Preferences.getUserMessagingClient(activity) == 3) {
                String threadId = extractThreadId(url, UserPrefs2.getUserId(activity));

                Intent intent;
                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    activity.getPackageManager().getPackageInfo("com.facebook.orca", 0);
                    intent.setData(Uri.parse("https://www.messenger.com/t/" + threadId));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca"));
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                        activity.startActivity(intent);
                    }
                }
                return;
            }

            openUrl = "https://m.facebook.com" + url;
        } else if (url.endsWith("messages")) { // open main messages page
            openMessenger(activity, true);
            return;
        } else {
            return;
        }

        activity.openWebView(openUrl, title);
    }

    /**
     * When user click on image or link
     **/
    public static boolean handleHitTest(BaseActivity activity, WebView webView) {
        // Returns false only for text fields, unknown hit types and hit types that are neither
        // image nor anchor; every other path returns true, including the null checks and the
        // ignored URLs below.
        if (webView == null) { // webview not available
            return true;
        }

        WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        if (hitTestResult == null) { // hitTest does not exist
            return true;
        }

        if (hitTestResult.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE
                || hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
            return false;
        }

        String url = hitTestResult.getExtra();
        if (url == null) { // url is invalid
            return true;
        }

        // cleanUrl strips tracking parameters and decodes the URL first, so every test below sees
        // the decoded form.
        url = UrlRouter.cleanUrl(url);

        // Blank pages, static frames, campaign links, anchors ending in "#", and like, reaction,
        // comment, paging and redirect actions return true here without being recorded or routed.
        if (    url.equals("about:blank")
                || url.contains("staticxx.facebook.com")
                || url.contains("sem_campaigns")
                || url.endsWith("#")
                || url.contains("&p=")
                || url.contains("messages/?folder")

                || url.contains("/reaction/")
                || url.contains("pagination")
                || url.contains("action_redirect")
                || url.contains("like.php")
                || url.contains("a/comment.php")
                || url.contains("a/like")
                || url.contains("like_")
        ) {
            return true;
        }

        // remember the last clicked url for the navigation
        UserPrefs2.setNavigationItem(activity, MyApplication.getNavigationIndex() + 1, url);

        // Click with IMAGE type
        if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            // Image taps open the photo viewer with the current page URL as second argument,
            // whatever the image URL looks like.
            activity.openPhoto(url, webView.getUrl());
            return true;

        } else if (hitTestResult.getType() != WebView.HitTestResult.ANCHOR_TYPE
                && hitTestResult.getType() != WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            return false;
        }

        // is phone number
        if (url.startsWith("tel:")) {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));

            // is email address
        } else if (url.startsWith("mailto:")) {
            activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));

            // is location
        } else if (url.startsWith("geo:")) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        } else if (url.contains("photoset") && !url.contains("fs=")) {
            // A photoset link without "fs=" opens in PeekActivity as a story URL built from its
            // photo and profile ids, or as the link itself when either id is missing.
            Intent slideActivity = new Intent(activity, PeekActivity.class);
            slideActivity.putExtra("url", buildStoryUrl(url));
            activity.startActivity(slideActivity);
            activity.overridePendingTransition(R.anim.peek, R.anim.stay);
            return true;
        } else if (url.contains("jpg") || url.contains("photo/view_full_size")) {
            // Any "jpg" substring qualifies, not only a file extension, and photosets without
            // "fs=" were already taken above.
            activity.openPhoto(url, webView.getUrl());
            return true;
        } else if (url.startsWith("https://video") || url.startsWith("http://video")
                || url.contains(".mp4") || url.contains(".avi") || url.contains(".mkv")
                || url.contains(".wav")
                ) {
            // cleanUrl already unwrapped redirects whose text contains ".mp4", so this handles the
            // remaining video redirects: the src value is cut out and decoded, and the WebView
            // steps back off the redirect page.
            if (url.contains("/video_redirect/?src=")) {
                url = url.substring(url.indexOf("/video_redirect/?src="))
                        .replace("/video_redirect/?src=", "");
                try {
                    url = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                webView.goBack();
            }

            //stop the video playing in the page
            webView.loadUrl("javascript: var elements = document.getElementsByTagName('video'); " +
                    "elements[0].pause(); " +
                    "elements[0].src=\"\"; " +
                    "elements[0].load(); " +
                    "elements[0].parentNode.removeChild(elements[0]);");

            // The viewer gets the direct file URL and no page URL; the script above only touches
            // the first video element on the page.
            activity.openVideo(url, null);
            return true;
        } else if (url.contains(".gif") || url.contains("giphy.com")) {
            // GIFs and giphy links go through openMedia, which rewrites giphy page links to a
            // direct GIF file.
            openMedia(activity, url);
            return true;
        } else if ((url.contains("facebook.com/messages")
                || url.contains("/messages/t/") || url.contains("/messages/read/")
                || url.contains("/messages/thread/") || url.contains("/m.me/")
                || url.contains("intent://user")) && Preferences.isChatHeadsEnabled(activity)) {

            // Message links become chat heads only when that preference is on; otherwise they fall
            // through to the alternate-layout test.
            openMessageThread(activity, url);
            return true;
        } else if (activity.useAlternateLayout) {
            // open link in peek view
            Intent slideActivity = new Intent(activity, PeekActivity.class);
            // With the alternate layout any remaining anchor opens in PeekActivity; without it the
            // method returns true without opening anything.
            slideActivity.putExtra("url", url);
            activity.startActivity(slideActivity);
            activity.overridePendingTransition(R.anim.peek, R.anim.stay);
            return true;
        }

        return true;
    }

    /**
     * Handles strings posted by page scripts in the forms "photo: <url> , <html>", "album: <url> ,
     * <html>" and "attachment: <html>". The first two are split on " , " and both parts are read
     * unguarded, so the sender must include the separator. Returns true after opening the peek,
     * photo or album viewer. It returns false otherwise, including the album fallback that still
     * opens the photo viewer.
     */
    public static boolean handleJsMessage(BaseActivity activity, WebView webView, String msgContent) {
        if (msgContent.startsWith("photo: ")) {
            // photo: [imageUrl] , [targetInfo]
            msgContent = msgContent.replace("photo: ", "");
            String[] msg = msgContent.split(" , ");

            String imageUrl = msg[0];
            String targetInfo = msg[1];

            // The page URL is mapped to the mobile host, turning mbasic links and "#!/" fragments
            // into m.facebook.com URLs.
            imageUrl = UrlRouter.toMobileUrl(imageUrl);

            // Links carrying "fs=" go to the peek view instead of the photo viewer.
            if (imageUrl.contains("fs=")) {
                activity.openPeek(imageUrl, "");
                return true;
            }

            String imageSrc = null;
            if (targetInfo != null) {
                // The target HTML is searched for an https image URL, such as one inside a
                // background-image style; a null result falls through to return false.
                imageSrc = UrlRouter.extractImageUrl(targetInfo);
            }

            if (imageSrc != null) {
                activity.openPhoto(imageSrc, imageUrl);
                return true;
            }

        } else if (msgContent.startsWith("album: ")) {
            // album: [currentImageUrl] , [tmcData]
            msgContent = msgContent.replace("album: ", "");
            String[] msg = msgContent.split(" , ");

            String url = msg[0];
            String targetInfo = msg[1];

            ArrayList<String> mediaUrls = null;
            UrlConverter tmcData = null;

            if (targetInfo != null) {
                mediaUrls = UrlRouter.parseAlbumImages(targetInfo);
                tmcData = UrlRouter.parsePost(targetInfo);
            }

            // The fallback fires when parseAlbumImages finds no ".jpg" image under div._i81;
            // parsePost always returns an object, leaving fields unset when its markup is missing.
            if (mediaUrls == null || tmcData == null) {
                if (url != null) {
                    activity.openPhoto(url, "");
                }
                return false;
            }

            try {
                tmcData.setLastUrl(url);

                final ArrayList<String> finalMediaUrl = mediaUrls;
                final UrlConverter finalTmcData = tmcData;

                // getUrl and the album launch are posted to the WebView's thread, since WebView
                // methods must run on the UI thread; the method returns true before the posted
                // code runs.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        finalTmcData.setRawUrl(webView.getUrl());
                        activity.openAlbum(finalMediaUrl, finalTmcData);
                    }
                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (msgContent.startsWith("attachment: ")) {

            // For attachments the whole message, prefix included, is parsed as HTML, and only the
            // first element with a src attribute is considered.
            Element htmlDoc = Jsoup.parse(msgContent);

            if (htmlDoc != null) {
                Elements imgElements = htmlDoc.getElementsByAttribute("src");

                Element imgElement = imgElements.first();

                if (imgElement != null) {
                    String src = imgElement.attr("src");

                    if (src != null && !src.isEmpty()) {
                        // Escaped ampersands are restored so the query string survives, and the
                        // URL must be a jpg, jpeg or png without ".gif" to open.
                        src = src.replace("&amp;", "&");

                        if ((src.contains(".jpg") || src.contains(".jpeg") || src.contains(".png"))
                                && !src.contains(".gif")) {

                            activity.openPhoto(src, null);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static String toMobileUrl(String url){
        if (url != null) {
            if (url.startsWith("http")) {
                if (url.contains("//mbasic.facebook.com/")) {
                    url = url.replace("//mbasic.facebook.com", "//m.facebook.com");
                }
            } else if (url.contains("#!/")) {
                // Dropping the two characters "#!" keeps the leading slash, so the first form of
                // the ternary below applies.
                url = url.substring(url.indexOf("#!/")).substring(2);

                if (!url.isEmpty()) {
                    url = url.startsWith("/") ? "https://m.facebook.com" + url: "https://m.facebook.com/" + url;
                }
            }
        }
        return url;
    }

    public static String profilePictureUrl(String url, String myId){
        String threadId = extractThreadId(url, myId);

        if (url==null || url.isEmpty()
                || threadId==null || threadId.isEmpty()){
            return "";
        } else {
            String msgProfile = "https://graph.facebook.com/"+threadId+"/picture?type=large";

            return msgProfile;
        }
    }

    /**
     * Applies the same normalisation as openMessageLink, plus cleanUrl, but always opens a chat
     * head. pageID and thread URLs open their mobile page and bookmark links open the messages
     * home. URLs without a digit, including the bare messages page, are ignored.
     */
    public static void openMessageThread(BaseActivity activity, String url){
        url = toThreadUrl(url);
        url = UrlRouter.cleanUrl(url);

        if (url.contains("/messages")) {
            url = url.substring(url.indexOf("/messages"));
        }

        String chatHeadUrl = "";

        if (url.contains("pageID")) {
            chatHeadUrl = "https://m.facebook.com" + url;
        } else if (url.contains("ref=bookmarks")) {
            chatHeadUrl = "https://m.facebook.com/messages";
        } else if (url.matches(".*\\d.*")){
            // if the url contains any number, most probably the url is right for our messenger.
            if (url.contains("/messages/thread") && url.contains("?click=_type=buddylist")) {
                url = url.replace("?click=_type=buddylist", "");
            }

            chatHeadUrl = "https://m.facebook.com" + url;
        } else {
            return;
        }

        activity.openChatHead(chatHeadUrl);
    }

    /**
     * Opens the chat-head photo viewer for the first image in a message's HTML. The first element
     * with a src attribute is used when one exists, and the first element with a style attribute
     * only when none has src. Returns true only when the viewer starts, which needs a jpg, jpeg or
     * png URL without ".gif".
     */
    public static boolean openChatHeadPhoto(Context context, String postHtml) {
        Element htmlDoc = Jsoup.parse(postHtml);

        if (htmlDoc != null) {
            Elements imgElements = htmlDoc.getElementsByAttribute("src");

            Element imgElement = imgElements.first();

            if (imgElement != null) {
                String src = imgElement.attr("src");
                if (src != null && !src.isEmpty()) {
                    src = src.replace("&amp;", "&");

                    if ((src.contains(".jpg") || src.contains(".jpeg") || src.contains(".png"))
                            && !src.contains(".gif")) {
                        Intent intent = new Intent(context, ChatHeadPhotoActivity.class);
                        intent.putExtra("imageUrl", src);
                        // FLAG_ACTIVITY_NEW_TASK is needed because context need not be an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        return true;
                    }
                }
            } else {
                imgElements = htmlDoc.getElementsByAttribute("style");
                imgElement = imgElements.first();

                if (imgElement != null) {
                    String styleString = imgElement.attr("style");

                    if (styleString != null && !styleString.isEmpty()) {
                        String src = UrlRouter.extractImageUrl(styleString);

                        if (src != null
                                && (src.contains(".jpg") || src.contains(".jpeg") || src.contains(".png"))
                                && !src.contains(".gif")) {
                            Intent intent = new Intent(context, ChatHeadPhotoActivity.class);
                            intent.putExtra("imageUrl", src);

                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Opens jpg or png URLs in the photo viewer and steps the WebView back when it is showing a
     * "/view_full_size/" page; other URLs return false with nothing opened.
     */
    public static boolean handleImageClick(BaseActivity activity, WebView webview, String url) {
        if (url.contains(".jpg") || url.contains(".png")) {
            activity.openPhoto(url, null);

            if (webview != null && webview.getUrl() != null) {
                if (webview.getUrl().contains("/view_full_size/")) {
                    webview.goBack();
                }
            }
            return true;
        }
        return false;
    }

    public static String cleanUrl(String url) {
        if (url.contains(".mp4")){
            // for a video redirect keep only the target after src=
            if (url.contains("/video_redirect/?src=")) {
                // Only the redirect target is kept; it stays encoded until the decode step below.
                url = url.substring(url.indexOf("/video_redirect/?src=")).replace("/video_redirect/?src=", "");
            } else {
                return url;
            }
        }

        if (url.contains(".jpg")){
            return url;
        }

        if (url.contains("&source=")) {
            url = url.substring(0, url.indexOf("&source="));
        }

        if (url.contains("&refid=")) {
            url = url.substring(0, url.indexOf("&refid="));
        }

        if (url.contains("&ref=")) {
            url = url.substring(0, url.indexOf("&ref="));
        }

        // "&_rd" and "?_rd" carry no "=", so they also match longer names such as "_rdr".
        if (url.contains("&_rd")) {
            url = url.substring(0, url.indexOf("&_rd"));
        }

        if (url.contains("&acontext=")) {
            url = url.substring(0, url.indexOf("&acontext="));
        }

        if (url.contains("&aref=")) {
            url = url.substring(0, url.indexOf("&aref="));
        }

        if (url.contains("?source=")) {
            url = url.substring(0, url.indexOf("?source="));
        }

        if (url.contains("?refid=")) {
            url = url.substring(0, url.indexOf("?refid="));
        }

        if (url.contains("?ref=")) {
            url = url.substring(0, url.indexOf("?ref="));
        }

        if (url.contains("?_rd")) {
            url = url.substring(0, url.indexOf("?_rd"));
        }

        if (url.contains("?acontext=")) {
            url = url.substring(0, url.indexOf("?acontext="));
        }

        if (url.contains("?aref=")) {
            url = url.substring(0, url.indexOf("?aref="));
        }

        if (url.endsWith("/null")) {
            url = url.substring(0, url.indexOf("/null"));
        }

        // escape stray '%' and '+' before decoding
        try {
            // A '%' not followed by two hex digits would make URLDecoder throw, and '+' would
            // decode to a space, so both are escaped first. Example: "a%zz+b" becomes "a%25zz%2Bb"
            // and decodes back to "a%zz+b".
            url = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            url = url.replaceAll("\\+", "%2B");

            url = URLDecoder.decode(url, "utf-8");
        } catch (Exception e) {
            // If decoding still fails, the url keeps the "%25" and "%2B" escapes added above.
            e.printStackTrace();
        }

        // Java-style backslash escapes are undone first, then HTML entities such as "&amp;".
        url = StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeJava(url));

        return url;
    }

    /**
     * Opens a message link with an empty title through openMessageLink.
     */
    public static void openInApp(BaseActivity activity, String url){
        UrlRouter.openMessageLink(activity, url, "");
    }

    /**
     * Accepts only a payload that starts with "{", ends with "}" and mentions ".mp4"; anything
     * else returns false. A payload without "http" makes the substring below throw, which is
     * logged and also returns false.
     */
    public static boolean openChatHeadVideo(Context context, String msgContent){
        if (!msgContent.startsWith("{") || !msgContent.contains(".mp4") || !msgContent.endsWith("}")){
            return false;
        }

        try {
            String videoUrl = msgContent.substring(msgContent.indexOf("http"));

            if (videoUrl.contains("\"")) {
                videoUrl = videoUrl.substring(0, videoUrl.indexOf("\""));
            }

            if (videoUrl.contains("<")) {
                videoUrl = videoUrl.substring(0, videoUrl.indexOf("<"));
            }

            // undo the &amp; and Java escaping
            videoUrl = StringEscapeUtils.unescapeJava(videoUrl.replaceAll("&amp;", "&"));

            Intent intent = new Intent(context, ChatHeadVideoActivity.class);
            intent.putExtra("url", videoUrl);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e){
            Log.e("handleVideoChatHead", e.toString());
            return false;
        }
    }

    /**
     * Decides what to do with a URL the WebView is about to load. Returns false only for blocked
     * URLs, comment-reply photos, and "&set=" photos opened from a page whose URL also has
     * "&set="; every other path returns true, including URLs canHandleUrl refuses. Routed URLs are
     * recorded as the next navigation item, and paths that reach the end re-inject the page CSS
     * 500 ms later.
     */
    public static boolean handleUrlLoading(BaseActivity activity, WebView webview, String url) {
        if (!canHandleUrl(activity, url)){
            return true;
        }

        // Cleaning comes after canHandleUrl because cleanUrl needs a non-null string.
        url = cleanUrl(url);

        if (isBlockedUrl(url)) {
            return false;
        }

        // remember the last clicked url for the navigation
        UserPrefs2.setNavigationItem(activity, MyApplication.getNavigationIndex() + 1, url);


        if (url.startsWith("tel:")) { //is phone number
            dialNumber(activity, url);

        } else if (url.startsWith("mailto:")) { // is email address
            openMailto(activity, url);

        } else if (url.startsWith("geo:")) {
            openInBrowser(activity, url);

        } else {
            // If story
            if (url.contains("/story/view") || url.contains("/stories/view")){
                // Stories return at once and so skip the delayed CSS re-injection at the end.
                activity.openPeek(url, "");
                return true;

                // all else if it contains photo
            } else if (url.contains("photo")
                    && !url.contains("//video.")
                    && !url.contains("photoset")
                    && !url.contains("fs=")
                    && !url.contains("photos?lst=")
                    && !url.contains("composer")) {

                // do not open comments photo
                if (url.contains("/comment/replies/")) {
                    return false;
                }

                // browsing source set
                if (url.contains("&set=") && webview != null && webview.getUrl() != null
                        && webview.getUrl().contains("&set=")) {
                    return false;
                }
                // Photo pages open in the peek view, not the photo viewer; links with "//video.",
                // "photoset", "fs=", "photos?lst=" or "composer" skip the photo branch and are
                // tested below.
                activity.openPeek(url, "");

                // for those url which are for facebook or messenger
            } else if (url.contains("facebook.com/messages")
                    || url.contains("messages/t/")
                    || url.contains("messages/read/")
                    || url.contains("messages/thread/")
                    || url.contains("/m.me/")
                    || url.contains("intent://user")) {
                // Message links go to openMessageLink whatever the chat-head setting.
                UrlRouter.openInApp(activity, url);
            } else if (url.contains(".jpg")) {
                // The page URL goes along unless the WebView is on an "/attachment_preview" page
                // or the WebView is null.
                if (webview != null && (webview.getUrl() == null || !webview.getUrl().contains("/attachment_preview"))) {
                    activity.openPhoto(url, webview.getUrl());
                } else {
                    activity.openPhoto(url, null);
                }

            } else if (url.startsWith("https://video") || url.startsWith("http://video")
                    || url.contains(".mp4") || url.contains(".avi") || url.contains(".mkv")
                    || url.contains(".wav")
                    || url.contains("/video_redirect/")
                    ) {

                // Unlike the hit-test path, "/video_redirect/" alone qualifies here; the src value
                // is unwrapped and decoded, and the WebView steps back off the redirect page.
                if (url.contains("/video_redirect/?src=")) {
                    url = url.substring(url.indexOf("/video_redirect/?src=")).replace("/video_redirect/?src=", "");
                    try {
                        url = URLDecoder.decode(url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (webview != null) {
                        webview.goBack();
                    }
                }

                if (webview != null) {
                    webview.loadUrl("javascript: var elements = document.getElementsByTagName('video'); " +
                            "elements[0].pause(); " +
                            "elements[0].src=\"\"; " +
                            "elements[0].load(); " +
                            "elements[0].parentNode.removeChild(elements[0]);");
                }

                activity.openVideo(url, null);

            } else if (url.contains(".gif") || url.contains("giphy.com")) {
                openMedia(activity, url);

            } else if (url.contains("l.facebook.com") || url.contains("lm.facebook.com")
                    || (!url.contains(".facebook.com") && !url.contains(".messenger.com"))) { // for external links

                // External links and l./lm. redirect wrappers go to openLink, which applies the
                // open-links-with setting; ".messenger.com" URLs are excluded and reach the peek
                // view below.
                UrlRouter.openLink(activity, url);
            } else { // for all other facebook links
                activity.openPeek(url, "");
            }
        }

        if (webview != null) {
            // re-apply the page styling after a short delay.
            webview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The test reads whatever page the WebView shows after the delay, so CSS goes
                    // only into Facebook or Messenger pages, and a null URL skips it.
                    if (webview.getUrl() != null && (webview.getUrl().contains("facebook.com") || webview.getUrl().contains("messenger.com"))) {
                        PageScripts.injectPageCss(webview, webview.getUrl());
                    }
                }
            }, 500);
        }
        return true;
    }

    // compares a requested url with the current one
    public static boolean isSamePage(String newUrl, String oldUrl){
        if (oldUrl.endsWith("/")) {
            oldUrl = oldUrl.substring(0, oldUrl.length()-1);
        }

        if (newUrl.endsWith("/")) {
            newUrl = newUrl.substring(0, newUrl.length()-1);
        }

        newUrl = UrlRouter.toMobileUrl(newUrl);
        oldUrl = UrlRouter.cleanUrl(oldUrl);

        // Leaving a full-size photo page always counts as a different page.
        if (oldUrl.contains("photo/view_full_size") && !newUrl.contains("photo/view_full_size")){
            return false;
        } else if (newUrl.endsWith("facebook.com/marketplace") && oldUrl.contains(newUrl)){
            //Marketplace
            return false;
        } else if (newUrl.contains("facebook.com/saved") && oldUrl.contains(newUrl)){
            //Saved
            return false;
        } else if (newUrl.contains("facebook.com/events") && oldUrl.contains(newUrl)){
            //Events
            return false;
        } else if (newUrl.contains("facebook.com/groups") && oldUrl.contains(newUrl)){
            //Groups
            return false;
        } else if (oldUrl.contains(newUrl)) {
            // Reached only outside the marketplace, saved, events and groups cases above, which
            // return false even when old contains new, e.g. new ".../groups" with old
            // ".../groups/123".
            return true;
        } else if ((oldUrl+"?_rdr").contains(newUrl)) {
            return true;
        } else if ((oldUrl+"&_rdr").contains(newUrl)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a mail app through ACTION_SENDTO; a device without one only logs the error.
     */
    public static void openMailto(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("openMailto", "" + e.getMessage());
        }
    }

    /**
     * Handles video messages from page scripts, looking for the markers anywhere in the text.
     * "live: <path>" opens the video viewer with only a page URL. "video: <json> , <path>" keeps
     * the path as the page URL and parses the JSON part the same way as openChatHeadVideo. A
     * message with neither marker is parsed directly with no page URL, and a failed shape check or
     * URL extraction returns false.
     */
    public static boolean handleVideoMessage(BaseActivity activity, String msgContent){
        String mediaUrl = null;

        if (msgContent.contains("live: ")) {
            mediaUrl = msgContent.replace("live: ", "");

            if (!mediaUrl.startsWith("http")) {
                mediaUrl = mediaUrl.startsWith("/") ? "https://m.facebook.com" + mediaUrl : "https://m.facebook.com/" + mediaUrl;
            }

            activity.openVideo(null, mediaUrl);
            return true;
        } else if (msgContent.contains("video: ")) {
            // str[1] is read unguarded, so a "video: " message must carry the " , " separator.
            String[] str = msgContent.split(" , ");

            mediaUrl = str[1];

            if (!mediaUrl.startsWith("http")) {
                mediaUrl = mediaUrl.startsWith("/") ? "https://m.facebook.com" + mediaUrl : "https://m.facebook.com/" + mediaUrl;
            }

            msgContent = str[0].replace("video: ", "");
        }

        if (!msgContent.startsWith("{") || !msgContent.contains(".mp4") || !msgContent.endsWith("}")){
            return false;
        }

        try {
            String videoUrl = msgContent.substring(msgContent.indexOf("http"));
            if (videoUrl.contains("\"")) {
                videoUrl = videoUrl.substring(0, videoUrl.indexOf("\""));
            }
            if (videoUrl.contains("<")) {
                videoUrl = videoUrl.substring(0, videoUrl.indexOf("<"));
            }

            // undo the &amp; and Java escaping
            videoUrl = StringEscapeUtils.unescapeJava(videoUrl.replaceAll("&amp;", "&"));

            activity.openVideo(videoUrl, mediaUrl);
            return true;
        } catch (Exception e){
            Log.e("handleVideoClick", e.toString());
            return false;
        }
    }

    /**
     * Lists the URLs for which handleUrlLoading returns false: script links, "#" anchors, share,
     * privacy, picture and cover pages, graph search, paging, redirects, and like or comment
     * actions. It overlaps the list in handleHitTest, while blank and campaign URLs are refused
     * earlier by canHandleUrl.
     */
    private static boolean isBlockedUrl(String url) {
        if (url.startsWith("javascript")
                || url.endsWith("#")
                || url.contains("&p=")
                || url.contains("sharer")
                || url.contains("messages/?folder")
                || url.contains("profile/picture")
                || url.contains("picture/confirmation")
                || url.contains("timeline/cover")
                || url.contains("pagination")
                || url.contains("action_redirect")
                || url.contains("/graphsearch/")
                || url.contains("like.php")
                || url.contains("/privacy/save")
                || url.contains("view_privacy")
                || url.contains("a/comment.php")
                || url.contains("a/like")
                || url.contains("like_")) {
            return true;
        } else {
            return false;
        }
    }

    public static String toMobileHost(String url){
        if (url != null) {
            if (url.startsWith("https://www.")) {
                url = url.replace("https://www.", "https://m.");
            }

            if (url.startsWith("https://web.")) {
                url = url.replace("https://web.", "https://m.");
            }
        }
        return url;
    }

    /**
     * Starts a plain ACTION_VIEW for the URL; an ActivityNotFoundException propagates to the
     * caller.
     */
    public static void openInBrowser(Context context, String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }

    /**
     * Shows GIF media in the photo viewer. URLs ending in ".gif" go straight through. Others are
     * unwrapped from l./lm. redirects, cleaned and stripped of "h", and giphy page links are
     * rewritten to a direct media file.
     */
    public static void openMedia(BaseActivity activity, String mediaUrl) {
        if (mediaUrl.endsWith(".gif")) {
            activity.openPhoto(mediaUrl, null);
        } else {
            if (mediaUrl.contains("/l.facebook.com/") || mediaUrl.contains("/lm.facebook.com/")) {
                if (mediaUrl.startsWith("http://lm.")) {
                    mediaUrl = mediaUrl.replace("http://lm.facebook.com/l.php?u=", "");
                } else if (mediaUrl.startsWith("https://lm.")) {
                    mediaUrl = mediaUrl.replace("https://lm.facebook.com/l.php?u=", "");
                } else if (mediaUrl.startsWith("http://l.")) {
                    mediaUrl = mediaUrl.replace("http://l.facebook.com/?u=", "");
                } else if (mediaUrl.startsWith("https://l.")) {
                    mediaUrl = mediaUrl.replace("https://l.facebook.com/?u=", "");
                }

                mediaUrl = UrlRouter.cleanUrl(mediaUrl);

                // remove also extra &h=AAQF9W-1H
                if (mediaUrl.contains("?h=")) {
                    mediaUrl = mediaUrl.substring(0, mediaUrl.indexOf("?h="));
                }
                if (mediaUrl.contains("&h=")) {
                    mediaUrl = mediaUrl.substring(0, mediaUrl.indexOf("&h="));
                }
            }

            if (mediaUrl.contains("giphy")) {
                if (!mediaUrl.contains("//media") || (!mediaUrl.contains(".giphy.com/media") && mediaUrl.contains("giphy.com/gifs"))) {
                    if (mediaUrl.contains("-")) {
                        String[] urlParts = mediaUrl.split("-");
                        mediaUrl = String.format("http://media.giphy.com/media/%s/giphy.gif", urlParts[urlParts.length - 1]);
                    } else if (mediaUrl.contains("http://giphy.com/gifs/")) {
                        mediaUrl = String.format("http://media.giphy.com/media/%s/giphy.gif", mediaUrl.replace("http://giphy.com/gifs/", ""));
                    }
                }
            }

            activity.openPhoto(mediaUrl, null);
        }
    }

    /**
     * ACTION_DIAL only fills in the dialer, it places no call; a device without a dialer just logs
     * the error.
     */
    public static void dialNumber(Context context, String url){
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("dialNumber", "" + e.getMessage());
        }
    }

    /**
     * Returns false for a URL that should not be routed at all. Storage permission is asked for
     * only where a download needs it.
     */
    public static boolean canHandleUrl(BaseActivity activity, String url){
        // Only null, empty, "about:blank" and sem_campaigns URLs are refused; every other string
        // passes, whatever its scheme.
        if (url==null) { // url is null. we can ignore this.
            return false;
        } else if (url.isEmpty()) { // url is empty.
            return false;
        } else if (url.equals("about:blank")
                || url.contains("sem_campaigns")) { // ignore
            return false;
        } else {
            return true;
        }
    }

    /**
     * Whether the url is the messages home page (facebook.com/messages)
     */
    public static boolean isMessagesHome(String url){
        if (url == null || url.isEmpty()) return false;

        if (url.contains("facebook.com/messages")
                && !url.contains("/read/")
                && !url.contains("/thread/")
                && !url.contains("folder=")){


            if (url.contains("&_rd")) {
                url = url.substring(0, url.indexOf("&_rd"));
            }

            if (url.contains("?_rd")) {
                url = url.substring(0, url.indexOf("?_rd"));
            }

            return url.endsWith("facebook.com/messages");
        }

        return false;
    }

    /**
     * The "://" test also matches http and https, so ordinary web links return true as well as
     * tel, mailto and geo.
     */
    public static boolean isIntentUrl(String url) {
        if (url.startsWith("tel:") ||
                url.startsWith("mailto:") ||
                url.startsWith("geo:") ||
                 url.contains("://")
        ) {
            return true;
        }
        return false;
    }

    /**
     * Reads fields from the first div._tmc of a post's HTML into a new UrlConverter. The first
     * link's href goes to setLinkUrl and its text to setMessageUrl, the first abbr's text to
     * setPhotoUrl, and the first span under div._26p9, as plain text, to setDraftUrl. Never
     * returns null; fields whose element or text is missing stay unset.
     */
    public static UrlConverter parsePost(String postHtml){
        UrlConverter urlConverter = new UrlConverter();

        Element htmlDoc = Jsoup.parse(postHtml);

        if (htmlDoc != null) {
            Element tmc = htmlDoc.select("div._tmc").first();

            if (tmc != null) {
                // link url and link text
                Element linkSpans = tmc.select("a").first();
                if (linkSpans != null) {
                    String linkUrl = linkSpans.attr("href");
                    if (linkUrl != null && !linkUrl.isEmpty()) {
                        urlConverter.setLinkUrl(linkUrl);
                    }

                    String linkText = linkSpans.text();
                    if (linkText != null && !linkText.isEmpty()) {
                        urlConverter.setMessageUrl(linkText);
                    }
                }

                Element buddyElement = tmc.select("abbr").first();
                if (buddyElement != null) {
                    String buddyName = buddyElement.text();
                    if (buddyName != null && !buddyName.isEmpty()) {
                        urlConverter.setPhotoUrl(buddyName);
                    }
                }

                // body text
                Element textDiv = tmc.select("div._26p9").select("span").first();
                if (textDiv != null) {
                    String sourceHtml = null;
                    try {
                        // Html.fromHtml turns the span's markup into plain text; if it throws,
                        // Jsoup's text is used instead.
                        sourceHtml = Html.fromHtml(textDiv.html()).toString();
                    } catch (Exception e) {
                        sourceHtml = textDiv.text();
                    }

                    if (sourceHtml != null && !sourceHtml.isEmpty()) {
                        // U+FFFC object replacement characters are removed, along with one
                        // preceding space where present, before trimming.
                        sourceHtml = sourceHtml.replace(" \uFFFC", "");
                        sourceHtml = sourceHtml.replace("\uFFFC", "");
                        sourceHtml = sourceHtml.trim();

                        urlConverter.setDraftUrl(sourceHtml);
                    }
                }
            }
        }

        return urlConverter;
    }

    /**
     * Collects the src of every img under div._i81 whose src contains ".jpg", in document order.
     * Returns null rather than an empty list when none match, which handleJsMessage uses to fall
     * back to a single photo.
     */
    public static ArrayList<String> parseAlbumImages(String msgContent) {
        Element htmlDoc = Jsoup.parse(msgContent);

        if (htmlDoc == null) {
            return null;
        }

        Elements divs = htmlDoc.select("div._i81 img[src*='.jpg']");
        if (divs == null || divs.isEmpty()) {
            return null;
        }

        ArrayList<String> mediaUrls = new ArrayList<>();

        for(Element div : divs) {
            if (div.attr("src") != null) {
                mediaUrls.add(div.attr("src"));
            }
        }
        return mediaUrls;
    }

    public static String buildStoryUrl(String url) {
        String storyId = null;
        String profileId = null;
        if (url.contains("photo=")) {
            storyId = url.substring(url.indexOf("photo=")).replace("photo=", "");
            if (storyId.contains("&")) {
                storyId = storyId.substring(0, storyId.indexOf("&"));
            }
        } else if (url.contains("pcb.")) {
            storyId = url.substring(url.indexOf("pcb.")).replace("pcb.", "");
            if (storyId.contains("&")) {
                storyId = storyId.substring(0, storyId.indexOf("&"));
            }
        }

        if (url.contains("profileid=")) {
            profileId = url.substring(url.indexOf("profileid=")).replace("profileid=", "");
            if (profileId.contains("&")) {
                profileId = profileId.substring(0, profileId.indexOf("&"));
            }
        }

        if (storyId == null || profileId == null){
            return url;
        }

        return "https://m.facebook.com/story.php?story_fbid="+storyId+"&id="+profileId;
    }

    public static String stripTrackingParams(String url) {
        if (url.contains(".facebook.com/")) {
            url = url.substring(url.indexOf(".facebook.com/")).replace(".facebook.com/", "/");
        }

        if (!url.contains("&source=")) {
            if (url.contains("?source=")) {
                url = url.substring(0, url.indexOf("?source="));
            }
        } else {
            url = url.substring(0, url.indexOf("&source="));
        }

        if (!url.contains("&refid=")) {
            if (!url.contains("?refid=")) {
                return url;
            }
            url = url.substring(0, url.indexOf("?refid="));
        } else {
            url = url.substring(0, url.indexOf("&refid="));
        }

        return url;
    }

    /**
     * Returns the photo id of a photo URL ("fbid=" value, else the last all-digit path segment),
     * or the URL itself when it holds none, so a contains() test against it skips no other link.
     */
    public static String extractPhotoId(String url) {
        if (url.contains("fbid=")) {
            String id = url.substring(url.indexOf("fbid=")).replace("fbid=", "");
            if (id.contains("&")) {
                id = id.substring(0, id.indexOf("&"));
            }
            if (!id.isEmpty()) {
                return id;
            }
        }
        // The query is dropped and the last all-digit segment wins: ".../user/photos/a.1/99/"
        // gives "99", since split drops the trailing empty segment.
        String[] segments = url.split("\\?")[0].split("/");
        for (int i = segments.length - 1; i >= 0; i--) {
            if (segments[i].matches("\\d+")) {
                return segments[i];
            }
        }
        return url;
    }

    public static String extractImageUrl(String styleData){
        String url = null;
        if (!styleData.startsWith("https://")) {
            try {
                if (styleData.contains(")")) {
                    styleData = styleData.substring(styleData.indexOf("https://"), styleData.indexOf(")"));
                } else {
                    styleData = styleData.substring(styleData.indexOf("https://"));
                }
                url = styleData.replace("\"", "").replace("'", "");
            } catch (Exception e) {
                try {
                    String cleanStyle;
                    if (styleData.contains(")")) {
                        cleanStyle = styleData.substring(styleData.indexOf("https"), styleData.indexOf(")"));
                    } else {
                        cleanStyle = styleData.substring(styleData.indexOf("https"));
                    }
                    cleanStyle = cleanStyle.replace("\"", "").replace("'", "").replace("&quot;", "").trim();

                    // decode escaped characters that appear before spaces
                    while (cleanStyle.contains(" ")) {
                        String stringPortion = cleanStyle.substring(cleanStyle.indexOf(" ") - 3, cleanStyle.indexOf(" ") + 1);
                        cleanStyle = cleanStyle.replace(stringPortion, URLDecoder.decode(stringPortion.replace("\\", "%").replace(" ", ""), "UTF-8"));
                    }
                    url = cleanStyle;
                } catch (Exception ee) {
                    // best effort only
                    ee.printStackTrace();
                    Log.e("imgUrlFromStyleString", "Unable to process Image Url from Style String. StyleString: " + styleData);
                }
            }
        } else {
            return styleData;
        }
        return url;
    }
}
