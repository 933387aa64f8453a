/*
 * Drives the app's WebViews for the mobile site. It decides which followed links the app takes
 * over. As pages load, it injects style, theme and script snippets from PageScripts and switches
 * the refresh spinner and view visibility. onPageStarted clears pageReady and the resource
 * counter. onLoadResource injects styles on the first resources and sets pageReady once progress
 * passes 60. onPageFinished sets it unconditionally. handleUrl reads pageReady and the type of the
 * owning activity, and most of its branches leave links to the WebView until the page is ready.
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartevia.studios.swipeforfacebook.activities.BaseActivity;
import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.activities.PeekActivity;
import com.gartevia.studios.swipeforfacebook.activities.WebViewActivity;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;

public class FacebookWebViewClient2 extends WebViewClient {

	private final BaseActivity activity;
	private final SwipeRefreshLayout refreshLayout;
	/**
	 * True once the current page counts as shown. Reset in onPageStarted, then set in
	 * onLoadResource past 60% progress or in onPageFinished, whichever comes first.
	 */
	private boolean pageReady = false;

	/**
	 * Stays false until the first onPageFinished, so only that first finished mobile-site page
	 * clears the back history.
	 */
	public boolean firstLoadDone = false;

	/**
	 * The user id found in the page by the feed's HTML bridge; null until found.
	 */
	public String userId;

	/**
	 * Resource loads since the last onPageStarted. It stops growing at 11 and picks which loads
	 * trigger injection.
	 */
	private int resourceLoadCount = 0;

	public FacebookWebViewClient2(BaseActivity activity, SwipeRefreshLayout sp) {
		this.activity = activity;
		this.refreshLayout = sp;
	}

	/**
	 * Decides whether a URL is taken over by the app instead of loading in this WebView.
	 *
	 * @param view The WebView that is about to load the url.
	 * @return True if the load was taken over, false if the WebView should load it.
	 */
	private boolean handleUrl(WebView view, final String loggingUrl) {
		String url = loggingUrl;
		if (url == null) return false;

		if (activity.isDebug) UserPrefs2.appendDebugUrl(activity, "(handleUrl) " + url);

		if (url.startsWith("/")) {
			// A relative path gets the mobile site host prefixed.
			url = "https://m.facebook.com" + url;
		}

		// Image links go to the router first for every activity type.
		if (UrlRouter.handleImageClick(activity, view, url)) return true;

		if (activity instanceof WebViewActivity) {
			String initialUrl = ((WebViewActivity)activity).url;

			// An activity opened on a story page closes on any link leaving story pages, even
			// before the page is ready. For example, "/stories/view/..." followed by
			// "/profile.php" returns true.
			if (initialUrl != null && (initialUrl.contains("/story/view") || initialUrl.contains("/stories/view"))) {
				if (!url.contains("/story/view") && !url.contains("/stories/view")) {
					((WebViewActivity)activity).finishWithTransition();
					return true;
				}
			}

			// Messages read and thread pages go to the router only once ready. Any other messages
			// URL always loads in place.
			if (url.contains("messages")) {
				if (url.contains("messages/read/") || url.contains("messages/thread/")) {
					if (!pageReady) {
						return false;
					}
				} else {
					return false;
				}
			} else if (((WebViewActivity)activity).url == null || UrlRouter.isSamePage(initialUrl, url) || !pageReady) {
				return false;
			}
			return UrlRouter.handleUrlLoading(activity, view, url);

		} else if (activity instanceof PeekActivity) {
			String initialUrl = ((PeekActivity)activity).currentUrl;
			// A non-fullscreen peek never takes over a link.
			if (((PeekActivity) activity).getIntent().getBooleanExtra("fullscreen", false)) {
				if (initialUrl.contains("/story/view") || initialUrl.contains("/stories/view")) {
					if (!url.contains("/story/view") && !url.contains("/stories/view")) {
						((PeekActivity)activity).closePeek();
						return true;
					}
				}

				// The && binds tighter, so this matches settings/language, or any facebook.com URL
				// containing language.php.
				if (url.contains("facebook.com/settings/language") || url.contains("facebook.com") && url.contains("language.php")) {
					return false;
				}

				if (pageReady && ((PeekActivity) activity).currentUrl != null) {
					if (!UrlRouter.isSamePage(initialUrl, url)) {
						return UrlRouter.handleUrlLoading(activity, view, url);
					}
					return false;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else if (activity instanceof MainActivity) {
			// The feed routes what its shown page opens, as the link bridge does.
			return pageReady && UrlRouter.handleUrlLoading(activity, view, url);
		} else {
			return false;
		}
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		super.doUpdateVisitedHistory(view, url, isReload);

		if (url.contains("facebook.com/settings/language")) {
			view.clearHistory();
		}

		if (url.contains("facebook.com")) {
			PageScripts.injectPageCss(view, url);
			PageScripts.injectVideoCss(view);
			PageScripts.enableTextareaAutoResize(view);
		}

        UrlRouter.applyUserAgent(activity, view.getSettings(), url);

		if (activity instanceof WebViewActivity && ((WebViewActivity) activity).url != null) {
				if (url.contains("messages") && ((WebViewActivity) activity).url.contains("messages")) {
					// moving between messages pages neither updates the menu nor gets logged
					return;
				} else if (((WebViewActivity) activity).url.contains("search")) {
					if (url.contains("search")) {
						activity.updateSharePageItem(false);
					} else {
						activity.updateSharePageItem(true);
					}
				}
		}
		if (activity.isDebug) UserPrefs2.appendDebugUrl(activity, "(doUpdateHistory) " + url);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		if (view.getUrl() != null && view.getUrl().contains(".facebook.com")) {
			// Injects at counts 0 to 4 and again at 10, which also runs the click listener. Counts
			// 5 to 9 and 11 inject nothing.
			if (resourceLoadCount <5 || resourceLoadCount == 10) {
				PageScripts.injectPageStyle(activity, view);
				PageScripts.injectActivityTheme(activity, view);
				if (activity instanceof PeekActivity && ((PeekActivity) activity).openComments) {
					PageScripts.injectCommentsStyle(view);
				}
				if (resourceLoadCount == 10) {
					PageScripts.runActivityClickListener(activity, view);
				}
			}
			if (url.contains("sharer")) {
				PageScripts.injectPageCss(view, url);
			}

			// This uses the same condition as the readiness check below, which then sets pageReady
			// in the same call. So the thread list is grabbed at most once per page start.
			if (!pageReady && view.getProgress() > 60 && UrlRouter.isMessagesHome(view.getUrl())) {
				PageScripts.grabThreadList(view);
			}
		}
		if (resourceLoadCount <= 10) {
			resourceLoadCount++;
		}

		// treat the page as shown once most of it has loaded
		if (!pageReady && view.getProgress() > 60) {
			view.setVisibility(View.VISIBLE);
			refreshLayout.setBackground(null);
			refreshLayout.setRefreshing(false);
			pageReady = true;
		}
	}

	@Override
	public void onPageCommitVisible(WebView view, String url) {
		super.onPageCommitVisible(view, url);
		if (url.contains("facebook.com")) {
			PageScripts.injectPageStyle(activity, view);
			PageScripts.markHardState(view);
			view.scrollTo(0, 0);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (url.contains("facebook.com")) {
			PageScripts.injectPageCss(view, url);
			PageScripts.runActivityClickListener(activity, view);
			if (!firstLoadDone) view.clearHistory();
			// The feed reaching the home page means the user is signed in; the login page, signed out.
			if (activity instanceof MainActivity && url.contains("facebook.com/home.php")) ((MainActivity) activity).showHomeScreen();
			else if (activity instanceof MainActivity && url.contains("facebook.com/login")) ((MainActivity) activity).showLoginScreen();
		}
		pageReady = true;
		firstLoadDone = true;
		view.setVisibility(View.VISIBLE);
		refreshLayout.setBackground(null);
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Resetting both values makes every new page repeat the injection schedule and readiness
		// detection. themeColors[8] is the slot PageScripts uses for $pageBg.
		pageReady = false;
		view.setBackgroundColor(Color.parseColor(activity.themeColors[8]));
		resourceLoadCount = 0;
		refreshLayout.setRefreshing(true);
		// Pull-to-refresh is enabled only after the app bar has been laid out with a nonzero
		// height.
		if (activity.appBar != null && activity.appBar.getHeight() > 0) {
			refreshLayout.setEnabled(true);
		}
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return handleUrl(view, request.getUrl().toString());
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return handleUrl(view, url);
	}
}
