/*
 * Loads m.facebook.com pages through Volley with the WebView cookie for that host, parses the
 * returned HTML with Jsoup and reports each outcome as a broadcast Intent. Each public fetch
 * method picks a URL and a tag string. fetchHtmlFromUrl uses that tag to cancel older pending
 * requests, choose a User-agent header and route the response. handleHtmlResult switches on the
 * same tag, hands the page to FacebookParser and broadcasts an action such as onNotifsFetched with
 * success or data extras. Network failures are only logged, and all requests share the single
 * queue held by RequestManager.
 */
package com.gartevia.studios.swipeforfacebook.network;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.gartevia.studios.swipeforfacebook.activities.BaseActivity;
import com.gartevia.studios.swipeforfacebook.data.FacebookParser;
import com.gartevia.studios.swipeforfacebook.data.FbStatus;
import com.gartevia.studios.swipeforfacebook.data.NavigationLinks;
import com.gartevia.studios.swipeforfacebook.data.ShareTarget;
import com.gartevia.studios.swipeforfacebook.data.UrlConverter;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Has only static members; the shared state it relies on is the RequestManager queue and the
 * WebView CookieManager store.
 */
public class FacebookFetcher {

    /**
     * Fetches the full friend requests list under the friendRequests tag; that response may also
     * fill notifications from the same page.
     */
    public static void fetchFriendRequests(Context context) {
        fetchHtmlFromUrl(context, "https://m.facebook.com/friends/center/requests/all", "friendRequests");
    }

    /**
     * The caller supplies the live page URL; the result comes back as a liveURL extra on
     * onVideoFetched.
     */
    public static void fetchLive(Context context, String url) {
        fetchHtmlFromUrl(context, url, "liveItem");
    }

    /**
     * The tag does three jobs: it is the Volley cancel key, it selects the User-agent header, and
     * it selects the parsing branch in handleHtmlResult. A tag that handleHtmlResult does not know
     * still gets fetched, but nothing is broadcast.
     */
    private static void fetchHtmlFromUrl(final Context context, final String url, final String tag) {

        // Photo and video fetches are not cancelled, so several can be in flight at once, each
        // broadcasting its own onPhotoFetched or onVideoFetched.
        boolean dontCancelQueue = false;
        if (tag.equals("photoItem")) {
            dontCancelQueue = true;
        }
        if (tag.equals("videoItem")) {
            dontCancelQueue = true;
        }

        // For any other tag, two quick fetchNotifications calls cancel the first request and
        // Volley drops its response, so listeners see one onNotifsFetched. fetchMoreNotifications
        // shares the notifications tag, so it cancels a pending fetchNotifications too.
        if (!dontCancelQueue) {
            RequestManager.getInstance(context).getRequestQueue().cancelAll(tag);//cancel pending requests with the same tag before creating a new one
        }

        // url, tag and context are final so that the anonymous listeners and the header override
        // can capture them.
        Request<String> request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The whole response body becomes one Jsoup Document, which every branch
                        // of handleHtmlResult then queries with CSS selectors.
                        final Document document = Jsoup.parse(response);//doc is what we are going to parse here

                        handleHtmlResult(context, url, document, tag);
                    }


                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Only a log line is written here: no Intent goes out, so a receiver
                        // waiting on the tag's action hears nothing once the retries run out.
                        Log.e("fetchHtmlFromUrl", "Volley error when fetching " + tag + " from URL " + url);
                    }
                }

        ) {
            // Volley asks for the headers on each attempt, so the cookie and the remote config
            // user agent are read again on every retry.
            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> params = new HashMap<>();

                final CookieManager cookieManager = CookieManager.getInstance();
                // CookieManager is the WebView cookie store, so these requests carry the same
                // cookies the app's WebViews hold for that host.
                final String cookie = cookieManager.getCookie("https://m.facebook.com");//we also need to keep the cookie

                // With no stored cookie, the request goes out without a Cookie header.
                if (cookie != null) {
                    params.put("Cookie", cookie);
                }
                String userAgent;
                // Each page type may need its own user agent, read from remote config. Those reads
                // cast context to BaseActivity, so these tags must be fetched from a BaseActivity
                // (live, fetched by VideoActivity, reads the shared instance).
                // Unknown tags such as "fbStatus" send only the cookie.
                switch (tag) {
                    case "notifications":
                        userAgent = ((BaseActivity) context).remoteConfig.getString("user_agent_notifications");
                        break;
                    case "friendRequests":
                    case "friendSuggestions":
                        userAgent = ((BaseActivity) context).remoteConfig.getString("user_agent_friends");
                        break;
                    case "groups":
                        userAgent = ((BaseActivity) context).remoteConfig.getString("user_agent_groups");
                        break;
                    case "profileItem":
                        userAgent = ((BaseActivity) context).remoteConfig.getString("user_agent_profile");
                        break;
                    case "photoItem":
                        userAgent = Preferences.getDeviceUserAgent(context);
                        break;
                    case "videoItem":
                        userAgent = Preferences.getDeviceUserAgent(context);
                        break;
                    case "liveItem":
                        userAgent = FirebaseRemoteConfig.getInstance().getString("user_agent_live");
                        break;
                    case "searchQuery":
                        userAgent = ((BaseActivity) context).remoteConfig.getString("user_agent_search");
                        break;
                    default:
                        return params;
                }

                // HTTP header names are case-insensitive, so this spelling still sets the standard
                // User-Agent header.
                params.put("User-agent", userAgent);

                return params;
            }
        };

        // This allows one attempt plus two retries. Volley adds the current timeout times 1.0
        // after each try, so the timeouts run 2500, 5000 and then 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.0f));
        // Setting the tag is what lets a later cancelAll(tag) for the same page type find this
        // request.
        request.setTag(tag);
        // The queue is the single one built from the application context in RequestManager.
        RequestManager.getInstance(context).addToRequestQueue(request);

    }

    /**
     * Turns a parsed page into at most a few broadcasts. Some branches report only a success flag
     * and leave the parsed data with FacebookParser, while the photo, video, live and fbStatus
     * branches put the result itself into the Intent.
     */
    private static void handleHtmlResult(Context context, final String url, Document document, String tag) {
        // If there is no document, the method returns and no broadcast is sent for this tag.
        if (document == null)
            return;//just don't do anything


        switch (tag) {
            case "profileItem":

                Intent intent = new Intent("onProfileFetched");

                // Success depends only on parseProfile returning non-null; the parsed profile
                // itself is not put in the Intent.
                if (FacebookParser.parseProfile(context, document) != null) {
                    intent.putExtra("success", true);
                    context.sendBroadcast(intent);
                } else {
                    intent.putExtra("success", false);
                    context.sendBroadcast(intent);
                }
                break;
            case "notifications":
                // Only the first matching div is parsed; a page without it is reported as a
                // failure below.
                Element notifElement = document.select("div#notifications_list").first();

                intent = new Intent("onNotifsFetched");

                if (notifElement != null) {

                    if (!FacebookParser.parseNotifications(context, notifElement).isEmpty())
                        intent.putExtra("success", true);
                    else
                        intent.putExtra("success", false);


                } else {
                    intent.putExtra("success", false);
                    Log.e("handleHtmlResult", "Notifs retrieved from 'div#notifications_list' was null. This is not good.");
                }

                // hideBadge is added whether the parse succeeded or not.
                intent.putExtra("hideBadge", true);
                context.sendBroadcast(intent);

                // The notifications page also carries the requests flyout, so it is parsed here
                // while UserPrefs2 says friends were not yet fetched. A broadcast goes out only on
                // a non-empty result, so a failed side parse is silent rather than reported as a
                // failure.
                if (!UserPrefs2.getFriendsFetched(context)) {
                    Element friendsElement = document.select("div#reqs_flyout").first();

                    intent = new Intent("onFriendsFetched");

                    if (friendsElement != null) {
                        intent.putExtra("requests", true);

                        if (!FacebookParser.parseFriendRequestsLenient(context, friendsElement).isEmpty()) {
                            intent.putExtra("success", true);
                            context.sendBroadcast(intent);
                        }
                    } else {
                        Log.e("handleHtmlResult", "Friend Requests retrieved from 'div#reqs_flyout' during feed load was null. Not a problem, but inspection required.");
                    }
                }
                break;
            case "groups":
                // The first ul anywhere in the page is taken as the groups list.
                Element listView = document.select("ul").first();

                intent = new Intent("onGroupsFetched");

                if (listView != null) {

                    if (!FacebookParser.parseCategories(context, listView).isEmpty())
                        intent.putExtra("success", true);
                    else
                        intent.putExtra("success", false);

                } else {
                    intent.putExtra("success", false);
                    Log.e("handleHtmlResult", "Groups retrieved from 'ul' was null. This is not good.");
                }

                context.sendBroadcast(intent);

                break;
            case "friendRequests":
                // Unlike the flyout parse on the notifications page, this parses the whole
                // document.
                ArrayList<NavigationLinks> parseResult = FacebookParser.parseFriendRequests(context, document);
                // Requests and suggestions share the onFriendsFetched action; the requests extra
                // tells them apart.
                intent = new Intent("onFriendsFetched");

                if (!parseResult.isEmpty())
                    intent.putExtra("success", true);
                else
                    intent.putExtra("success", false);


                intent.putExtra("requests", true);//true in this case
                context.sendBroadcast(intent);

                // This mirrors the flyout trick in the notifications branch: the notifications
                // flyout on this page is parsed with parseNotificationsAlt. A broadcast is sent
                // only on a non-empty result.
                if (!UserPrefs2.getNotifsFetched(context)) {
                    //get other stuff while here

                    Element updatesElement = document.select("div#notifications_flyout").first();

                    intent = new Intent("onNotifsFetched");
                    if (updatesElement != null) {
                        if (!FacebookParser.parseNotificationsAlt(context, updatesElement).isEmpty()) {
                            intent.putExtra("success", true);
                            context.sendBroadcast(intent);
                        }
                    } else {
                        Log.e("handleHtmlResult", "Notifs retrieved from 'div#notifications_flyout' during requests fetching was null. Not a problem, but inspection required.");
                    }
                }
                break;
            case "friendSuggestions":
                ArrayList<NavigationLinks> result3 = FacebookParser.parseFriendSuggestions(context, document);

                intent = new Intent("onFriendsFetched");
                if (!result3.isEmpty())
                    intent.putExtra("success", true);
                else {
                    intent.putExtra("success", false);

                    Log.e("handleHtmlResult", "Suggestions list was empty. How is this possible?");
                }
                intent.putExtra("requests", false);//so false in this case
                context.sendBroadcast(intent);

                if (!UserPrefs2.getNotifsFetched(context)) {

                    // The same side parse of the notifications flyout as in the requests branch,
                    // gated by the same UserPrefs2 flag.
                    Element updatesElement = document.select("div#notifications_flyout").first();

                    intent = new Intent("onNotifsFetched");
                    if (updatesElement != null) {
                        if (!FacebookParser.parseNotificationsAlt(context, updatesElement).isEmpty()) {
                            intent.putExtra("success", true);
                            context.sendBroadcast(intent);
                        }
                    } else {
                        Log.e("handleHtmlResult", "Notifs retrieved from 'div#notifications_flyout' during suggestions fetching was null. Not a problem, but inspection required.");
                    }
                }

                break;
            case "photoItem":
                intent = new Intent("onPhotoFetched");

                // parsePhoto gets the page URL along with the document but no context.
                UrlConverter photoResult = FacebookParser.parsePhoto(url, document);

                if (photoResult != null) {
                    intent.putExtra("success", true);
                    // The UrlConverter result is sent as a Gson JSON string, so a receiver must
                    // deserialize it back into that type.
                    intent.putExtra("data", new Gson().toJson(photoResult));
                } else {
                    intent.putExtra("success", false);
                    Log.e("handleHtmlResult", "Photo could not be retrieved from the pageUrl provided. Not a problem, but inspection required.");
                }

                context.sendBroadcast(intent);
                break;
            case "videoItem":
                intent = new Intent("onVideoFetched");

                // parseVideo works on the raw HTML string rather than the DOM; its label carries
                // the video URL and its target URL the audio URL.
                ShareTarget videoResult = FacebookParser.parseVideo(url, document.html());

                // Both URLs are needed: if either is missing, both extras become the literal
                // string "null" rather than being absent.
                if (videoResult.getLabel() != null && videoResult.getTargetUrl() != null) {
                    intent.putExtra("videoURL", videoResult.getLabel());
                    intent.putExtra("audioURL", videoResult.getTargetUrl());
                } else {
                    intent.putExtra("videoURL", "null");
                    intent.putExtra("audioURL", "null");
                }

                context.sendBroadcast(intent);

                break;
            case "liveItem":
                // This reuses the onVideoFetched action, but it fills a liveURL extra instead of
                // videoURL and audioURL.
                intent = new Intent("onVideoFetched");
                String html = document.html();
                if (document.html().contains("videoID")) {
                    // The text before the first videoID ends inside the tag that holds it, so its
                    // last < marks where that tag starts.
                    String videoDiv = document.html().substring(0, html.indexOf("videoID"));//cut off everything from videoID

                    // Removing that prefix leaves the page starting at the tag that contains
                    // videoID.
                    String videoDiv2 = html.replace(videoDiv.substring(0, videoDiv.lastIndexOf("<")), "");//grab from last <

                    // Cutting at the first > keeps just that opening tag, with its attributes
                    // still entity-encoded.
                    videoDiv2 = videoDiv2.substring(0, videoDiv2.indexOf(">") + 1);//get everything until >
                    // Entities are decoded only after the cut, so an encoded > inside the
                    // attributes cannot end the tag early.
                    videoDiv2 = videoDiv2.replace("&gt;", ">");
                    videoDiv2 = videoDiv2.replace("&quot;", "\"");
                    videoDiv2 = videoDiv2.replace("u00253D", "%3D");
                    videoDiv2 = videoDiv2.replace("u003C", "<");
                    videoDiv2 = videoDiv2.replace("\\", "");//remove all backslashes
                    videoDiv2 = videoDiv2.trim();

                    // liveURL stays the literal string "null" when no usable source is found,
                    // which is the same sentinel used by the no-videoID branch.
                    String liveURL = "null";
                    if (!videoDiv2.contains("src") || !videoDiv2.contains("http")) {//needs both a src and an http URL
                        intent.putExtra("liveURL", liveURL);
                    } else {
                        String source = videoDiv2.substring(videoDiv2.indexOf("src"));
                        source = source.replace("src", "");
                        source = source.replace("\"", "");

                        if (source.startsWith(":http")) {
                            source = source.replace(":http", "http");
                        }

                        if (source.contains(",")) {
                            liveURL = source.substring(0, source.indexOf(","));//cut off everything but the video URL
                        } else {
                            liveURL = source;
                        }
                        // Any HTML entities left in the URL are decoded, then any Java-style
                        // escapes.
                        liveURL = StringEscapeUtils.unescapeHtml4(liveURL);
                        liveURL = StringEscapeUtils.unescapeJava(liveURL);
                        intent.putExtra("liveURL", liveURL);
                    }

                    // The isolated tag is logged in full through Helpers so the extraction can be
                    // inspected when a live URL is not found.
                    Helpers.logLongString("videoDiv2", videoDiv2);
                } else {
                    intent.putExtra("liveURL", "null");
                }

                context.sendBroadcast(intent);
                break;
            case "searchQuery":
                intent = new Intent("onSearchFetched");

                Element searchRange = document.select("div#root").first();

                if (searchRange != null) {
                    if (FacebookParser.parseSearchResults(context, searchRange) != null) {
                        intent.putExtra("success", true);
                        context.sendBroadcast(intent);
                    } else {
                        intent.putExtra("success", false);
                        context.sendBroadcast(intent);
                    }
                } else {
                    intent.putExtra("success", false);
                    context.sendBroadcast(intent);
                }
                break;
            case "fbStatus":
                // For the fbStatus tag, the title comes from the first div.h2.entry-title, and up
                // to three indicator texts come from the divs under #indicators-card.
                intent = new Intent("onFbStatusFetched");
                Helpers.logLongString("facebookIssues", document.html());
                Element warningDiv = document.select("div.h2.entry-title").first();
                // only color-warning and color-danger titles are reported

                ArrayList<Element> descriptions = document.select("#indicators-card div.mx-auto");//details

                // If there is no title div, the broadcast below carries no status extra at all.
                if (warningDiv != null) {

                    FbStatus status = new FbStatus();
                    String title = warningDiv.text();
                    status.setTitle(title);

                    // The danger and warning branches fill the status the same way; any other
                    // class leaves the Intent without a status extra.
                    if (warningDiv.hasClass("color-danger")) {
                        // The first three matches fill the first, second and third indicators in
                        // order; matches beyond the third are ignored.
                        for (Element e : descriptions) {
                            if (descriptions.indexOf(e) == 0) {
                                status.setFirstIndicator(e.text());
                            } else if (descriptions.indexOf(e) == 1) {
                                status.setSecondIndicator(e.text());
                            } else if (descriptions.indexOf(e) == 2) {
                                status.setThirdIndicator(e.text());
                            }
                        }
                        intent.putExtra("status", new Gson().toJson(status));
                    } else if (warningDiv.hasClass("color-warning")) {
                        for (Element e : descriptions) {
                            if (descriptions.indexOf(e) == 0) {
                                status.setFirstIndicator(e.text());
                            } else if (descriptions.indexOf(e) == 1) {
                                status.setSecondIndicator(e.text());
                            } else if (descriptions.indexOf(e) == 2) {
                                status.setThirdIndicator(e.text());
                            }
                        }
                        intent.putExtra("status", new Gson().toJson(status));
                    }
                }

                // This broadcast is always sent, so a receiver must treat a missing status extra
                // as nothing to report.
                context.sendBroadcast(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Suggestions come back on onFriendsFetched with requests set to false.
     */
    public static void fetchFriendSuggestions(Context context) {
        fetchHtmlFromUrl(context, "https://m.facebook.com/friends/center/suggestions", "friendSuggestions");
    }

    /**
     * This runs under photoItem, which is never cancelled, so each call yields its own
     * onPhotoFetched.
     */
    public static void fetchPhotos(Context context, String url) {
        fetchHtmlFromUrl(context, url, "photoItem");
    }

    /**
     * The two parts are joined as plain strings, so any separator must already be in url or
     * subUrl.
     */
    public static void fetchSearch(Context context, String url, String subUrl) {
        fetchHtmlFromUrl(context, url + subUrl, "searchQuery");
    }

    /**
     * The notifications tag also drives a side parse of friend requests on the same page.
     */
    public static void fetchNotifications(Context context) {
        fetchHtmlFromUrl(context, "https://m.facebook.com/notifications", "notifications");
    }

    /**
     * This runs under videoItem, which is never cancelled and sends the device user agent instead
     * of a remote config one.
     */
    public static void fetchVideo(Context context, String url) {
        fetchHtmlFromUrl(context, url, "videoItem");
    }

    /**
     * This shares the notifications tag with fetchNotifications, so the two cancel each other's
     * pending requests and report through the same branch.
     */
    public static void fetchMoreNotifications(Context context) {
        fetchHtmlFromUrl(context, "https://m.facebook.com/notifications?more", "notifications");
    }

    /**
     * The profile page result comes back as onProfileFetched carrying only a success flag.
     */
    public static void fetchProfile(Context context) {
        fetchHtmlFromUrl(context, "https://m.facebook.com/me", "profileItem");
    }
}
