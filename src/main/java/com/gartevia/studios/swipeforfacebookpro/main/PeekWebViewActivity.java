/*
 * Loads one Facebook or Messenger link, taken from the "url" intent extra, into a full-screen
 * WebView, closing the activity with a slide animation when the user backs out past the first page
 * or the view reports an overscroll exit. The URL is rewritten before loading: relative paths get
 * a host, photo-set viewer links become story pages, and message links become thread URLs for the
 * messaging client stored in preferences (one value hands off to an external app instead).
 * PeekWebViewClient drives the refresh spinner, injects CSS as resources load, sends tel, mailto,
 * GIF and JPG links to other activities, and runs a script after each page that looks for an image
 * link. The image buttons are shown or hidden through OnPhotoPage. onPause and onResume share the
 * stored password-required flag with the returning field, so that leaving through an exit path
 * does not trigger the PIN screen.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.interfaces.OnPhotoPageCheck;
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.CSSInjector;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.ImageJavascriptInterfaces;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.PeekWebView;

public class PeekWebViewActivity extends AppCompatActivity implements PeekWebView.onWebViewOverScroll, OnPhotoPageCheck {

    private PeekWebView webView;
    private RelativeLayout imageExtrasFABHolder;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Set to true only by the three exit paths, so onPause can tell a deliberate close from the
     * app being backgrounded.
     */
    private boolean returning = false;
    /**
     * Holds the rewritten start URL; PeekWebViewClient.onLoadResource reads it for every page, so
     * CSS injection always depends on where the activity started, not on the current page.
     */
    private String urlToLoad = null;
    /**
     * True only when a photo-set link was rewritten to a story page; the first
     * doUpdateVisitedHistory uses it to show the image buttons for that page and then clears it.
     */
    private boolean albumImage = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared here so that the onResume that follows creation does not launch the PIN screen
        // just because this activity opened.
        UserPrefs.saveIsPasswordRequired(this, false);
        setContentView(R.layout.activity_peek_web_view);

        webView = findViewById(R.id.peekWebView);
        webView.setBackgroundColor(AppCustomizer.getColorBg(this));
        webView.setOnOverScrollListener(this);

        refreshLayout = findViewById(R.id.peekRefresh);
        refreshLayout.setColorSchemeColors(AppCustomizer.getColorPrimaryDark(this));
        // Pull-to-refresh stays disabled; the layout only serves as a loading spinner that
        // PeekWebViewClient turns on and off.
        refreshLayout.setEnabled(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSaveFormData(true);
        // Passing null restores the WebView's default user agent.
        webSettings.setUserAgentString(null);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setTextZoom(UserPrefs.getFontSize(this));
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Exposed to page scripts as window.IMAGE; the two buttons and the onPageFinished script
        // call it.
        webView.addJavascriptInterface(new ImageJavascriptInterfaces(this), "IMAGE");

        webView.setWebViewClient(new PeekWebViewClient());
        urlToLoad = getIntent().getStringExtra("url");
        if (urlToLoad != null) {
            Log.d("PeekWebView", urlToLoad);
            if (!urlToLoad.startsWith("http")) {
                urlToLoad = "https://mobile.facebook.com" + urlToLoad;
            }
            // Example: "...photos/viewer/?photoset=a.1&photo=123&profileid=456" gives
            // "photo=123&profileid=456", then "photo=123" after splitting on '&', then "123";
            // profileId becomes "456", and the URL becomes story.php?story_fbid=123&id=456. If
            // either id is missing, the URL is loaded unchanged.
            if (urlToLoad.contains("photos/viewer/?photoset")) {

                String photoId = null;
                String profileId = null;
                // The id comes in one of two parameters
                if (urlToLoad.contains("photo=")) {
                    photoId = urlToLoad.substring(urlToLoad.indexOf("photo="));
                    photoId = photoId.split("&")[0].replace("photo=", "");
                } else if (urlToLoad.contains("pcb.")) {
                    photoId = urlToLoad.substring(urlToLoad.indexOf("pcb."));
                    photoId = photoId.split("&")[0].replace("pcb.", "");
                }
                if (urlToLoad.contains("profileid=")) {
                    profileId = urlToLoad.substring(urlToLoad.indexOf("profileid="));
                    profileId = profileId.split("&")[0].replace("profileid=", "");
                }
                if (photoId != null && profileId != null) {
                    albumImage = true;
                    urlToLoad = "https://mobile.facebook.com/story.php?story_fbid=" + photoId + "&id=" + profileId;
                }
            } else if (urlToLoad.contains("/messages") && urlToLoad.matches(".*\\d.*")) {
                Helpers.handleMessagingClient(this, webView.getSettings(), urlToLoad, refreshLayout);
                // Drops everything before the first digit, so ".../messages/read/?tid=123" leaves
                // "123"; everything after that digit is kept.
                while (!Character.isDigit(urlToLoad.charAt(0))) {
                    urlToLoad = urlToLoad.substring(1);
                }
                // Any stored value other than those listed falls to the mobile.facebook.com thread
                // URL.
                switch (UserPrefs.getMessagingClient(this)) {
                    case 2:
                        urlToLoad = "https://touch.facebook.com/messages/thread/" + urlToLoad;
                        break;
                    case 3:
                        urlToLoad = "https://mbasic.facebook.com/messages/thread/" + urlToLoad;
                        break;
                    case 4:
                        urlToLoad = "https://www.messenger.com/t/" + urlToLoad;
                        break;
                    case 5:
                        Intent msgIntent;
                        // getPackageInfo throws when the package is not installed, and the same
                        // catch also covers startActivity failing; the store page is tried next,
                        // then the web store page if no app handles the market URI.
                        try {
                            msgIntent = new Intent(Intent.ACTION_VIEW);
                            getPackageManager().getPackageInfo("com.facebook.orca", 0);
                            msgIntent.setData(Uri.parse("https://www.messenger.com/t/" + urlToLoad));
                            startActivity(msgIntent);
                        } catch (Exception e) {
                            try {
                                msgIntent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://details?id=com.facebook.orca"));
                                startActivity(msgIntent);
                            } catch (ActivityNotFoundException anfe) {
                                msgIntent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                                startActivity(msgIntent);
                            }
                        }
                        // Leaves through the back handling, which finishes the activity when the
                        // WebView has no history.
                        onBackPressed();
                        break;
                    default:
                        urlToLoad = "https://mobile.facebook.com/messages/thread/" + urlToLoad;
                        break;
                }
            }
            webView.loadUrl(urlToLoad);
        } else {
            // finish() does not return, so the button setup below still runs on this path.
            finish();
        }

        imageExtrasFABHolder = findViewById(R.id.imageExtrasFABHolder);
        findViewById(R.id.fullImageFAB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("javascript:" +
                        "document.querySelector(\"a[href*='https://scontent.']\").click();");
            }
        });
        findViewById(R.id.downloadImageFAB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the same anchor's href to window.IMAGE.getPhotoUrl.
                webView.loadUrl("javascript:window.IMAGE.getPhotoUrl(document.querySelector(\"a[href*='https://scontent.']\").getAttribute(\"href\"));");
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers is process-wide and pauses JavaScript timers for every WebView, so onResume
        // must resume them.
        if (webView != null)
            webView.pauseTimers();
        // Any pause not caused by an exit path marks the password as required, so returning from
        // another app can prompt for the PIN.
        if (returning) {
            UserPrefs.saveIsPasswordRequired(this, false);
        } else {
            UserPrefs.saveIsPasswordRequired(this, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null)
            webView.resumeTimers();
        Boolean isSecurityLockEnabled = UserPrefs.getIsSecurityLockEnabled(this);
        String securityPIN = UserPrefs.getSecurityPIN(this);
        Boolean isPasswordRequired = UserPrefs.getIsPasswordRequired(this);
        Boolean overridePasswordRequired = UserPrefs.getOverridePasswordRequired(this);
        // All four conditions must hold; the lock screen variant is chosen by SDK level, with 20
        // and above getting PasswordActivity.
        if (isSecurityLockEnabled && securityPIN != null && isPasswordRequired && overridePasswordRequired) {
            if (Build.VERSION.SDK_INT > 19) {
                startActivity(new Intent(this, PasswordActivity.class));
            } else {
                startActivity(new Intent(this, PasswordActivityKitKat.class));
            }
        }
        // Cleared after the check so that later resumes do not prompt again until a non-exit pause
        // sets it.
        UserPrefs.saveIsPasswordRequired(this, false);
    }

    @Override
    public void onBackPressed() {
        // Walks back through the WebView's history first and only closes the activity at its first
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            returning = true;
            // Replacing the page with about:blank before finishing stops the loaded page from
            // running on while the exit animation plays.
            webView.loadUrl("about:blank");
            webView.clearCache(true);
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
        }
    }

    @Override
    public void exitUp() {
        returning = true;
        webView.loadUrl("about:blank");
        webView.clearCache(true);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_top);
    }

    @Override
    public void exitDown() {
        returning = true;
        webView.loadUrl("about:blank");
        webView.clearCache(true);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
    }

    @Override
    public void OnPhotoPage(boolean isPhotoPage) {
        if (isPhotoPage) {
            // Showing waits 1000 ms while hiding is immediate.
            imageExtrasFABHolder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageExtrasFABHolder.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
        else {
            imageExtrasFABHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void OnPhotoUrl(String newUrl) {
        // Passes the image URL to Helpers.saveImage with this activity as the context.
        Helpers.saveImage(this, newUrl);
    }

    public class PeekWebViewClient extends WebViewClient {

        /**
         * Counts onLoadResource calls since the last onPageStarted and paces the CSS injection and
         * spinner timeout.
         */
        int timesInjected = 0;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            timesInjected = 0;
            refreshLayout.setRefreshing(true);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // Because && binds tighter than ||, this reads as ((photo.php or /photos/) and not
            // ?photoset) or albumImage; an unrewritten photo-set viewer URL gives false.
            OnPhotoPage((url.contains("facebook.com/photo.php?") || url.contains("/photos/")) && !url.contains("?photoset") || albumImage);
            albumImage = false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.d("onLoadResource", url);
            if (urlToLoad.startsWith("https://m.facebook.com") || urlToLoad.startsWith("https://mobile.facebook.com")) {
                // Injects for counts 0 to 4 and again at 10; the theme is added only when the
                // current page URL contains ".facebook.com".
                if (timesInjected < 5 || timesInjected == 10) {
                    CSSInjector.injectWhileLoading(PeekWebViewActivity.this, view);
                    if (view.getUrl() != null && view.getUrl().contains(".facebook.com")) {
                        CSSInjector.injectTheme(PeekWebViewActivity.this, view);
                    }
                }
            }
            // Stops the spinner at the sixteenth resource, even if onPageFinished has not arrived
            // yet.
            if (timesInjected == 15) {
                refreshLayout.setRefreshing(false);
            }
            timesInjected++;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the URL, so with no network every link
            // is blocked and nothing opens.
            boolean override = true;
            if (Helpers.isNetworkAvailable(PeekWebViewActivity.this)) {
                if (url.startsWith("tel:")) {//phone number clicked
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(i);
                } else if (url.startsWith("mailto:")) {//sending mail
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(i);
                } else if (url.endsWith(".gif") || Uri.parse(url).getHost() != null && Uri.parse(url).getHost().endsWith("giphy.com")) {
                    if (!url.contains(".gif")) {
                        String giphyURL = "https://media.giphy.com/media/%s/giphy.gif";
                        String[] gifID = url.split("-");
                        String gifURL = gifID[gifID.length - 1];
                        url = String.format(giphyURL, gifURL);
                        Log.d("gifUrl", url);
                    }
                    Intent photoIntent = new Intent(PeekWebViewActivity.this, PhotoActivity.class);
                    photoIntent.putExtra("url", url);
                    photoIntent.putExtra("peek", "true");
                    photoIntent.putExtra("title", view.getTitle());
                    startActivity(photoIntent);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
                } else if (Uri.parse(url).getHost() != null && (Uri.parse(url).getHost().endsWith("facebook.com") ||
                        Uri.parse(url).getHost().endsWith("messenger.com") ||
                        Uri.parse(url).getHost().endsWith("mobile.facebook.com") ||
                        Uri.parse(url).getHost().endsWith("mobile.facebook.com") ||
                        Uri.parse(url).getHost().endsWith("www.facebook.com") ||
                        Uri.parse(url).getHost().endsWith("h.facebook.com") ||
                        Uri.parse(url).getHost().endsWith("l.facebook.com") ||
                        Uri.parse(url).getHost().endsWith("0.facebook.com") ||
                        Uri.parse(url).getHost().endsWith("zero.facebook.com") ||
                        Uri.parse(url).getHost().endsWith("fbcdn.net") ||
                        Uri.parse(url).getHost().endsWith("akamaihd.net") ||
                        Uri.parse(url).getHost().endsWith("fb.com") ||
                        Uri.parse(url).getHost().endsWith("fb.me"))) {
                    // lsr.php?u=http links are loaded by the WebView itself; other hosts in the
                    // list open in PhotoActivity only when "jpg" appears anywhere in the URL.
                    if (!url.contains("lsr.php?u=http")) {
                        if (url.contains("jpg")) {
                            Intent photoIntent = new Intent(PeekWebViewActivity.this, PhotoActivity.class);
                            photoIntent.putExtra("url", url);
                            photoIntent.putExtra("peek", "true");
                            photoIntent.putExtra("title", view.getTitle());
                            startActivity(photoIntent);
                            overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
                        } else {
                            Log.d("shouldOverride", url);
                            override = false;
                        }
                    } else override = false;
                } else override = false;
            }
            return override;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            refreshLayout.setRefreshing(false);
            // querySelector returns null when there is no scontent anchor, so getAttribute throws;
            // the catch then reports null to checkIfPhotoPage instead.
            view.loadUrl("javascript:try{" +
                    "window.IMAGE.checkIfPhotoPage(document.querySelector(\"a[href*='https://scontent.']\").getAttribute(\"href\"));" +
                    "}catch(e){" +
                    "window.IMAGE.checkIfPhotoPage(null);" +
                    "}");
            CSSInjector.injectWhenFinished(view, url);
        }
    }

}
