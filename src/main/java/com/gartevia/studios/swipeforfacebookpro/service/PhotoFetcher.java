/*
 * Fetches a photo page over HTTP with the WebView's cookies, pulls one URL out of its HTML and
 * broadcasts the outcome under the "onPhotoFetched" action, with a "success" flag and, on success,
 * a "url" extra. onStartCommand stores the page address and posts a runnable to a private handler
 * thread. The runnable starts an AsyncTask on the thread-pool executor, which retries the download
 * and parsing in the background. Its post-execute step, on the main thread, sends the broadcast
 * and stops the service. The static fetchingPhoto flag keeps a second fetch from starting while
 * one is running.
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

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class PhotoFetcher extends Service {

    private static final String TAG = PhotoFetcher.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of the service; it is reset to false in onCreate,
     * stopService and onDestroy, and after each task finishes.
     */
    private static Boolean fetchingPhoto;
    private static Runnable runnable;
    /**
     * Written by onStartCommand and read later by the runnable and the background task, so a newer
     * start command replaces the address a queued runnable will use.
     */
    private String PHOTO_PAGE = null;
    private static final int MAX_RETRY = 3;
    private Context context = this;
    private static final int JSOUP_TIMEOUT = 10*1000;
    /**
     * Started in the constructor so that its looper exists when the handler is built from it; it
     * is quit in onDestroy.
     */
    private final HandlerThread handlerThread = new HandlerThread("Handler Thread");
    private final Handler handler;

    public PhotoFetcher(){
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
        fetchingPhoto = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        if(intent != null && intent.getStringExtra("photoPage") != null){
            PHOTO_PAGE = intent.getStringExtra("photoPage");
            runnable = new HandlerRunnable();
            handler.post(runnable);
        } else{
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        fetchingPhoto = false;
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fetchingPhoto = false;
        synchronized (handler) {
            handler.notify();
        }
        // Drops any runnable still queued, so none can start a task or call stopSelf after the
        // service is destroyed.
        handler.removeCallbacksAndMessages(null);
        runnable = null;
        handlerThread.quit();
    }

    /**
     * Only below Lollipop is the legacy CookieSyncManager created and synced before cookies are
     * read; newer versions skip this step.
     */
    private void syncCookies(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().sync();
        }
    }

    private class HandlerRunnable implements Runnable{
        @Override
        public void run() {
            // If a fetch is already running, or no page address was stored, the service stops
            // instead of starting a second task.
            if(!fetchingPhoto && PHOTO_PAGE != null){
                fetchingPhoto = true;
                new GetPhotoUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                stopSelf();
            }

        }
        private class GetPhotoUrl extends AsyncTask<Void, Void, Intent>{

            /**
             * Marks that the cookie failure has already been broadcast, so onPostExecute does not
             * send a second failure.
             */
            boolean syncProblemOccurred = false;


            /**
             * Returns null on either caught failure, which makes doInBackground try again.
             */
            private Element getPhotoPage(String photoPageURL) {
                Element mainPage = null;
                try{
                    // maxBodySize(0) lifts Jsoup's limit on body size, so a long page is not cut
                    // off before the marker.
                    mainPage = Jsoup.connect(photoPageURL)
                            .maxBodySize(0)
                            .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                            .timeout(JSOUP_TIMEOUT)
                            .header("Cookie",
                                    CookieManager.getInstance().getCookie("https://mobile.facebook.com"))
                            .get();

                }catch(IllegalArgumentException e){
                    //Error Getting Cookies
                    if(!syncProblemOccurred){
                        context.sendBroadcast(createFailedIntent());
                        syncProblemOccurred = true;
                    }
                }
                catch(IOException ex){
                    ex.printStackTrace();
                }
                return mainPage;
            }
            private Intent createIntentFromResult(Element mainPage) {
                Intent photoIntent = new Intent("onPhotoFetched");
                photoIntent.putExtra("success", true);
                try{
                    String page = mainPage.html();
                    // The text after the attribute "=\"sec\"" is taken, and the url is the first
                    // quoted value after that marker; a page without it makes indexOf return -1 and substring
                    // throws, which the catch turns into a failed intent.
                    page = page.substring(page.indexOf("=\"sec\""));
                    // Example: if page now begins ="sec" src="abc", the search starts at index 6,
                    // just past the marker, and finds the quote after src=. The +1 leaves abc" and
                    // the rest, and the next step cuts at the following quote, giving abc.
                    page = page.substring(page.indexOf("\"", "=\"sec\"".length()) + 1);
                    Log.d("page", page);
                    String url = page.substring(0, page.indexOf("\""));
                    Log.d("URL", url);
                    if(url != null){
                        photoIntent.putExtra("url", url);
                    }
                    else{
                        photoIntent = createFailedIntent();
                    }

                }catch(Exception ex){
                    ex.printStackTrace();
                    Log.i("Getting photo", "Sync failed");
                    photoIntent = createFailedIntent();
                }
                return photoIntent;
            }


            private Intent createFailedIntent() {
                Intent photoIntent = new Intent("onPhotoFetched");
                photoIntent.putExtra("success", false);
                return photoIntent;
            }

            @Override
            protected Intent doInBackground(Void... params) {
                fetchingPhoto = true;
                int retryCount = 0;
                Element photoPage = null;
                Intent photoIntent = createFailedIntent();
                syncCookies();
                // Runs at most MAX_RETRY times. With 3, if the first download returns null and the
                // second succeeds, the intent is built on pass two and pass three breaks out. If
                // all three fail, the failed intent made above is returned. A page that downloads
                // but fails to parse is not retried, because photoPage is then no longer null.
                while(retryCount++ < MAX_RETRY){
                    if(photoPage == null){
                        Log.i("Getting photo from", PHOTO_PAGE);
                        photoPage = getPhotoPage(PHOTO_PAGE);
                        if(photoPage != null){
                            photoIntent = createIntentFromResult(photoPage);
                        }
                    }
                    else{
                        break;
                    }
                }

                return photoIntent;
            }




            @Override
            protected void onPostExecute(Intent photoIntent) {
                fetchingPhoto = false;
                // A failure already broadcast by getPhotoPage is not sent again, while a
                // successful result is sent even if an earlier attempt hit the cookie problem.
                if(!syncProblemOccurred || photoIntent.getBooleanExtra("success", false)){
                    context.sendBroadcast(photoIntent);
                }
                // Stops the service after every task, whatever its outcome.
                stopSelf();
            }
        }

    }

}
