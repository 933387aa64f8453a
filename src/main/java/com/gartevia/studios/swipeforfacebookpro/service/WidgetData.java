/*
 * Runs a background polling loop that, while a network is connected, fetches the notifications
 * page and the messages page with Jsoup using the WebView's stored cookies, then broadcasts
 * whether each fetch produced a non-empty list. onStartCommand posts a HandlerRunnable onto a
 * dedicated HandlerThread. Each run starts a notifications task and a messages task (the standard
 * or the workaround one, chosen by a preference), then reschedules itself after the configured
 * interval. The static notifsSyncing and messagesSyncing flags are shared between the runnable and
 * the AsyncTasks: a task sets its flag when its background work begins and clears it in
 * onPostExecute, and the runnable skips a task whose flag is set. onDestroy clears the flags and
 * ends the loop by removing pending callbacks and quitting the thread.
 */
package com.gartevia.studios.swipeforfacebookpro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.gartevia.studios.swipeforfacebookpro.pojo.PojoHelper;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.widgetutils.WidgetPrefs;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class WidgetData extends Service {

    private static final String TAG = WidgetData.class.getSimpleName();

    /**
     * Held statically so each run can re-post the same instance with postDelayed; every
     * onStartCommand replaces it with a new instance.
     */
    private static Runnable runnable;

    /**
     * These are Boolean objects that the runnable unboxes with !, so onCreate must assign them
     * before the first run reads them, or the check would throw.
     */
    private static Boolean notifsSyncing;
    private static Boolean messagesSyncing;
    /**
     * Refreshed from the http.agent system property on every connected run, before the tasks
     * start, and read by the notifications request.
     */
    private static String userAgent;

    /**
     * The handler is bound to this thread's looper in the instance initializer below, so the
     * runnable's body runs off the main thread, while AsyncTask results still arrive on the main
     * thread.
     */
    private final HandlerThread handlerThread = new HandlerThread("Handler Thread");
    private final Handler handler;

    private Context context = this;

    {
        // The thread must be started before getLooper is called, because an unstarted thread has
        // no looper to return.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }


    /**
     * Per-request Jsoup timeout in milliseconds: 10 * 1000 = 10 000 ms, i.e. 10 seconds.
     */
    private static final int JSOUP_TIMEOUT = 10 * 1000;

    /**
     * The workaround task gets four attempts and the other tasks three; with four attempts off
     * WiFi, tries 1 and 3 use the first workaround URL and tries 2 and 4 use the second.
     */
    private static final int MAX_RETRY_WORKAROUND = 4;
    private static final int MAX_RETRY = 3;

    private static final String NOTIFICATIONS_URL = "https://mobile.facebook.com/notifications.php";

    private static final String MESSAGES_URL = "https://mobile.facebook.com/messages";
    private static final String MESSAGES_WORKAROUND_URL1 = "https://mbasic.facebook.com/messages";
    private static final String MESSAGES_WORKAROUND_URL2 = "https://free.facebook.com/messages";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is driven only through start
        // commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The flags are static and can outlive an earlier instance in the same process, so they
        // are reset when the service is created.
        notifsSyncing = false;
        messagesSyncing = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command posts a fresh runnable. Because the runnable clears all pending
        // callbacks before re-posting, repeated starts still leave one delayed post. START_STICKY
        // asks the system to recreate the service if it is killed.
        runnable = new HandlerRunnable();
        handler.post(runnable);

        return Service.START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        // Clearing both flags lets the next run start both tasks again.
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
        // notify must be called while holding the handler's monitor, otherwise it throws
        // IllegalMonitorStateException.
        synchronized (handler) {
            handler.notify();
        }
        // Pending posts are removed before the looper quits, so the delayed runnable never fires
        // again.
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }

    private void syncCookies() {
        // CookieSyncManager is needed only below API 21 to push WebView cookies to storage; from
        // Lollipop on, this step is skipped.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().sync();
        }
    }

    private class HandlerRunnable implements Runnable {

        @Override
        public void run() {
            // The frequency is in milliseconds, since the log divides it by 1000 and postDelayed
            // takes ms; for example, 300000 logs "300 seconds".
            int timeInterval = WidgetPrefs.getWidgetSyncFrequency(context);
            Log.i(TAG, "Time interval: " + (timeInterval / 1000) + " seconds");

            //Check if connected to some network
            if (Helpers.isConnected(context)) {
                Log.i(TAG, "Data is connected. Starting sync.");
                userAgent = System.getProperty("http.agent");
                // The flags are set inside doInBackground, not here, so they cover a task only
                // once its background work has started.
                if (!notifsSyncing) {
                    //Get Notifications on a separate thread
                    new CheckNotificationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (!messagesSyncing) {
                    //Get Messages on a separate thread
                    if (WidgetPrefs.getMessagingClient(context) == 0) {
                        new CheckMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new CheckMessagesWorkaroundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
            else {
                Log.i(TAG,"No data connection. Stopping sync.");
            }

            //Explicitly call postDelayed again to kick the process once more
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(runnable, timeInterval);
        }

    }

    /**
     * Fetches the notifications list element and reports the outcome through an onNotifsFetched
     * broadcast carrying a boolean success extra.
     */
    private class CheckNotificationsTask extends AsyncTask<Void, Void, Element> {
        // Whether the failure broadcast for a cookie sync problem has already been sent
        boolean syncProblemOccurred = false;

        @Override
        protected Element doInBackground(Void... Void) {
            Element notifications = null;
            int tries = 0;
            notifsSyncing = true;

            //Sync cookies if older APIs
            syncCookies();

            // Up to three attempts; getElement returns null on a network error, a cookie problem,
            // or a page with no matching element, and each null triggers another try.
            while (tries < MAX_RETRY && notifications == null) {
                tries++;
                Log.i("Facebook Notifications", "Trying sync " + tries);
                Log.i("Facebook Notifications", "Trying: " + NOTIFICATIONS_URL);
                notifications = getElement(NOTIFICATIONS_URL);
            }

            return notifications;
        }

        @Override
        protected void onPostExecute(Element fetchedList) {
            // Success is true only when PojoHelper builds a non-empty list from the element. Any
            // exception while building or sending the broadcast is swallowed, and the flag is
            // still cleared below, so the next run can start a new task.
            try {
                Intent notifs = new Intent("onNotifsFetched");
                PojoHelper.getNotifsList(WidgetData.this, fetchedList);
                if (!PojoHelper.getNotifsList(WidgetData.this, fetchedList).isEmpty()
                        ) {
                    notifs.putExtra("success", true);
                } else {
                    notifs.putExtra("success", false);
                }
                context.sendBroadcast(notifs);
            } catch (Exception ignored) {
            }
            notifsSyncing = false;
        }

        private Element getElement(String url) {
            try {
                // Attaches the WebView cookie string for the mobile site, then returns the first
                // div with id notifications_list, or null if the page has none.
                Element notifications = Jsoup.connect(url)
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent(userAgent)
                        .timeout(JSOUP_TIMEOUT)
                        .cookie("https://mobile.facebook.com",
                                CookieManager.getInstance().getCookie("https://mobile.facebook.com"))
                        .get().select("div#notifications_list").first();

                return notifications;

            } catch (IllegalArgumentException e) {
                Log.i("Facebook Notifications", "Cookie sync problem occurred");
                if (!syncProblemOccurred) {
                    Intent notifsFetched = new Intent("onNotifsFetched");
                    notifsFetched.putExtra("success", false);
                    context.sendBroadcast(notifsFetched);
                    syncProblemOccurred = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Follows the same retry-and-broadcast flow as the notifications task, but keeps the whole
     * messages page and reports on onMessagesFetched.
     */
    private class CheckMessagesTask extends AsyncTask<Void, Void, Document> {

        // Whether the failure broadcast for a cookie sync problem has already been sent
        boolean syncProblemOccurred = false;

        @Override
        protected Document doInBackground(Void... urls) {

            Document messages = null;
            int tries = 0;
            messagesSyncing = true;

            //Sync cookies if older APIs
            syncCookies();

            while (tries < MAX_RETRY && messages == null) {
                tries++;
                Log.i("Message Notifications", "Trying sync " + tries);
                Log.i("Message Notifications", "Trying: " + MESSAGES_URL);
                messages = getMessagesPage(MESSAGES_URL);
            }

            return messages;
        }

        @Override
        protected void onPostExecute(Document messages) {

            try {
                Intent messagesFetched = new Intent("onMessagesFetched");
                PojoHelper.getMessagesList(WidgetData.this, messages);
                if (!PojoHelper.getMessagesList(WidgetData.this, messages).isEmpty()) {
                    messagesFetched.putExtra("success", true);
                } else {
                    messagesFetched.putExtra("success", false);
                }
                context.sendBroadcast(messagesFetched);
            } catch (Exception ignored) {
                Log.i("Message Notifications", "Sync failed");
            }
            messagesSyncing = false;
        }

        private Document getMessagesPage(String url) {
            try {

                // maxBodySize(0) removes Jsoup's body size limit so the whole page is parsed. This
                // request sends a fixed desktop browser user agent instead of the device one.
                Document messagesPage = Jsoup.connect(url)
                        .maxBodySize(0)
                        .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                        .timeout(JSOUP_TIMEOUT)
                        .cookie("https://mobile.facebook.com",
                                CookieManager.getInstance().getCookie("https://mobile.facebook.com"))
                        .get();
                return messagesPage;

            } catch (IllegalArgumentException e) {
                if (!syncProblemOccurred) {
                    Intent messagesFetched = new Intent("onMessagesFetched");
                    messagesFetched.putExtra("success", false);
                    context.sendBroadcast(messagesFetched);
                    syncProblemOccurred = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Tries alternating hosts for the messages page and accepts a page only when PojoHelper
     * extracts a non-empty list from it, reporting on onMessagesWorkaroundFetched.
     */
    private class CheckMessagesWorkaroundTask extends AsyncTask<Void, Void, Document> {

        // Whether the failure broadcast for a cookie sync problem has already been sent
        boolean syncProblemOccurred = false;

        @Override
        protected Document doInBackground(Void... urls) {

            Document messages = null;
            int tries = 0;
            messagesSyncing = true;

            //Sync cookies if older APIs
            syncCookies();

            // On WiFi, every try uses the first URL; off WiFi, the order is URL1, URL2, URL1,
            // URL2. The loop stops at the first page that yields a list, so null comes back only
            // if all four tries fail.
            while (tries < MAX_RETRY_WORKAROUND && messages == null) {
                tries++;
                String viewToUse = MESSAGES_WORKAROUND_URL1; // Use the basic HTML here
                // On the 2nd and 4th try, when not on WiFi, use the free version instead
                if ( (tries == 2 || tries == 4) && !Helpers.isOnWiFi(context)
                        ) {
                    viewToUse = MESSAGES_WORKAROUND_URL2;
                }
                Log.i("Message Workaround", "Trying sync " + tries);
                Log.i("Message Workaround", "Trying: " + viewToUse);
                Document messagesPage = getMessagesWorkaroundPage(viewToUse);
                // Only assign messages if the list isn't empty
                if (messagesPage != null) {
                    if (!PojoHelper.getMessagesWorkaroundList(WidgetData.this, messagesPage).isEmpty()) {
                        messages = messagesPage;
                    }
                }
            }

            return messages;
        }

        @Override
        protected void onPostExecute(Document messages) {

            // When every try failed, messages is null here, and the outcome depends on how
            // PojoHelper handles that; an exception only skips the broadcast.
            try {
                Intent messagesFetched = new Intent("onMessagesWorkaroundFetched");
                PojoHelper.getMessagesWorkaroundList(WidgetData.this, messages);
                if (!PojoHelper.getMessagesWorkaroundList(WidgetData.this, messages).isEmpty()) {
                    messagesFetched.putExtra("success", true);
                } else {
                    messagesFetched.putExtra("success", false);
                }
                context.sendBroadcast(messagesFetched);
            } catch (Exception ignored) {
                Log.i("Message Workaround", "Sync failed");
            }
            messagesSyncing = false;

        }

        private Document getMessagesWorkaroundPage(String url) {
            try {

                Document messagesPage = Jsoup.connect(url)
                        .maxBodySize(0)
                        .userAgent(System.getProperty("http.agent"))
                        .timeout(JSOUP_TIMEOUT)
                        .cookie("https://mobile.facebook.com",
                                CookieManager.getInstance().getCookie("https://mobile.facebook.com"))
                        .get();
                return messagesPage;

            } catch (IllegalArgumentException e) {
                if (!syncProblemOccurred) {
                    Intent notifsFetched = new Intent("onMessagesWorkaroundFetched");
                    notifsFetched.putExtra("success", false);
                    context.sendBroadcast(notifsFetched);
                    syncProblemOccurred = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
