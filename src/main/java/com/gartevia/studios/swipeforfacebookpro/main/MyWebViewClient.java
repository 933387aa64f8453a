/*
 * Runs the app's embedded WebView, reacting to page start, resource loads, page finish and link
 * clicks. At page start it shows the refresh spinner, paints the themed background and may clear a
 * tab badge. Each loaded resource may reinject styling and may reroute a message thread to the
 * chosen messaging client. At page finish, scripts report badge counts through a JavaScript
 * interface, open panels, clear history when flagged and hide the spinner. Link clicks go to the
 * dialer, mail, the photo viewer, the WebView itself for site hosts, or Custom Tabs and external
 * apps. The resource counter is reset by onPageStarted and read by onLoadResource.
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
import com.gartevia.studios.swipeforfacebookpro.interfaces.OnBadgeCountUpdate;
import com.gartevia.studios.swipeforfacebookpro.interfaces.OnPhotoPageCheck;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.CSSInjector;

public class MyWebViewClient extends WebViewClient {

    /**
     * Used for context, theming, preferences, starting activities and loadPage; onLoadResource and
     * onPageStarted call it without a null check, so it must not be null.
     */
    private final MainActivity activity;
    /**
     * Owns the clearHistory flag that onPageFinished reads when this client is not on the main
     * activity.
     */
    private final WebViewFragment webViewFragment;
    private final SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Chooses whose history flag is used in onPageFinished and whether message redirects also step
     * the view back.
     */
    private final Boolean isMainActivity;
    /**
     * Null when the constructor without a badge listener is used, so onPageStarted checks it
     * before the badge switch.
     */
    private final OnBadgeCountUpdate onBadgeCountUpdate;
    private final OnPhotoPageCheck onPhotoPageCheck;
    /**
     * Counts resources loaded since the last onPageStarted, which limits how often styling is
     * reinjected.
     */
    private int timesInjected = 0;
    /**
     * Tab index read by the badge switch: 0 home, 1 friend requests, 2 notifications; other values
     * clear nothing.
     */
    private int position;

    /*Constructor*/
    public MyWebViewClient(MainActivity activity, WebViewFragment webViewFragment, SwipeRefreshLayout swipeRefreshLayout, Boolean isMainActivity, int position, OnBadgeCountUpdate onBadgeCountUpdate, OnPhotoPageCheck onPhotoPageCheck) {
        this.activity = activity;
        this.webViewFragment = webViewFragment;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.isMainActivity = isMainActivity;
        this.onBadgeCountUpdate = onBadgeCountUpdate;
        this.onPhotoPageCheck = onPhotoPageCheck;
        this.position = position;
    }

    /*Constructor without the OnBadgeCountUpdate*/
    public MyWebViewClient(MainActivity activity, WebViewFragment webViewFragment, SwipeRefreshLayout swipeRefreshLayout, Boolean isMainActivity, int position, OnPhotoPageCheck onPhotoPageCheck) {
        this.activity = activity;
        this.webViewFragment = webViewFragment;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.isMainActivity = isMainActivity;
        this.position = position;
        this.onBadgeCountUpdate = null;
        this.onPhotoPageCheck = onPhotoPageCheck;
        new MyWebViewClient(activity, webViewFragment, swipeRefreshLayout, isMainActivity, position, null, onPhotoPageCheck);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean b) {
        super.doUpdateVisitedHistory(view, url, b);
        // Reports a photo page when the URL has a photo.php query or a /photos/ path and no
        // photoset query, so a "/photos/?photoset=1" URL gives false.
        onPhotoPageCheck.OnPhotoPage((url.contains("facebook.com/photo.php?") || url.contains("/photos/")) && !url.contains("?photoset"));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        CSSInjector.injectWhenFinished(view, url);

        // Each script reads the text of the first element with that class inside one jewel and
        // passes it to the page's INTERFACE object; the feed count is always requested.
        view.loadUrl("javascript:window.INTERFACE.processFeedCount(document.getElementById('feed_jewel').getElementsByClassName('_59tg')[0].innerText);");
        // The count for the section being viewed is skipped, so a requests page asks for no friend
        // count.
        if (!url.contains("requests"))
            view.loadUrl("javascript:window.INTERFACE.processFriendsCount(document.getElementById('requests_jewel').getElementsByClassName('_59tg')[0].innerText);");
        if (!url.contains("messages"))
            view.loadUrl("javascript:window.INTERFACE.processMessagesCount(document.getElementById('messages_jewel').getElementsByClassName('_59tg')[0].innerText);");
        if (!url.contains("notifications"))
            view.loadUrl("javascript:window.INTERFACE.processNotifCount(document.getElementById('notifications_jewel').getElementsByClassName('_59tg')[0].innerText);");

        // Opens the bookmarks panel by clicking its jewel, falling back to loading the bookmarks
        // page if the click throws; URLs that came from a bookmarks ref or the login page are left
        // alone.
        if (url.contains("bookmarks") && !url.contains("ref=bookmarks") && !url.contains("facebook.com/login.php")) {
            view.loadUrl("javascript:try{document.querySelector('#bookmarks_jewel > a').click();}catch(e){window.location.href='https://mobile.facebook.com/bookmarks';}");
        }

        if (url.contains("search") && !url.contains("ref=search")) {
            // A soft search only clicks the search box; otherwise the view takes focus first so
            // the opened search field can receive typing.
            if (url.contains("?soft=search")) {
                view.loadUrl("javascript:document.getElementById('main-search-input').click();");
            } else {
                view.requestFocus();
                view.loadUrl("javascript:try{document.querySelector('#search_jewel > a').click();}catch(e){window.location.href='https://mobile.facebook.com/search#';}");
            }
        }

        if (isMainActivity && activity != null) {
            // The main activity's flag is static and the fragment's belongs to the instance; each
            // is reset after one clear, so a request clears history only once.
            if (MainActivity.clearHistory) {
                MainActivity.webView.clearHistory();
                MainActivity.clearHistory = false;
            }
        }

        if(!isMainActivity && webViewFragment != null) {
            if (webViewFragment.clearHistory) {
                view.clearHistory();
                webViewFragment.clearHistory = false;
            }
        }

        // Ends the spinner that onPageStarted turned on.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        view.setBackgroundColor(AppCustomizer.getColorBg(activity));
        swipeRefreshLayout.setRefreshing(true);
        // Styling is also injected at page start, not only at finish, so it applies while content
        // is still arriving.
        CSSInjector.injectWhenFinished(view, url);

        // Clears a tab's badge only when that tab loads its own page: position 0 matches any URL
        // beginning with the home.php address, while 1 and 2 need exact URLs, so a trailing query
        // on those keeps the badge.
        if (onBadgeCountUpdate != null)
            switch (position) {
                case 0:
                    if (url.startsWith("https://mobile.facebook.com/home.php"))
                        onBadgeCountUpdate.OnRemoveBadge(position);
                    break;
                case 1:
                    if (url.equals("https://mobile.facebook.com/friends/center/requests"))
                        onBadgeCountUpdate.OnRemoveBadge(position);
                    break;
                case 2:
                    if (url.equals("https://mobile.facebook.com/notifications"))
                        onBadgeCountUpdate.OnRemoveBadge(position);
                    break;
                default:
                    break;
            }

        // Restarts the counter so the next page again gets injections on its early resources.
        timesInjected = 0;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        timesInjected++;

        // Reinjects styling for the first four resources of a page (counts 1 to 4).
        if (timesInjected < 5) {
            CSSInjector.injectWhileLoading(activity, view);
            CSSInjector.injectTheme(activity, view);
        }

        if (url.contains("sharer")) {
            CSSInjector.injectWhenFinished(view, url);
        }

        // The tenth resource gets one more injection and stops the spinner, so the spinner can end
        // before onPageFinished.
        if (timesInjected == 10) {
            CSSInjector.injectWhileLoading(activity, view);
            CSSInjector.injectTheme(activity, view);
            swipeRefreshLayout.setRefreshing(false);
        }

        // Redirects a message thread only when a messages resource loads while the title is not
        // already the messages title, and the view is itself on a messages URL and, on the main
        // activity, the holder is visible.
        if (url.contains("/messages") && !activity.getSupportActionBar().getTitle().equals(activity.getString(R.string.action_messages))) {
            if (view.getUrl() != null && view.getUrl().contains("/messages") && (!isMainActivity || activity.webViewHolder.getVisibility() != View.GONE)) {
                String messageUrl = view.getUrl().substring(view.getUrl().indexOf("/messages"));
                Log.d("messageUrl", messageUrl);
                // The loop needs at least one digit in the string, or charAt would run past the
                // end.
                if (messageUrl.matches(".*\\d.*")) {
                    while (!Character.isDigit(messageUrl.charAt(0))) {
                        messageUrl = messageUrl.substring(1);
                    }
                    // Client choices 2 to 4 load the thread id on another host in the app; 5 hands
                    // it to the messaging app; any other value uses the mobile site.
                    switch (UserPrefs.getMessagingClient(activity)) {
                        case 2:
                            activity.loadPage("https://touch.facebook.com/messages/thread/" + messageUrl, activity.getResources().getString(R.string.action_messages));
                            break;
                        case 3:
                            activity.loadPage("https://mbasic.facebook.com/messages/thread/" + messageUrl, activity.getResources().getString(R.string.action_messages));
                            break;
                        case 4: // Messenger.com
                            activity.loadPage("https://www.messenger.com/t/" + messageUrl, activity.getResources().getString(R.string.action_messages));
                            break;
                        case 5: // Messenger App
                            Intent intent;
                            // getPackageInfo throws when the messaging app is missing, switching
                            // to a store intent; either way setData then replaces the URI with the
                            // thread link.
                            try {
                                intent = new Intent(Intent.ACTION_VIEW);
                                activity.getPackageManager().getPackageInfo("com.facebook.orca", 0);
                            } catch (Exception e) {
                                try {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca"));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                                }
                            }
                            intent.setData(Uri.parse("https://www.messenger.com/t/" + messageUrl));
                            activity.startActivity(intent);
                            break;
                        default: // Facebook mobile
                            activity.loadPage("https://mobile.facebook.com/messages/thread/" + messageUrl, activity.getResources().getString(R.string.action_messages));
                            break;
                    }

                    // Outside the main activity the view steps back off the messages page after
                    // the thread is opened.
                    if (!isMainActivity) {
                        view.goBack();
                    }
                }
            }
        }
    }


    /**
     * Returning true stops the WebView from loading the URL; false lets it load.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) { // Return true to not continue and false to continue
        // With no network every navigation is blocked and nothing else is started.
        if (!Helpers.isNetworkAvailable(activity))
            return true;
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        } else if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        } else if (url.endsWith(".gif") || isHostOrSubdomainOf(Uri.parse(url).getHost(), "giphy.com")) {
            if (!url.contains(".gif")) {
                String giphyURL = "https://media.giphy.com/media/%s/giphy.gif";
                String[] gifID = url.split("-");
                String gifURL = gifID[gifID.length-1];
                url = String.format(giphyURL, gifURL);
                Log.d("gifUrl", url);
            }
            // GIFs open in PhotoActivity, sliding up from the bottom, with the current page title.
            Intent intent = new Intent(activity, PhotoActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("peek", "false");
            intent.putExtra("title", view.getTitle());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
            return true;
        } else if ((isHostOrSubdomainOf(Uri.parse(url).getHost(), "facebook.com") ||
                isHostOrSubdomainOf(Uri.parse(url).getHost(), "messenger.com") ||
                isHostOrSubdomainOf(Uri.parse(url).getHost(), "mobile.facebook.com") ||
                isHostOrSubdomainOf(Uri.parse(url).getHost(), "mobile.facebook.com") ||
                isHostOrSubdomainOf(Uri.parse(url).getHost(), "www.facebook.com") ||
                isHostOrSubdomainOf(Uri.parse(url).getHost(), "h.facebook.com") ||
                isHostOrSubdomainOf(Uri.parse(url).getHost(), "l.facebook.com") ||
                isHostOrSubdomainOf(Uri.parse(url).getHost(), "0.facebook.com") ||
                isHostOrSubdomainOf(Uri.parse(url).getHost(), "zero.facebook.com") ||
                isHostOrSubdomainOf(Uri.parse(url).getHost(), "fbcdn.net") ||
                isHostOrSubdomainOf(Uri.parse(url).getHost(), "akamaihd.net") ||
                isHostOrSubdomainOf(Uri.parse(url).getHost(), "fb.com") ||
                isHostOrSubdomainOf(Uri.parse(url).getHost(), "fb.me"))
                && !url.contains("lsr.php?u=http")) {
            // A site URL containing "jpg" anywhere opens in the photo viewer instead of loading;
            // "lsr.php?u=http" links are excluded above and fall through to the external handling.
            if (url.contains("jpg")) {
                Intent intent = new Intent(activity, PhotoActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("peek", "false");
                intent.putExtra("title", view.getTitle());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
                return true;
            } else {
                // Adjusts the view's settings for the messaging client before the WebView loads
                // the link.
                Helpers.handleMessagingClient(activity, view.getSettings(), url, swipeRefreshLayout);
                Log.d("shouldOverride", url);
                // That is a Facebook link, so the WebView loads it itself.
                return false;
            }
        } else {
            // Only http and https links go to a Custom Tab; other schemes fall through to a plain
            // view intent.
            if (UserPrefs.getIsChromeCustomTabsEnabled(activity) && (url.startsWith("https://") || url.startsWith("http://"))) {
                Uri uri = Uri.parse(url);
                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                intentBuilder.setToolbarColor(AppCustomizer.getColorPrimary(activity));
                intentBuilder.setStartAnimations(activity, R.anim.slide_in_right,
                        R.anim.slide_out_left);
                intentBuilder.setExitAnimations(activity, R.anim.slide_in_left,
                        R.anim.slide_out_right);
                intentBuilder.setShowTitle(true);
                try {
                    CustomTabsIntent customTabsIntent = intentBuilder.build();
                    customTabsIntent.launchUrl(activity, uri);
                    // Runs only when launchUrl does not throw; a failure is logged and the link is
                    // still reported as handled.
                    UserPrefs.saveOverridePasswordRequired(activity, false);
                } catch (Exception ex) {
                    Log.e("shouldOverrideUrlLoad", "" + ex.getMessage());
                    ex.printStackTrace();
                }
                return true;
            }
            // If no app can handle the link the error is logged and the navigation is still
            // cancelled.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                Log.e("shouldOverrideUrlLoad", "" + ex.getMessage());
                ex.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Matches a host equal to the domain or ending in "." plus the domain, case-insensitively:
     * "M.Facebook.com" matches "facebook.com", while "notfacebook.com" does not; a null host, such
     * as from a URI without one, never matches.
     */
    private static boolean isHostOrSubdomainOf(String host, String domain) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(java.util.Locale.ROOT);
        return h.equals(domain) || h.endsWith("." + domain);
    }

}
