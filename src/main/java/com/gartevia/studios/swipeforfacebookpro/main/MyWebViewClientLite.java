/*
 * Drives a LiteActivity WebView by reacting to its navigation callbacks. It injects CSS and theme,
 * runs the pull-to-refresh spinner, prunes back history, reads badge counts, reroutes message
 * pages to the chosen messaging client, and decides which links stay in the WebView and which go
 * to other apps. onPageStarted resets timesInjected and starts the spinner; onLoadResource counts
 * each resource and injects styling early and again at the tenth; onPageFinished stops the
 * spinner. State is shared through the activity's webView and webViewLite, its clearHistory and
 * clearHistoryLite flags, and the static LiteActivity.isLoading.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.interfaces.OnPhotoPageCheck;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.CSSInjector;

public class MyWebViewClientLite extends WebViewClient {

    /**
     * Owning activity: supplies Context for prefs and resources, its two WebViews and the history
     * flags, and is also dereferenced without a null check in several callbacks.
     */
    private final LiteActivity activity;
    private final SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Boxed Boolean that is unboxed in every if, so it must not be null; it picks which WebView's
     * history is cleared and whether message redirects step this view back.
     */
    private final Boolean isLiteActivity;
    /**
     * Resource loads counted since the last page start or history update; onLoadResource uses it
     * to limit how often styling is injected.
     */
    private int timesInjected = 0;
    private final OnPhotoPageCheck onPhotoPageCheck;

    public MyWebViewClientLite(LiteActivity activity,
                               SwipeRefreshLayout swipeRefreshLayout,
                               Boolean isLiteActivity,
                               OnPhotoPageCheck onPhotoPageCheck) {
        this.activity = activity;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.isLiteActivity = isLiteActivity;
        this.onPhotoPageCheck = onPhotoPageCheck;
    }

    /**
     * Reports photo pages to the callback: ".../photo.php?fbid=1" gives true,
     * ".../photos/?photoset=a" gives false. Landing on the requests, notifications or bookmarks
     * soft URLs clears webViewLite history so Back cannot return past them.
     */
    @Override public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);

        onPhotoPageCheck.OnPhotoPage((url.contains("facebook.com/photo.php?") || url.contains("/photos/")) && !url.contains("?photoset"));

        if (url.endsWith("soft=requests") ||
                url.endsWith("soft=notifications") ||
                url.endsWith("soft=bookmarks")) {
            activity.webViewLite.clearHistory();
        }
        // Resetting here lets in-page navigations, which may not fire onPageStarted, get early
        // injection again.
        timesInjected = 0;
    }

    /**
     * Injects end-of-page CSS, then may run scripts that open the bookmarks or search panel.
     * Finally it clears history if a flag asks for it, and stops the spinner.
     */
    @Override public void onPageFinished(final WebView view, String url) {
        CSSInjector.injectWhenFinished(view, url);

        // Skips URLs already tagged ref=bookmarks and the login page. The script clicks the
        // bookmarks jewel link; if the lookup throws, for example because the element is missing,
        // it navigates straight to the bookmarks page instead.
        if (url.contains("bookmarks") && !url.contains("ref=bookmarks") && !url.contains("facebook.com/login.php")) {
            String loadjavascript = "javascript:try{" +
                    "document.querySelector('#bookmarks_jewel > a').click();" +
                    "}catch(e){" +
                    "window.location.href='https://mobile.facebook.com/bookmarks';" +
                    "}";

            view.loadUrl(loadjavascript);
        }

        if (url.contains("search") && !url.contains("ref=search")) {
            // The soft=search form only clicks the search input. Other search URLs first give the
            // WebView focus, then click the search jewel, falling back to loading the search page.
            if(url.contains("?soft=search")) {
                String loadjavascript = "javascript:document.getElementById('main-search-input').click();";
                view.loadUrl(loadjavascript);
            } else {
                view.requestFocus();
                String loadjavascript = "javascript:try{" +
                        "document.querySelector('#search_jewel > a').click();" +
                        "}catch(e){" +
                        "window.location.href='https://mobile.facebook.com/search#';" +
                        "}";
                view.loadUrl(loadjavascript);
            }
        }

        // The lite instance clears the other view (activity.webView) when its flag is set.
        // Otherwise webViewLite is cleared either when flagged or when the URL ends with one of
        // the two home feed URLs; both paths drop the flag.
        if(isLiteActivity) {
            if (activity != null) {
                if (activity.clearHistory) {
                    activity.webView.clearHistory();
                    activity.clearHistory = false;
                }
            }
        } else {
            if (activity != null) {
                if(activity.clearHistoryLite) {
                    activity.webViewLite.clearHistory();
                    activity.clearHistoryLite = false;
                } else {
                    if(url.endsWith("https://mobile.facebook.com/home.php?sk=h_nor") || url.endsWith("https://mobile.facebook.com/home.php?sk=h_chr")) {
                        activity.webViewLite.clearHistory();
                        activity.clearHistoryLite = false;
                    }
                }
            }

        }

        // Runs on every finish, even if onLoadResource already stopped the spinner at the tenth
        // resource.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // The background color is applied before content draws, so the page does not flash the
        // default color while loading.
        view.setBackgroundColor(AppCustomizer.getColorBg(activity));
        swipeRefreshLayout.setRefreshing(true);

        CSSInjector.injectWhenFinished(view, url);

        if (!isLiteActivity) {
            // Marks loading for the non-lite instance; the first resource load in onLoadResource
            // clears it again.
            LiteActivity.isLoading = true;
        }

        timesInjected = 0;
    }

    /*
     * Called more than once per page load
     */
    @Override public void onLoadResource(WebView view, String url) {
        // Counts 1 to 4 inject styling and clear isLoading, count 10 injects once more and stops
        // the spinner, and counts 5 to 9 and beyond 10 inject nothing.
        timesInjected++;

        if (timesInjected < 5) {
            CSSInjector.injectWhileLoading(activity, view);
            CSSInjector.injectTheme(activity, view);
            if (!isLiteActivity)
                LiteActivity.isLoading = false;
        }

        // Share dialog resources get the end-of-page CSS as soon as they load.
        if (url.contains("sharer")) {
            CSSInjector.injectWhenFinished(view, url);
        }

        // On every resource, each script reads the text of the first '_59tg' element inside a
        // jewel and passes it to the page's window.BADGE bridge. If the element is absent the
        // script throws inside the page and nothing is passed.
        view.loadUrl("javascript:window.BADGE.processFeedCount(document.getElementById('feed_jewel').getElementsByClassName('_59tg')[0].innerText);");
        view.loadUrl("javascript:window.BADGE.processFriendsCount(document.getElementById('requests_jewel').getElementsByClassName('_59tg')[0].innerText);");
        view.loadUrl("javascript:window.BADGE.processMessagesCount(document.getElementById('messages_jewel').getElementsByClassName('_59tg')[0].innerText);");
        view.loadUrl("javascript:window.BADGE.processNotifCount(document.getElementById('notifications_jewel').getElementsByClassName('_59tg')[0].innerText);");

        // Stops the spinner on pages with many resources even before onPageFinished fires.
        if (timesInjected == 10) {
            CSSInjector.injectWhileLoading(activity, view);
            CSSInjector.injectTheme(activity, view);
            swipeRefreshLayout.setRefreshing(false);
        }

        /* This REDIRECTS users that use notifications or menu to get to messages into
         * the actual messaging client they set in app's preferences
         */
        if (url.contains("/messages")
                && !activity.getSupportActionBar().getTitle().equals(activity.getString(R.string.action_messages))
                && view.getUrl() != null && view.getUrl().contains("/messages") &&
                (!isLiteActivity || activity.webViewHolder.getVisibility() != View.GONE)) {

            String messes = view.getUrl().substring(view.getUrl().indexOf("/messages"));
            if (messes.contains("pageID")) {
                // Each case keeps the same path and changes only the host prefix; any value other
                // than 2 or 3 uses the default host.
                switch (UserPrefs.getMessagingClient(activity)) {
                    case 2:
                        activity.loadPage("https://touch.facebook.com" + messes, activity.getResources().getString(R.string.action_messages));
                        break;
                    case 3:
                        activity.loadPage("https://mbasic.facebook.com" + messes, activity.getResources().getString(R.string.action_messages));
                        break;
                    default:
                        activity.loadPage("https://mobile.facebook.com" + messes, activity.getResources().getString(R.string.action_messages));
                        break;
                }

                // The non-lite view steps back and reloads so it leaves the messages page that was
                // just handed to loadPage.
                if (!isLiteActivity) {
                    view.goBack();
                    view.reload();
                }

            } else if (messes.contains("messages/?ref=bookmarks")) {
                // Messages opened from the bookmarks menu go through the activity's own messages
                // or chat choice instead of a thread URL.
                activity.loadMessagesOrChat(true);

                if (!isLiteActivity)
                    view.goBack();
            } else if (messes.matches(".*\\d.*")) { //check if string has any numbers

                // Drops characters until the first digit, so "/messages/thread/100200/" becomes
                // "100200/". The loop ends because the regex above guarantees at least one digit
                // exists.
                while (!Character.isDigit(messes.charAt(0))) { //delete every character before the actual userID
                    messes = messes.substring(1);
                }

                switch (UserPrefs.getMessagingClient(activity)) {
                    case 2:
                        activity.loadPage("https://touch.facebook.com/messages/thread/" + messes, activity.getResources().getString(R.string.action_messages));
                        break;
                    case 3:
                        activity.loadPage("https://mbasic.facebook.com/messages/thread/" + messes, activity.getResources().getString(R.string.action_messages));
                        break;
                    case 5:
                        // getPackageInfo throws if the package is absent, which builds a store
                        // intent instead. setData then points whichever intent was built at the
                        // thread link before it is started.
                        String appPackageName = "com.facebook.orca";
                        Intent intent;
                        try {
                            intent = new Intent(Intent.ACTION_VIEW);
                            activity.getPackageManager().getPackageInfo(appPackageName, 0);

                        } catch (Exception e) {
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                            }
                        }

                        intent.setData(Uri.parse("https://www.messenger.com/t/" + messes));
                        activity.startActivity(intent);

                        break;
                    case 4:
                        activity.loadPage("https://www.messenger.com/t/" + messes, activity.getResources().getString(R.string.action_messages));
                        break;
                    default:
                        activity.loadPage("https://mobile.facebook.com/messages/thread/" + messes, activity.getResources().getString(R.string.action_messages));
                        break;
                }

                // Unlike the pageID branch, this only steps back, with no reload.
                if (!isLiteActivity)
                    view.goBack();
            }
        }
    }

    // Return false to use WebView to open link, return true to stop WebView and use other app
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // With no network, every navigation is blocked and nothing opens.
        if (!Helpers.isNetworkAvailable(activity)) {
            return true;
        } else if (url.startsWith("tel:")) {
            // Dialer and mail intents that no app can handle are only logged; the method still
            // returns true, so the WebView never loads these schemes.
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Log.e("shouldOverrideUrlLoad", "" + ex.getMessage());
            }
            return true;
        } else if (url.startsWith("mailto:")) {
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Log.e("shouldOverrideUrlLoad", "" + ex.getMessage());
            }
            return true;
        } else if (url.endsWith(".gif") || isHostInDomain(Uri.parse(url).getHost(), "giphy.com")) {
            if (!url.contains(".gif")) {
                String giphyURL = "http://media.giphy.com/media/%s/giphy.gif";

                if (url.contains("-")) {
                    String[] gifID = url.split("-");
                    String gifURL = gifID[gifID.length - 1];
                    url = String.format(giphyURL, gifURL);
                } else if (url.contains("http://giphy.com/gifs/")) {
                    String gifURL = url.replace("http://giphy.com/gifs/", "");
                    url = String.format(giphyURL, gifURL);
                }
            }

            // GIFs open in PhotoActivity, with peek passed as the string "false" and the page
            // title attached.
            Intent intentA = new Intent(activity, PhotoActivity.class);
            intentA.putExtra("url", url);
            intentA.putExtra("peek", "false");
            intentA.putExtra("title", view.getTitle());
            activity.startActivity(intentA);
            activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
            return true;
        } else if ((isHostInDomain(Uri.parse(url).getHost(), "facebook.com") ||
                isHostInDomain(Uri.parse(url).getHost(), "messenger.com") ||
                isHostInDomain(Uri.parse(url).getHost(), "mobile.facebook.com") ||
                isHostInDomain(Uri.parse(url).getHost(), "mobile.facebook.com") ||
                isHostInDomain(Uri.parse(url).getHost(), "www.facebook.com") ||
                isHostInDomain(Uri.parse(url).getHost(), "h.facebook.com") ||
                isHostInDomain(Uri.parse(url).getHost(), "l.facebook.com") ||
                isHostInDomain(Uri.parse(url).getHost(), "0.facebook.com") ||
                isHostInDomain(Uri.parse(url).getHost(), "zero.facebook.com") ||
                isHostInDomain(Uri.parse(url).getHost(), "fbcdn.net") ||
                isHostInDomain(Uri.parse(url).getHost(), "akamaihd.net") ||
                isHostInDomain(Uri.parse(url).getHost(), "fb.com") ||
                isHostInDomain(Uri.parse(url).getHost(), "fb.me")) &&
                        !url.contains("lsr.php?u=http")) {

            // Reached for hosts on the listed domains, matched exactly or as subdomains, except
            // lsr.php links that embed an http target; those fall through to the external-link
            // branch. URLs containing "jpg" open in PhotoActivity.
            if (url.contains("jpg")) {
                Intent photoIntent = new Intent(activity, PhotoActivity.class);
                photoIntent.putExtra("url", url);
                photoIntent.putExtra("peek", "false");
                photoIntent.putExtra("title", view.getTitle());
                activity.startActivity(photoIntent);
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);

            } else {
                // Other in-domain links go through the messaging client helper, and returning
                // false lets this WebView load them.
                Helpers.handleMessagingClient(activity, view.getSettings(), url, swipeRefreshLayout);
                return false;
            }

            return true;
        } else {

            // Every other http or https link opens in a Custom Tab with the app colors and slide
            // animations when that preference is on. The password-required override is reset only
            // after a successful launch.
            if(UserPrefs.getIsChromeCustomTabsEnabled(activity) && (url.startsWith("https://") || url.startsWith("http://"))) {
                Uri uri = Uri.parse(url);

                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                intentBuilder.setToolbarColor(AppCustomizer.getColorPrimary(activity));
                intentBuilder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
                intentBuilder.setExitAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_right);
                intentBuilder.setShowTitle(true);

                try {
                    intentBuilder.build().launchUrl(activity, uri);
                    UserPrefs.saveOverridePasswordRequired(activity, false);
                } catch (Exception ex) {
                    Log.e("shouldOverrideUrlLoad", "" + ex.getMessage());
                    ex.printStackTrace();
                }
            } else {
                // When tabs are off or the scheme is not http(s), the link goes to any app that
                // can view it; a missing handler is only logged.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e("shouldOverrideUrlLoad", "" + ex.getMessage());
                    ex.printStackTrace();
                }

            }

            return true;
        }
    }

    /**
     * Matches the domain itself or any subdomain: "m.facebook.com" matches "facebook.com" but
     * "notfacebook.com" does not, because a dot must precede the suffix. A null host, as from URLs
     * with no authority part, gives false.
     */
    private static boolean isHostInDomain(String host, String domain) {
        return host != null && (host.equals(domain) || host.endsWith("." + domain));
    }

}
