/*
 * Runs as a scheduled background job that fetches the mobile notifications page and message list
 * with the app's stored web cookies, parses them, and posts Android notifications for items not
 * posted before. onRunJob uses the job type, login state, enabled settings and quiet hours to
 * decide whether to queue a SyncRunnable on the job's own worker thread. That runnable starts both
 * HTTP fetches and books the next run through scheduleNextSync. Responses pass from
 * fetchHtmlFromUrl into handleHtmlResult, which dispatches on the request tag, drops items already
 * recorded in UserPrefs2, and hands the rest to the bundled or single notification builders.
 * Message notifications use id 1 and other notifications use id 2, and the two static cancel
 * methods remove those ids.
 */
package com.gartevia.studios.swipeforfacebook.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.data.AppSettings;
import com.gartevia.studios.swipeforfacebook.data.ContentText;
import com.gartevia.studios.swipeforfacebook.data.FacebookParser;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.network.RequestManager;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Instance state lasts for one job run. quietHours is set at the start of onRunJob and read later
 * by handleHtmlResult when responses arrive. workerThread and workerHandler carry the queued sync.
 * syncRunnable is static, so one slot is shared by every instance.
 */
public class NotificationSyncJob extends Job {

    /**
     * Tag passed to every Log.i call in this class.
     */
    public static final String logTag = "a";
    public static Boolean syncRunning = false;
    /**
     * Target of fetchNotifications; the notifications handler looks for a div with id
     * notifications_list in the page returned from here.
     */
    private static String notificationsUrl = "https://m.facebook.com/notifications";
    /**
     * Holds the most recently posted SyncRunnable so postSyncRunnable can remove it from the
     * handler before posting a new one.
     */
    private static Runnable syncRunnable;
    // Firebase Remote Config Object
    public FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    /**
     * The worker thread is started once per job instance, and all syncs for this instance run on
     * its looper. The thread is quit once its sync runs, or when no sync is queued.
     */
    NotificationSyncJob() {
        // Field initializers run before a constructor body wherever they appear in the class, so
        // workerThread already exists here although it is declared below. getLooper waits until
        // the started thread has created its looper, so the handler can be built straight after
        // start.
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }
    /**
     * Set at the start of each onRunJob and read when this instance's responses come back, so a
     * publish decision uses the quiet-hours state of the run that started the fetch.
     */
    private boolean quietHours = false;
    /**
     * Started in the constructor, then quit either by onRunJob when no sync is queued or by
     * SyncRunnable as it begins.
     */
    private final HandlerThread workerThread = new HandlerThread("app_notifs_thread");
    private final Handler workerHandler;
    /**
     * Builds what tapping a message notification opens, chosen from the messaging-client setting.
     * Value 3 opens the thread as a web link in another app. Any other value opens the chat-head
     * service when chat heads are on and overlays are allowed, and otherwise the main activity
     * with the URL in the "start" extra. requestCode lets callers keep separate PendingIntents;
     * with FLAG_UPDATE_CURRENT, a later call with the same code and an equal intent replaces the
     * extras of the earlier one.
     */
    private static PendingIntent buildPendingIntent(Context context, String contentUrl, int requestCode) {
        Intent messengerIntent;
        if (Preferences.getUserMessagingClient(context) != 3) {
            if (Preferences.isChatHeadsEnabled(context) && Preferences.canDrawOverlays(context)) {
                messengerIntent = Helpers.createChatHeadIntent(context, contentUrl, true, true);
                // From Android O a service started from the background has to be started as a
                // foreground service, so getForegroundService is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return PendingIntent.getForegroundService(context, requestCode, messengerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    return PendingIntent.getService(context, requestCode, messengerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            } else {
                messengerIntent = Helpers.createMainActivityIntent(context);
                messengerIntent.putExtra("start", contentUrl);
            }
        } else {
            try {
                // The thread id is taken from the notification URL, with the current user id
                // passed along. Any exception from here through the intent setup sends control to
                // the store fallback in the catch.
                String userId = UrlRouter.extractThreadId(contentUrl, UserPrefs2.getUserId(context));
                String url = "https://www.messenger.com/t/" + userId;
                // Serves only as an installed check: getPackageInfo throws NameNotFoundException
                // when the package is absent, which lands in the catch below.
                context.getPackageManager().getPackageInfo("com.facebook.orca", 0);
                messengerIntent = new Intent(Intent.ACTION_VIEW);
                messengerIntent.setData(Uri.parse(url));
            } catch (Exception e) {
                // Opens the store listing of the package checked above.
                Uri appUri = Uri.parse("market://details?id=com.facebook.orca");
                messengerIntent = new Intent(Intent.ACTION_VIEW, appUri);
                // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
                messengerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
        }
        // Shared exit for the activity targets; the service targets returned earlier.
        return PendingIntent.getActivity(context, requestCode, messengerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Issues one GET through the shared Volley queue and passes a successful body to
     * handleHtmlResult under the same tag. The tag both selects the headers and decides which
     * parser runs on the response.
     */
    private void fetchHtmlFromUrl(final Context context, String url, final String tag) {
        // Cancelling by tag first leaves at most one request per tag queued from this code, so a
        // sync that starts before the previous one answered drops the older request.
        RequestManager.getInstance(context).getRequestQueue().cancelAll(tag);
        StringRequest jsObjRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Jsoup.parse tolerates malformed HTML, so the handlers always receive a
                        // Document and have to judge the page by what their selectors find.
                        Document doc = Jsoup.parse(response);
                        handleHtmlResult(context, doc, tag);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error is only logged. The message host chain advances only after a
                // successful response that parses empty or throws, not after a failed request.
                Log.i(logTag, "fetchHtmlFromUrl: error fetching html");
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Sends the WebView's cookies for the mobile site, so the request carries the
                // session the user signed into inside the app. When there are no cookies, the
                // header is left out.
                String cookies = CookieManager.getInstance().getCookie("https://m.facebook.com");
                if (cookies != null) {
                    params.put("Cookie", cookies);
                }
                // All three message tags share one user-agent key and the notifications tag uses
                // another; any other tag gets no User-agent header from here.
                switch (tag) {
                    case "messages":
                    case "messagesWorkaround1":
                    case "messagesWorkaround2":
                        params.put("User-agent", remoteConfig.getString("user_agent_fb_messages"));
                        break;
                    case "notifications":
                        params.put("User-agent", remoteConfig.getString("user_agent_notifications"));
                        break;
                }
                return params;
            }
        };
        // 2500 ms initial timeout, with Volley's default retry count and backoff multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // cancelAll matches on this tag the next time a request with the same tag is made.
        jsObjRequest.setTag(tag);
        RequestManager.getInstance(context).addToRequestQueue(jsObjRequest);
    }

    /**
     * Posts one notification, or leaves the posting to a Glide callback when img is an image URL.
     * important selects the message style: messages channel, message sound, vibration and LED
     * settings, id 1 and a content intent from buildPendingIntent. Otherwise it uses the
     * notifications channel, notification settings, id 2 and the main activity opened on url. Each
     * style reuses a fixed id, so a new call replaces the previous notification of the same style.
     */
    public static void showNotification(Context context, String title, String message, String url, String img, boolean important) {
        // On O and later the channel set below decides importance and alerts, and the system does
        // not post a notification that lacks one.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The five-argument overload always passes null, so its notifications carry the app name
        // as title.
        if (title == null) {
            title = context.getResources().getString(R.string.app_name);
        }
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setColor(ThemeColors.getPrimaryColor(context));
        builder.setTicker(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        // PRIORITY_HIGH applies before Android O; from O the channel's importance is used instead.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Held in a final local so the Glide callbacks below can still post through it after this
        // method has returned.
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(important ? "com.gartevia.studios.swipeforfacebook.messages" :
                    "com.gartevia.studios.swipeforfacebook.notifications");
        }
        if (important) {
            if (Preferences.isMessageSoundEnabled(context)) {
                builder.setSound(Uri.parse(Preferences.getMessageSound(context)));
            }
            if (Preferences.isMessageVibrationEnabled(context)) {
                // Pattern {100, 200} means wait 100 ms, then vibrate 200 ms; the notifications
                // branch uses the longer {100, 500}.
                builder.setVibrate(new long[]{100, 200});
            }
            if (Preferences.isMessageLedEnabled(context)) {
                // Blue LED, on for 500 ms and off for 2000 ms.
                builder.setLights(Color.BLUE, 500, 2000);
            }
            builder.setSmallIcon(R.drawable.ic_facebook_messenger_outline_white_24dp);
            // Request code 1 pairs with notification id 1; FLAG_UPDATE_CURRENT puts the latest
            // message URL into the existing PendingIntent.
            final PendingIntent activity = buildPendingIntent(context, url, 1);
            builder.setContentIntent(activity);
            // The all-messages action button is added only inside this branch, so a message with
            // img null gets no action button.
            if (img != null) {
                //action button opening all messages
                if (Preferences.getUserMessagingClient(context) < 3) {
                    // The action is offered only for client values below 3, while
                    // buildPendingIntent treats every value other than 3 as in-app. A value above
                    // 3 therefore gets an in-app content intent but no action.
                    PendingIntent allMessagesIntent;
                    if (Preferences.isChatHeadsEnabled(context) && Preferences.canDrawOverlays(context)) {
                        Intent mIntent = Helpers.createChatHeadIntent(context, "https://m.facebook.com/messages", true, true);
                        // PendingIntents are matched by action, data and component but not by
                        // extras. This action keeps the intent apart from a content intent built
                        // by the same helper under request code 1.
                        mIntent.setAction("ALL_MESSAGES_ACTION");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            allMessagesIntent = PendingIntent.getForegroundService(context, 1, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            allMessagesIntent = PendingIntent.getService(context, 1, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                    } else {
                        Intent allMessagesActivityIntent = Helpers.createMainActivityIntent(context);
                        allMessagesActivityIntent.putExtra("start", "https://m.facebook.com/messages");
                        allMessagesActivityIntent.setAction("ALL_MESSAGES_ACTION");
                        // Flags 0 make the system reuse an existing matching PendingIntent with
                        // request code 1 as it is, extras included.
                        allMessagesIntent = PendingIntent.getActivity(context, 1, allMessagesActivityIntent, 0);
                    }
                    builder.addAction(R.drawable.ic_facebook_messenger_outline_white_24dp,
                            MyApplication.localeHelper.wrap(context).getString(R.string.all_messages), allMessagesIntent);
                }
                // The markers "group" and "fbImage" select bundled icons and post at once; any
                // other value is loaded as an image URL.
                if (img.equals("group")) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_facebook_group));
                    // getSystemService may return null; the notification is then dropped without a
                    // log line.
                    if (notificationManager == null) {
                        return;
                    }
                    notificationManager.notify(1, builder.build());
                } else if (img.equals("fbImage")) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_facebook_logo));
                    if (notificationManager == null) {
                        return;
                    }
                    notificationManager.notify(1, builder.build());
                } else {
                    // With a URL image, the notification is posted once Glide loads the image, or
                    // without it when the load fails.
                    RequestBuilder<Bitmap> glideRequest = Glide.with(context)
                            .asBitmap()
                            .load(img)
                            .apply(RequestOptions.circleCropTransform());
                    glideRequest.into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            // The bitmap arrives already circle-cropped by the request options
                            // above.
                            builder.setLargeIcon(bitmap);
                            if (notificationManager == null) {
                                return;
                            }
                            notificationManager.notify(1, builder.build());
                        }
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            if (notificationManager == null) {
                                return;
                            }
                            notificationManager.notify(1, builder.build());
                        }
                    });
                }
            } else {
                // Messages without an image get the bundled logo as large icon and are posted at
                // once.
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_facebook_logo));
                if (notificationManager == null) {
                    return;
                }
                notificationManager.notify(1, builder.build());
            }
        } else {
            // Non-message branch: the notification settings drive sound, the longer vibration and
            // the LED.
            if (Preferences.isNotifSoundEnabled(context)) {
                builder.setSound(Uri.parse(Preferences.getNotifSound(context)));
            }
            if (Preferences.isNotifVibrationEnabled(context)) {
                builder.setVibrate(new long[]{100, 500});
            }
            if (Preferences.isNotifLedEnabled(context)) {
                builder.setLights(Color.BLUE, 500, 2000);
            }
            Intent notifsContentIntent = Helpers.createMainActivityIntent(context);
            notifsContentIntent.putExtra("start", url);
            // Request code 2 pairs with id 2; FLAG_UPDATE_CURRENT swaps in the latest URL, so
            // tapping the notification opens its newest link.
            PendingIntent activity = PendingIntent.getActivity(context, 2, notifsContentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(activity);
            Intent allNotifsIntent = Helpers.createMainActivityIntent(context);
            allNotifsIntent.putExtra("start", "https://m.facebook.com/notifications");
            // Because extras are ignored when PendingIntents are matched, this action keeps the
            // intent separate from the content intent above, which also uses request code 2.
            allNotifsIntent.setAction("ALL_NOTIFICATIONS_ACTION");
            PendingIntent allNotifsPIntent = PendingIntent.getActivity(context, 2, allNotifsIntent, 0);
            builder.addAction(R.drawable.ic_notifications_24dp,
                    MyApplication.localeHelper.wrap(context).getString(R.string.all_notifications), allNotifsPIntent);
            builder.setSmallIcon(R.drawable.ic_notifications_24dp);
            // Here any non-null img goes to Glide; the "group" and "fbImage" markers are honoured
            // only in the message branch.
            if (img == null) {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_facebook_logo));
                if (notificationManager != null) {
                    notificationManager.notify(2, builder.build());
                }
            } else {
                RequestBuilder<Bitmap> glideRequest = Glide.with(context)
                        .asBitmap()
                        .load(img)
                        .apply(RequestOptions.circleCropTransform());
                glideRequest.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        builder.setLargeIcon(bitmap);
                        if (notificationManager == null) {
                            return;
                        }
                        notificationManager.notify(2, builder.build());
                    }
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (notificationManager == null) {
                            return;
                        }
                        notificationManager.notify(2, builder.build());
                    }
                });
            }
        }
    }

    /**
     * Convenience overload that leaves the title to the app name. The last flag is passed on as
     * important, so true gives the message style.
     */
    public static void showNotification(Context context, String message, String url, String img, boolean messenger) {
        showNotification(context, null, message, url, img, messenger);
    }

    /**
     * Turns a parsed page into notifications, chosen by tag. Each branch skips what was already
     * posted using lists kept in UserPrefs2, records new items there, and then publishes. On
     * Android N and later it posts up to eleven items as a bundled group; earlier it considers
     * only the first list entry. The message tags form a chain: an empty or failing parse on the
     * first host fetches the second host, an empty parse there fetches the third, and the third
     * ends the chain.
     */
    private void handleHtmlResult(Context context, Document doc, String tag) {
        switch (tag) {
            case "notifications":
                try {
                    Log.i(logTag, "handleHtmlResult (Notifs): successfully fetched");
                    // Only the first match is used. A page without this element sends no broadcast
                    // and publishes nothing.
                    Element notifications = doc.select("div#notifications_list").first();
                    if (notifications != null) {
                        ArrayList<ContentText> notifList = FacebookParser.parseNotifications(context, notifications);


                        // The broadcast goes out before any enable, quiet-hours or duplicate
                        // check, so listeners hear about every page that has the list, even when
                        // nothing will be posted. success means only that the parser returned
                        // items.
                        Intent notifsContentIntent = new Intent("onNotifsFetched");
                        if (!notifList.isEmpty()) {
                            notifsContentIntent.putExtra("success", true);
                        } else {
                            notifsContentIntent.putExtra("success", false);
                        }
                        // Broadcast the intent
                        context.sendBroadcast(notifsContentIntent);

                        // Disabled notifications, an empty list or quiet hours stop here. The log
                        // text mentions the widget, but the check applies to every run.
                        if (!Preferences.isNotifsEnabled(getContext()) || notifList.isEmpty() || quietHours) {
                            Log.i(logTag, "handleHtmlResult (Notifs): sync started by widget. Will not publish.");
                            return;
                        }

                        // Texts of notifications already posted; an item whose text is in this
                        // list is skipped, so a recorded text is not posted again.
                        ArrayList<String> friendRequests = UserPrefs2.getPublishedNotifications(getContext());

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ArrayList<ContentText> temp = new ArrayList<>();
                            //for multiple notifications
                            for (ContentText contentItem : notifList) {

                                //do not include if the notification is already published or filtered out
                                if (contentItem != null && contentItem.getText() != null && contentItem.isVisible() != null &&
                                        !contentItem.isVisible() && !friendRequests.contains(contentItem.getText())
                                        && isNotificationAllowed(this.getContext(), contentItem.getText())) {
                                    // Checked before adding, so at most eleven items pass: the
                                    // twelfth qualifying item ends the loop without being
                                    // recorded.
                                    if (temp.size() > 10) {
                                        break;
                                    }
                                    temp.add(contentItem);


                                    // Recorded as published before display, so an item whose
                                    // notification later fails to post still counts as shown on
                                    // the next sync.
                                    UserPrefs2.addPublishedNotification(context, contentItem.getText());
                                }
                            }

                            if (temp.isEmpty()) {
                                return;
                            }

                            // Bundling runs first. A NullPointerException or
                            // IndexOutOfBoundsException from it falls through to posting only the
                            // first item on its own; other exceptions reach the outer catch.
                            try {
                                //bundled notifications
                                showBundledNotifications(temp);
                                Log.i(logTag, "handleHtmlResult (Notifs): publishing bundled notifications...");
                                return;

                            } catch (NullPointerException | IndexOutOfBoundsException e) {
                                Log.i(logTag, "handleHtmlResult (Notifs): error publishing bundled notifications");
                            }

                            try {
                                // showBundledNotifications reverses temp in place at its start, so
                                // index 0 here is normally the item that came last in page order.
                                showNotification(getContext(), temp.get(0).getText(), temp.get(0).getLink(), temp.get(0).getAuthor(), false);
                                Log.i(logTag, "handleHtmlResult (Notifs): publishing notification...");

                            } catch (NullPointerException | IndexOutOfBoundsException e) {
                                Log.i(logTag, "handleHtmlResult (Notifs): error publishing notification");
                            }
                        } else {
                            //for a single notification
                            ContentText content = notifList.get(0);
                            // Before N only the first parsed item is considered. If it was already
                            // posted or fails the checks, nothing is posted this run, even when
                            // later items are new.
                            if (content != null && content.getText() != null && content.isVisible() != null
                                    && !content.isVisible() && !friendRequests.contains(content.getText())
                                    && isNotificationAllowed(this.getContext(), content.getText())) {

                                UserPrefs2.addPublishedNotification(context, content.getText());
                                try {
                                    showNotification(getContext(), content.getText(), content.getLink(), content.getAuthor(), false);
                                    Log.i(logTag, "handleHtmlResult (Notifs): publishing notification...");
                                } catch (NullPointerException | IndexOutOfBoundsException e) {
                                    Log.i(logTag, "handleHtmlResult (Notifs): error publishing notification");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other exception from parsing or publishing notifications is logged here,
                    // and no other host is tried.
                    Log.i(logTag, "handleHtmlResult (Notifs): error handling notification Html");
                }
                break;
            case "messages":
                try {
                    Log.i(logTag, "handleHtmlResult (Messages): successfully fetched using default method");
                    // Each AppSettings here is one conversation row as the parser fills it.
                    // getAccountName supplies the title, getSessionToken the message text,
                    // getBaseUrl the link, getUserId the avatar source and getUserAgent(context)
                    // the key in the published map. A row qualifies only when isLoggedIn is false.
                    ArrayList<AppSettings> messages = FacebookParser.parseThreadList(context, doc);

                    //for whatever reason, we have no notifications in results...
                    if (messages.isEmpty()) {
                        // An empty parse on the first host moves on to the next host instead of
                        // ending the run; the catch below does the same for a parse that throws.
                        fetchMessagesMbasic(context);
                        return;
                    }

                    // This check comes after the fallback, so a page that parses empty still moves
                    // through the host chain even when messages are disabled.
                    if (!Preferences.isMessagesEnabled(getContext()) || quietHours) {
                        Log.i(logTag, "handleHtmlResult (Messages): sync started by widget. Will not publish.");
                        return;
                    }

                    // Maps each conversation key to the last text posted for it. A row whose text,
                    // once the ellipses are removed, appears in sentMessages is skipped.
                    Map<String, String> publishedMessages = UserPrefs2.getPublishedMessages(getContext());
                    ArrayList<String> sentMessages = UserPrefs2.getSentMessages(getContext());

                    // On N and later every qualifying row is collected. A row qualifies when its
                    // fields are present, isLoggedIn is false, its stripped text is not in
                    // sentMessages, and the stored text for its key does not contain the new text.
                    // Example: with "See you at 5" stored, a new "See you" counts as already
                    // posted because contains is a substring test, while a new "Ok" is posted and
                    // replaces the stored entry.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ArrayList<AppSettings> temp = new ArrayList<>();
                        //for multiple notifications
                        for (AppSettings settings : messages) {
                            //do not include if the message is already published or we have replied already
                            if (settings != null && settings.getAccountName() != null && settings.getSessionToken() != null &&
                                    settings.isLoggedIn() != null && !settings.isLoggedIn()
                                    && !sentMessages.contains(settings.getSessionToken().replace("…", "").replace("...", ""))
                                    && (!publishedMessages.containsKey(settings.getUserAgent(context))
                                    || !publishedMessages.get(settings.getUserAgent(context)).contains(settings.getSessionToken()))) {
                                // The break is checked before the map update, so an item that is
                                // not shown is not recorded as published. At most 11 items are
                                // shown.
                                if (temp.size() > 10) {
                                    break;
                                }
                                // Rows with a null or empty key, or with empty text, are still
                                // shown but not recorded, so they can be posted again on the next
                                // sync.
                                if (settings.getUserAgent(context) != null && !settings.getUserAgent(context).isEmpty() && !settings.getSessionToken().isEmpty()) {
                                    publishedMessages.put(settings.getUserAgent(context), settings.getSessionToken());
                                }
                                temp.add(settings);
                            }
                        }
                        //save all published messages
                        UserPrefs2.setPublishedMessages(context, publishedMessages);

                        // The map was saved just before this check, so it is written back even
                        // when no new row was found.
                        if (temp.isEmpty()) {
                            return;
                        }

                        // If bundling throws NullPointerException or IndexOutOfBoundsException, a
                        // single notification for temp.get(0) is tried instead, with temp already
                        // reversed in place by then.
                        try {
                            //bundled messages
                            showBundledMessages(temp);
                            Log.i(logTag, "handleHtmlResult (Messages): publishing bundled notifications...");
                        } catch (NullPointerException | IndexOutOfBoundsException e) {
                            Log.i(logTag, "handleHtmlResult (Messages): error publishing bundled notifications");
                            try {
                                showNotification(getContext(), temp.get(0).getAccountName(), temp.get(0).getSessionToken(), temp.get(0).getBaseUrl(), temp.get(0).getUserId(), true);
                                Log.i(logTag, "handleHtmlResult (Messages): publishing notification...");

                            } catch (NullPointerException | IndexOutOfBoundsException f) {
                                Log.i(logTag, "handleHtmlResult (Messages): error publishing notification");
                            }
                        }
                    } else {
                        // Before N only the first row is looked at. The same checks run as early
                        // returns, and the map is updated and saved before posting.
                        AppSettings message = messages.get(0);
                        if (message == null || message.getAccountName() == null || message.getSessionToken() == null ||
                                message.isLoggedIn() == null || message.isLoggedIn()) {
                            return;
                        }
                        // The text is compared with "…" and "..." removed, so a row reading "See
                        // you tom…" is looked up as "See you tom".
                        if (sentMessages.contains(message.getSessionToken().replace("…", "").replace("...", ""))) {
                            return;
                        }
                        if (publishedMessages.containsKey(message.getUserAgent(context)) &&
                                publishedMessages.get(message.getUserAgent(context)).contains(message.getSessionToken())) {
                            return;
                        }
                        if (message.getUserAgent(context) != null && !message.getUserAgent(context).isEmpty() && !message.getSessionToken().isEmpty()) {
                            publishedMessages.put(message.getUserAgent(context), message.getSessionToken());
                        }
                        UserPrefs2.setPublishedMessages(context, publishedMessages);

                        try {
                            showNotification(getContext(), message.getAccountName(), message.getSessionToken(), message.getBaseUrl(), message.getUserId(), true);
                            Log.i(logTag, "handleHtmlResult (Notifs): publishing notification...");
                        } catch (NullPointerException | IndexOutOfBoundsException e) {
                            Log.i(logTag, "handleHtmlResult (Notifs): error publishing notification");
                        }
                    }
                } catch (Exception e) {
                    Log.i(logTag, "handleHtmlResult (Messages): error handling messages Html");
                    // A parse that throws gets the same fallback as an empty parse.
                    fetchMessagesMbasic(context);
                }
                break;
            case "messagesWorkaround1":
                try {
                    Log.i(logTag, "handleHtmlResult (Messages): successfully fetched with " + tag);
                    // The second and third hosts are both read with parseGroupList, not
                    // parseThreadList.
                    ArrayList<AppSettings> messages = FacebookParser.parseGroupList(context, doc);

                    //for whatever reason, we have no notifications in results...
                    if (messages.isEmpty()) {
                        // Second link of the chain; an exception in this branch is only logged and
                        // does not move on to the third host.
                        fetchMessagesFree(context);
                        return;
                    }

                    if (!Preferences.isMessagesEnabled(getContext()) || quietHours) {
                        Log.i(logTag, "handleHtmlResult (Messages): sync started by widget. Will not publish.");
                        return;
                    }

                    Map<String, String> publishedMessages = UserPrefs2.getPublishedMessages(getContext());
                    ArrayList<String> sentMessages = UserPrefs2.getSentMessages(getContext());

                    // Same selection, eleven-item limit and recording rules as the first message
                    // branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ArrayList<AppSettings> temp = new ArrayList<>();
                        //for multiple notifications
                        for (AppSettings settings : messages) {
                            //do not include if the message is already published or we have replied already
                            if (settings != null && settings.getAccountName() != null && settings.getSessionToken() != null &&
                                    settings.isLoggedIn() != null && !settings.isLoggedIn()
                                    && !sentMessages.contains(settings.getSessionToken().replace("…", "").replace("...", ""))
                                    && (!publishedMessages.containsKey(settings.getUserAgent(context))
                                    || !publishedMessages.get(settings.getUserAgent(context)).contains(settings.getSessionToken()))) {
                                if (temp.size() > 10) {
                                    break;
                                }
                                if (settings.getUserAgent(context) != null && !settings.getUserAgent(context).isEmpty() && !settings.getSessionToken().isEmpty()) {
                                    publishedMessages.put(settings.getUserAgent(context), settings.getSessionToken());
                                }
                                temp.add(settings);
                            }
                        }
                        //save all published messages
                        UserPrefs2.setPublishedMessages(context, publishedMessages);

                        if (temp.isEmpty()) {
                            return;
                        }

                        try {
                            //bundled messages
                            showBundledMessages(temp);
                            Log.i(logTag, "handleHtmlResult (Messages): publishing bundled notifications...");
                        } catch (NullPointerException | IndexOutOfBoundsException e) {
                            Log.i(logTag, "handleHtmlResult (Messages): error publishing bundled notifications");
                            try {
                                showNotification(getContext(), temp.get(0).getAccountName(), temp.get(0).getSessionToken(), temp.get(0).getBaseUrl(), temp.get(0).getUserId(), true);
                                Log.i(logTag, "handleHtmlResult (Messages): publishing notification...");

                            } catch (NullPointerException | IndexOutOfBoundsException f) {
                                Log.i(logTag, "handleHtmlResult (Messages): error publishing notification");
                            }
                        }
                    } else {
                        AppSettings message = messages.get(0);
                        if (message == null || message.getAccountName() == null || message.getSessionToken() == null ||
                                message.isLoggedIn() == null || message.isLoggedIn()) {
                            return;
                        }
                        if (sentMessages.contains(message.getSessionToken().replace("…", "").replace("...", ""))) {
                            return;
                        }
                        if (publishedMessages.containsKey(message.getUserAgent(context)) &&
                                publishedMessages.get(message.getUserAgent(context)).contains(message.getSessionToken())) {
                            return;
                        }
                        if (message.getUserAgent(context) != null && !message.getUserAgent(context).isEmpty() && !message.getSessionToken().isEmpty()) {
                            publishedMessages.put(message.getUserAgent(context), message.getSessionToken());
                        }
                        UserPrefs2.setPublishedMessages(context, publishedMessages);

                        try {
                            showNotification(getContext(), message.getAccountName(), message.getSessionToken(), message.getBaseUrl(), message.getUserId(), true);
                            Log.i(logTag, "handleHtmlResult (Notifs): publishing notification...");
                        } catch (NullPointerException | IndexOutOfBoundsException e) {
                            Log.i(logTag, "handleHtmlResult (Notifs): error publishing notification");
                        }
                    }
                } catch (Exception e) {
                    Log.i(logTag, "handleHtmlResult (Messages): error handling messages Html");
                }
                break;
            case "messagesWorkaround2":
                try {
                    Log.i(logTag, "handleHtmlResult (Messages): successfully fetched with " + tag);
                    ArrayList<AppSettings> messages = FacebookParser.parseGroupList(context, doc);

                    //last fallback: nothing more to try
                    if (messages.isEmpty()) {
                        // Third and last host: an empty parse here ends the chain without posting.
                        return;
                    }

                    if (!Preferences.isMessagesEnabled(getContext()) || quietHours) {
                        Log.i(logTag, "handleHtmlResult (Messages): sync started by widget. Will not publish.");
                        return;
                    }

                    Map<String, String> publishedMessages = UserPrefs2.getPublishedMessages(getContext());
                    ArrayList<String> sentMessages = UserPrefs2.getSentMessages(getContext());

                    // Same selection and recording rules as the earlier message branches.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ArrayList<AppSettings> temp = new ArrayList<>();
                        //for multiple notifications
                        for (AppSettings settings : messages) {
                            //do not include if the message is already published or we have replied already
                            if (settings != null && settings.getAccountName() != null && settings.getSessionToken() != null &&
                                    settings.isLoggedIn() != null && !settings.isLoggedIn()
                                    && !sentMessages.contains(settings.getSessionToken().replace("…", "").replace("...", ""))
                                    && (!publishedMessages.containsKey(settings.getUserAgent(context))
                                    || !publishedMessages.get(settings.getUserAgent(context)).contains(settings.getSessionToken()))) {
                                if (temp.size() > 10) {
                                    break;
                                }
                                if (settings.getUserAgent(context) != null && !settings.getUserAgent(context).isEmpty() && !settings.getSessionToken().isEmpty()) {
                                    publishedMessages.put(settings.getUserAgent(context), settings.getSessionToken());
                                }
                                temp.add(settings);
                            }
                        }
                        //save all published messages
                        UserPrefs2.setPublishedMessages(context, publishedMessages);

                        if (temp.isEmpty()) {
                            return;
                        }

                        try {
                            //bundled messages
                            showBundledMessages(temp);
                            Log.i(logTag, "handleHtmlResult (Messages): publishing bundled notifications...");
                        } catch (NullPointerException | IndexOutOfBoundsException e) {
                            Log.i(logTag, "handleHtmlResult (Messages): error publishing bundled notifications");
                            try {
                                showNotification(getContext(), temp.get(0).getAccountName(), temp.get(0).getSessionToken(), temp.get(0).getBaseUrl(), temp.get(0).getUserId(), true);
                                Log.i(logTag, "handleHtmlResult (Messages): publishing notification...");

                            } catch (NullPointerException | IndexOutOfBoundsException f) {
                                Log.i(logTag, "handleHtmlResult (Messages): error publishing notification");
                            }
                        }
                    } else {
                        AppSettings message = messages.get(0);
                        if (message == null || message.getAccountName() == null || message.getSessionToken() == null ||
                                message.isLoggedIn() == null || message.isLoggedIn()) {
                            return;
                        }
                        if (sentMessages.contains(message.getSessionToken().replace("…", "").replace("...", ""))) {
                            return;
                        }
                        if (publishedMessages.containsKey(message.getUserAgent(context)) &&
                                publishedMessages.get(message.getUserAgent(context)).contains(message.getSessionToken())) {
                            return;
                        }
                        if (message.getUserAgent(context) != null && !message.getUserAgent(context).isEmpty() && !message.getSessionToken().isEmpty()) {
                            publishedMessages.put(message.getUserAgent(context), message.getSessionToken());
                        }
                        UserPrefs2.setPublishedMessages(context, publishedMessages);

                        try {
                            showNotification(getContext(), message.getAccountName(), message.getSessionToken(), message.getBaseUrl(), message.getUserId(), true);
                            Log.i(logTag, "handleHtmlResult (Notifs): publishing notification...");
                        } catch (NullPointerException | IndexOutOfBoundsException e) {
                            Log.i(logTag, "handleHtmlResult (Notifs): error publishing notification");
                        }
                    }
                } catch (Exception e) {
                    // Exceptions on the last host are only logged.
                    Log.i(logTag, "handleHtmlResult (Messages): error handling messages Html");
                }
                break;
        }
    }

    /**
     * Posts a grouped set of message notifications: a summary with id 1 that carries the sound,
     * vibration and LED settings, and one child per item with id 100 plus its index, each opening
     * its own conversation. A one-item list goes to showNotification instead. An empty list throws
     * at get(0) inside that fallback, and the exception is caught and logged.
     */
    private void showBundledMessages(ArrayList<AppSettings> messages) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
        // The caller's list is reordered in place. Example: rows [A, B, C] become [C, B, A], so C
        // supplies the summary text and the children get ids 100 for C, 101 for B and 102 for A.
        Collections.reverse(messages);
        if (messages.size() > 1) {
            for (int i = 0; i < messages.size(); i++) {
                // The summary is posted once, on the first pass and before the first child. Its id
                // 1 replaces any single message notification from showNotification and is the id
                // cancelMessageNotification removes.
                if (i == 0) {
                    final NotificationCompat.Builder messageSummary = new NotificationCompat.Builder(getContext());
                    messageSummary.setGroupSummary(true);
                    messageSummary.setGroup("MESSAGES");
                    messageSummary.setContentTitle(messages.get(i).getAccountName());
                    messageSummary.setContentText(messages.get(i).getSessionToken());
                    messageSummary.setStyle(new NotificationCompat.BigTextStyle().bigText(messages.get(i).getSessionToken()));
                    messageSummary.setColor(ThemeColors.getPrimaryColor(getContext()));
                    messageSummary.setTicker(messages.get(i).getSessionToken());
                    messageSummary.setWhen(System.currentTimeMillis());
                    messageSummary.setShowWhen(true);
                    if (Preferences.isMessageSoundEnabled(getContext())) {
                        messageSummary.setSound(Uri.parse(Preferences.getMessageSound(getContext())));
                    }
                    if (Preferences.isMessageVibrationEnabled(getContext())) {
                        messageSummary.setVibrate(new long[]{100, 200});
                    }
                    if (Preferences.isMessageLedEnabled(getContext())) {
                        messageSummary.setLights(Color.BLUE, 500, 2000);
                    }
                    messageSummary.setAutoCancel(true);
                    messageSummary.setPriority(NotificationCompat.PRIORITY_HIGH);
                    messageSummary.setSmallIcon(R.drawable.ic_facebook_messenger_outline_white_24dp);
                    messageSummary.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_facebook_logo));
                    Intent allMessagesActivityIntent = Helpers.createMainActivityIntent(getContext());
                    allMessagesActivityIntent.putExtra("start", "https://m.facebook.com/messages");
                    allMessagesActivityIntent.setAction("ALL_MESSAGES_ACTION");
                    // Request code 1 with flags 0, the same pairing as the all-messages action in
                    // showNotification, so an existing matching PendingIntent is reused as it is.
                    messageSummary.setContentIntent(PendingIntent.getActivity(getContext(), 1, allMessagesActivityIntent, 0));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        messageSummary.setChannelId("com.gartevia.studios.swipeforfacebook.messages");
                    }
                    notificationManager.notify(1, messageSummary.build());
                }
                // Children set no sound, vibration, LED or timestamp of their own; only the
                // summary sets those.
                final NotificationCompat.Builder individualMessage = new NotificationCompat.Builder(getContext());
                individualMessage.setGroup("MESSAGES");
                individualMessage.setContentTitle(messages.get(i).getAccountName());
                individualMessage.setContentText(messages.get(i).getSessionToken());
                individualMessage.setStyle(new NotificationCompat.BigTextStyle().bigText(messages.get(i).getSessionToken()));
                individualMessage.setColor(ThemeColors.getPrimaryColor(getContext()));
                individualMessage.setTicker(messages.get(i).getSessionToken());
                individualMessage.setAutoCancel(true);
                individualMessage.setPriority(NotificationCompat.PRIORITY_HIGH);
                individualMessage.setSmallIcon(R.drawable.ic_facebook_messenger_outline_white_24dp);
                // Using 100 + i for both the notification id and the request code keeps each child
                // and its PendingIntent apart; eleven items use 100 to 110. The next bundled sync
                // reuses the same ids, so its children replace the earlier ones index by index.
                final int requestCode = 100 + i;
                final PendingIntent pendingIntent = buildPendingIntent(getContext(), messages.get(i).getBaseUrl(), requestCode);
                individualMessage.setContentIntent(pendingIntent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    individualMessage.setChannelId("com.gartevia.studios.swipeforfacebook.messages");
                }
                // Here getUserId() is used as the avatar image source. If Glide fails to load it,
                // that item is posted without it.
                if (messages.get(i).getUserId() != null) {
                    RequestBuilder<Bitmap> glideRequest = Glide.with(getContext())
                            .asBitmap()
                            .load(messages.get(i).getUserId())
                            .apply(RequestOptions.circleCropTransform());
                    glideRequest.into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            individualMessage.setLargeIcon(bitmap);
                            notificationManager.notify(requestCode, individualMessage.build());
                        }
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            notificationManager.notify(requestCode, individualMessage.build());
                        }
                    });
                } else {
                    // With no avatar source, the child gets the bundled logo and is posted at
                    // once.
                    individualMessage.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_facebook_logo));
                    notificationManager.notify(requestCode, individualMessage.build());
                }
            }
        } else {
            // Reached for a list of zero or one item; a zero-length list throws at get(0) and is
            // logged in the catch.
            try {
                //for some reason we are here so just publish something
                showNotification(getContext(), messages.get(0).getAccountName(), messages.get(0).getSessionToken(), messages.get(0).getBaseUrl(), messages.get(0).getUserId(), true);
                Log.i(logTag, "nougatNotifier: publishing message..");
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                Log.i(logTag, "nougatNotifier: error publishing message");
            }
        }
    }

    /**
     * Applies the user's keyword filters to a notification text with case-insensitive substring
     * matching. In notified-only mode a text passes only if some filter occurs in it; otherwise it
     * passes unless some filter occurs in it. With filters turned off or an empty filter list,
     * every text passes. Example: filters ["event"] and text "Event tomorrow" lowercase to a
     * match, so the text passes in notified-only mode and is blocked in the other mode.
     */
    private static boolean isNotificationAllowed(Context context, String text) {
        if (Preferences.isNotifFiltersEnabled(context)) {
            ArrayList<String> filters = Preferences.getUserFilters(context);
            if (!filters.isEmpty()) {
                boolean notifiedAbout = Preferences.getNotifiedOnly(context);
                boolean allowed = true;

                //only notify if filter matches
                if (notifiedAbout) {
                    //allow only if any filter is in the text
                    allowed = false;
                    for (String s : filters) {
                        // The loop keeps going after a match, which gives the same result as
                        // stopping at the first one.
                        if (text.toLowerCase().contains(s.toLowerCase())) {
                            allowed = true;
                        }
                    }
                } else {
                    //block if any filter is in the text
                    for (String s : filters) {
                        if (text.toLowerCase().contains(s.toLowerCase())) {
                            allowed = false;
                        }
                    }
                }
                return allowed;
            }
        }
        return true;
    }

    /**
     * First link of the message chain; handleHtmlResult moves to the next host when this page
     * parses empty or throws.
     */
    private void fetchMessages(Context context) {
        fetchHtmlFromUrl(context, "https://m.facebook.com/messages", "messages");
    }

    /**
     * Posts a grouped set of notifications: a summary with id 2 titled with the app name and
     * carrying the notification sound, vibration and LED settings, plus one child per item with id
     * 200 plus its index, each opening its own link. As with messages, a list of zero or one item
     * goes to the single-notification path.
     */
    private void showBundledNotifications(ArrayList<ContentText> notifList) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
        // Reversed in place, so the item that was last in page order becomes the summary text and
        // child 200.
        Collections.reverse(notifList);
        if (notifList.size() > 1) {
            for (int i = 0; i < notifList.size(); i++) {
                if (i == 0) {
                    final NotificationCompat.Builder notificationSummary = new NotificationCompat.Builder(getContext());
                    notificationSummary.setGroupSummary(true);
                    notificationSummary.setGroup("NOTIFS");
                    notificationSummary.setContentTitle(getContext().getResources().getString(R.string.app_name));
                    notificationSummary.setContentText(notifList.get(i).getText());
                    notificationSummary.setStyle(new NotificationCompat.BigTextStyle().bigText(notifList.get(i).getText()));
                    notificationSummary.setColor(ThemeColors.getPrimaryColor(getContext()));
                    notificationSummary.setTicker(notifList.get(i).getText());
                    notificationSummary.setWhen(System.currentTimeMillis());
                    notificationSummary.setShowWhen(true);
                    if (Preferences.isNotifSoundEnabled(getContext())) {
                        notificationSummary.setSound(Uri.parse(Preferences.getNotifSound(getContext())));
                    }
                    if (Preferences.isNotifVibrationEnabled(getContext())) {
                        notificationSummary.setVibrate(new long[]{100, 500});
                    }
                    if (Preferences.isNotifLedEnabled(getContext())) {
                        notificationSummary.setLights(Color.BLUE, 500, 2000);
                    }
                    notificationSummary.setAutoCancel(true);
                    notificationSummary.setPriority(NotificationCompat.PRIORITY_HIGH);
                    notificationSummary.setSmallIcon(R.drawable.ic_notifications_24dp);
                    notificationSummary.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_facebook_logo));
                    Intent allNotifsIntent = Helpers.createMainActivityIntent(getContext());
                    allNotifsIntent.putExtra("start", "https://m.facebook.com/notifications");
                    allNotifsIntent.setAction("ALL_NOTIFICATIONS_ACTION");
                    notificationSummary.setContentIntent(PendingIntent.getActivity(getContext(), 2, allNotifsIntent, 0));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationSummary.setChannelId("com.gartevia.studios.swipeforfacebook.notifications");
                    }
                    // Id 2 is shared with single notifications from showNotification and with
                    // cancelNotification.
                    notificationManager.notify(2, notificationSummary.build());
                }
                final NotificationCompat.Builder individualNotification = new NotificationCompat.Builder(getContext());
                individualNotification.setGroup("NOTIFS");
                individualNotification.setContentTitle(getContext().getResources().getString(R.string.app_name));
                individualNotification.setContentText(notifList.get(i).getText());
                individualNotification.setStyle(new NotificationCompat.BigTextStyle().bigText(notifList.get(i).getText()));
                individualNotification.setColor(ThemeColors.getPrimaryColor(getContext()));
                individualNotification.setTicker(notifList.get(i).getText());
                individualNotification.setAutoCancel(true);
                individualNotification.setPriority(NotificationCompat.PRIORITY_HIGH);
                Intent notifsContentIntent = Helpers.createMainActivityIntent(getContext());
                notifsContentIntent.putExtra("start", notifList.get(i).getLink());
                // With at most eleven items from handleHtmlResult, notification children use 200
                // to 210 and message children use 100 to 110, so the two groups do not replace
                // each other.
                final int requestCode = 200 + i;
                // Giving each child its own request code with FLAG_UPDATE_CURRENT keeps each
                // child's link separate from the others.
                individualNotification.setContentIntent(PendingIntent.getActivity(getContext(), requestCode, notifsContentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                individualNotification.setSmallIcon(R.drawable.ic_notifications_24dp);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    individualNotification.setChannelId("com.gartevia.studios.swipeforfacebook.notifications");
                }
                // An item with an author image is posted after Glide delivers the bitmap, or
                // without it when the load fails.
                if (notifList.get(i).getAuthor() != null) {
                    RequestBuilder<Bitmap> glideRequest = Glide.with(getContext())
                            .asBitmap()
                            .load(notifList.get(i).getAuthor())
                            .apply(RequestOptions.circleCropTransform());
                    glideRequest.into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            individualNotification.setLargeIcon(bitmap);
                            notificationManager.notify(requestCode, individualNotification.build());
                        }
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            notificationManager.notify(requestCode, individualNotification.build());
                        }
                    });
                } else {
                    individualNotification.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_facebook_logo));
                    notificationManager.notify(requestCode, individualNotification.build());
                }
            }
        } else {
            try {
                //for some reason we are here so just publish something
                final ContentText notif = notifList.get(0);
                showNotification(getContext(), notif.getText(), notif.getLink(), notif.getAuthor(), false);
                Log.i(logTag, "nougatNotifier: publishing notification...");
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                Log.i(logTag, "nougatNotifier: error publishing notification");
            }
        }
    }

    /**
     * Second link of the message chain, fetched with its own tag so the response goes to the
     * matching branch.
     */
    private void fetchMessagesMbasic(Context context) {
        fetchHtmlFromUrl(context, "https://mbasic.facebook.com/messages", "messagesWorkaround1");
    }

    /**
     * Third and last link of the message chain.
     */
    private void fetchMessagesFree(Context context) {
        fetchHtmlFromUrl(context, "https://free.facebook.com/messages", "messagesWorkaround2");
    }

    private void fetchNotifications(Context context) {
        fetchHtmlFromUrl(context, notificationsUrl, "notifications");
    }

    /**
     * Cancels id 1, which holds either the single message notification or the message group
     * summary.
     */
    public static void cancelMessageNotification() {
        NotificationManager messageNotificationManager = (NotificationManager)
                MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (messageNotificationManager != null) {
            messageNotificationManager.cancel(1);
        }
    }

    /**
     * Cancels id 2, which holds either the single notification or the notifications group summary.
     */
    public static void cancelNotification() {
        NotificationManager notifNotificationManager = (NotificationManager)
                MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifNotificationManager != null) {
            notifNotificationManager.cancel(2);
        }
    }

    private boolean isLoggedIn() {
        return Preferences.isLoggedIn(getContext());
    }

    /**
     * A sync runs when either kind is enabled; each publish branch checks its own kind again
     * before posting.
     */
    private boolean isSyncEnabled() {
        return Preferences.isNotifsEnabled(getContext()) || Preferences.isMessagesEnabled(getContext());
    }

    /**
     * Removes the pending runnable from this job's handler before posting a new one, so repeated
     * calls leave one queued sync on this thread. The removal goes through the static field, so it
     * finds only a runnable that was posted through this same handler.
     */
    private void postSyncRunnable() {
        workerHandler.removeCallbacks(syncRunnable);
        syncRunnable = new SyncRunnable();
        workerHandler.post(syncRunnable);
    }

    /**
     * Books the next run under the "SyncJob" tag, which is how the periodic sync continues; each
     * completed SyncRunnable and each quiet-hours run call this. Nothing is booked when the user
     * is logged out or both kinds are disabled, which ends the chain. setUpdateCurrent replaces a
     * pending request with the same tag instead of adding a second one.
     */
    private void scheduleNextSync() {
        if (!isLoggedIn()) {
            Log.i(logTag, "scheduleNextSync: sync not scheduled because user is not logged in.");
            return;
        }
        if (!isSyncEnabled()) {
            Log.i(logTag, "scheduleNextSync: sync not scheduled because notifications are disabled.");
            return;
        }
        // The frequency setting is used as milliseconds in the execution window below.
        int delay = Preferences.getNotifSyncFrequency(getContext());

        // messages opened recently: sync sooner
        if (Preferences.isMessagesEnabled(getContext())
                && Preferences.isMessagesOptimized(getContext())
                && System.currentTimeMillis() - Preferences.getLastTimeMessagesOpened(getContext()) <= 360000L) {
            // When message optimization is on and the messages screen was opened within 360000 ms
            // (six minutes), the delay drops to 60000 ms, one minute.
            delay = 60000;
        }

        JobRequest.Builder requestBuilder = new JobRequest.Builder("SyncJob");
        // The window opens after the delay and closes one minute later; a delay of 60000 gives a
        // window from 60000 to 120000 ms after scheduling.
        requestBuilder.setExecutionWindow((long) delay, TimeUnit.MINUTES.toMillis(1) + delay);
        requestBuilder.setUpdateCurrent(true);
        requestBuilder.build().schedule();
    }

    @NonNull
    @Override
    protected Job.Result onRunJob(Job.Params params) {
        // Jobs built without a "type" extra, like the one from scheduleNextSync, default to
        // "sync".
        String type = params.getExtras().getString("type", "sync");

        // no publishing during quiet hours
        if (Preferences.isQuietHoursEnabled(getContext())) {
            // HOUR_OF_DAY runs 0 to 23 in the default time zone. The setting is queried with hour
            // - 1, so at 14:30 it receives 13 and just after midnight it receives -1.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            quietHours = Preferences.isQuickHideEnabled(getContext(), hour - 1);
        } else {
            quietHours = false;
        }

        // Widget runs skip the enabled, login and quiet-hours checks here and always queue a sync;
        // the publish checks in handleHtmlResult still apply to what they fetch.
        if (type.equals("widget")) {
            try {
                // The finally block runs after the return value is computed but before control
                // leaves the method. The sync is queued and onRunJob reports success without
                // waiting for network work.
                return Job.Result.SUCCESS;
            } finally {
                postSyncRunnable();
            }
        }

        // No sync is queued, so the worker thread is quit here. No next run is booked either, so
        // the chain stops here.
        if (!isSyncEnabled() || !isLoggedIn()) {
            workerThread.quit();
            return Job.Result.SUCCESS;
        }

        // During quiet hours no sync is queued, but the next run is still booked so the chain
        // goes on after them.
        if (quietHours) {
            scheduleNextSync();
            workerThread.quit();
            return Job.Result.SUCCESS;
        }
        try {
            // Normal path: same queue-then-return pattern as the widget case.
            return Job.Result.SUCCESS;
        } finally {
            postSyncRunnable();
        }
    }

    @Override
    protected void onReschedule(int reschedule_count) {
        // Defers entirely to the library's default handling.
        super.onReschedule(reschedule_count);
    }

    /**
     * Runs on workerThread. It checks the network and starts the fetches; their responses arrive
     * through Volley's callbacks rather than on this thread.
     */
    private class SyncRunnable implements Runnable {
        @Override
        public void run() {
            Log.i(logTag, "HandlerRunnable: Notifications runnable running...");
            // quit stops the looper without running anything queued after this message, so the
            // current run still completes and the thread then ends.
            workerThread.quit();
            if (Helpers.isNetworkAvailable(getContext())) {
                Log.i(logTag, "HandlerRunnable: Data is connected. Starting sync.");

                // A logged-out user stops the run here, before scheduleNextSync, so the chain
                // ends.
                if (!isLoggedIn()) {
                    Log.i(logTag, "HandlerRunnable: User not logged in. Stopping sync.");
                    return;
                }
                // The last-checked time is stamped only when some kind is enabled. The fetches
                // below start regardless, and handleHtmlResult decides what to publish.
                if (isSyncEnabled()) {
                    Preferences.setNotifsLastChecked(getContext(), System.currentTimeMillis());
                }
                // Both fetches are asynchronous and independent of each other, so either may
                // answer first.
                fetchNotifications(getContext());
                //sync messages
                fetchMessages(getContext());
            } else {
                Log.i(logTag, "HandlerRunnable: No data connection. Stopping sync.");
            }
            // Reached after the fetches start or when there is no network, so a run without
            // connectivity still books the next attempt.
            scheduleNextSync();
        }
    }
}
