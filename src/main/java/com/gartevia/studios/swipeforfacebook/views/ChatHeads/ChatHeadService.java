/*
 * Runs a foreground service that keeps floating chat heads over other apps, one per URL, each
 * showing that URL in its own WebView. onStartCommand reads the intent extras, adds heads to the
 * DefaultChatHeadManager and, 400 ms later, brings the target head forward and maximizes or
 * minimizes the set. The view adapter installed in onCreate inflates one content view per key,
 * caches it in viewCache, pauses it on detach and destroys it on removal, stopping the service
 * when no heads remain. A pending file-chooser callback is answered with mediaUri when a cached
 * view is reattached, and onDestroy saves the sent-message URLs collected by the page bridge.
 */
package com.gartevia.studios.swipeforfacebook.views.ChatHeads;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import avatar.drawable.core.AvatarDrawable;
import avatar.drawable.core.AvatarImage;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.data.FacebookParser;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.jsbridge.ComposerBridge;
import com.gartevia.studios.swipeforfacebook.jsbridge.ComposerListener;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.service.NotificationSyncJob;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.ChatHead;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.ChatHeadViewAdapter;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.arrangement.MaximizedArrangement;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.arrangement.MinimizedArrangement;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.container.DefaultChatHeadManager;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.lib.container.OverlayChatHeadContainer;
import com.gartevia.studios.swipeforfacebookpro.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/*SERVICE FOR CREATING MULTIPLE CHAT HEADS*/
public class ChatHeadService extends Service {

    /**
     * Read for the "user_agent_fb_messages" string, applied to every chat head WebView both on
     * first setup and on each reattach.
     */
    public FirebaseRemoteConfig remoteConfig;
    /**
     * onBind hands back this LocalBinder, which adds nothing to Binder.
     */
    private final IBinder binder = new ChatHeadService.LocalBinder();
    /**
     * Head key (its URL) to the inflated content view; keeping the view here lets a WebView keep
     * its page across detach and reattach until removeView destroys it.
     */
    private Map<String, View> viewCache = new HashMap<String, View>();
    /**
     * Head URL to the last non-empty URL reported by OnMessageSent for that head; a later report
     * for the same head overwrites the earlier one, so onDestroy saves at most one URL per head.
     */
    private Map<String, String> messages = new HashMap<String, String>();
    /**
     * Created in onCreate only when overlay permission is granted; otherwise it stays null.
     */
    private DefaultChatHeadManager<String> chatHeadManager;
    private OverlayChatHeadContainer chatHeadContainer;
    /**
     * Key of the messages-list head, which onStartCommand adds before any thread head and which
     * the notification reopens.
     */
    private String defaultUrl = "https://m.facebook.com/messages";

    /**
     * Single-Uri chooser callback used below API 21, answered and cleared by deliverUploadResult.
     */
    public ValueCallback<Uri> uploadMessage = null;
    /**
     * Uri-array chooser callback used on API 21 and above, answered and cleared by
     * deliverUploadResult.
     */
    public ValueCallback<Uri[]> uploadMessageArray = null;

    /**
     * Set from the "mediaUri" extra and handed to a pending file chooser on the next reattach. An
     * empty extra (a cancelled pick) sets it back to null.
     */
    private Uri mediaUri = null;
    /**
     * Returns an AvatarDrawable at once as the head's icon, and may start a Glide preload that
     * later swaps in the real picture. With imageUrl null, an image URL is looked up for the head
     * URL through FacebookParser. With an image URL, a grey person placeholder is used and that
     * URL is preloaded. Without one, thread URLs get a group icon or a person icon plus a
     * profile-picture preload, and any other URL gets the messenger icon.
     */
    private Drawable loadChatHeadIcon(final String url, String imageUrl) {
        final AvatarDrawable options = new AvatarDrawable();
        String imageUrlForGlide;

        if(imageUrl == null){
            String lookUpImg = FacebookParser.getAccountNameForUrl(this,url);
            imageUrlForGlide = lookUpImg;
        } else {
            imageUrlForGlide = imageUrl;
        }

        if(imageUrlForGlide != null) {
            options.setBackgroundColorRes(R.color.GRAY, 1f);
            Bitmap otherArrow = BitmapFactory.decodeResource(getResources(), R.drawable.ic_person_white_24dp);
            AvatarImage placeholderDrawable = new AvatarImage(otherArrow, ContextCompat.getColor(this, R.color.BLACK));
            placeholderDrawable.setIconSize(Helpers.dpToPx(this, 16));
            options.setImage(placeholderDrawable);

            // Placeholder and error both reuse the returned drawable, so a failed load leaves the
            // person icon in place.
            RequestBuilder<Drawable> builder = Glide.with(this).load(imageUrlForGlide);
            builder.apply(RequestOptions.placeholderOf(options));
            builder.apply(RequestOptions.errorOf(options));
            builder.apply(RequestOptions.circleCropTransform());
            builder.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Returning false leaves failure handling to Glide, which applies the error
                    // drawable.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    try {
                        Bitmap tempBitmap = ((BitmapDrawable) resource).getBitmap();
                        AvatarImage placeholderDrawable = new AvatarImage(tempBitmap, ContextCompat.getColor(ChatHeadService.this, R.color.DARK_GRAY));
                        // Mutates the drawable already returned to the manager, as well as setting
                        // the loaded image on the head itself.
                        options.setImage(placeholderDrawable);
                        // The head is found again by its URL key when the image arrives; if it is
                        // gone by then, the resulting exception is caught and printed below.
                        chatHeadManager.findChatHeadByKey(url).setImageDrawable(resource);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // Returning true marks the resource as handled, so Glide does not pass it on
                    // to the preload target.
                    return true;
                }
            });
            builder.preload();
        } else if(url.contains("messages/read/") || url.contains("messages/thread/")){
            // && binds tighter than ||, so this reads "cid.g" OR ("?tid=" AND NOT "?tid=cid"). For
            // example, ".../messages/read/?tid=cid.c.123" contains "?tid=cid" and no "cid.g", so
            // it takes the person branch.
            if(url.contains("cid.g") || url.contains("?tid=") && !url.contains("?tid=cid")){
                options.setBackgroundColorRes(R.color.GRAY, 1f);
                Bitmap otherArrow = BitmapFactory.decodeResource(getResources(), R.drawable.ic_group_white_24dp);
                AvatarImage placeholderDrawable = new AvatarImage(otherArrow, ContextCompat.getColor(this, R.color.BLACK));
                placeholderDrawable.setIconSize(Helpers.dpToPx(this, 16));
                options.setImage(placeholderDrawable);
            } else {
                options.setBackgroundColorRes(R.color.GRAY, 1f);
                Bitmap otherArrow = BitmapFactory.decodeResource(getResources(), R.drawable.ic_person_white_24dp);
                AvatarImage placeholderDrawable = new AvatarImage(otherArrow, ContextCompat.getColor(this, R.color.BLACK));
                placeholderDrawable.setIconSize(Helpers.dpToPx(this, 16));
                options.setImage(placeholderDrawable);

                // Only one-to-one threads reach this branch, so a profile picture URL is built
                // from the thread URL and the current user id.
                String profileUrl = UrlRouter.profilePictureUrl(url, UserPrefs2.getUserId(this));

                RequestBuilder<Drawable> builder = Glide.with(this).load(profileUrl);
                builder.apply(RequestOptions.placeholderOf(options));
                builder.apply(RequestOptions.errorOf(options));
                builder.apply(RequestOptions.circleCropTransform());
                builder.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        try {
                            Bitmap tempBitmap = ((BitmapDrawable) resource).getBitmap();
                            AvatarImage placeholderDrawable = new AvatarImage(tempBitmap, ContextCompat.getColor(ChatHeadService.this, R.color.DARK_GRAY));
                            options.setImage(placeholderDrawable);
                            chatHeadManager.findChatHeadByKey(url).setImageDrawable(resource);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                builder.preload();
            }
        } else {
            // Non-thread URLs, such as the messages list, get a light background with the
            // messenger icon and no network load.
            options.setBackgroundColorRes(R.color.MEDIUM_WHITE, 1f);
            Bitmap otherArrow = BitmapFactory.decodeResource(getResources(), R.drawable.ic_facebook_messenger_grey600_24dp);
            AvatarImage placeholderDrawable = new AvatarImage(otherArrow, ContextCompat.getColor(this, R.color.WHITE));
            placeholderDrawable.setIconSize(Helpers.dpToPx(this, 16));
            options.setImage(placeholderDrawable);
        }
        return options;
    }
    /**
     * Runs only when a head's content view is first inflated. It wires pull-to-refresh, the shared
     * web settings, the remote user agent, the web and chrome clients and the "HTML" JavaScript
     * bridge. It loads the URL last, so every handler is in place before the page starts.
     */
    private void setupWebView(final View contentView, final String url) {

        final WebView webView = (WebView) contentView.findViewById(R.id.webView_chathead);
        // Pairs with the onPause in detachView.
        webView.onResume();

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_chathead);
        refreshLayout.setColorSchemeColors(ThemeColors.getPrimaryColor(this));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

        Helpers.configureWebSettings(this, webView.getSettings());
        // Set after configureWebSettings so that this user agent is the one left in effect.
        webView.getSettings().setUserAgentString(remoteConfig.getString("user_agent_fb_messages"));

        webView.setWebViewClient(new ChatHeadWebViewClient(this, chatHeadManager, webView, refreshLayout));
        webView.setWebChromeClient(new ChatHeadChromeClient(this, chatHeadManager, webView, url));

        ComposerListener listener = new ComposerListener() {
            @Override
            public void IsTextAreaSelected(final boolean isSelected) {
                // JavaScript interface calls arrive off the UI thread, so view changes are posted
                // to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Disabling refresh while the text area is focused keeps a downward swipe
                        // in the composer from reloading the thread.
                        refreshLayout.setEnabled(!isSelected);
                    }
                });
            }

            @Override
            public void OnHtmlReceived(String html) {
                if(html != null && !html.isEmpty()){
                    // A brace-wrapped payload ("{<id>}", PageScripts.sendHtmlToPage) gives this
                    // head's peer id. The digits after any leading non-digit text are used to
                    // build a profile picture URL.
                    if(html.startsWith("{") && html.endsWith("}")){

                        try {
                            String user_id = html.replace("{", "");
                            user_id = user_id.replace("}", "");

                            // drop everything before the first digit of the user id
                            while (!Character.isDigit(user_id.charAt(0))) {
                                user_id = user_id.substring(1);
                            }
                            final String pictureUrl = "https://graph.facebook.com/" + user_id + "/picture?type=large";

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Keyed by this head's URL, so only the head that owns this
                                    // WebView gets the new picture.
                                    chatHeadManager.updateChatHeadImage(url, pictureUrl);
                                }
                            });

                        } catch (Exception e){
                            Log.e("CH.onHtmlCallback", e.toString());
                        }
                    } else if(html.contains("threadlist_rows")){
                        // A messages-list page is parsed and its threads saved.
                        FacebookParser.parseAndSaveThreads(ChatHeadService.this, html);
                    }
                }
            }

            @Override
            public void OnLinkClicked(String url) {

            }

            @Override
            public void OnPhotoClicked(String url) {
                // The heads are minimized only when UrlRouter reports that it opened the photo.
                if (url != null && !url.isEmpty() && UrlRouter.openChatHeadPhoto(ChatHeadService.this, url)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            chatHeadManager.setArrangement(MinimizedArrangement.class, null);
                        }
                    });
                }
            }

            @Override
            public void OnVideoClicked(String url) {
                // Same rule as photos: minimize only if UrlRouter opened the video.
                if (url != null && !url.isEmpty() && UrlRouter.openChatHeadVideo(ChatHeadService.this, url)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            chatHeadManager.setArrangement(MinimizedArrangement.class, null);
                        }
                    });
                }
            }

            @Override
            public void OnMessageSent(String selectedUrl) {
                if(selectedUrl != null && !selectedUrl.isEmpty()) {
                    // Keyed by this head's url, not by the reported one.
                    messages.put(url, selectedUrl);
                }
            }
        };
        // Page scripts reach the listener above through the JavaScript name "HTML".
        webView.addJavascriptInterface(new ComposerBridge(listener), "HTML");
        webView.loadUrl(url);
    }

    /**
     * With the app lock on, starts the PIN screen and returns true: the heads then stay minimized
     * until a correct PIN restarts the service with "fromPassword".
     */
    private boolean showLockScreen() {
        if (!Preferences.isSecurityLockActive(this)) {
            return false;
        }
        // API levels above 19 get ChatHeadPWActivity; level 19 and below get the KitKat variant.
        Intent lockIntent = new Intent(this, Build.VERSION.SDK_INT > 19 ? ChatHeadPWActivity.class : ChatHeadPWActivityKitKat.class);
        // Starting an activity from a Service context requires NEW_TASK.
        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(lockIntent);
        return true;
    }

    public void openMessages(){
        // Same arguments as the messages-home branch of onStartCommand with shouldOpen false and
        // no image URL.
        chatHeadManager.addChatHead(defaultUrl, true, true, null);
    }
    /**
     * Puts the service in the foreground, using notification id 99. Tapping the notification sends
     * this service the messages URL with shouldOpen set, which opens the messages head maximized.
     */
    private void showForegroundNotification() {
        Intent chatHeadService = new Intent(this, ChatHeadService.class);
        chatHeadService.putExtra("url", defaultUrl);
        chatHeadService.putExtra("shouldOpen", true);
        PendingIntent allChats = PendingIntent.getService(this, 99, chatHeadService, 0);

        NotificationCompat.Builder mBuilder;
        // From Android O onward a channel id is required; older versions get minimum priority
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(MyApplication.getAppContext(), "com.gartevia.studios.swipeforfacebook.chatheads");
            mBuilder.setChannelId("com.gartevia.studios.swipeforfacebook.chatheads");
        } else {
            mBuilder = new NotificationCompat.Builder(MyApplication.getAppContext());
            mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        mBuilder.setSmallIcon(R.drawable.ic_facebook_messenger_outline_white_24dp)
                .setContentTitle(getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.action_chatheads))
                .setContentText(getResources().getString(R.string.all_messages))
                .setContentIntent(allChats);

        // Called from both onCreate and onStartCommand, so each start made with
        // startForegroundService is followed by a startForeground call.
        startForeground(99, mBuilder.build());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The foreground call comes before the permission check, so even the early-exit path has
        // already entered the foreground.
        showForegroundNotification();

        // Without overlay permission the settings page for this package is opened and the service
        // stops, leaving remoteConfig, the container and the manager null.
        if(!Preferences.canDrawOverlays(this)){
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            this.startActivity(intent);

            stopForeground(true);
            this.stopSelf();
            return;
        }
        remoteConfig = FirebaseRemoteConfig.getInstance();
        chatHeadContainer = new OverlayChatHeadContainer(this);
        chatHeadManager = new DefaultChatHeadManager<>(this, chatHeadContainer);
        chatHeadManager.setViewAdapter(new ChatHeadViewAdapter<String>() {
            @Override
            public Drawable getChatHeadDrawable(String key, String url) { return loadChatHeadIcon(key,url);}
            @Override
            public View attachView(final String key, ChatHead chatHead, ViewGroup viewGroup) {

                View cachedChatHeadContentView = viewCache.get(key);

                if (cachedChatHeadContentView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    cachedChatHeadContentView = inflater.inflate(R.layout.fragment_chathead, viewGroup, false);

                    setupWebView(cachedChatHeadContentView, key);
                    viewCache.put(key, cachedChatHeadContentView);
                } else {
                    WebView webView = (WebView) cachedChatHeadContentView.findViewById(R.id.webView_chathead);
                    webView.onResume();
                    webView.getSettings().setUserAgentString(remoteConfig.getString("user_agent_fb_messages"));

                    ChatHeadWebSetup.setUp(ChatHeadService.this, webView, chatHeadManager, (SwipeRefreshLayout) cachedChatHeadContentView.findViewById(R.id.refresh_chathead));
                    deliverUploadResult();
                }
                viewGroup.addView(cachedChatHeadContentView);

                return cachedChatHeadContentView;
            }

            @Override
            public void detachView(String key, ChatHead<? extends Serializable> chatHead, ViewGroup viewGroup) {
                View cachedChatHeadContentView = viewCache.get(key);

                if (cachedChatHeadContentView != null) {
                    WebView webView = (WebView) cachedChatHeadContentView.findViewById(R.id.webView_chathead);
                    if (webView != null) {
                        webView.onPause();
                    }
                    viewGroup.removeView(cachedChatHeadContentView);
                }
            }

            @Override
            public void removeView(final String key, ChatHead<? extends Serializable> chatHead, ViewGroup viewGroup) {

                View cachedChatHeadContentView = viewCache.get(key);
                if (cachedChatHeadContentView != null) {
                    viewCache.remove(key);
                    WebView webView = (WebView) cachedChatHeadContentView.findViewById(R.id.webView_chathead);
                    if (webView != null) {
                        webView.loadUrl("about:blank");
                        webView.clearHistory();
                        webView.clearCache(true);
                        webView.removeAllViews();
                        webView.destroy();
                    }
                    viewGroup.removeView(cachedChatHeadContentView);
                }

                if (chatHeadManager.getChatHeads().isEmpty()) {
                    stopSelf();
                }
            }
        });
        // Starts in the minimized arrangement until an intent asks to open.
        chatHeadManager.setArrangement(MinimizedArrangement.class, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each head's last sent-message URL is recorded through UserPrefs2.
        if(messages != null && !messages.isEmpty()) {
            for(String url : messages.values()) {
                UserPrefs2.addSentMessage(this, url);
            }
        }

        if (Preferences.isMessagesEnabled(this) && Preferences.isMessagesOptimized(this)) {
            Preferences.markMessagesOpenedNow(this);
            Helpers.startMessagesSync(this);
        }

        // Null when onCreate returned early without overlay permission.
        if (chatHeadContainer != null) {
            chatHeadContainer.destroy();
        }
    }

    /**
     * Handles a start request, refreshing the foreground notification first. It acts only when
     * chat heads are enabled, overlay permission is granted and the intent is non-null; otherwise
     * the service stops. A "url" extra adds or opens a head, while "fromPassword" without a url
     * maximizes the heads after the lock screen.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        showForegroundNotification();

        if(Preferences.isChatHeadsEnabled(this) && Preferences.canDrawOverlays(this) && intent != null){
            if(intent.getStringExtra("url") != null) {
                final String imageUrl  = intent.getStringExtra("imageUrl");
                // showLockScreen runs only when shouldOpen was requested, because &&
                // short-circuits. If the lock is on it starts the PIN screen, and shouldOpen
                // becomes false so the heads stay minimized.
                final boolean shouldOpen = intent.getBooleanExtra("shouldOpen", false) && !showLockScreen();
                boolean onBottom = intent.getBooleanExtra("notif", false);

                // An empty extra (a cancelled pick) clears the previous value.
                if(intent.getStringExtra("mediaUri") != null){
                    // A non-empty value is parsed into a Uri; an absent extra leaves the previous
                    // mediaUri unchanged.
                    mediaUri = intent.getStringExtra("mediaUri").isEmpty() ? null : Uri.parse(intent.getStringExtra("mediaUri"));
                }
                final String targetUrl = UrlRouter.toMobileHost(intent.getStringExtra("url"));
                // For the messages home, only the default head is added; any other URL also gets
                // the messages head, if needed, before its own head.
                if(UrlRouter.isMessagesHome(targetUrl)){

                    chatHeadManager.addChatHead(defaultUrl, true, !shouldOpen, imageUrl);
                    // The all-messages action also cancels the message notification.
                    if(intent.getAction() != null && intent.getAction().equals("ALL_MESSAGES_ACTION")){
                        NotificationSyncJob.cancelMessageNotification();
                    }
                } else {
                    // The check uses viewCache, which only gains a key once attachView has
                    // inflated that head's view.
                    if(!viewCache.containsKey(defaultUrl)){
                        openMessages();
                    }
                    chatHeadManager.addChatHead(targetUrl, false, !shouldOpen, imageUrl);
                }

                // Runs 400 ms later on the main looper (onStartCommand's thread). Exceptions, for
                // example when no head matches targetUrl, are printed rather than stopping the
                // service.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            chatHeadManager.bringToFront(chatHeadManager.findChatHeadByKey(targetUrl));

                            if (shouldOpen) {
                                chatHeadManager.setArrangement(MaximizedArrangement.class, null);

                            } else {
                                chatHeadManager.setArrangement(MinimizedArrangement.class, null);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }, 400);
            } else if(intent.getBooleanExtra("fromPassword", false)){
                // Reached after a correct PIN restarts the service; the heads are maximized after
                // the same 400 ms delay.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            chatHeadManager.setArrangement(MaximizedArrangement.class, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 400);
            }
        } else {

            stopForeground(true);
            this.stopSelf();
        }

        // With START_STICKY the system may restart the service with a null intent, which takes the
        // stop branch above.
        return START_STICKY;
    }

    /**
     * Answers whichever chooser callback matches the API level, with mediaUri or with null after a
     * cancelled pick, then clears the callback so each one is answered at most once. The API 21+
     * path also clears mediaUri; the older path leaves it set.
     */
    private void deliverUploadResult(){
        if (Build.VERSION.SDK_INT >= 21) {
            if (uploadMessageArray != null) {
                if (mediaUri != null) {
                    uploadMessageArray.onReceiveValue(new Uri[]{mediaUri});
                } else {
                    uploadMessageArray.onReceiveValue(null);
                }
                uploadMessageArray = null;
                mediaUri = null;
            }
        } else {
            if (uploadMessage != null) {
                if (mediaUri != null) {
                    uploadMessage.onReceiveValue(mediaUri);
                } else {
                    uploadMessage.onReceiveValue(null);
                }
                uploadMessage = null;
            }
        }
    }
    public class LocalBinder extends Binder {
    }
}
