/*
 * Shows the user's Messenger thread lists (chats, requests and hidden chats) by loading the
 * Facebook messages page in a WebView, reading its HTML through a JavaScript bridge, parsing it
 * with Jsoup and showing the result in a RecyclerView. A tab tap or a scroll to the bottom sets
 * currentMode and asks PageScripts to act on the page. The bridge then calls one of the
 * On...Received callbacks, which rebuild the matching list and, once loading is done, send an
 * "onMessagesFetched" broadcast. The receiver registered in onResume takes that broadcast,
 * re-enables the tabs and hands the list to the adapter. The three lists are cached through
 * UserPrefs2 in onPause and read back in onCreate, so a stored list shows before the page answers.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.adapters.MessengerAdapter;
import com.gartevia.studios.swipeforfacebook.data.AppSettings;
import com.gartevia.studios.swipeforfacebook.data.PostDraft;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.debug.UrlRouter;
import com.gartevia.studios.swipeforfacebook.jsbridge.MessageListBridge;
import com.gartevia.studios.swipeforfacebook.jsbridge.MessageListListener;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebook.theme.ThemeUtils;
import com.gartevia.studios.swipeforfacebook.webview.MessengerWebViewClient;
import com.gartevia.studios.swipeforfacebook.webview.PageScripts;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jude.swipbackhelper.SwipeBackHelper;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Acts as the pull-to-refresh listener and as the MessageListListener whose three callbacks get
 * the page HTML for each list.
 */
public class MessengerActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, MessageListListener {

    public WebView webView;
    /**
     * Loaded into the WebView once in setupToolbar. The share, bookmark, copy and browser actions
     * use a separate fixed m.facebook.com address instead.
     */
    public String messagesUrl = "https://www.facebook.com/messages/new";
    public MessengerAdapter adapter;
    /**
     * Set only by the toolbar home action. onPause reads it when the activity finishes.
     */
    private boolean navigatingHome = false;
    private SwipeRefreshLayout refreshLayout2;
    private RecyclerView messagesRecycler;

    private int currentMode = 1; // 1 = chats / 2 = requests / 3 = hidden

    /**
     * Each count holds the size of the first parse of its list that finds any threads. It is set
     * only while it is still zero.
     */
    private int chatsLoadedCount = 0;
    private int requestsLoadedCount = 0;
    private int hiddenLoadedCount = 0;

    /**
     * Replaced by a new list on every parse of that mode. Code holding an older reference keeps
     * the old contents.
     */
    private ArrayList<AppSettings> chatThreads = new ArrayList<>();
    private ArrayList<AppSettings> requestThreads = new ArrayList<>();
    private ArrayList<AppSettings> hiddenThreads = new ArrayList<>();

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity. Several
     * methods call removeCallbacksAndMessages(null), which drops every pending grab and delayed
     * task at once.
     */
    private final Handler handler = new Handler();
    /**
     * True only after a scroll to the bottom of the list. While it is true, the receive callbacks
     * may schedule another grab instead of finishing.
     */
    private Boolean autoLoading = false;
    /**
     * Counts delayed re-grabs in one auto-load run. The callbacks stop retrying at five.
     */
    private int loadAttempts = 0;

    //region views
    private CardView preferencesCard;
    private TextView titleView;
    private ProgressBar progressBar;
    private ImageView chatsButton;
    private ImageView requestsButton;
    private ImageView hiddenButton;
    //endregion

    //region simpleFunctions
    private void showControls() {
        // The progress bar's visibility doubles as the busy flag. The scroll listener and the tab
        // handlers check for VISIBLE or GONE to decide whether to act.
        progressBar.setVisibility(View.GONE);
        chatsButton.setAlpha(1f); chatsButton.setClickable(true);
        requestsButton.setAlpha(1f); requestsButton.setClickable(true);
        hiddenButton.setAlpha(1f); hiddenButton.setClickable(true);
    }

    private void hideControls() {
        // Dims the three tabs to a quarter alpha and makes them unclickable while a load runs.
        // showControls undoes this when the broadcast arrives.
        progressBar.setVisibility(View.VISIBLE);
        chatsButton.setAlpha(0.25f); chatsButton.setClickable(false);
        requestsButton.setAlpha(0.25f); requestsButton.setClickable(false);
        hiddenButton.setAlpha(0.25f); hiddenButton.setClickable(false);
    }

    /**
     * Tints the chosen tab with theme color 1 on a circle tinted with color 11. The other two get
     * the selectable background and lose their tint, but their alpha is left to show/hideControls.
     */
    private void highlightTab(ImageView tab) {
        ImageView[] tabs = new ImageView[]{chatsButton, requestsButton, hiddenButton};
        for (ImageView view : tabs) {
            if (tab == view) {
                view.setAlpha(1f);
                view.setColorFilter(Color.parseColor(themeColors[1]));
                view.setBackgroundResource(R.drawable.circle_background);
                view.getBackground().setColorFilter(Color.parseColor(themeColors[11]), PorterDuff.Mode.SRC_ATOP);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setBackgroundResource(Helpers.getSelectableBackgroundRes(this));
                view.clearColorFilter();
            }
        }
    }
    //endregion

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // The theme colors and the cached thread lists are read before super.onCreate. That way
        // they are already set if the base creation path runs setupToolbar or applyTheme, which
        // read both.
        themeColors = ThemeHelper.getThemeColorNames(this);
        ThemeHelper.applyMessengerTheme(this);

        chatThreads = UserPrefs2.getMessageChats(this);
        requestThreads = UserPrefs2.getMessageRequests(this);
        hiddenThreads = UserPrefs2.getHiddenMessages(this);

        super.onCreate(savedInstanceState);

        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this).setSwipeEdgePercent(0.15f);

        ThemeUtils.registerSwipeBackListener(this);
        setToolbarTitle(getString(R.string.action_messages));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    public void applyTheme() {
        // Reads preferencesCard, titleView, refreshLayout2 and adapter, which are all assigned in
        // setupToolbar, so that method must have run first. The highlighted tab follows
        // currentMode.
        super.applyTheme();
        switch (currentMode) {
            case 1: highlightTab(chatsButton); break;
            case 2: highlightTab(requestsButton); break;
            case 3: highlightTab(hiddenButton); break;
        }
        ThemeUtils.setContentBackground(this, Color.parseColor(themeColors[8]));
        preferencesCard.setCardBackgroundColor(Color.parseColor(themeColors[7]));
        titleView.setTextColor(Color.parseColor(themeColors[6]));
        refreshLayout2.setColorSchemeColors(Color.parseColor(themeColors[1]));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();

        // Builds the whole screen: the refresh layout, the recycler with an adapter over the
        // cached chats, the tab handlers, and then the WebView that starts the first load.
        refreshLayout2 = findViewById(R.id.refresh_messages);
        refreshLayout2.setColorSchemeColors(Color.parseColor(themeColors[1]));
        refreshLayout2.setOnRefreshListener(this);

        messagesRecycler = findViewById(R.id.recycler_messages);
        final LinearLayoutManager mgr = new LinearLayoutManager(this);
        mgr.setOrientation(RecyclerView.VERTICAL);
        messagesRecycler.setLayoutManager(mgr);
        adapter = new MessengerAdapter(this, chatThreads);
        messagesRecycler.setAdapter(adapter);
        messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loading in progress - Skip scrolling
                if (progressBar.getVisibility() == View.VISIBLE) return;
                // if scrolled to the bottom - Trigger loading and update
                if (!recyclerView.canScrollVertically(1)) {
                    // Runs only when the list cannot scroll further down and no load is showing.
                    // It scrolls the page for the current mode, then schedules one grab a second
                    // later.
                    switch (currentMode) {
                        case 1: { // Scroll Chats
                            autoLoading = true;
                            loadAttempts = 0;
                            PageScripts.scrollMessengerChats(MessengerActivity.this,webView);
                            // Clearing pending tasks before posting means repeated scroll events
                            // only reschedule a single grab, instead of queuing one per event.
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(() -> PageScripts.grabChats(MessengerActivity.this, webView), 1000);
                            break;
                        }
                        case 2: { // Scroll Requests
                            autoLoading = true;
                            loadAttempts = 0;
                            PageScripts.scrollRequests(MessengerActivity.this, webView);
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(() -> PageScripts.grabRequests(MessengerActivity.this, webView), 1000);
                            break;
                        }
                        case 3: { // Scroll Hidden
                            autoLoading = true;
                            loadAttempts = 0;
                            PageScripts.scrollHiddenChats(MessengerActivity.this, webView);
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(() -> PageScripts.grabHiddenChats(MessengerActivity.this, webView), 1000);
                            break;
                        }
                    }
                }
            }
        });

        preferencesCard = findViewById(R.id.messenger_preferences);
        preferencesCard.setCardBackgroundColor(Color.parseColor(themeColors[7]));

        // Without the cards layout, the recycler's bottom padding grows by half (40 px becomes 60
        // px), and the card loses its corner radius and margins.
        if (!UserPrefs.getUseCardsLayout(this)) {
            messagesRecycler.setPadding(
                    messagesRecycler.getPaddingLeft(),
                    messagesRecycler.getPaddingTop(),
                    messagesRecycler.getPaddingRight(),
                    (int) (messagesRecycler.getPaddingBottom() * 1.5));
            preferencesCard.setRadius(0);
            if (preferencesCard.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) preferencesCard.getLayoutParams();
                params.setMargins(0,0,0,0);
                preferencesCard.requestLayout();
            }
        }

        titleView = findViewById(R.id.messenger_title);
        titleView.setTextColor(Color.parseColor(themeColors[6]));

        progressBar = findViewById(R.id.messenger_progress);
        progressBar.setVisibility(View.VISIBLE);

        chatsButton = findViewById(R.id.messenger_chats);
        chatsButton.setOnClickListener(v -> {
            // A repeat tap is ignored only when this tab is already active, its list is non-empty
            // and no load is showing. In every other case the cached list is shown at once and the
            // page is queried again.
            if (currentMode == 1 && !chatThreads.isEmpty() && progressBar.getVisibility() == View.GONE) return;
            currentMode = 1;

            hideControls();
            autoLoading = false;
            loadAttempts = 0;
            highlightTab(chatsButton);
            messagesRecycler.scrollToPosition(0);
            adapter.setMessages(chatThreads);
            titleView.setText(getResources().getString(R.string.messenger_title_chats));

            handler.removeCallbacksAndMessages(null);
            // The chats tab calls grabChats directly. The other two tabs call
            // PageScripts.selectRequests and selectHiddenChats instead.
            PageScripts.grabChats(MessengerActivity.this, webView);
        });
        requestsButton = findViewById(R.id.messenger_requests);
        requestsButton.setOnClickListener(v -> {
            if (currentMode == 2 && !requestThreads.isEmpty() && progressBar.getVisibility() == View.GONE) return;
            currentMode = 2;

            hideControls();
            autoLoading = false;
            loadAttempts = 0;
            highlightTab(requestsButton);
            messagesRecycler.scrollToPosition(0);
            adapter.setMessages(requestThreads);
            titleView.setText(getResources().getString(R.string.messenger_title_requests));

            handler.removeCallbacksAndMessages(null);
            PageScripts.selectRequests(MessengerActivity.this, webView);
        });
        hiddenButton = findViewById(R.id.messenger_hidden);
        hiddenButton.setOnClickListener(v -> {
            if (currentMode == 3 && !hiddenThreads.isEmpty() && progressBar.getVisibility() == View.GONE) return;
            currentMode = 3;

            hideControls();
            autoLoading = false;
            loadAttempts = 0;
            highlightTab(hiddenButton);
            messagesRecycler.scrollToPosition(0);
            adapter.setMessages(hiddenThreads);
            titleView.setText(getResources().getString(R.string.messenger_title_hidden));

            handler.removeCallbacksAndMessages(null);
            PageScripts.selectHiddenChats(MessengerActivity.this, webView);
        });

        // The screen starts busy on the chats tab. The controls stay disabled until the first
        // chats broadcast arrives.
        hideControls();
        highlightTab(chatsButton);

        webView = findViewById(R.id.webview_messenger);
        WebSettings webSettings = webView.getSettings();
        // The user agent string comes from the Firebase Remote Config key "user_agent_messenger".
        // It is set before the first loadUrl so that request already carries it.
        webSettings.setUserAgentString(FirebaseRemoteConfig.getInstance().getString("user_agent_messenger"));
        webSettings.setUseWideViewPort(true);
        Helpers.configureWebSettings(this,webSettings);

        final MessengerWebViewClient messengerWebViewClient = new MessengerWebViewClient(this);
        webView.setWebViewClient(messengerWebViewClient);

        // Exposed to page scripts as "MSG". The bridge gets this activity, whose On...Received
        // methods are the MessageListListener callbacks.
        webView.addJavascriptInterface(new MessageListBridge(this), "MSG");
        webView.loadUrl(messagesUrl);
    }

    /**
     * Takes the "onMessagesFetched" broadcasts sent by the receive callbacks. It always re-enables
     * the tabs and stops the refresh spinner, but swaps the adapter's list only when the
     * broadcast's mode is still the current one.
     */
    private final BroadcastReceiver messagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showControls();
            refreshLayout2.setRefreshing(false);
            // A broadcast without the extra counts as chats.
            int whichChats = intent.getIntExtra("chatMode", 1);
            switch (whichChats) {
                case 1: {
                    if (currentMode != 1) return;
                    adapter.setMessages(chatThreads);
                    break;
                }
                case 2: {
                    if (currentMode != 2) return;
                    adapter.setMessages(requestThreads);
                    break;
                }
                case 3: {
                    if (currentMode != 3) return;
                    adapter.setMessages(hiddenThreads);
                    break;
                }
            }
        }
    };

    @Override
    protected void onPause()
    {
        // Pairs with the registerReceiver call in onResume, so the receiver is registered only
        // while the activity is in the foreground.
        unregisterReceiver(messagesReceiver);
        // When finishing, the WebView is blanked, cleared and destroyed. When the messages feature
        // is enabled and optimized, the opened time is stored and a sync is started before the
        // page is reported closed.
        if (isFinishing()) {
            if (webView != null) {
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.clearCache(true);
                webView.removeAllViews();
                webView.destroy();
            }
            // The page index is reset only when the activity was left through the toolbar home action.
            if (navigatingHome) MyApplication.currentIndex = 0;
            // Mark Messages as Opened
            if (Preferences.isMessagesEnabled(this) && Preferences.isMessagesOptimized(this)) {
                Preferences.markMessagesOpenedNow(this);
                Helpers.startMessagesSync(this);
            }
            MyApplication.onPageClosed();
        } else {
            // When the activity is only pausing, the WebView is paused rather than destroyed, so
            // onResume can resume it and grab again.
            if (webView != null) webView.onPause();
        }
        // Pending grabs are cancelled and the tabs re-enabled, so no delayed task runs against a
        // paused or destroyed WebView.
        showControls();
        handler.removeCallbacksAndMessages(null);
        ArrayList<AppSettings> cachedChats = chatThreads;
        // A list longer than 15 is stored as its first 14 entries: 20 chats store 14, while
        // exactly 15 are stored whole. Each list is saved on every pause.
        if (chatThreads.size() > 15) cachedChats = new ArrayList<>(chatThreads.subList(0,14));
        UserPrefs2.setMessageChats(this, cachedChats);
        ArrayList<AppSettings> cachedRequests = requestThreads;
        if (requestThreads.size() > 15) cachedRequests = new ArrayList<>(requestThreads.subList(0,14));
        UserPrefs2.setMessageRequests(this, cachedRequests);
        ArrayList<AppSettings> cachedHidden = hiddenThreads;
        if (hiddenThreads.size() > 15) cachedHidden = new ArrayList<>(hiddenThreads.subList(0,14));
        UserPrefs2.setHiddenMessages(this, cachedHidden);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Only broadcasters that hold Helpers.FETCH_BROADCAST_PERMISSION can reach this receiver.
        registerReceiver(messagesReceiver, new IntentFilter("onMessagesFetched"), Helpers.FETCH_BROADCAST_PERMISSION, null);

        if (webView != null) {
            webView.onResume();
            // Each resume asks the page again for the list of the current mode, so the threads
            // refresh after returning to the activity.
            switch (currentMode) {
                case 1: PageScripts.grabChats(this, webView); break;
                case 2: PageScripts.grabRequests(this, webView); break;
                case 3: PageScripts.grabHiddenChats(this, webView); break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
    }

    public void closeActivity() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
    }

    @Override
    public void inflateMenu() {
        super.inflateMenu();
        // Hides the pokes and settings actions. Bookmark-add and open-browser share
        // bookmarkClickListener, and the chat action is shown.
        findViewById(R.id.action_pokes).setVisibility(View.GONE);
        findViewById(R.id.action_settings).setVisibility(View.GONE);
        findViewById(R.id.action_bookmark_add).setVisibility(View.VISIBLE);
        findViewById(R.id.action_bookmark_add).setOnClickListener(bookmarkClickListener);
        findViewById(R.id.action_open_browser).setVisibility(View.VISIBLE);
        findViewById(R.id.action_open_browser).setOnClickListener(bookmarkClickListener);

        findViewById(R.id.action_chat).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBookmarkAdd() {
        super.onBookmarkAdd();

        final ArrayList<PostDraft> current = UserPrefs2.getUserBookmarks(this);
        final PostDraft newBookmark = new PostDraft();
        newBookmark.setTitle(getResources().getString(R.string.action_messages));
        newBookmark.setBody("https://m.facebook.com/messages");
        // There is no duplicate check, so each call appends another entry with the same title and
        // URL.
        current.add(newBookmark);
        UserPrefs2.setUserBookmarks(this, current);
        // Character.toChars is needed because code point 0x1F516 lies outside the Basic
        // Multilingual Plane and becomes a surrogate pair.
        Toast.makeText(this, new String(Character.toChars(0x1F516)) + " " + newBookmark.getTitle(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onChatHead() {
        openChatHead("https://m.facebook.com/messages");
    }

    @Override
    public void onCopyPageUrl() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Page URL", "https://m.facebook.com/messages");
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReload() {
        // Always returns to the chats tab whatever the current mode, shows the cached chats, then
        // reloads the page. The new chats arrive later through OnMessageChatsReceived.
        autoLoading = false;
        loadAttempts = 0;
        hideControls();
        handler.removeCallbacksAndMessages(null);
        currentMode = 1;
        highlightTab(chatsButton);
        messagesRecycler.scrollToPosition(0);
        adapter.setMessages(chatThreads);
        titleView.setText(getResources().getString(R.string.messenger_title_chats));
        webView.reload();
    }

    @Override
    public void onRefresh() {
        onReload();
        // onReload clears pending tasks first, so this delayed spinner reset survives. It runs
        // after half a second even if the page has not answered yet.
        handler.postDelayed(() -> refreshLayout2.setRefreshing(false), 500);
    }

    @Override
    public void onShare() {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, "https://m.facebook.com/messages");
        startActivity(Intent.createChooser(share, getResources().getString(R.string.context_share)));
    }

    @Override
    public void shareOnFacebook() {
        openPopup("https://www.facebook.com/sharer.php?u=https://m.facebook.com/messages");
    }

    @Override
    public void onBackPressed() {
        // An open menu is closed first. Only a second back press leaves the activity.
        if (mainMenu != null && mainMenu.getVisibility() == View.VISIBLE) {
            hideMenu(true);
            return;
        }
        closeActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        hideMenuItems();
        updateMenuItems(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing MainActivity in the task
            // are finished, this one included. navigatingHome then makes onPause reset the page
            // index.
            Intent upIntent = new Intent(this, MainActivity.class);
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            navigatingHome = true; overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateForwardButton() {
        super.updateForwardButton();
        // Forward is enabled when an entry exists after the history index. With 3 entries, index 1
        // gives 2 < 3 and full alpha, while index 2 gives 3 < 3, which fails, so the button is
        // dimmed.
        if (bookmarkList != null && !bookmarkList.isEmpty() && (MyApplication.getHistoryIndex() + 1) < bookmarkList.size()) {
            findViewById(R.id.action_forward).setAlpha(1f);
        } else {
            findViewById(R.id.action_forward).setAlpha(.25f);
        }
    }

    @Override
    public void onForward() {
        if (bookmarkList != null && !bookmarkList.isEmpty()) {
            int nextIndex = MyApplication.getHistoryIndex() + 1;
            if (nextIndex < bookmarkList.size()) {
                // The entry's title is used as the URL to open. A null or empty title does
                // nothing.
                final String targetUrl = bookmarkList.get(nextIndex).getTitle();
                if (targetUrl != null && !targetUrl.isEmpty()) {
                    UrlRouter.handleUrlLoading(this, null, !targetUrl.startsWith("http") ? "https://m.facebook.com" + targetUrl : targetUrl);
                }
            }
        }
    }

    @Override
    public void openBrowser() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/messages"));
        // When no app can handle the view intent, the error is only logged and nothing is shown to
        // the user.
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException aex) {
            Log.e("messengerActivity", "" + aex.getMessage());
            aex.printStackTrace();
        }
    }

    @Override
    public void onToolbarClick() {
        messagesRecycler.smoothScrollToPosition(0);
    }

    private void parseThreads(String html, int whichChats) {

        // The target list is replaced before parsing, so each parse rebuilds it from the HTML
        // instead of appending. An HTML string with no thread items leaves it empty.
        switch (whichChats) {
            case 1: // Chats
                chatThreads = new ArrayList<>();
                break;
            case 2: // Requests
                requestThreads = new ArrayList<>();
                break;
            case 3: // Hidden
                hiddenThreads = new ArrayList<>();
                break;
        }

        Document document = Jsoup.parse(html);
        // Each element with data-testid "mwthreadlist-item" is one thread. The first anchor inside
        // it supplies every field below.
        Elements dataItems = document.select("[data-testid='mwthreadlist-item']");

        for (Element dataItem : dataItems) { // We Have Threads Data
            AppSettings temp = new AppSettings();
            // Every field is read in its own try block, so a missing part leaves only that field
            // unset while the others still fill.
            Element link = dataItem.select("a").first();
            try {
                String imageTag = link.select("image").first().toString();
                // The image URL is cut from the first "http" up to the next double quote of the
                // tag's HTML. Html.fromHtml then decodes entities such as &amp; in the URL.
                imageTag = imageTag.substring(imageTag.indexOf("http"));
                imageTag = imageTag.substring(0,imageTag.indexOf("\""));
                temp.setUserId(Html.fromHtml(imageTag).toString());
            } catch (Exception ignored) {}
            try {
                // nightMode holds whether the anchor contains two or more svg elements.
                temp.setNightMode(link.select("svg").size() >= 2);
            } catch (Exception ignored) {temp.setNightMode(false);}
            try {
                temp.setAccountName(link.select("div > span > span").first().text());
            } catch (Exception ignored) {}
            try { // session title & session time
                // The last child's text goes to lang, and the first child's text, minus that text
                // and the "·", goes to sessionToken. For "Hello · 2h" and "2h" that gives lang
                // "2h" and sessionToken "Hello  ", with the spaces kept.
                Element sessionHeader = link.select("span > div > span").last().parent();
                String session = sessionHeader.children().last().text();
                temp.setLang(session);
                String sessionTitle = sessionHeader.children().first().text().replace(session, "");
                sessionTitle = sessionTitle.replace("·", "");
                temp.setSessionToken(sessionTitle);
            } catch (Exception ignored) {}
            try {
                // loggedIn is true when the anchor has no span directly inside a div with role
                // "button", and it defaults to true when the lookup fails.
                temp.setLoggedIn(link.select("div[role=\"button\"] > span").isEmpty());
            } catch (Exception ignored) { temp.setLoggedIn(true); }
            try {
                // If the item has no anchor, link.attr throws here and the thread is skipped, so
                // only items with a link reach the list.
                temp.setBaseUrl(link.attr("href"));

                switch (whichChats) {
                    case 1: // Chats
                        chatThreads.add(temp);
                        break;
                    case 2: // Requests
                        requestThreads.add(temp);
                        break;
                    case 3: // Hidden
                        hiddenThreads.add(temp);
                        break;
                }
            } catch (Exception ignored) { }
        }
    }

    @Override
    public void OnMessageChatsReceived(String html) {
        // Answers for a mode the user has since left are dropped. So are null, empty or
        // marker-less HTML strings, which leave the controls as they are.
        if (currentMode != 1) return;
        if (html == null || html.isEmpty()) return;

        // The HTML is parsed only when it contains the string "MWJewelThreadListContainer".
        if (html.contains("MWJewelThreadListContainer")) { // We Have Data to Parse
            parseThreads(html,1);
            if (chatsLoadedCount == 0) chatsLoadedCount = chatThreads.size();

            // While auto-loading, a re-grab is scheduled when the parsed size equals the adapter's
            // item count minus one and fewer than five attempts have run. Otherwise loading ends
            // and the broadcast is sent.
            if (autoLoading && chatThreads.size() == (adapter.getItemCount() - 1) && loadAttempts < 5) { // Autoloading & Need More
                handler.postDelayed(() -> {
                    // Only the chats path, and only on the first retry of a run, calls
                    // clickAcceptButton before grabbing again.
                    if (loadAttempts == 0)
                        PageScripts.clickAcceptButton(webView);
                    PageScripts.grabChats(MessengerActivity.this, webView);
                    loadAttempts++;
                },1000);
            } else { // Finished auto loading - notify the receiver
                // Ending the run resets the auto-load state before broadcasting, so the next
                // scroll to the bottom starts a fresh run of up to five attempts.
                autoLoading = false;
                loadAttempts = 0;
                Intent resultIntent = new Intent("onMessagesFetched");
                resultIntent.putExtra("chatMode", 1);
                sendBroadcast(resultIntent);
            }
        }
    }

    @Override
    public void OnMessageRequestsReceived(String html) {
        // Same flow as the chats callback, but for mode 2 and the requests list.
        if (currentMode != 2) return;
        if (html == null || html.isEmpty()) return;

        if (html.contains("MWJewelThreadListContainer")) { // We Have Data to Parse
            parseThreads(html,2);
            if (requestsLoadedCount == 0) requestsLoadedCount = requestThreads.size();


            // Unlike the chats path, retries here only grab again, with no accept click.
            if (autoLoading && requestThreads.size() == (adapter.getItemCount() - 1) && loadAttempts < 5) { // Autoloading & Need More
                handler.postDelayed(() -> {
                    PageScripts.grabRequests(MessengerActivity.this, webView);
                    loadAttempts++;
                },1000);
            } else { // Finished auto loading - notify the receiver
                autoLoading = false;
                loadAttempts = 0;
                Intent resultIntent = new Intent("onMessagesFetched");
                resultIntent.putExtra("chatMode", 2);
                sendBroadcast(resultIntent);
            }
        }
    }

    @Override
    public void OnMessageHiddenReceived(String html) {
        // Same flow as the chats callback, but for mode 3 and the hidden list, again without the
        // accept click.
        if (currentMode != 3) return;
        if (html == null || html.isEmpty()) return;
        if (html.contains("MWJewelThreadListContainer")) { // We Have Data to Parse
            parseThreads(html, 3);
            if (hiddenLoadedCount == 0) hiddenLoadedCount = hiddenThreads.size();


            if (autoLoading && hiddenThreads.size() == (adapter.getItemCount() - 1) && loadAttempts < 5) { // Autoloading & Need More
                handler.postDelayed(() -> {
                    PageScripts.grabHiddenChats(MessengerActivity.this, webView);
                    loadAttempts++;
                },1000);
            } else { // Finished auto loading - notify the receiver
                autoLoading = false;
                loadAttempts = 0;
                Intent resultIntent = new Intent("onMessagesFetched");
                resultIntent.putExtra("chatMode", 3);
                sendBroadcast(resultIntent);
            }
        }
    }

}
