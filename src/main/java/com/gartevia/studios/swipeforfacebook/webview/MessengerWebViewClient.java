/*
 * Keeps the Messenger page in the MessengerActivity WebView adjusted. On early resource loads it
 * rescales the viewport and clicks any dialog button. At first paint and at finish it also removes
 * the banner and main area and turns off navigation transitions. Only finish runs grabChats.
 * onPageStarted resets the counter so each page repeats the schedule.
 */
package com.gartevia.studios.swipeforfacebook.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartevia.studios.swipeforfacebook.activities.MessengerActivity;

public class MessengerWebViewClient extends WebViewClient {

	private final MessengerActivity activity;
	/**
	 * Counts loads since page start and stops at 51. Scripts run at counts 0 to 4, 10, 25 and 50,
	 * which is eight times per page.
	 */
	private int loadCount = 0;

	public MessengerWebViewClient(MessengerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
		if (loadCount <5 || loadCount == 10 || loadCount == 25 || loadCount == 50) {
			PageScripts.setViewportScale(view);
			PageScripts.clickAcceptButton(view);
		}
		if (loadCount <= 50) {
			loadCount++;
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		loadCount = 0;
	}

	@Override
	public void onPageCommitVisible(WebView view, String url) {
		super.onPageCommitVisible(view, url);
		PageScripts.setViewportScale(view);
		PageScripts.clickAcceptButton(view);
		PageScripts.removeMessengerBanner(activity, view);
		PageScripts.removeMessengerMain(activity, view);
		PageScripts.disableNavTransition(view);
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		PageScripts.setViewportScale(view);
		PageScripts.clickAcceptButton(view);
		PageScripts.removeMessengerBanner(activity, view);
		PageScripts.removeMessengerMain(activity, view);
		PageScripts.grabChats(activity, view);
		PageScripts.disableNavTransition(view);
	}
}
