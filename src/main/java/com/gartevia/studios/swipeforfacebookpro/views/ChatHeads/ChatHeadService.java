/*
 * Runs chat heads from a foreground service, with each head keyed by the URL it shows. The adapter
 * set in onCreate lets the DefaultChatHeadManager build, attach, detach and remove a WebView page
 * per key. onStartCommand adds the head for the URL in the incoming intent, then selects it and
 * expands or shrinks the arrangement after a delay. chatHeadViews caches pages so a collapsed head
 * keeps its state. pictureUrls caches picture URLs per key, stored through BookmarkStore and used
 * for icons. Pending file chooser callbacks are answered with the intent's media URI when a page
 * is reattached.
 */
package com.gartevia.studios.swipeforfacebookpro.views.ChatHeads;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.aa;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.bumptech.glide.c_2;
import com.bumptech.glide.f.a.i;
import com.bumptech.glide.f.e;
import com.bumptech.glide.f.f;
import com.bumptech.glide.load.engine.GlideException;
import com.crashlytics.android.Crashlytics;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.bridge.ContentCallbacks;
import com.gartevia.studios.swipeforfacebookpro.bridge.HtmlBridge;
import com.gartevia.studios.swipeforfacebookpro.prefs.BookmarkStore;
import com.gartevia.studios.swipeforfacebookpro.prefs.SettingsPrefs;
import com.gartevia.studios.swipeforfacebookpro.utils.ActionHelper;
import com.gartevia.studios.swipeforfacebookpro.utils.BrowserUtils;
import com.gartevia.studios.swipeforfacebookpro.views.ChatHeads.lib.ChatHead;
import com.gartevia.studios.swipeforfacebookpro.views.ChatHeads.lib.ChatHeadCallbacks;
import com.gartevia.studios.swipeforfacebookpro.views.ChatHeads.lib.animation.ExpandAnimation;
import com.gartevia.studios.swipeforfacebookpro.views.ChatHeads.lib.animation.ShrinkAnimation;
import com.gartevia.studios.swipeforfacebookpro.views.ChatHeads.lib.container.ChatHeadContainer;
import com.gartevia.studios.swipeforfacebookpro.views.ChatHeads.lib.container.DefaultChatHeadManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ChatHeadService extends Service {
    private final IBinder binder;
    private DefaultChatHeadManager<String> chatHeadManager;
    private ChatHeadContainer chatHeadContainer;
    /**
     * Keyed by chat URL. Entries are removed only in removeView, so a detached head keeps its
     * WebView and history.
     */
    private Map<String, View> chatHeadViews;
    /**
     * Replaced in onCreate by the stored map; the constructor value only exists before that.
     */
    private Map<String, String> pictureUrls;
    private String messagesUrl;
    /**
     * Never set to a value here; deliverFileChooserResult answers filePathsCallback on API 21 and
     * later and filePathCallback below that.
     */
    public ValueCallback<Uri> filePathCallback;
    public ValueCallback<Uri[]> filePathsCallback;
    /**
     * Comes from the "mediaUri" extra and is cleared once deliverFileChooserResult hands it over.
     */
    private Uri pendingMediaUri;

    public ChatHeadService() {
        this.binder = new LocalBinder();
        this.chatHeadViews = new HashMap<>();
        this.pictureUrls = new HashMap<>();
        this.messagesUrl = "https://m.facebook.com/messages";
        this.filePathCallback = null;
        this.filePathsCallback = null;
        this.pendingMediaUri = null;
    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public void onCreate() {
        super.onCreate();
        // The container and manager must exist before the adapter and arrangement are set on the
        // manager.
        this.chatHeadContainer = new ChatHeadContainer(this);
        this.chatHeadManager = new DefaultChatHeadManager<>(this, this.chatHeadContainer);
        this.pictureUrls = BookmarkStore.getPictureUrls(this);

        this.chatHeadManager.setViewAdapter(new ChatHeadCallbacks<String>() {
            @Override
            public View attachView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup container) {

                // A cached view means the head was attached before, so it is resumed rather than
                // inflated again.
                View chatHeadView = chatHeadViews.get(key);

                if (chatHeadView == null) {
                    // Inflated without attaching; it is added to the container once, further down,
                    // for both paths.
                    chatHeadView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_chathead, container, false);
                    setupWebView(chatHeadView, key);
                    chatHeadViews.put(key, chatHeadView);
                } else {
                    WebView webView = (WebView) chatHeadView.findViewById(R.id.webView_chathead);
                    // Undoes the onPause done in detachView.
                    webView.onResume();
                    webView.resumeTimers();

                    // getUrl is null before the first page loads, so URL-specific settings are
                    // reapplied only once a page exists.
                    if (webView.getUrl() != null)
                        BrowserUtils.applyUrlSettings(ChatHeadService.this, webView.getSettings(), webView.getUrl());

                    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) chatHeadView.findViewById(R.id.refresh_chathead);
                    ChatHeadUtils.applyTheme(ChatHeadService.this, webView, swipeRefreshLayout);

                    // Reattaching is where a pending chooser result is delivered to the page.
                    deliverFileChooserResult();


                }

                if (SettingsPrefs.isChatHeadHintEnabled(ChatHeadService.this) && SettingsPrefs.isChatHeadHintPending(ChatHeadService.this)) {
                    // The hint is marked shown before it is displayed, so it appears once even if
                    // showing it fails.
                    SettingsPrefs.setChatHeadHintShown(ChatHeadService.this);
                    ActionHelper.showChatHeadHint(ChatHeadService.this);
                }

                container.addView(chatHeadView);
                return chatHeadView;
            }

            @Override
            public void detachView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup container) {
                View chatHeadView = chatHeadViews.get(key);
                if (chatHeadView != null) {
                    WebView webView = (WebView) chatHeadView.findViewById(R.id.webView_chathead);
                    // Pausing keeps the cached view, so attachView can resume it later.
                    webView.onPause();
                    container.removeView(chatHeadView);
                }
            }

            @Override
            public void removeView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup container) {
                View chatHeadView = chatHeadViews.get(key);
                if (chatHeadView != null) {
                    // Dropped from the cache before teardown, so a later attach for this key
                    // inflates a new page.
                    chatHeadViews.remove(key);
                    WebView webView = (WebView) chatHeadView.findViewById(R.id.webView_chathead);
                    webView.loadUrl("about:blank");
                    webView.clearHistory();
                    webView.clearCache(true);
                    webView.removeAllViews();
                    webView.destroy();
                    container.removeView(chatHeadView);
                }
                // Runs even when no view was cached, so removing the last head always stops the
                // service.
                if (chatHeadManager.getChatHeads().isEmpty()) stopSelf();
            }

            @Override
            public Drawable getChatHeadDrawable(String key) {
                return createChatHeadIcon(key);
            }
        });
        this.chatHeadManager.setArrangement(ShrinkAnimation.class, null);
        // Called at the end of onCreate, so the service is in the foreground once setup is done.
        this.startForegroundNotification();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // When chat heads are turned off in settings, every start request only stops the service.
        if (!SettingsPrefs.isChatHeadsEnabled(this))
            stopSelf();

        else if (intent != null && intent.getStringExtra("url") != null) {
            boolean shouldOpen = intent.getBooleanExtra("shouldOpen", false);
            boolean badge = intent.getBooleanExtra("badge", false);
            // An empty extra is ignored, leaving any earlier pending URI in place.
            if (intent.getStringExtra("mediaUri") != null && !intent.getStringExtra("mediaUri").isEmpty())
                pendingMediaUri = Uri.parse(intent.getStringExtra("mediaUri"));
            final String url = intent.getStringExtra("url");

            // The messages list URL is added with the second argument true, as refreshMessages
            // does. A conversation URL first makes sure the messages head exists, judged by
            // whether its view is cached.
            if (url.endsWith("/messages/") || url.endsWith("/messages"))
                this.chatHeadManager.addChatHead(url, true, !shouldOpen);
            else {
                if (!this.chatHeadViews.containsKey(this.messagesUrl)) refreshMessages();
                this.chatHeadManager.addChatHead(url, false, !shouldOpen);
            }
            // Selection and arrangement run 400 ms later on the thread that called onStartCommand.
            // Exceptions such as a missing head are printed, not thrown.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        chatHeadManager.selectChatHead(chatHeadManager.findChatHeadByKey(url));
                        if (badge) {
                        }
                        if (shouldOpen)
                            chatHeadManager.setArrangement(ExpandAnimation.class, null);
                        else
                            chatHeadManager.setArrangement(ShrinkAnimation.class, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 400);

        } else {
            stopSelf();
        }
        // After a restart the intent can be null, which falls into the else branch and stops the
        // service.
        return START_STICKY;
    }


    /**
     * Prepares a newly inflated page: refresh, settings, clients and HTML bridge are all set
     * before loadUrl, so the first page load uses them.
     */
    private void setupWebView(View chatHeadView, String url) {
        final WebView webView = (WebView) chatHeadView.findViewById(R.id.webView_chathead);
        webView.onResume();
        webView.resumeTimers();
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) chatHeadView.findViewById(R.id.refresh_chathead);
        swipeRefreshLayout.setColorSchemeColors(ChatHeadUtils.getRefreshColors(this));

        // Pull-to-refresh reloads the current page.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b_2() {
            public void g_() {
                webView.reload();
            }
        });
        // General settings first, then the settings for this URL on top of them.
        ActionHelper.applyWebSettings(this, webView.getSettings());
        BrowserUtils.applyUrlSettings(this, webView.getSettings(), url);

        webView.setWebViewClient(new ChatHeadWebViewClient(this, this.chatHeadManager, webView, swipeRefreshLayout));
        webView.setWebChromeClient(new ChatHeadChromeClient(this, this.chatHeadManager, webView, url));

        ContentCallbacks callback = new ContentCallbacks() {
            public void OnPhotoClicked(String htmlContent) {
            }

            public void OnVideoClicked(String htmlContent) {
            }

            public void OnLinkClicked(String htmlContent) {
            }

            public void OnHtmlReceived(String htmlContent) {
                // Only a brace-wrapped string containing "userid" is treated as a user id reply;
                // other HTML is ignored.
                if (htmlContent != null && !htmlContent.isEmpty() && htmlContent.startsWith("{") && htmlContent.contains("userid") && htmlContent.endsWith("}")) {
                    try {
                        // Braces are removed, then characters are dropped from the front until a
                        // digit starts the string. For example, "{userid:12345}" becomes
                        // "userid:12345" and then "12345". With no digit at all, charAt throws and
                        // the catch logs it.
                        String content = htmlContent.replace("{", "").replace("}", "");
                        while (!Character.isDigit(content.charAt(0))) {
                            content = content.substring(1);
                        }
                        final String pictureUrl = "https://graph.facebook.com/" + content + "/picture?type=large";
                        // The bridge calls back off the main thread, so the cache update and icon
                        // reload are posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The map is keyed by the head's URL, saved, and then the manager
                                // reloads that head's drawable.
                                pictureUrls.put(url, pictureUrl);
                                BookmarkStore.savePictureUrls(ChatHeadService.this, pictureUrls);
                                chatHeadManager.reloadDrawable(url);
                            }
                        });
                    } catch (Exception e ) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        };

        // Exposed to page scripts under the name "HTML"; its replies arrive in OnHtmlReceived.
        webView.addJavascriptInterface(new HtmlBridge(callback), "HTML");
        webView.loadUrl(url);
    }


    @SuppressLint("NewApi")
    private void deliverFileChooserResult() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (this.filePathsCallback != null) {
                if (this.pendingMediaUri != null) this.filePathsCallback.onReceiveValue(new Uri[]{this.pendingMediaUri});
                else this.filePathsCallback.onReceiveValue(null);
                this.filePathsCallback = null;
                this.pendingMediaUri = null;
            }
        } else if (this.filePathCallback != null) {
            if (this.pendingMediaUri != null) this.filePathCallback.onReceiveValue(this.pendingMediaUri);
            else this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
            this.pendingMediaUri = null;
        }
    }

    private Drawable createChatHeadIcon(String url) {
        final com.a.a.b_2 builder = new com.a.a.b_2();
        // Non-conversation URLs get the white-medium background. Both conversation branches use
        // light gray.
        if (!(url.contains("messages/read/") || url.contains("messages/thread/")))
            builder.a(R.color.colorWhiteMed, 1);
        else if (url.contains("cid.g") || (url.contains("?tid=") && !url.contains("?tid=cid")))
            builder.a(R.color.colorGrayLight, 1);
        else
            builder.a(R.color.colorGrayLight, 1);

        // Non-conversation URLs get a messenger glyph, group threads (cid.g, or ?tid= but not
        // ?tid=cid) a group glyph, and the rest a person glyph plus a remote picture.
        if (!(url.contains("messages/read/") || url.contains("messages/thread/"))) {
            com.a.a.d messengerIcon = new com.a.a.d(BitmapFactory.decodeResource(getResources(), R.drawable.ic_facebook_messenger_grey600_24dp), android.support.v4.content.a_2.c(this, R.color.colorWhite));
            messengerIcon.a(ActionHelper.dpToPx(this, 16f));
            builder.a(messengerIcon);
        } else if (url.contains("cid.g") || (url.contains("?tid=") && !url.contains("?tid=cid"))) {
            com.a.a.d groupIcon = new com.a.a.d(BitmapFactory.decodeResource(getResources(), R.drawable.ic_group_white_24dp), android.support.v4.content.a_2.c(this, R.color.colorBlack));
            groupIcon.a(ActionHelper.dpToPx(this, 16f));
            builder.a(groupIcon);
        } else {
            com.a.a.d personIcon = new com.a.a.d(BitmapFactory.decodeResource(getResources(), R.drawable.ic_person_white_24dp), android.support.v4.content.a_2.c(this, R.color.colorBlack));
            personIcon.a(ActionHelper.dpToPx(this, 16f));
            builder.a(personIcon);
            String iconUrl;
            // A cached picture URL is preferred; otherwise one is derived from the chat URL and
            // the user id.
            if (pictureUrls.containsKey(url)) iconUrl = pictureUrls.get(url);
            else iconUrl = BrowserUtils.getPictureUrl(url, BookmarkStore.getUserId(this));

            // The load runs asynchronously, so builder is returned at once and the listener
            // updates the head when the picture arrives.
            c_2.b(this).a(iconUrl).a(f.a(builder)).a(f.b(builder)).a(f.b()).a(new e<Drawable>() {
                public boolean a(GlideException e, Object model, i<Drawable> target, boolean isFirstResource) {
                    // A failed load drops and saves the cached URL, so the next build derives it
                    // again with getPictureUrl.
                    pictureUrls.remove(url);
                    BookmarkStore.savePictureUrls(ChatHeadService.this, pictureUrls);
                    return false;
                }

                public boolean a(Drawable resource, Object model, i<Drawable> target, com.bumptech.glide.load.a_2 dataSource, boolean isFirstResource) {
                    try {
                        // A result that is not a BitmapDrawable, or a head no longer found for the
                        // key, throws. The catch prints the error, so the icon stays as built.
                        builder.a(new com.a.a.d(((BitmapDrawable) resource).getBitmap(), android.support.v4.content.a_2.c(ChatHeadService.this, R.color.colorGrayDarker)));
                        chatHeadManager.findChatHeadByKey(url).setImageDrawable(resource);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }).c();
        }
        return builder;
    }

    private void startForegroundNotification() {
        // Tapping the notification sends this intent back to the service, which opens the messages
        // head expanded.
        Intent intent = new Intent(this, ChatHeadService.class);
        intent.putExtra("url", this.messagesUrl);
        intent.putExtra("shouldOpen", true);
        startForeground(1, new aa.c(this)
                .a(R.drawable.ic_facebook_messenger_white_24dp)
                .a(getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.action_chatheads))
                .b(Notification.PRIORITY_MIN)
                .b(getResources().getString(R.string.all_messages))
                .a(PendingIntent.getService(this, 0, intent, 0))
                .a());
    }

    public void refreshMessages() {
        // Both flags are true for the messages head, matching the branch in onStartCommand for
        // messages URLs.
        this.chatHeadManager.addChatHead(this.messagesUrl, true, true);
    }

    public void onDestroy() {
        super.onDestroy();
        this.chatHeadContainer.destroy();
    }

    public class LocalBinder extends Binder {
    }

}
