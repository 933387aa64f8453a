/*
 * Builds CSS and JavaScript snippets and runs them in a WebView. Most CSS comes from remote-config
 * templates, with theme colors put in place of $placeholders, plus fixed rules switched by user
 * preferences. Styles are appended as new style elements. Elements tagged "swipeTheme" or
 * "swipeComments" can later be removed by class. Other methods run remote-config scripts, or fixed
 * scripts that report back through the page's window.HTML and window.UPLOAD objects. Every call
 * here either uses a javascript: URL or passes a null callback to evaluateJavascript, so no result
 * comes back to the caller.
 */
package com.gartevia.studios.swipeforfacebook.webview;

import android.content.Context;
import android.text.Html;
import android.webkit.WebView;

import com.gartevia.studios.swipeforfacebook.activities.BaseActivity;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.ChatHeadService;

public class PageScripts {

	/***
	 * style utilities
	 */

	/**
	 * CSS that hides the elements not wanted in the comments view.
	 */
	private static String hiddenElementsCss() {
		StringBuilder s = new StringBuilder();
		s.append("[class*=\"_57\"], [data-store*=\"videoID\"], .desc{ ");
		s.append("display: none !important; }");
		return s.toString();
	}

	/**
	 * Fills the "css_theme" template by literal replacement of each $name with themeColors entries
	 * 0, 1, 2, 6, 7, 8 and 11. For example, "a{color:$text}" with entry 6 "#222222" becomes
	 * "a{color:#222222}". It then appends "css_ui", plus "css_card_layout" when cards layout is
	 * on.
	 */
	public static String buildThemeCss(BaseActivity context) {
		StringBuilder builder = new StringBuilder();

		String themecss = context.remoteConfig.getString("css_theme");
		themecss = themecss.replace("$primary", context.themeColors[0]);
		themecss = themecss.replace("$accent", context.themeColors[1]);
		themecss = themecss.replace("$tbarText", context.themeColors[2]);
		themecss = themecss.replace("$text", context.themeColors[6]);
		themecss = themecss.replace("$contentBg", context.themeColors[7]);
		themecss = themecss.replace("$pageBg", context.themeColors[8]);
		themecss = themecss.replace("$highlighted", context.themeColors[11]);

		builder.append(themecss);
		builder.append(context.remoteConfig.getString("css_ui"));

		if (UserPrefs.getUseCardsLayout(context)) {
			builder.append(context.remoteConfig.getString("css_card_layout"));
		}

		return builder.toString();
	}

	public static String buildPageCss(BaseActivity context, WebView view) {
		StringBuilder builder = new StringBuilder();

		String candidateCss = context.remoteConfig.getString("css_base");
		builder.append(candidateCss);

		if (Preferences.isTextSelectable(context)) {
			builder.append("._5msj{ display: none; }");
			builder.append("._5rgr{ -webkit-user-select: text !important; }");
		} else {
			builder.append("._5msj{ display: block; }");
			builder.append("._5rgr{ -webkit-user-select: text !important; }");
		}

		// Both branches write a display rule, so when the preference changes, a later injection's
		// rule follows the newer setting for these selectors.
		if (Preferences.isComposerHidden(context)) {
			builder.append("#mbasic_inline_feed_composer, ._181j, #MComposer { display: none; }");
		} else {
			builder.append("#mbasic_inline_feed_composer, ._181j, #MComposer { display: block; }");
		}

		if (Preferences.isStoriesHidden(context)) {
			builder.append("#MStoriesTray, ._7i8m { display: none; }");
		} else {
			builder.append("#MStoriesTray, ._7i8m { display: block; }");
		}

		if (Preferences.isPeopleHidden(context)) {
			builder.append("._55wo._5rgr._5gh8._5gh8._35au, ._2dr, ._d2r, article._d2r { display: none !important; }");
		} else {
			builder.append("._55wo._5rgr._5gh8._5gh8._35au, ._2dr, ._d2r, article._d2r  { display: inherit; }");
		}

		if (Preferences.isSponsoredPostsHidden(context)) {
			builder.append(context.remoteConfig.getString("css_selector_sponsored") + "{display: none !important;}");
		} else {
			builder.append(context.remoteConfig.getString("css_selector_sponsored") + "{display: inherit;}");
		}

		builder.append(videoDisplayCss(view));

		return builder.toString();
	}

	private static String buildChatHeadCss(ChatHeadService context) {
		StringBuilder builder = new StringBuilder();

		builder.append(context.remoteConfig.getString("css_base"));
		builder.append("video { display:none !important; }");

		if (Preferences.isTextSelectable(context)) {
			builder.append("._5msj{ display: none; }");
			builder.append("._5rgr{ -webkit-user-select: text !important; }");
		} else {
			builder.append("._5msj{ display: block; }");
			builder.append("._5rgr{ -webkit-user-select: text !important; }");
		}

		return builder.toString();
	}

	/**
	 * Layout tweaks that depend on the page URL.
	 */
	public static String buildCssForUrl(String url) {
		StringBuilder builder = new StringBuilder();

		String defaultTopTweak = "._129-{ margin-top: -46px; } #page{padding-top: 0px;}";

		if (url != null) {
			// && binds tighter, so the focus and anchor exclusions apply only to "composer".
			// "/composer/?focus_composer=1" keeps the default offset, while sharer pages get -1px
			// margin and 45px padding.
			if (url.contains("sharer") ||
					url.contains("/gettingstarted") ||
					url.contains("composer") && !url.contains("focus_composer") && !url.contains("anchor_composer")) {
				defaultTopTweak = "._129-{ margin-top: -1px; } #page{padding-top: 45px;}";
			}

			builder.append(defaultTopTweak);

			if (url.contains("messages")) {
				builder.append("[data-sigil*=m-promo-jewel-header]{ display: none; }div#messages_flyout{ display: none; }");
			}

			builder.append("._46e0 { display: none; }._5xjd { display: none; }#toggleHeader, .h.i#header, .i.j#header { display: none; }");
		} else {
			// A null URL gets only the default offset, without the header-hiding rules.
			builder.append("._129-{ margin-top: -46px; } #page{padding-top: 0px;}");
		}

		return builder.toString();
	}
	
	/**
	 * Reads the WebView's current URL, not a passed one. Null or empty hides videos.
	 */
	private static String videoDisplayCss(WebView view) {
		String url = view.getUrl();
		if (url != null && !url.isEmpty() && (url.contains("photoset") || url.contains("photos?lst="))) {
			return "video { display:block !important; }";
		} else {
			return "video { display:none !important; }";
		}
	}

	/***
	 * page injectors
	 */
	public static void injectPageStyle(BaseActivity context, WebView view) {
		String cssString = buildPageCss(context, view);
		injectStyleString(view, cssString);
	}

	public static void injectPageCss(WebView view, String url) {
		injectStyleString(view, buildCssForUrl(url));
	}

	public static void injectChatHeadCss(ChatHeadService service, WebView view) {
		String cssString = buildChatHeadCss(service);
		injectStyleString(view, cssString);
	}

	/**
	 * Each call appends one more "swipeTheme" element. FacebookWebViewClient2 calls this up to six
	 * times per page, and removeThemeStyle strips them all.
	 */
	public static void injectActivityTheme(BaseActivity context, WebView view) {
		String cssString = buildThemeCss(context);
		injectNamedStyle(view, cssString, "swipeTheme");
	}

	/**
	 * Takes colors from ThemeHelper rather than the activity's themeColors, uses the
	 * "css_card_messenger_thread" template, and appends no UI or card CSS.
	 */
	public static String buildMessengerThemeCss(BaseActivity context) {
		String[] colors = ThemeHelper.getThemeColorNames((Context) context);
		StringBuilder builder = new StringBuilder();
		String themecss = context.remoteConfig.getString("css_card_messenger_thread");
		themecss = themecss.replace("$primary", colors[0]);
		themecss = themecss.replace("$accent", colors[1]);
		themecss = themecss.replace("$tbarText", colors[2]);
		themecss = themecss.replace("$text", colors[6]);
		themecss = themecss.replace("$contentBg", colors[7]);
		themecss = themecss.replace("$pageBg", colors[8]);
		themecss = themecss.replace("$highlighted", colors[11]);
		builder.append(themecss);
		return builder.toString();
	}

	public static String buildChatHeadThemeCss(ChatHeadService service) {
		StringBuilder builder = new StringBuilder();
		String[] colors = ThemeHelper.getThemeColorNames(service);

		String themecss = service.remoteConfig.getString("css_theme");
		themecss = themecss.replace("$primary", colors[0]);
		themecss = themecss.replace("$accent", colors[1]);
		themecss = themecss.replace("$tbarText", colors[2]);
		themecss = themecss.replace("$text", colors[6]);
		themecss = themecss.replace("$contentBg", colors[7]);
		themecss = themecss.replace("$pageBg", colors[8]);
		themecss = themecss.replace("$highlighted", colors[11]);
		builder.append(themecss);
		builder.append(service.remoteConfig.getString("css_ui"));

		if (UserPrefs.getUseCardsLayout(service)) builder.append(service.remoteConfig.getString("css_card_layout"));
		return builder.toString();
	}

	public static void injectThemeCss(ChatHeadService service, WebView view) {
		String cssString = buildChatHeadThemeCss(service);
		injectNamedStyle(view, cssString, "swipeTheme");
	}

	/**
	 * Passes the value derived from the current page URL and the given URL
	 * to the page's HTML handler.
	 */
	public static void sendHtmlToPage(WebView view, String url) {
		// Does nothing for a null view or one without a URL.
		if (view == null || view.getUrl() == null || view.getUrl().isEmpty()) return;
		String threadId = UrlRouter.extractThreadId(view.getUrl(), url);
		if (threadId != null) {
			view.evaluateJavascript("window.HTML.handleHtml(\"" + escapeJsString("{" + threadId + "}") + "\");", null);
		}
	}

	private static String escapeJsString(String value) {
		StringBuilder out = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x7f
					|| c == '\u2028' || c == '\u2029') {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Style<> Utilities & Injector
	 **/

	private static void injectStyleString(WebView view, String css) {
		// The css goes unescaped inside a single-quoted JavaScript string, so it must contain no
		// single quote, backslash or line break. Each call adds another untagged style element
		// that nothing removes.
		view.loadUrl(
				"javascript:function addStyleString(str) { var node = document.createElement('style');node.innerHTML = str; document.head.appendChild(node); }addStyleString('" +
						css + "');");
	}

	/**
	 * Same as above, with the element's class set to tag. The same quoting rule applies to tag.
	 */
	private static void injectNamedStyle(WebView view, String css, String tag) {
		view.loadUrl(
				"javascript:function addStyleString(str) { var node = document.createElement('style');node.className = '" +
						tag + "';node.innerHTML = str; document.head.appendChild(node); }addStyleString('" + css + "');");
	}

	/**
	 * getElementsByClassName returns a live collection. Removing styles[0] moves the next match to
	 * index 0, and the loop ends when none are left.
	 */
	private static void removeStylesByClass(WebView view, String tag) {
		view.loadUrl("javascript: var styles = document.getElementsByClassName('" + tag +
				"');while(styles[0]) { styles[0].parentNode.removeChild(styles[0]); }");
	}

	/**
	 * Like the other remote-script runners here, the stored text is passed through Html.fromHtml,
	 * which decodes HTML entities, before it runs.
	 */
	public static void removeMessengerBanner(BaseActivity activity, WebView webView) {
		String js = activity.remoteConfig.getString("js_messenger_remove_banner");
		webView.evaluateJavascript(Html.fromHtml(js).toString(), null);
	}
	public static void removeMessengerNav(BaseActivity activity, WebView webView) {
		String js = activity.remoteConfig.getString("js_messenger_remove_nav");
		webView.evaluateJavascript(Html.fromHtml(js).toString(), null);
	}

	public static void removeMessengerMain(BaseActivity activity, WebView webView) {
		String js = activity.remoteConfig.getString("js_messenger_remove_main");
		webView.evaluateJavascript(Html.fromHtml(js).toString(), null);
	}

	public static void disableNavTransition(WebView webView) {
		injectStyleString(webView, "div[role=\"navigation\"] div[style*=\"transform\"] { transition: none !important; }");

	}

	public static void scrollMessengerChats(BaseActivity activity, WebView webView) {
		String js = activity.remoteConfig.getString("js_messenger_scroll_chats");
		webView.evaluateJavascript(Html.fromHtml(js).toString(), null);
	}

	public static void scrollRequests(BaseActivity activity, WebView webView) {
		String js = activity.remoteConfig.getString("js_messenger_scroll_requests");
		webView.evaluateJavascript(Html.fromHtml(js).toString(), null);
	}

	public static void selectRequests(BaseActivity activity, WebView webView) {
		String js = activity.remoteConfig.getString("js_messenger_select_requests");
		webView.evaluateJavascript(Html.fromHtml(js).toString(), null);
	}

	public static void scrollHiddenChats(BaseActivity activity, WebView webView) {
		String js = activity.remoteConfig.getString("js_messenger_scroll_hidden");
		webView.evaluateJavascript(Html.fromHtml(js).toString(), null);
	}

	public static void selectHiddenChats(BaseActivity activity, WebView webView) {
		String js = activity.remoteConfig.getString("js_messenger_select_hidden");
		webView.evaluateJavascript(Html.fromHtml(js).toString(), null);
	}

	public static void injectMessengerTheme(BaseActivity context, WebView view) {
		String cssString = buildMessengerThemeCss(context);
		injectNamedStyle(view, cssString, "swipeTheme");
	}

	public static void removeThemeStyle(WebView view) {
		removeStylesByClass(view, "swipeTheme");
	}

	/**
	 * Runs through a javascript: URL. FacebookWebViewClient2 calls it at the tenth resource and at
	 * page finish.
	 */
	public static void runActivityClickListener(BaseActivity context, WebView view) {
		String clickListenerCss = context.remoteConfig.getString("js_click_listener");
		view.loadUrl("javascript:" + Html.fromHtml(clickListenerCss).toString());
	}

	public static void runChatHeadClickListener(ChatHeadService service, WebView view) {
		view.loadUrl("javascript:" + Html.fromHtml(service.remoteConfig.getString("js_click_listener")).toString());
	}

	public static void grabBodyHtml(WebView view) {
		view.loadUrl("javascript:window.HTML.handleHtml(document.getElementsByTagName('body')[0].outerHTML);");
	}

	public static void grabChats(BaseActivity activity, WebView webView) {
		String js = activity.remoteConfig.getString("js_messenger_grab_chats");
		webView.evaluateJavascript(Html.fromHtml(js).toString(), null);
	}
	public static void grabHiddenChats(BaseActivity activity, WebView webView) {
		String js = activity.remoteConfig.getString("js_messenger_grab_hidden");
		webView.evaluateJavascript(Html.fromHtml(js).toString(), null);
	}

	public static void grabRequests(BaseActivity activity, WebView webView) {
		String js = activity.remoteConfig.getString("js_messenger_grab_requests");
		webView.evaluateJavascript(Html.fromHtml(js).toString(), null);
	}

	/**
	 * Sends the progress fill's style attribute, or null when no bar exists, to window.UPLOAD. A
	 * null view does nothing.
	 */
	public static void reportUploadProgress(WebView view) {
		if (view != null) {
			view.loadUrl("javascript:var progress = document.querySelector('[data-sigil*=\"upload-progress\"] [data-sigil*=\"container\"] .fill');\nif (progress !== null) {window.UPLOAD.onUploadProgress(progress.getAttribute('style'));} else {window.UPLOAD.onUploadProgress(null);}");
		}
	}

	public static void injectCommentsStyle(WebView view) {
		injectNamedStyle(view, hiddenElementsCss(), "swipeComments");
	}

	public static void removeCommentsStyle(WebView view) {
		removeStylesByClass(view, "swipeComments");
	}

	/**
	 * Shows videos on photo pages and hides them everywhere else.
	 */
	public static void injectVideoCss(WebView view) {
		String cssString = videoDisplayCss(view);
		injectStyleString(view, cssString);
	}

	public static void grabJewelNav(WebView webView) {
		webView.loadUrl("javascript:window.HTML.handleHtml(document.getElementById('mJewelNav').outerHTML);");
	}

	/**
	 * If no element has that id, reading outerHTML of null throws in the page and handleHtml is
	 * not called.
	 */
	public static void grabThreadList(WebView webView) {
		webView.loadUrl("javascript:window.HTML.handleHtml(document.getElementById('threadlist_rows').outerHTML);");
	}


	/**
	 * querySelector returns the first button inside the first dialog in document order.
	 */
	public static void clickAcceptButton(WebView webView) {
		String js = "acceptButton = document.querySelector('[role=\"dialog\"] [role=\"button\"]');" +
				"if (acceptButton != null) {acceptButton.click();}";
		webView.evaluateJavascript(js, null);
	}

	/**
	 * Makes every textarea on the page grow with its content while the user types.
	 */
	public static void enableTextareaAutoResize(WebView view) {
		// Each textarea is sized to its scrollHeight at once. On input, the height is first set to
		// auto so the measurement can also shrink it.
		view.loadUrl("javascript:var tx = document.getElementsByTagName('textarea');\n" +
				"for (var i = 0; i < tx.length; i++) {\n" +
				"  tx[i].setAttribute('style', 'height:' + (tx[i].scrollHeight) + 'px;overflow-y:hidden;');\n" +
				"  tx[i].addEventListener(\"input\", OnInput, false);\n" +
				"}\n" +
				"\n" +
				"function OnInput() {\n" +
				"  this.style.height = 'auto';\n" +
				"  this.style.height = (this.scrollHeight) + 'px';\n" +
				"}");
	}

	public static void setViewportScale(WebView webView) {
		// Lays the page out 1024 CSS pixels wide and scales it to fit. A clientWidth of 412 gives
		// an initial scale of about 0.402. With no viewport meta tag, the call throws in the page.
		String js = "document.querySelector('meta[name=\"viewport\"]').setAttribute('content', 'width=1024px, initial-scale=' + (document.documentElement.clientWidth / 1024));";
		webView.evaluateJavascript(js, null);
	}

	public static void markHardState(WebView view) {
		String url = view.getUrl();
		if (url == null) return;
		String attr = null;
		// The first match in this order wins, so "/groups/1/events" gets "-hardstate-groups".
		// Without a match, no class is added.
		if (url.contains("/groups")) attr = "-hardstate-groups";
		else if (url.contains("/pages")) attr = "-hardstate-pages";
		else if (url.contains("/marketplace")) attr = "-hardstate-marketplace";
		else if (url.contains("/stories")) attr = "-hardstate-stories";
		else if (url.contains("/pokes")) attr = "-hardstate-pokes";
		else if (url.contains("/events")) attr = "-hardstate-events";
		else if (url.contains("/onthisday")) attr = "-hardstate-onthisday";
		else if (url.contains("/saved")) attr = "-hardstate-saved";
		else if (url.contains("/settings")) attr = "-hardstate-settings";
		else if (url.contains("/privacy")) attr = "-hardstate-privacy";
		if (attr != null) {
			String js = "document.getElementById('page').classList.add('"+attr+"');";
			view.loadUrl("javascript:" + js);
		}
	}
}
