/*
 * A started service that fetches the mobile search page with the WebView's cookies, reads four
 * jewel counters and broadcasts them in an "onBadgeUpdate" intent. Each start command posts a
 * runnable to a private HandlerThread. The runnable launches an AsyncTask on the thread pool only
 * when no sync is running. The static volatile badgeSyncing flag keeps runs from overlapping; it
 * is cleared in onPostExecute and on stop or destroy. The task makes up to MAX_RETRY attempts, and
 * "success" is true only when a page was fetched and parsed.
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

public class BadgeUpdater extends Service {

	private static final String TAG = BadgeUpdater.class.getSimpleName();
	private Context context;

	private static final String SEARCH_URL = "https://mobile.facebook.com/search";

	private static final int MAX_RETRY = 3;
	private static final int JSOUP_TIMEOUT = 10000;

	/**
	 * Shared by all instances; it stays true from the runnable until onPostExecute, stopService or
	 * onDestroy clears it.
	 */
	private static volatile Boolean badgeSyncing;
	private static Runnable runnable;
	private final HandlerThread handlerThread = new HandlerThread("Handler Thread");
	private final Handler handler;

	public BadgeUpdater() {
		context = this;

		// The thread is started first because getLooper returns its Looper only after start.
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
		badgeSyncing = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    runnable = new HandlerRunnable();

		handler.post(runnable);

		// START_STICKY lets the system recreate the service after it is killed.
		return Service.START_STICKY;
	}

	@Override
	public boolean stopService(Intent name) {
		badgeSyncing = false;
		return super.stopService(name);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		badgeSyncing = false;
		// notify must be called while holding the handler's monitor. Pending posts are then
		// dropped and the looper is stopped.
		synchronized(handler) {
			handler.notify();
		}
		handler.removeCallbacksAndMessages(null);
		handlerThread.quit();
	}

	private class HandlerRunnable implements Runnable {

		@Override
		public void run() {

			if(!badgeSyncing) {
				badgeSyncing = true;
				new CheckBadgesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			}

		}

		private class CheckBadgesTask extends AsyncTask<Void, Void, Intent> {
			boolean syncProblemOccurred = false;

			@Override
			protected Intent doInBackground(Void... voids) {
				badgeSyncing = true;

				Element blueHeader = null;

				// The result starts as a failure and is replaced only after a successful fetch, so
				// three failed attempts broadcast success=false.
				Intent badgeIntent = createFailedIntent();

				int i = 0;

				syncCookies();

				while(i < MAX_RETRY && blueHeader == null) {
					i++;
					Log.i("Getting badges from", SEARCH_URL);
					Element blueHeaderTemp = getBlueHeader(SEARCH_URL);

					if (blueHeaderTemp != null) {
						blueHeader = blueHeaderTemp;
						badgeIntent = createIntentFromResult(blueHeader);
					}
				}

				return badgeIntent;
			}

			private Element getBlueHeader(String urlString) {
				Element blueHeader = null;

				try {
					// maxBodySize(0) lifts Jsoup's body-size limit. The cookie string is read from
					// the WebView CookieManager.
					blueHeader = Jsoup.connect(urlString)
							.maxBodySize(0)
							.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
							.timeout(JSOUP_TIMEOUT)
							.cookie("https://mobile.facebook.com", CookieManager.getInstance().getCookie("https://mobile.facebook.com"))
							.get();
				} catch (IllegalArgumentException e) {
					// An IllegalArgumentException sends one immediate failure broadcast per task,
					// while an IOException is only logged before the next attempt.
					if(!syncProblemOccurred) {
						context.sendBroadcast(createFailedIntent());
						syncProblemOccurred = true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				return blueHeader;
			}

			private Intent createIntentFromResult(Element response) {
				Intent badgeUpdate = new Intent("onBadgeUpdate");
				badgeUpdate.putExtra("success", true);

				try {
		            // When a counter span is missing, text() gives an empty string, which is sent
		            // as the badge value.
		            String feedNumber = response.select("div#feed_jewel").select("span._59tg").text();
		            if (feedNumber != null)
	            		badgeUpdate.putExtra("feedBadge", feedNumber);

		            String requestsNumber = response.select("div#requests_jewel").select("span._59tg").text();
		            if (requestsNumber != null)
	            		badgeUpdate.putExtra("requestsBadge", requestsNumber);

	            	String notifsNumber = response.select("div#notifications_jewel").select("span._59tg").text();
	            	if (notifsNumber != null)
	            		badgeUpdate.putExtra("notificationsBadge", notifsNumber);

	            	String messagesNumber = response.select("div#messages_jewel").select("span._59tg").text();
	            	if (messagesNumber != null)
	            		badgeUpdate.putExtra("messagesBadge", messagesNumber);
				}
				catch (Exception e) {
					e.printStackTrace();
					Log.i("Getting badges", "Sync failed");
					badgeUpdate = createFailedIntent();
				}

				return badgeUpdate;
			}

			private Intent createFailedIntent() {
				Intent badgeUpdate = new Intent("onBadgeUpdate");
				badgeUpdate.putExtra("success", false);
				return badgeUpdate;
			}

			@Override
			protected void onPostExecute(Intent result) {
				// Runs on the main thread; clearing the flag lets the next posted runnable start a
				// new sync.
				badgeSyncing = false;
				context.sendBroadcast(result);
			}
		}
	}

	/* Cookies are synced explicitly below API 21 */
	private void syncCookies() {
		// Below API 21, syncing CookieSyncManager flushes cookies so that the CookieManager read
		// above sees current values.
		if (android.os.Build.VERSION.SDK_INT < 21) {
			CookieSyncManager.createInstance(context);
			CookieSyncManager.getInstance().sync();
		}
	}

}
