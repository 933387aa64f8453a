/*
 * Runs a started background service that periodically fetches the Facebook mobile notifications
 * and messages pages with the WebView's cookies and posts a system notification for the newest
 * unread item. A HandlerRunnable on a private HandlerThread checks foreground visibility, quiet
 * hours and connectivity, launches CheckNotificationsTask and CheckMessagesTask on the AsyncTask
 * thread pool, then reschedules itself. Each task fetches up to MAX_RETRY times in the background,
 * parses the first item with PojoHelper after it finishes, and calls notifier. The static flags
 * notifsSyncing and messagesSyncing are shared by the tasks, the runnable, onStartCommand and the
 * static clear methods, and keep a second task of the same kind from starting while one is in
 * flight.
 */
package com.gartevia.studios.swipeforfacebookpro.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.gartevia.studios.swipeforfacebookpro.MyApplication;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.pojo.MessageItem;
import com.gartevia.studios.swipeforfacebookpro.pojo.NotificationItem;
import com.gartevia.studios.swipeforfacebookpro.pojo.PojoHelper;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Notifications extends Service {

    private static final String TAG = Notifications.class.getSimpleName();
    private static final String NOTIFICATIONS_URL = "https://mobile.facebook.com/notifications.php";
    private static final String MESSAGES_URL = "https://mobile.facebook.com/messages";
    private static final String MESSAGES_WORKAROUND_URL1 = "https://mbasic.facebook.com/messages";
    private static final String MESSAGES_WORKAROUND_URL2 = "https://free.facebook.com/messages";
    /**
     * Opens the full message list: it is the tap target of the generic new-message notifications
     * and of the all-messages action.
     */
    private static final String MESSAGES_ALL_URL = "https://mobile.facebook.com/messages#";
    /**
     * Number of fetch attempts per task; with the post-increment test in the loops this gives at
     * most three attempts.
     */
    private static final int MAX_RETRY = 3;
    /**
     * Jsoup connect and read timeout in milliseconds, so each attempt gives up after ten seconds.
     */
    private static final int JSOUP_TIMEOUT = 10000;
    /**
     * Becomes true in onCreate and false in onDestroy.
     */
    public static Boolean isRunning = false;
    /**
     * Set while a CheckMessagesTask is fetching and cleared when it finishes or the service stops;
     * while true, no new messages task or immediate restart is started.
     */
    private static Boolean messagesSyncing = false;
    private static Boolean notifsSyncing = false;
    /**
     * The HandlerRunnable currently on the chain; run() reposts this field rather than itself, so
     * replacing it in onStartCommand changes which instance is scheduled next.
     */
    private static Runnable runnable;
    /**
     * Refreshed from the http.agent system property before each sync; only the notifications fetch
     * sends it.
     */
    private static String userAgent;
    /**
     * Scheduled checks run on this thread, off the main thread, so the preference reads and task
     * launches in HandlerRunnable don't block the UI.
     */
    private final HandlerThread handlerThread = new HandlerThread("Handler Thread");
    private final Handler handler;
    private Context context = this;

    /**
     * Starting the thread before calling getLooper is required; getLooper waits for a started
     * thread's looper to be ready, and the handler must bind to it.
     */
    public Notifications() {
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Removes the notification that notifier posts under id 2 and clears notifsSyncing, so the
     * next scheduled run may start a notifications task again.
     */
    public static void clearNotifications() {
        ((NotificationManager) MyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
        notifsSyncing = false;
    }

    /**
     * Same as clearNotifications, but for the message notification posted under id 1 and the
     * messagesSyncing flag.
     */
    public static void clearMessages() {
        ((NotificationManager) MyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        messagesSyncing = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can't be bound; it is used only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        // Works out the first delay. With no usable history it waits five seconds. Otherwise it
        // waits for the rest of the sync period, measured from the last saved check.
        super.onCreate();
        Log.i(TAG, "Notifications Started");
        isRunning = true;
        // Resets both flags, because a new service instance starts with no task in flight.
        notifsSyncing = false;
        messagesSyncing = false;

        // Figure out interval
        long interval = 5000L;
        int timeInterval = UserPrefs.getNotifSyncFrequency(context);
        long now = System.currentTimeMillis();
        long msSinceLastCheck = now - UserPrefs.getNotifsLastChecked(context, now);

        // Find what the interval should be according to last checked time
        if (msSinceLastCheck < timeInterval && timeInterval - msSinceLastCheck >= 1000 && msSinceLastCheck > 1000) {
            interval = timeInterval - msSinceLastCheck;
        }

        // If messages were opened in the last 300000 ms (five minutes) with optimization on, the
        // one-minute delay wins over the computed one.
        if (UserPrefs.getIsMessagesEnabled(this) && UserPrefs.getIsMessagesOptimized(this) && now - UserPrefs.getLastTimeMessagesOpened(this) < 300000) {
            interval = 60000L;
        }
        Log.i(TAG, "Swipe will sleep for " + interval / 1000 + " seconds");

        runnable = new HandlerRunnable();
        // The first run goes to the handler thread; each run then schedules the next.
        handler.postDelayed(runnable, interval);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Triggers an immediate check only when neither task is in flight, so repeated start
        // commands don't stack syncs on top of running ones.
        if (!messagesSyncing && !notifsSyncing) {
            // Drops the pending delayed run before posting a fresh one, so the chain is replaced
            // rather than duplicated.
            handler.removeCallbacks(runnable);
            runnable = new HandlerRunnable();
            handler.post(runnable);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and restarts the schedule.
        return START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        // Clears both sync flags before delegating, as onDestroy does.
        notifsSyncing = false;
        messagesSyncing = false;
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping Notifications");
        super.onDestroy();
        messagesSyncing = false;
        notifsSyncing = false;

        isRunning = false;
        synchronized (handler) {
            handler.notify();
        }

        // Removing every pending callback stops the self-rescheduling chain, and quitting the
        // thread ends its looper.
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();

        Intent broadcastIntent = new Intent();
        // Sends a broadcast with this action after teardown.
        broadcastIntent.setAction("com.happeningstudios.SYNC_NOTIFS");
        sendBroadcast(broadcastIntent);
    }

    private void syncCookies() {
        // Before Lollipop the WebView cookie store must be created and synced through
        // CookieSyncManager before CookieManager reads cookies in the fetches. Later versions skip
        // this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().sync();
        }
    }

    private void syncProblemToast() {
        // Callers run on AsyncTask worker threads, so the toast is posted to the main looper,
        // where UI work is allowed.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, getString(R.string.sync_problems), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void notifier(final String text, final String action, final String imageUrl, final boolean isPm) {
        // A null title makes the full overload use the app name.
        notifier(null, text, action, imageUrl, isPm);
    }

    private void notifier(String contentTitle, final String contentText, final String url, final String imageUrl, final boolean isPm) {
        // Builds one notification and posts it synchronously, or asynchronously when an image must
        // be loaded first. Messages use id 1 and request code 1, and everything else uses id 2 and
        // request code 2, so each new post replaces the previous one of its kind.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // Optional
        if (contentTitle != null) {
            builder.setContentTitle(contentTitle);
        } else {
            builder.setContentTitle(getResources().getString(R.string.app_name));
        }

        // The same text serves as the collapsed line, the expanded big-text body and the ticker.
        builder.setContentText(contentText);
        // Expandable text
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

        builder.setColor(AppCustomizer.getColorPrimaryDark(this));
        builder.setTicker(contentText);
        builder.setWhen(System.currentTimeMillis());

        if (UserPrefs.getIsNotifSoundEnabled(context)) {
            builder.setSound(Uri.parse(UserPrefs.getNotifSound(this)));
        }
        if (UserPrefs.getIsNotifVibrationEnabled(context)) {
            // In this vibrate pattern the first value is the wait before vibrating and the second
            // the vibration length, both 500 ms.
            long[] pattern = {500, 500};
            builder.setVibrate(pattern);
        }
        if (UserPrefs.getIsNotifLedEnabled(context)) {
            // Opaque blue light, 500 ms on and 2000 ms off.
            builder.setLights(0xFF0000FF, 500, 2000);
        }
        builder.setAutoCancel(true);

        // The priority field is set only from Jelly Bean on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (isPm) {
            builder.setSmallIcon(R.drawable.ic_forum_white_24dp);

            // Content intent depends on the chosen messaging client
            switch (UserPrefs.getMessagingClient(this)) {
                case 5: {
                    try {
                        // getPackageInfo throws when the package is not installed, so the catch
                        // branch opens the store page for that package.
                        context.getPackageManager().getPackageInfo("com.facebook.orca", 0);
                        Intent messengerIntent = new Intent(Intent.ACTION_VIEW);
                        messengerIntent.setData(Uri.parse(url));
                        // FLAG_UPDATE_CURRENT with request code 1 reuses the same pending intent
                        // slot and replaces its data each time.
                        PendingIntent messengerPendingIntent = PendingIntent
                                .getActivity(this, 1, messengerIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(messengerPendingIntent);
                        builder.setSmallIcon(R.drawable.ic_facebook_messenger_white_24dp);
                    } catch (Exception e) {
                        Uri marketUri = Uri.parse("market://details?id=com.facebook.orca");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        PendingIntent messengerPendingIntent = PendingIntent
                                .getActivity(this, 1, marketIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(messengerPendingIntent);
                        builder.setSmallIcon(R.drawable.ic_facebook_messenger_white_24dp);
                    }
                    break;
                }
                case 7: {
                    try {
                        context.getPackageManager().getPackageInfo("com.facebook.mlite", 0);
                        Intent messengerIntent = new Intent(Intent.ACTION_VIEW);
                        messengerIntent.setData(Uri.parse(url));
                        PendingIntent messengerPendingIntent = PendingIntent
                                .getActivity(this, 1, messengerIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(messengerPendingIntent);
                        builder.setSmallIcon(R.drawable.ic_facebook_messenger_white_24dp);
                    } catch (Exception e) {
                        Uri marketUri = Uri.parse("market://details?id=com.facebook.mlite");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        PendingIntent messengerPendingIntent = PendingIntent
                                .getActivity(this, 1, marketIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(messengerPendingIntent);
                        builder.setSmallIcon(R.drawable.ic_facebook_messenger_white_24dp);
                    }
                    break;
                }
                case 6: {
                    // Launch Disa if installed, otherwise open its store page
                    Intent disaIntent;
                    try {
                        // getLaunchIntentForPackage returns null when the package is missing.
                        // Copying a null intent throws, which sends control to the store-page
                        // fallback.
                        disaIntent = new Intent(getPackageManager().getLaunchIntentForPackage("com.disa"));
                    } catch (Exception e) {
                        Uri marketUri = Uri.parse("market://details?id=com.disa");
                        disaIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        disaIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    }
                    PendingIntent pendingIntent = PendingIntent
                            .getActivity(this, 1, disaIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);
                    builder.setSmallIcon(R.drawable.ic_comment_white_24dp);
                    break;
                }
                // Only the icon differs from the default case; control falls through to the in-app
                // launch.
                case 4:
                    builder.setSmallIcon(R.drawable.ic_facebook_messenger_white_24dp);
                    // falls through to open the message in the app
                default: {
                    // Default: open the message in the app
                    Intent intent = Helpers.getLaunchIntent(this);
                    // The "start" extra passes the url to the activity that
                    // Helpers.getLaunchIntent targets.
                    intent.putExtra("start", url);
                    final PendingIntent pendingPmIntent = PendingIntent
                            .getActivity(this, 1, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingPmIntent);
                    break;
                }
            }

            // With an image, posting is deferred until Glide delivers the bitmap, so the builder
            // is captured by the callback. Without one, the launcher icon is used and the
            // notification is posted at once.
            if (imageUrl != null) {
                // In this Glide API, Integer.MIN_VALUE for both sizes requests the bitmap at its
                // original size.
                Glide.with(context).load(imageUrl).asBitmap().fitCenter().into(new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        // All messages
                        if (UserPrefs.getMessagingClient(Notifications.this) < 4) {
                            Intent intent = Helpers.getLaunchIntent(Notifications.this);
                            intent.putExtra("start", MESSAGES_ALL_URL);
                            // The distinct action keeps this pending intent from matching the
                            // content intent of the same request code. Pending intents are matched
                            // by action, data and component, not by extras.
                            intent.setAction("ALL_MESSAGES_ACTION");
                            PendingIntent piAllMessages = PendingIntent
                                    .getActivity(context, 1, intent,
                                            0);
                            builder.addAction(R.drawable.ic_forum_white_24dp, getString(R.string.all_messages), piAllMessages);
                        }

                        // If circle cropping fails, the uncropped bitmap is used.
                        try {
                            builder.setLargeIcon(getCircleBitmap(resource));
                        } catch (Exception e) {
                            builder.setLargeIcon(resource);
                        }
                        notificationManager.notify(1, builder.build());
                    }
                });
            } else {
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_main));
                notificationManager.notify(1, builder.build());
            }
        } else {
            // Notifications
            Intent actionIntent = Helpers.getLaunchIntent(this);
            // Request code 2 keeps notification pending intents apart from message ones, which use
            // 1.
            actionIntent.putExtra("start", url);
            PendingIntent pendingActionIntent = PendingIntent
                    .getActivity(this, 2, actionIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingActionIntent);

            // All notifications on mobile site
            Intent intent = Helpers.getLaunchIntent(this);
            intent.putExtra("start", "https://mobile.facebook.com/notifications");
            // As with the all-messages action, the action string separates this pending intent
            // from the content intent that shares request code 2.
            intent.setAction("ALL_NOTIFICATIONS_ACTION");
            PendingIntent piAllNotifications = PendingIntent
                    .getActivity(context, 2, intent,
                            0);
            builder.addAction(R.drawable.ic_public_white_24dp, getString(R.string.all_notifications), piAllNotifications);
            builder.setSmallIcon(R.drawable.ic_public_white_24dp);

            if (imageUrl != null) {
                // Unlike the message path, a failed image load still posts the notification, with
                // the launcher icon.
                Glide.with(context).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        try {
                            builder.setLargeIcon(getCircleBitmap(resource));
                        } catch (Exception e) {
                            builder.setLargeIcon(resource);
                        }
                        notificationManager.notify(2, builder.build());
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_main));
                        notificationManager.notify(2, builder.build());
                    }
                });
            } else {
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_main));
                notificationManager.notify(2, builder.build());
            }
        }
    }

    private Bitmap getCircleBitmap(Bitmap bitmap) {
        // Crops the bitmap to an ellipse inscribed in its bounds. A 100x100 input gives a circle,
        // and a 100x60 input gives a 100x60 ellipse.
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // The output starts fully transparent, so pixels outside the oval stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        // SRC_IN keeps source pixels only where the oval was drawn, so only the oval's alpha
        // matters and the red fill color never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Fetches the notifications list element off the main thread, then filters and reports the
     * first unread notification after the task finishes.
     */
    private class CheckNotificationsTask extends AsyncTask<Void, Void, Element> {
        /**
         * Scoped to one task, so the sync-problem toast appears at most once per run, even across
         * retries.
         */
        boolean syncProblemOccurred = false;

        // Fetches the notifications list container, or null on failure
        private Element getElement(String url) {
            // Jsoup rejects a null cookie value with IllegalArgumentException, which CookieManager
            // can produce when no cookies are stored. That case shows the sync-problem toast.
            // Network failures only log.
            try {
                Document doc = Jsoup.connect(url).header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent(userAgent).timeout(JSOUP_TIMEOUT)
                        .cookie("https://mobile.facebook.com", CookieManager.getInstance().getCookie("https://mobile.facebook.com")).get();
                // first() gives null when the page has no such element, which the retry loop
                // counts as a failure.
                return doc.select("div#notifications_list").first();
            } catch (IllegalArgumentException e) {
                Log.i("Facebook Notifications", "Cookie sync problem occurred");
                if (!syncProblemOccurred) {
                    syncProblemToast();
                    syncProblemOccurred = true;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Else we except and return null
            return null;
        }

        @Override
        protected Element doInBackground(Void... params) {
            Element element = null;
            int tryCount = 0;

            // Marks the notifications sync as in flight before any network work, so overlapping
            // runs skip starting another one.
            notifsSyncing = true;
            syncCookies();

            // Try to sync 3 times then stop trying
            while (tryCount++ < MAX_RETRY && element == null) {
                Log.i("Facebook Notifications", "Trying sync " + tryCount);
                Log.i("Facebook Notifications", "Trying: " + NOTIFICATIONS_URL);
                Element elements = getElement(NOTIFICATIONS_URL);
                if (elements != null) element = elements;
            }
            return element;
        }

        @Override
        protected void onPostExecute(Element items) {
            // The flag is cleared first, so a parsing failure below can't leave it set and block
            // later syncs.
            notifsSyncing = false;

            try {
                NotificationItem item = PojoHelper.getFirstNotification(Notifications.this, items);
                if (item != null && item.getDescription() != null && !item.getIsRead()) {
                    String content = item.getDescription();
                    final String imageUrl = item.getImageUrl();
                    // Text equal to the last one notified means it was already shown, so it is not
                    // posted again.
                    final boolean lastNotification = UserPrefs.getLastNotification(context).equals(content);

                    // Already notified about this one
                    if (lastNotification) return;

                    boolean proceed = true;
                    // notification Filters
                    if (UserPrefs.getIsNotifFiltersEnabled(context)) {
                        ArrayList<String> filters = UserPrefs.getFilters(context);
                        if (!filters.isEmpty()) {
                            // If FilterMode is notifiedOnly
                            if (UserPrefs.getNotifiedOnly(context)) {
                                proceed = false;
                                for (String filt1 : filters) {
                                    if (content.toLowerCase().contains(filt1.toLowerCase())) {
                                        proceed = true;
                                        break;
                                    }
                                }
                            } else {
                                proceed = true;
                                // Otherwise matching filters block the notification
                                for (String filt : filters) {
                                    if (content.toLowerCase().contains(filt.toLowerCase())) {
                                        proceed = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (proceed) {
                        // Notify if current is different from last unread
                        try {
                            // The text is saved before notifying, so a failure inside notifier
                            // does not cause the same item to be retried every cycle.
                            UserPrefs.saveLastNotification(context, content);
                            notifier(content, item.getLink(), imageUrl, false);
                            Log.i("Facebook Notifications", "Starting sync");
                        } catch (NullPointerException | IndexOutOfBoundsException err) {
                            Log.i("Facebook Notifications", "Starting failed");
                        }
                    }
                }
            } catch (NullPointerException ignored) {
            }
        }
    }

    /**
     * Fetches the whole messages page, reads the unread-count badge and the first message, and
     * posts a message notification when the count is at least one.
     */
    private class CheckMessagesTask extends AsyncTask<Void, Void, Document> {
        boolean syncProblemOccurred = false;

        private Document getMessagesPage(String url) {
            try {
                // maxBodySize(0) removes Jsoup's body size limit, so the full page is parsed. This
                // request uses a fixed desktop browser user agent rather than the system one.
                return Jsoup.connect(url).maxBodySize(0).userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                        .timeout(JSOUP_TIMEOUT).cookie("https://mobile.facebook.com", CookieManager.getInstance().getCookie("https://mobile.facebook.com")).get();
            } catch (IllegalArgumentException e) {
                if (!syncProblemOccurred) {
                    syncProblemToast();
                    syncProblemOccurred = true;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Else we except and return null
            return null;
        }

        private String getNumber(Document doc) {
            // Walks the nested containers down to the messages badge and returns its inner HTML.
            // If any level is missing, the selections are empty and the result is an empty string.
            Elements viewPort = doc.select("div#viewport");
            Elements page = viewPort.select("div#page");
            Elements jewelContainer = page.select("div._129-");
            Elements jewel = jewelContainer.select("#messages_jewel");
            Elements number = jewel.select("span._59tg");
            return number.html();
        }

        @Override
        protected Document doInBackground(Void... params) {
            // https://mobile.facebook.com/messages
            Document doc = null;
            int tryCount = 0;
            // Set before fetching so the runnable and onStartCommand won't start a second messages
            // task meanwhile.
            messagesSyncing = true;
            syncCookies();
            while (tryCount++ < MAX_RETRY && doc == null) {
                Log.i("Message Notifications", "Trying sync " + tryCount);
                Log.i("Message Notifications", "Trying: " + MESSAGES_URL);
                Document element = getMessagesPage(MESSAGES_URL);
                if (element != null) doc = element;
            }
            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {
            // Cleared first for the same reason as in the notifications task.
            messagesSyncing = false;
            try {
                MessageItem item = PojoHelper.getFirstMessage(Notifications.this, doc);
                // A null doc after three failed attempts makes this throw, and the outer catch
                // only logs.
                String numMessages = getNumber(doc);

                // Only an optional sign followed by digits is accepted. "3" parses to 3, while ""
                // or "9+" fail the match, and no notification is posted.
                if (numMessages.matches("^[+-]?\\d+$")) {
                    int num = Integer.parseInt(numMessages);
                    Log.i("Message Notifications", "Sync started");
                    if (num >= 1) {
                        try {
                            if (item != null) {
                                String messageAction = item.getLink(context);
                                // Clients 4, 5 and 6 get a thread link built from the sender's
                                // user id instead of the item's own link.
                                if (UserPrefs.getMessagingClient(context) == 4 ||
                                        UserPrefs.getMessagingClient(context) == 5 ||
                                        UserPrefs.getMessagingClient(context) == 6) {
                                    messageAction = "https://www.messenger.com/t/" + item.getUserId();
                                }
                                notifier(item.getTitle(), item.getDescription(), messageAction, item.getImageUrl(), true);
                            } else if (num == 1) {
                                notifier(getString(R.string.one_new_message), MESSAGES_ALL_URL, null, true);
                            } else if (num > 1) {
                                notifier(String.format(getString(R.string.multiple_new_messages), String.valueOf(num)), MESSAGES_ALL_URL, null, true);
                            }
                        } catch (Exception e) {
                            // Any failure while building the detailed notification falls back to
                            // the same generic count message.
                            Log.i("Message Notifications", "Message Exception");
                            e.printStackTrace();
                            // Fall back to a generic new messages notification
                            if (num == 1) {
                                notifier(getString(R.string.one_new_message), MESSAGES_ALL_URL, null, true);
                            } else if (num > 1) {
                                notifier(String.format(getString(R.string.multiple_new_messages), String.valueOf(num)), MESSAGES_ALL_URL, null, true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.i("Message Notifications", "Sync failed");
            }
        }
    }

    /*
        ~When does it check
        -> Every sync_frequency time interval but not in quiet hours
        -> If data is connected
        -> If Main Activity is not visible, unless Foreground Sync is enabled
        ~Interval drops to one minute if messages are optimized and were opened in the last five minutes
        ~Last checked time is saved on every sync
     */
    private class HandlerRunnable implements Runnable {
        @Override
        public void run() {
            Boolean proceed = true;
            int timeInterval = UserPrefs.getNotifSyncFrequency(context);
            Log.i(TAG, "Time interval: " + timeInterval / 1000 + " seconds");

            // We don't proceed to check for notifications/messages if Main Activity is visible
            // But we need to proceed if Foreground Sync is Enabled
            if (!UserPrefs.getIsForegroundSyncEnabled(context)) {
                // If Main Activity is visible we don't proceed
                if (UserPrefs.getIsMainActivityVisible(context)) {
                    proceed = false;
                }
            }
            // Check Quiet Hours
            if (UserPrefs.getIsQuietHoursEnabled(context)) {
                Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                // HOUR_OF_DAY is 0 to 23, so the index passed here ranges from -1 to 22. At 14:30,
                // for example, index 13 is checked.
                if (UserPrefs.getIsHourQuiet(context, hour - 1)) {
                    proceed = false;
                }
            }

            if (proceed) {
                // Check if data is connected
                if (Helpers.isConnected(context)) {
                    Log.i(TAG, "Data is connected. Starting sync.");

                    // These 2 tasks will get the data and notify appropriately
                    userAgent = System.getProperty("http.agent");
                    // Saved on every sync that starts; onCreate uses this time to pick the first
                    // delay after a restart.
                    UserPrefs.saveNotifsLastChecked(context, System.currentTimeMillis());

                    // The thread-pool executor lets both tasks run at once instead of queuing on
                    // the serial default. The flags skip a kind whose previous task is still
                    // running.
                    if (UserPrefs.getIsNotifsEnabled(context) && !notifsSyncing)
                        new CheckNotificationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    if (UserPrefs.getIsMessagesEnabled(context) && !messagesSyncing)
                        new CheckMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Log.i(TAG, "No data connection. Stopping sync.");
                }
            }

            // Options might have changed meanwhile, so recalculate the time interval
            if (UserPrefs.getIsMessagesEnabled(Notifications.this) && UserPrefs.getIsMessagesOptimized(Notifications.this) && System.currentTimeMillis() - UserPrefs.getLastTimeMessagesOpened(Notifications.this) < 300000)
                timeInterval = 60000;

            // Schedule the next check
            handler.postDelayed(runnable, timeInterval);
        }
    }
}
