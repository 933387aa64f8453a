/*
 * Handles WebViewActivity pages. Links whose URL contains, or is contained in, the activity's url
 * load in place, and all others go to UrlRouter and are consumed. Each page start paints the theme
 * background and hides the view. Early resource loads, first paint and finish then run the
 * Messenger theme, dialog-click and banner and navigation removal scripts.
 */
package com.gartevia.studios.swipeforfacebook.webview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartevia.studios.swipeforfacebook.activities.WebViewActivity;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;

public class WebViewActivityClient extends WebViewClient {

	private WebViewActivity activity;
	/**
	 * Counts loads since page start and stops at 51. Theme and scripts run at counts 0 to 4, 10,
	 * 25 and 50.
	 */
	private int requestCount = 0;

	public WebViewActivityClient(WebViewActivity activity) {
		this.activity = activity;
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// URLs outside this activity's own page are handed to the router
		if (activity.url.contains(request.getUrl().toString()) || request.getUrl().toString().contains(activity.url)) {
			return false;
		}
		UrlRouter.handleUrlLoading(activity, view, request.getUrl().toString());
		return true;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (activity.url.contains(url) || url.contains(activity.url)) {
			return false;
		}
		UrlRouter.handleUrlLoading(activity, view, url);
		return true;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
		if (requestCount <5 || requestCount == 10 || requestCount == 25 || requestCount == 50) {
			PageScripts.injectMessengerTheme(activity, view);
			PageScripts.clickAcceptButton(view);
			PageScripts.removeMessengerBanner(activity, view);
			PageScripts.removeMessengerNav(activity, view);
		}
		if (requestCount <= 50) {
			requestCount++;
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		view.setBackgroundColor(Color.parseColor(activity.themeColors[8]));
		view.setVisibility(View.INVISIBLE);
		requestCount = 0;
	}

	@Override
	public void onPageCommitVisible(WebView view, String url) {
		super.onPageCommitVisible(view, url);
		PageScripts.clickAcceptButton(view);
		PageScripts.removeMessengerBanner(activity, view);
		PageScripts.removeMessengerNav(activity, view);
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		PageScripts.clickAcceptButton(view);
		PageScripts.removeMessengerBanner(activity, view);
		PageScripts.removeMessengerNav(activity, view);
	}
}
