/*
 * Shows a full-screen photo viewer for an image URL and an optional page URL taken from the
 * launching intent, with overlays for the poster's name, timestamp, description and a comments
 * link. onCreate wraps the URLs in one AlbumItem and hands it to PhotoPagerAdapter. The pager
 * listener asks the adapter to load the page it settles on when that page is first or last, and
 * rebinds the overlays for the adapter's current item. JSON results arrive by broadcast through a
 * receiver registered in onResume and removed in onPause, and are passed to adapter.updateItem.
 * Dragging the photo vertically hides the overlays and dims the background; a long enough drag
 * slides the photo off screen and finishes the activity.
 */
package com.gartevia.studios.swipeforfacebookpro.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.c_2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.adapters.PhotoPagerAdapter;
import com.gartevia.studios.swipeforfacebookpro.models.AlbumItem;
import com.gartevia.studios.swipeforfacebookpro.preferences.SettingsPrefs;
import com.gartevia.studios.swipeforfacebookpro.utils.ActionHelper;
import com.gartevia.studios.swipeforfacebookpro.utils.ImageDownloader;
import com.gartevia.studios.swipeforfacebookpro.views.MediaLayout;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;

import java.io.FileOutputStream;
import java.lang.reflect.Type;

/**
 * Serves as the click listener for the profile, comments, description and full-description views,
 * and onClick dispatches on the view id.
 */
public class PhotoActivity extends android.support.v7.app.b_2 implements View.OnClickListener {

    private static final String TAG = PhotoActivity.class.getSimpleName();
    /**
     * Kept from onCreateOptionsMenu so the share entry can be hidden for GIF URLs.
     */
    private MenuItem shareItem;

    /**
     * Assigned in onCreate from the activity_photo layout; bindPhoto, showOverlays and
     * hideOverlays switch their visibility.
     */
    public RelativeLayout rootLayout;
    public AppBarLayout appBar;
    public TextView fullDescription;
    public FrameLayout descriptionHolder;
    public TextView descriptionView;
    public TextView timestampView;
    public TextView profileView;
    public LinearLayout profileHolder;
    public LinearLayout showCommentsButton;
    public LinearLayout commentsHolder;
    public ViewPager pager;

    /**
     * Set only when onCreate finds a non-empty imageUrl; otherwise the activity backs out at once.
     */
    PhotoPagerAdapter adapter;
    /**
     * Raw intent extras; imageUrl also decides whether the share menu item is shown.
     */
    String imageUrl;
    String pageUrl;

    /**
     * Non-null only between a registering onResume and the next onPause; the null check there
     * means a resume that started the lock screen is never followed by an unregister.
     */
    private BroadcastReceiver resultReceiver;

    public boolean enabled = true;
    /**
     * Index of the last page the pager settled on; it starts at -1 so the first settle always
     * counts as a change.
     */
    int currentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        // Marked suspended as soon as the viewer opens; onResume and onPause set it again, and
        // only the home action clears it.
        SettingsPrefs.setSuspended(this, true);

        SwipeBackHelper.onCreate(this);
        // Enables swipe-back with an edge fraction of 0.15; only onScroll does anything.
        SwipeBackHelper.getCurrentPage(this)
                .addListener(new SwipeListener() {
                    @Override
                    public void onScroll(float percent, int px) {
                        // Fades the whole layout in step with the swipe: a percent of 0.25 gives
                        // alpha 0.75.
                        rootLayout.setAlpha(1f - percent);
                    }

                    @Override
                    public void onEdgeTouch() {

                    }

                    @Override
                    public void onScrollToClose() {

                    }
                })
                .setSwipeEdgePercent(0.15f);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        g().a(true);
        g().a("");

        // Status bar colouring needs API 21; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only takes effect while this flag is set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlack));
        }

        rootLayout = (RelativeLayout) findViewById(R.id.root_main);
        appBar = (AppBarLayout) findViewById(R.id.toolbar_holder);
        commentsHolder = (LinearLayout) findViewById(R.id.comments_holder);
        showCommentsButton = (LinearLayout) findViewById(R.id.show_comments);
        showCommentsButton.setOnClickListener(this);

        profileHolder = (LinearLayout) findViewById(R.id.profile_holder);
        profileView = (TextView) findViewById(R.id.profile);
        profileView.setOnClickListener(this);
        timestampView = (TextView) findViewById(R.id.timestamp);

        descriptionView = (TextView) findViewById(R.id.description);
        descriptionView.setOnClickListener(this);
        descriptionHolder = (FrameLayout) findViewById(R.id.description_holder);
        descriptionHolder.setOnClickListener(this);
        fullDescription = (TextView) findViewById(R.id.full_description);
        fullDescription.setOnClickListener(this);

        // Either extra may be absent; imageUrl is required and pageUrl is optional.
        imageUrl = getIntent().getStringExtra("imageUrl");
        pageUrl = getIntent().getStringExtra("pageUrl");

        pager = (ViewPager) findViewById(R.id.pagerPhotos);
        pager.a(new ViewPager.h() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
                super.a(position, positionOffset, positionOffsetPixels);
                // A pixel offset of zero means the pager rests exactly on a page, and the
                // currentPage check runs the edge logic once per newly settled page.
                if(positionOffsetPixels == 0) {
                    if(currentPage != pager.getCurrentItem()) {
                        // Loading happens only at the edges. With 3 items, settling on index 0 or
                        // index 2 calls loadPage and index 1 does not; with a single item both
                        // tests hold.
                        if(pager.getCurrentItem() == 0 || (pager.getCurrentItem() + 1) == adapter.getCount()) {
                            adapter.loadPage(pager.getCurrentItem());
                        }
                        // Stored for every settled page, edge or not, so the same page is not
                        // loaded again until a different page has settled in between.
                        currentPage = pager.getCurrentItem();
                    }
                }
            }

            @Override
            public void b(int position) {
                super.b(position);
                // Rebinds the overlays for whatever the adapter reports as current; bindPhoto
                // ignores null.
                bindPhoto(adapter.getCurrentItem());
            }
        });

        // The pager starts with this single item; later changes reach the adapter through loadPage
        // and the broadcast handler in onResume.
        AlbumItem album = new AlbumItem();

        if(imageUrl != null && !imageUrl.isEmpty()) {
            album.setImageUrl(imageUrl);
            if (pageUrl != null && !pageUrl.isEmpty()) {
                album.setPageUrl(pageUrl);
            } else {
                // Hidden from the start, but bindPhoto can show it again if an item carries
                // comments text while the app bar is visible.
                commentsHolder.setVisibility(View.GONE);
            }
            adapter = new PhotoPagerAdapter(this, pager, album);
            pager.setAdapter(adapter);

            setupPhotoTouch();
        } else {
            // With a missing or empty imageUrl the viewer closes through the back path and adapter
            // stays null.
            onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Paired with the SwipeBackHelper calls in onCreate and onDestroy.
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SettingsPrefs.setSuspended(this, true);
        // Pending is cleared only when the activity is really going away, not on a pause such as
        // another activity covering it.
        if(isFinishing()) {
            SettingsPrefs.setPending(this, false);
        }

        // Clearing the field stops a second pause from unregistering the same receiver again.
        if(resultReceiver != null) {
            unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock screen opens only when all four hold: lock enabled, a PIN stored, PIN required
        // and auth required. Otherwise the viewer resumes and listens for results.
        if(SettingsPrefs.isLockEnabled(this) && SettingsPrefs.getPinCode(this) != null && SettingsPrefs.isPinRequired(this) && SettingsPrefs.isAuthRequired(this)) {
            // Versions above KITKAT get PasswordActivity, and KITKAT or lower gets
            // PasswordActivityKitKat.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                startActivity(new Intent(this, PasswordActivity.class));
            } else {
                startActivity(new Intent(this, PasswordActivityKitKat.class));
            }
        } else {

            // The suspended and pending flags are set here only when no lock screen was started.
            SettingsPrefs.setSuspended(this, true);
            SettingsPrefs.setPending(this, true);

            resultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast counts only with success set to true and a non-empty JSON string
                    // in data; anything else is ignored.
                    boolean success = intent.getBooleanExtra("success", false);
                    if(success) {
                        String json = intent.getStringExtra("data");
                        if(json != null && !json.isEmpty()) {
                            // The JSON is read as a single AlbumItem object, not as a list.
                            Type listType = new TypeToken<AlbumItem>() { }.getType();
                            AlbumItem album = new Gson().fromJson(json, listType);
                            if (album != null) {
                                adapter.updateItem(album);
                            }
                        }
                    }
                }
            };

            // Listens only for the onPhotoFetched action and is registered again on every resume
            // that passes the lock check.
            registerReceiver(resultReceiver, new IntentFilter("onPhotoFetched"));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo, menu);
        shareItem = menu.findItem(R.id.action_share);
        // Any URL containing .gif hides share, even when .gif appears only in a query string;
        // download, copy and open stay available.
        if(imageUrl != null && imageUrl.contains(".gif")) {
            shareItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Home clears both flags and goes back to MainActivity; CLEAR_TOP closes the
            // activities above an existing MainActivity instead of stacking a new one.
            SettingsPrefs.setPending(this, false);
            SettingsPrefs.setSuspended(this, false);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
            return true;
        } else if(id == R.id.action_download) {
            // Each menu action works on the adapter's current item and returns true without doing
            // anything when that item is missing, so the event still counts as handled.
            AlbumItem currentItem = adapter.getCurrentItem();
            if(currentItem == null) {
                return true;
            }
            String url = currentItem.getImageUrl();
            // Offline download taps are consumed without any message.
            if(!ActionHelper.isOnline(this)) {
                return true;
            }
            ActionHelper.downloadFile(this, url);
            return true;
        } else if(id == R.id.action_share) {
            AlbumItem currentItem = adapter.getCurrentItem();
            if(currentItem == null) {
                return true;
            }
            String url = currentItem.getImageUrl();
            if(url == null) {
                return true;
            }
            if(!ActionHelper.isOnline(this)) {
                return true;
            }

            // A site-relative full-size path is made absolute by prefixing the mobile site's https
            // origin; for example /photo/view_full_size/?fbid=1 becomes an https URL on that host.
            if(url.startsWith("/photo/view_full_size")) {
                url = "https://m.facebook.com" + url;
            }

            // Without write-storage permission, share asks for it with request code 1 and stops
            // here; the image is not fetched on this tap.
            if (!hasStoragePermission()) {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                Log.e(TAG, "No storage permission at the moment. Requesting...");
                SettingsPrefs.setPending(this, false);
                ActivityCompat.requestPermissions(this, permissions, 1);
                return true;
            }

            Toast.makeText(this, getResources().getString(R.string.context_share_loading), Toast.LENGTH_SHORT).show();

            ImageDownloader.ImageDownloadListener listener = new ImageDownloader.ImageDownloadListener() {
                @Override
                public void onProgress(int progress) {}

                @Override
                public void onSuccess(Bitmap bitmap) {
                    try {
                        // Mode 0 is private mode, so each share overwrites the same bitmap.png in
                        // app storage.
                        FileOutputStream out = openFileOutput("bitmap.png", 0);
                        Uri bitmapUri;
                        try {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            // The URI that is shared comes from inserting the bitmap into the
                            // MediaStore image collection with the title Swipe, not from
                            // bitmap.png.
                            bitmapUri = Uri.parse(MediaStore.Images.Media.insertImage(
                                    getContentResolver(),
                                    bitmap,
                                    "Swipe",
                                    null
                            ));
                        } finally {
                            // The finally block closes the stream even if compress or insertImage
                            // throws, and any exception then reaches the outer catch.
                            out.close();
                        }
                        // Recycled only after both writes; the bitmap must not be touched after
                        // this line.
                        bitmap.recycle();

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/*");
                        share.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                        startActivity(Intent.createChooser(share, getResources().getString(R.string.context_share_image)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PhotoActivity.this, getResources().getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(ImageDownloader.ImageDownloadError error) {
                    Toast.makeText(PhotoActivity.this, getResources().getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                }
            };

            // Progress updates are ignored; only success and error produce output.
            ImageDownloader downloader = new ImageDownloader(listener);
            downloader.download(url, false);
            return true;
        } else if(id == R.id.action_copy_url) {
            AlbumItem currentItem = adapter.getCurrentItem();
            if(currentItem == null) {
                return true;
            }
            String url = currentItem.getImageUrl();
            if(url == null) {
                return true;
            }
            // Copies the raw item URL without the origin prefix that share adds, under the clip
            // label Image URL.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Image URL", url);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
            return true;
        } else if(id == R.id.action_share_url) {
            AlbumItem currentItem = adapter.getCurrentItem();
            if(currentItem == null) {
                return true;
            }
            String url = currentItem.getImageUrl();
            if(url == null) {
                return true;
            }
            // Sends the URL as plain text, also without the relative-path prefix.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.context_share)));
            return true;
        } else if(id == R.id.action_open_browser) {
            AlbumItem currentItem = adapter.getCurrentItem();
            if(currentItem == null) {
                return true;
            }
            String url = currentItem.getImageUrl();
            if(url == null) {
                return true;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // If no installed app resolves the VIEW intent, the ActivityNotFoundException is
            // logged and the tap is still consumed.
            try {
                startActivity(intent);
            } catch(ActivityNotFoundException e) {
                Log.e("photoActivity", "" + e.getMessage());
                e.printStackTrace();
            }
            return true;
        }

        // Any other id, such as an unknown item, goes to the base class.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Called once from onCreate after the adapter is attached. It restores full background opacity
     * and records the photo layout's starting Y, which the snap-back returns to.
     */
    private void setupPhotoTouch() {
        rootLayout.getBackground().setAlpha(255);
        MediaLayout photoLayout = (MediaLayout) findViewById(R.id.photo_layout);
        final float initialY = photoLayout.getY();

        // Drag the photo vertically; far enough closes the activity, otherwise it snaps back
        photoLayout.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state. yDelta is the gap between the view's Y and the finger's raw Y at
            // the first move, and zero means no drag has begun; y is the finger position corrected
            // by that gap.
            float yDelta = 0;
            float y = 0;
            boolean draging = false;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Example: with the view at Y 0 and the first move at raw Y 300, yDelta is -300; a
                // later raw Y of 600 gives y = 600 - 300 = 300.
                if(yDelta != 0) {
                    y = Math.abs(motionEvent.getRawY()) - Math.abs(yDelta);
                } else {
                    y = 0;
                }

                // negationY is the distance from the start position; before the first move y is 0,
                // so it equals |initialY|.
                float negationY = Math.abs(initialY - y);

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if(yDelta == 0) {
                            yDelta = view.getY() - motionEvent.getRawY();
                        }
                        // Moves of 20 px or less are ignored, so a tap or small jitter neither
                        // moves the pager nor hides the overlays.
                        if(negationY > 20) {
                            pager.animate()
                                    .y(motionEvent.getRawY() + yDelta)
                                    .setDuration(0)
                                    .start();

                            hideOverlays();

                            if(negationY < 400) {
                                // Alpha falls linearly from 255 at 0 px: a negationY of 200 gives
                                // 255 * 0.5 = 127. Past about 322 px the result drops below 50 and
                                // is clamped to 50.
                                int alpha = (int) (255 * (Math.abs((1 - (negationY / 400)))));
                                if(alpha < 50) {
                                    alpha = 50;
                                }
                                rootLayout.getBackground().setAlpha(alpha);
                            } else {
                                rootLayout.getBackground().setAlpha(50);
                            }
                            draging = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Resetting yDelta makes the next gesture measure its own offset.
                        yDelta = 0;
                        if(draging) {
                            // A release past 250 px dismisses. When y is above 250 the target is
                            // below the bottom edge, otherwise above the top edge, each time the
                            // pager height plus 100 px beyond it, so the photo leaves the screen
                            // completely.
                            if (negationY > 250) {
                                int targetY;
                                if (y > 250) {
                                    targetY = rootLayout.getBottom() + pager.getHeight() + 100;
                                } else {
                                    targetY = rootLayout.getTop() - pager.getHeight() - 100;
                                }
                                rootLayout.getBackground().setAlpha(0);
                                pager.animate().y(targetY)
                                        .setDuration(400)
                                        .start();
                                // finish runs 200 ms into the 400 ms exit animation and uses the
                                // stay animation for both sides.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                        overridePendingTransition(R.anim.stay, R.anim.stay);
                                    }
                                }, 200);
                            } else {
                                // Shorter drags wait 100 ms, then slide back to initialY over 500
                                // ms, restore full opacity and show the overlays again for the
                                // current item.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pager.animate().y(initialY).setDuration(500).start();
                                        rootLayout.getBackground().setAlpha(255);

                                        if(adapter.getCurrentItem() != null) {
                                            showOverlays(adapter.getCurrentItem());
                                        }
                                    }
                                }, 100);

                            }
                            draging = false;
                        }
                        draging = false;
                        break;
                    default: break;
                }

                // Always consumes the event, so the layout keeps getting the rest of the gesture
                // after the first touch.
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {

        // Back first closes the full-description panel if it is open; only the next back leaves
        // the viewer.
        if(descriptionHolder.getVisibility() == View.VISIBLE) {
            descriptionHolder.setVisibility(View.GONE);
        } else {
            finish();
            SettingsPrefs.setPending(this, false);
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
        c_2.a((Context) this).f();
        System.gc();
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sets the overlay texts for an item. Empty fields hide their overlay, while filled ones
     * become visible only if the app bar is already showing, so overlays hidden by a drag stay
     * hidden until showOverlays runs.
     */
    public void bindPhoto(AlbumItem item) {
        if(item == null) {
            return;
        }

        String profileUrl = item.getProfileUrl();
        String commentsText = item.getCommentsText();
        String name = item.getProfileName();
        String timestamp = item.getTimestamp();
        String description = item.getDescription();

        boolean overlaysVisible = appBar.getVisibility() == View.VISIBLE;

        // The profile needs both a name and a URL, and the timestamp is shown only alongside the
        // profile.
        if(name != null && !name.isEmpty() && profileUrl != null && !profileUrl.isEmpty()) {
            if (overlaysVisible) {
                profileHolder.setVisibility(View.VISIBLE);
            }
            profileView.setVisibility(View.VISIBLE);
            profileView.setText(name);
            if(timestamp != null && !timestamp.isEmpty()) {
                timestampView.setVisibility(View.VISIBLE);
                timestampView.setText(timestamp);
            } else {
                timestampView.setVisibility(View.GONE);
            }
        } else {
            profileHolder.setVisibility(View.GONE);
        }

        if(description != null && !description.isEmpty()) {
            if (overlaysVisible) {
                descriptionView.setVisibility(View.VISIBLE);
            }
            descriptionView.setText(description);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // Visibility depends on commentsText, while the show-comments click opens getCommentsUrl.
        if(commentsText != null && !commentsText.isEmpty()) {
            if (overlaysVisible) {
                commentsHolder.setVisibility(View.VISIBLE);
            }
        } else {
            commentsHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the app bar in every case and each other overlay only when the item has its data,
     * using the same tests as bindPhoto. It never hides anything, and currentItem must not be
     * null.
     */
    public void showOverlays(AlbumItem currentItem) {
        appBar.setVisibility(View.VISIBLE);
        if(currentItem.getProfileName() != null && !currentItem.getProfileName().isEmpty() && currentItem.getProfileUrl() != null && !currentItem.getProfileUrl().isEmpty()) {
            profileHolder.setVisibility(View.VISIBLE);
        }
        if(currentItem.getDescription() != null && !currentItem.getDescription().isEmpty()) {
            descriptionView.setVisibility(View.VISIBLE);
        }
        if(currentItem.getCommentsText() != null && !currentItem.getCommentsText().isEmpty()) {
            commentsHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides all four overlays whatever the content; the full-description panel is left as it is.
     */
    public void hideOverlays() {
        appBar.setVisibility(View.GONE);
        profileHolder.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        commentsHolder.setVisibility(View.GONE);
    }

    /**
     * The profile and comments taps open PeekActivity only when online and when the URL is
     * non-empty. The description tap shows the full text in descriptionHolder, and tapping that
     * panel or its text closes it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile:
                if(ActionHelper.isOnline(this)) {
                    String url = adapter.getCurrentItem().getProfileUrl();
                    if(url == null || url.isEmpty()) {
                        return;
                    }
                    Intent intent = new Intent(this, PeekActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", "");
                    // The profile opens full screen with an empty title; comments instead pass the
                    // comments flag and use the peek animation.
                    intent.putExtra("fullscreen", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                    SettingsPrefs.setPending(this, false);
                }
                break;
            case R.id.show_comments:
                if(ActionHelper.isOnline(this)) {
                    String url = adapter.getCurrentItem().getCommentsUrl();
                    if(url == null || url.isEmpty()) {
                        return;
                    }
                    Intent intent = new Intent(this, PeekActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("comments", true);
                    startActivity(intent);
                    SettingsPrefs.setPending(this, false);
                    overridePendingTransition(R.anim.peek, R.anim.stay);
                }
                break;
            case R.id.description:
                String description = adapter.getCurrentItem().getDescription();
                if(description != null && !description.isEmpty()) {
                    fullDescription.setText(description);
                    descriptionHolder.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.description_holder:
            case R.id.full_description:
                descriptionHolder.setVisibility(View.GONE);
                break;
        }
    }
}
