/*
 * Supplies a four-tab pager with WebViewFragment pages for the home feed, friend requests,
 * notifications and bookmarks, and routes per-tab commands from its owner to the right fragment.
 * getItem creates each fragment and keeps it in one of four fields, which the per-tab methods then
 * read. A position outside 0-3, or a tab whose fragment has not been created yet, makes a call do
 * nothing or return false or null. Some commands target one position, while refresh, cache, theme
 * and image-block changes go to every fragment that exists. onPageChange and onTabSelected keep
 * only the current tab's WebView running and only it and one neighbour visible.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

public class PagerAdapterWebView extends FragmentPagerAdapter {

    private Context context;

    /**
     * Last fragment getItem built for positions 0 to 3; each stays null until the pager first asks
     * for that position, which is why every access is null-checked.
     */
    WebViewFragment f0 = null;
    WebViewFragment f1 = null;
    WebViewFragment f2 = null;
    WebViewFragment f3 = null;

    public PagerAdapterWebView(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * Hands url to the fragment at position; if that fragment does not exist yet or the position
     * is outside 0-3 the call is dropped, not queued for later.
     */
    public void loadUrl(int position, String url) {

        switch (position) {

            case 0:
                if (f0 != null)
                    f0.loadUrl(url);
                break;

            case 1:
                if (f1 != null)
                    f1.loadUrl(url);
                break;

            case 2:
                if (f2 != null)
                    f2.loadUrl(url);
                break;

            case 3:
                if (f3 != null)
                    f3.loadUrl(url);
                break;
        }

    }

    /**
     * Called by the pager when it needs a page: builds a new fragment, records it in the matching
     * field, and gives it its position and start link. Only position 0 is marked with
     * setShouldLoad here; the other tabs get that call through setShouldLoad(int). Positions
     * outside 0-3 return null.
     */
    @Override
    public Fragment getItem(int position) {


        Fragment fragment = null;

        switch (position) {

            case 0:
                f0 = WebViewFragment.newInstance();
                f0.setPosition(position);
                f0.setHtmlLink("https://mobile.facebook.com/home.php");
                f0.setShouldLoad();
                fragment = f0;
                break;

            case 1:
                f1 = WebViewFragment.newInstance();
                f1.setPosition(position);
                f1.setHtmlLink("https://mobile.facebook.com/friends/center/requests");
                fragment = f1;
                break;

            case 2:
                f2 = WebViewFragment.newInstance();
                f2.setPosition(position);
                f2.setHtmlLink("https://mobile.facebook.com/notifications");
                fragment = f2;
                break;

            case 3:
                f3 = WebViewFragment.newInstance();
                f3.setPosition(position);
                f3.setHtmlLink("https://mobile.facebook.com/bookmarks");
                fragment = f3;
                break;
        }

        return fragment;
    }

    /**
     * Fixed at four to match the four fields and the four cases in each switch; adding a tab needs
     * a new field and a new case in every method.
     */
    @Override
    public int getCount() {
        return 4;
    }

    /**
     * Returns whatever the fragment's goBack reports, or false when there is no fragment for the
     * position, so a false result does not tell the caller whether the tab exists.
     */
    public Boolean goBack(int position) {

        Boolean canGoBack = false;

        switch (position) {

            case 0:
                if (f0 != null)
                    canGoBack = f0.goBack();
                break;

            case 1:
                if (f1 != null)
                    canGoBack = f1.goBack();
                break;

            case 2:
                if (f2 != null)
                    canGoBack = f2.goBack();
                break;

            case 3:
                if (f3 != null)
                    canGoBack = f3.goBack();
                break;
        }

        return canGoBack;
    }

    /**
     * Runs the fragment's loadPage, which takes no URL, unlike loadUrl, which passes the caller's
     * URL.
     */
    public void resetTab(int position) {

        switch (position) {

            case 0:
                if (f0 != null)
                    f0.loadPage();
                break;

            case 1:
                if (f1 != null)
                    f1.loadPage();
                break;

            case 2:
                if (f2 != null)
                    f2.loadPage();
                break;

            case 3:
                if (f3 != null)
                    f3.loadPage();
                break;
        }
    }

    /**
     * Applies the setting to all four tabs at once; a fragment created after this call does not
     * receive it from here.
     */
    public void enableRefresh(boolean enable) {

        if (f0 != null)
            f0.enableRefresh(enable);

        if (f1 != null)
            f1.enableRefresh(enable);

        if (f2 != null)
            f2.enableRefresh(enable);

        if (f3 != null)
            f3.enableRefresh(enable);
    }

    /**
     * Clears the cache of every created fragment in tab order; tabs not yet built are skipped.
     */
    public void clearCaches() {

        if (f0 != null)
            f0.clearCache();

        if (f1 != null)
            f1.clearCache();

        if (f2 != null)
            f2.clearCache();

        if (f3 != null)
            f3.clearCache();
    }

    /**
     * Marks one tab with setShouldLoad; getItem does this by itself only for tab 0.
     */
    public void setShouldLoad(int position) {

        switch (position) {

            case 0:
                if (f0 != null)
                    f0.setShouldLoad();
                break;

            case 1:
                if (f1 != null)
                    f1.setShouldLoad();
                break;

            case 2:
                if (f2 != null)
                    f2.setShouldLoad();
                break;

            case 3:
                if (f3 != null)
                    f3.setShouldLoad();
                break;
        }
    }

    /**
     * Current URL of the tab, or null when the tab has no fragment, so callers that share it must
     * handle null.
     */
    public String getUrlForShare(int position) {

        switch (position) {

            case 0:
                if (f0 != null)
                    return f0.getUrl();
                break;

            case 1:
                if (f1 != null)
                    return f1.getUrl();
                break;

            case 2:
                if (f2 != null)
                    return f2.getUrl();
                break;

            case 3:
                if (f3 != null)
                    return f3.getUrl();
                break;
        }

        return null;
    }

    /**
     * Titles come from the live fragments, not fixed strings; before getItem has run for a
     * position, null is returned.
     */
    @Override
    public String getPageTitle(int position) {

        switch (position) {

            case 0:
                if (f0 != null)
                    return f0.getTitle();
                break;

            case 1:
                if (f1 != null)
                    return f1.getTitle();
                break;

            case 2:
                if (f2 != null)
                    return f2.getTitle();
                break;

            case 3:
                if (f3 != null)
                    return f3.getTitle();
                break;
        }

        return null;

    }

    /**
     * Passes both the current and the wanted theme values unchanged to each existing fragment.
     */
    public void switchTheme(int currentTheme, int shouldTheme) {

        if (f0 != null)
            f0.switchTheme(currentTheme, shouldTheme);

        if (f1 != null)
            f1.switchTheme(currentTheme, shouldTheme);

        if (f2 != null)
            f2.switchTheme(currentTheme, shouldTheme);

        if (f3 != null)
            f3.switchTheme(currentTheme, shouldTheme);
    }

    /**
     * Sent to every created fragment in one pass; a fragment built afterwards is not toggled from
     * here.
     */
    public void toggleImageBlock() {

        if (f0 != null)
            f0.toggleImageBlock();

        if (f1 != null)
            f1.toggleImageBlock();

        if (f2 != null)
            f2.toggleImageBlock();

        if (f3 != null)
            f3.toggleImageBlock();
    }

    /**
     * Forward navigation for one tab; a missing fragment or an out-of-range position does nothing.
     */
    public void goForward(int position) {

        switch (position) {

            case 0:
                if (f0 != null)
                    f0.goForward();
                break;

            case 1:
                if (f1 != null)
                    f1.goForward();
                break;

            case 2:
                if (f2 != null)
                    f2.goForward();
                break;

            case 3:
                if (f3 != null)
                    f3.goForward();
                break;
        }
    }

    /**
     * Reload goes through the fragment's onRefresh, while loadPage is left to resetTab.
     */
    public void reloadPage(int position) {

        switch (position) {

            case 0:
                if (f0 != null)
                    f0.onRefresh();
                break;

            case 1:
                if (f1 != null)
                    f1.onRefresh();
                break;

            case 2:
                if (f2 != null)
                    f2.onRefresh();
                break;

            case 3:
                if (f3 != null)
                    f3.onRefresh();
                break;
        }
    }

    /**
     * Forwards a video URL to the tab at position through its onVideo method.
     */
    public void onVideoDownloadUrl(int position, String url) {

        switch (position) {

            case 0:
                if (f0 != null)
                    f0.onVideo(url);
                break;

            case 1:
                if (f1 != null)
                    f1.onVideo(url);
                break;

            case 2:
                if (f2 != null)
                    f2.onVideo(url);
                break;

            case 3:
                if (f3 != null)
                    f3.onVideo(url);
                break;
        }

    }

    /**
     * Pauses every WebView, then resumes only the one at position. WebView pauseTimers and
     * resumeTimers act on all WebViews in the process, so the resume must come after the pauses;
     * in the reverse order, timers would end up paused for the new tab as well. An out-of-range
     * position leaves every WebView paused.
     */
    public void onPageChange(int position) {

        // A fragment can exist while its webView is still null, hence the second check on each
        // one.
        if (f0 != null && f0.webView != null) {
            f0.webView.pauseTimers();
            f0.webView.onPause();
        }

        if (f1 != null && f1.webView != null) {
            f1.webView.pauseTimers();
            f1.webView.onPause();
        }

        if (f2 != null && f2.webView != null) {
            f2.webView.pauseTimers();
            f2.webView.onPause();
        }

        if (f3 != null && f3.webView != null) {
            f3.webView.pauseTimers();
            f3.webView.onPause();
        }

        switch (position) {

            case 0:
                if (f0 != null && f0.webView != null) {
                    f0.webView.resumeTimers();
                    f0.webView.onResume();
                }
                break;

            case 1:
                if (f1 != null && f1.webView != null) {
                    f1.webView.resumeTimers();
                    f1.webView.onResume();
                }
                break;

            case 2:
                if (f2 != null && f2.webView != null) {
                    f2.webView.resumeTimers();
                    f2.webView.onResume();
                }
                break;

            case 3:
                if (f3 != null && f3.webView != null) {
                    f3.webView.resumeTimers();
                    f3.webView.onResume();
                }
                break;
        }
    }

    /**
     * Shows the selected tab's view and hides the other three, then makes one neighbour visible
     * again: with leftTrue the tab below position, otherwise the one above. For example, position
     * 2 with leftTrue leaves f1 and f2 visible and hides f0 and f3. Position 0 with leftTrue, or 3
     * without it, has no neighbour on that side, so only the selected view stays visible.
     */
    public void onTabSelected(int position, boolean leftTrue) {

        switch (position) {

            case 0:

                // view is read without a null check, so this method must run only after the view
                // of each existing fragment has been created.
                if (f0 != null)
                    f0.view.setVisibility(View.VISIBLE);

                if (f1 != null)
                    f1.view.setVisibility(View.GONE);

                if (f2 != null)
                    f2.view.setVisibility(View.GONE);

                if (f3 != null)
                    f3.view.setVisibility(View.GONE);

                break;
            case 1:

                 if (f0 != null)
                    f0.view.setVisibility(View.GONE);

                if (f1 != null)
                    f1.view.setVisibility(View.VISIBLE);

                if (f2 != null)
                    f2.view.setVisibility(View.GONE);

                if (f3 != null)
                    f3.view.setVisibility(View.GONE);

                break;
            case 2:

                if (f0 != null)
                    f0.view.setVisibility(View.GONE);

                if (f1 != null)
                    f1.view.setVisibility(View.GONE);

                if (f2 != null)
                    f2.view.setVisibility(View.VISIBLE);

                if (f3 != null)
                    f3.view.setVisibility(View.GONE);

                break;
            case 3:

                if (f0 != null)
                    f0.view.setVisibility(View.GONE);

                if (f1 != null)
                    f1.view.setVisibility(View.GONE);

                if (f2 != null)
                    f2.view.setVisibility(View.GONE);

                if (f3 != null)
                    f3.view.setVisibility(View.VISIBLE);

                break;
        }



        // keep the neighbouring tab visible on the side the swipe comes from
        if (leftTrue) {
            // There is no case for 0, since no tab lies below it.
            switch (position) {
                case 1:
                    if (f0 != null) {
                        f0.view.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    if (f1 != null) {
                        f1.view.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3:
                    if (f2 != null) {
                        f2.view.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        } else {
            // There is no case for 3, since no tab lies above it.
            switch (position) {
                case 0:
                    if (f1 != null) {
                        f1.view.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    if (f2 != null) {
                        f2.view.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    if (f3 != null) {
                        f3.view.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }
}
