/*
 * Resolves the direct image address behind a web page and broadcasts it to the app. Each start
 * command stores the page URL in a static field and posts a runnable to a background handler
 * thread. The runnable launches an AsyncTask unless the shared static fetchingImageUrl flag shows
 * a fetch is already running. The task downloads the page with Jsoup, sending the WebView's
 * Facebook cookies only to Facebook hosts, and scrapes the image URL, trying up to three times. It
 * then broadcasts an "onImageUrl" intent, limited to this app's package, with a success flag.
 */
package com.gartevia.studios.swipeforfacebookpro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ImageFetcher extends Service {

    /**
     * Upper bound on page downloads per task; the loop stops early once a URL is found.
     */
    private static final int MAX_RETRY = 3;
    /**
     * Jsoup connect and read timeout in milliseconds, so 10000 is ten seconds.
     */
    private static final int JSOUP_TIMEOUT = 10000;
    /**
     * Shared across starts and only replaced when a start carries the extra, so a later run can
     * reuse the previous page.
     */
    private static String IMAGE_PAGE_URL = null;
    private static Runnable runnable;

    /**
     * True from the start of doInBackground until onPostExecute, which keeps a second task from
     * starting while one is running.
     */
    private static Boolean fetchingImageUrl;
    private static final String TAG = ImageFetcher.class.getSimpleName();

    private Context context;
    private final Handler handler;
    private final HandlerThread handlerThread;

    /**
     * The thread is started here so its looper exists when the handler is built, before any start
     * command posts to it.
     */
    public ImageFetcher() {
        context = this;
        handlerThread = new HandlerThread("Handler Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fetchingImageUrl = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; keep the last known page URL then
        if (intent != null && intent.getStringExtra("image_page_url") != null)
            IMAGE_PAGE_URL = intent.getStringExtra("image_page_url");

        // A fresh runnable is posted on every start, but it does nothing while a fetch is running,
        // so a start during a fetch does not queue another download.
        runnable = new HandlerRunnable();
        handler.post(runnable);

        // START_STICKY has the system recreate the service after it is killed, which is where the
        // null intent above comes from.
        return START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        fetchingImageUrl = false;
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fetchingImageUrl = false;
        // notify may only be called while holding the handler's monitor, hence the synchronized
        // block.
        synchronized (handler) {
            handler.notify();
        }
        // Pending runnables are dropped before the looper quits, so none of them runs during
        // teardown.
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }

    private void syncCookies() {
        // Before Lollipop, WebView cookies must be synced through CookieSyncManager, which needs
        // createInstance before getInstance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().sync();
        }
    }

    private class HandlerRunnable implements Runnable {

        @Override
        public void run() {
            if (!fetchingImageUrl) {
                GetImageTask task = new GetImageTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{(Void) null});
            }
        }

        private class GetImageTask extends AsyncTask<Void, Void, Intent> {
            boolean syncProblemOccurred = false;

            private boolean isFacebookUrl(String url) {
                if (url == null)
                    return false;
                String host = Uri.parse(url).getHost();
                if (host == null)
                    return false;
                host = host.toLowerCase(Locale.US);
                // The leading dot in the suffix check accepts subdomains such as "m.facebook.com"
                // but rejects hosts like "notfacebook.com".
                return host.equals("facebook.com") || host.endsWith(".facebook.com");
            }

            private Document getImagePage(String url) {
                Document document = null;
                try {
                    // A max body size of 0 removes Jsoup's size limit, so a large page is not cut
                    // off before the "imgsrc" marker.
                    Connection connection = Jsoup.connect(url)
                            .maxBodySize(0)
                            .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                            .timeout(JSOUP_TIMEOUT);
                    if (isFacebookUrl(url))
                        connection.cookie("https://mobile.facebook.com", CookieManager.getInstance().getCookie("https://mobile.facebook.com"));
                    document = connection.get();

                } catch (IllegalArgumentException e) {
                    // A bad URL sends at most one failure broadcast per task even across retries,
                    // while an IOException only logs and returns null so the loop tries again.
                    if (!syncProblemOccurred) {
                        context.sendBroadcast(createFailedIntent());
                        syncProblemOccurred = true;
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                return document;
            }

            private String getImageUrl(Document imagePage) {
                String imageUrl = null;
                if (imagePage.html().contains("imgsrc")) {
                    imageUrl = imagePage.html().split("imgsrc")[1];
                    int start = imageUrl.indexOf("https");
                    if (start < 0)
                        return null;
                    imageUrl = imageUrl.substring(start);
                    int end = imageUrl.indexOf("quot;");
                    if (end < 0)
                        return null;
                    imageUrl = imageUrl.substring(0, end).replace("\\", "").replace("&amp;", "&").replace("u0025", "%");
                }
                return imageUrl;
            }

            private Intent createIntentFromResult(String imageUrl) {
                Intent intent = new Intent("onImageUrl");
                intent.setPackage(context.getPackageName());
                intent.putExtra("success", true);
                intent.putExtra("image_url", imageUrl);
                return intent;
            }

            private Intent createFailedIntent() {
                Intent intent = new Intent("onImageUrl");
                intent.setPackage(context.getPackageName());
                intent.putExtra("success", false);
                return intent;
            }

            @Override
            protected Intent doInBackground(Void... params) {
                String imageUrl = null;
                int retries = 0;
                // Starts as the failure intent, so using up every attempt without a URL broadcasts
                // success=false.
                Intent intent = createFailedIntent();
                fetchingImageUrl = true;
                syncCookies();

                // The post-increment checks 0, 1 and 2 against 3, which allows at most three
                // attempts.
                while (retries++ < MAX_RETRY && imageUrl == null) {
                    Log.i("Getting image from", String.valueOf(IMAGE_PAGE_URL));

                    Document imagePage = getImagePage(IMAGE_PAGE_URL);
                    if (imagePage != null) {
                        if (getImageUrl(imagePage) != null) {
                            imageUrl = getImageUrl(imagePage);

                            Log.d("imageUrl", imageUrl);
                            intent = createIntentFromResult(imageUrl);
                        }
                    }
                }
                return intent;
            }

            @Override
            protected void onPostExecute(Intent intent) {
                // The flag is cleared before the broadcast, so a start triggered by the receiver
                // can launch a new task.
                fetchingImageUrl = false;
                context.sendBroadcast(intent);
            }
        }
    }
}
