/*
 * Shows one or more photos full screen in a pager, with an overlay of poster name, timestamp,
 * description and a comments link for the current post. onCreate builds a single UrlConverter from
 * the intent's imageUrl and pageUrl and hands it to PhotoPagerAdapter. Posts that arrive later as
 * JSON in "onPhotoFetched" broadcasts go through the receiver registered in onResume to the
 * adapter's replacePost. Each page selection rebinds the overlay from the adapter's current post
 * through bindInfo, while hideInfo and showInfo toggle the overlay around a vertical drag that
 * fades the background and can dismiss the activity. The options menu acts on the current post's
 * last url to download, share, copy or open it, and an edge swipe through SwipeBackHelper fades
 * the layout as it closes.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.adapters.PhotoPagerAdapter;
import com.gartevia.studios.swipeforfacebook.data.UrlConverter;
import com.gartevia.studios.swipeforfacebook.debug.ImageFetcher;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebook.views.CustomTimePicker.MediaViewPager;
import com.gartevia.studios.swipeforfacebook.views.MediaLayout;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;

import java.io.FileOutputStream;

public class PhotoActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String TAG = PhotoActivity.class.getSimpleName();
    public RelativeLayout rootLayout;
    public AppBarLayout toolbarHolder;
    public MediaViewPager photoPager;
    public TextView description, profile, timestamp, fullDescription;
    public LinearLayout showComments, profileHolder, commentsHolder;
    public FrameLayout descriptionHolder;
    PhotoPagerAdapter photoAdapter;
    /**
     * Both come from the launching intent; imageUrl also decides in onCreateOptionsMenu whether
     * sharing is offered, so that choice follows the first photo rather than the page shown.
     */
    String imageUrl, pageUrl;
    /**
     * Last settled pager position; starting at -1 makes the first settled scroll count as a page
     * change, so preloading can run for the opening page.
     */
    int currentPage = -1;
    public boolean enabled = true;
    /**
     * True while swipe_back_area is still GONE, as the layout starts it; the adapter shows it once
     * there is more than one photo.
     */
    public boolean swipeBackHidden = true;
    private MenuItem shareItem;
    /**
     * Assigned in onResume and cleared in onPause, so it is non-null only between an unlocked
     * resume and the next pause.
     */
    private BroadcastReceiver dataReceiver;

    private boolean hasStoragePermission() {
        return Helpers.hasStoragePermission(this);
    }

    // Dragging the photo vertically fades the background and dismisses the activity past a threshold.
    private void setupDragToDismiss() {
        // The drag below lowers this alpha, and a cancelled dismissal puts it back to 255.
        rootLayout.getBackground().setAlpha(255);
        final MediaLayout photoLayout = (MediaLayout) findViewById(R.id.photo_layout);
        // Read once when the listener is attached; a snap-back animates the pager back to this y.
        final float originalY = photoLayout.getY();
        photoLayout.setOnTouchListener(new View.OnTouchListener() {
            // Difference between the view's y and the finger's raw y, captured on the first move
            // of a gesture; 0 means no gesture is in progress.
            float dragOffset = 0;
            float toDismiss;
            boolean dragging = false;
            // Thresholds in pixels converted from dp: at density 2 the drag starts after 16px, the
            // fade reaches its floor near 300px, and a release beyond 180px dismisses.
            float dragStartThreshold = Helpers.dpToPx(PhotoActivity.this, 8);
            float alphaDistance = Helpers.dpToPx(PhotoActivity.this, 150);
            float fullDismissThreshold = Helpers.dpToPx(PhotoActivity.this, 90);

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // toDismiss is the finger's travel since the gesture began. Example: view at y 0
                // and first move at raw y 500 give dragOffset -500; a later move to 600 gives
                // toDismiss 600 - 500 = 100 and, with originalY 0, distance 100.
                if (dragOffset != 0) {
                    toDismiss = Math.abs(event.getRawY()) - Math.abs(dragOffset);
                } else {
                    toDismiss = 0;
                }
                float distance = Math.abs(originalY - toDismiss);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // ACTION_DOWN has no case, so the offset is captured on the first move;
                        // the listener returns true for every event, so the layout consumes the
                        // whole gesture.
                        if (dragOffset == 0) {
                            dragOffset = v.getY() - event.getRawY();
                        }
                        if (distance > dragStartThreshold) {
                            // The pager, not the touched layout, follows the finger through a
                            // zero-length animation, and the overlay stays hidden while the drag
                            // moves.
                            photoPager.animate().y(event.getRawY() + dragOffset).setDuration(0).start();
                            hideInfo();
                            if (distance < alphaDistance) {
                                // Alpha falls linearly with distance: at 100px of 300px it is (1 -
                                // 1/3) * 255 = 170; at 250px the formula gives 42, so it is held
                                // at 50.
                                int alpha = (int) ((1 - Math.abs((distance / alphaDistance))) * 255);
                                if (alpha < 50) {
                                    alpha = 50;
                                }
                                rootLayout.getBackground().setAlpha(alpha);
                            } else {
                                rootLayout.getBackground().setAlpha(50);
                            }
                            dragging = true;
                        }
                        break;
                    // The offset is cleared on every release or cancel, so the next gesture
                    // measures from its own first move.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        dragOffset = 0;
                        if (dragging) {
                            // The release is measured from this last event. With the 180px
                            // threshold, toDismiss 250 sends the pager below the bottom, toDismiss
                            // -200 sends it above the top (distance 200, but toDismiss is not
                            // above the threshold), and 100 snaps back.
                            if (distance > fullDismissThreshold) {
                                int nextYPosition;
                                if (toDismiss > fullDismissThreshold) {
                                    nextYPosition = rootLayout.getBottom() + photoPager.getHeight() + 100;
                                } else {
                                    nextYPosition = rootLayout.getTop() - photoPager.getHeight() - 100;
                                }
                                rootLayout.getBackground().setAlpha(0);
                                photoPager.animate().y(nextYPosition).setDuration(400).start();
                                // finish runs after 200ms, halfway through the 400ms slide, with
                                // the stay animation for both directions.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                        overridePendingTransition(R.anim.stay, R.anim.stay);
                                    }
                                }, 200);
                            } else {
                                // Snap-back restores position, opacity and overlay after a 100ms
                                // delay; the overlay returns only when the adapter has a current
                                // post.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        photoPager.animate().y(originalY).setDuration(500).start();
                                        rootLayout.getBackground().setAlpha(255);
                                        if (photoAdapter.getCurrentPost() != null) {
                                            showInfo(photoAdapter.getCurrentPost());
                                        }
                                    }
                                }, 100);
                            }
                            // A touch that never moved past the start threshold leaves dragging
                            // false, so releasing it neither dismisses nor restores anything.
                            dragging = false;
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Hides the toolbar and the profile, description and comments rows; the full description panel
     * in descriptionHolder is left as it is.
     */
    public void hideInfo() {
        toolbarHolder.setVisibility(View.GONE);
        profileHolder.setVisibility(View.GONE);
        description.setVisibility(View.GONE);
        commentsHolder.setVisibility(View.GONE);
    }

    /**
     * Shows the toolbar but brings back each row only when the post has its data, using the same
     * tests as bindInfo; rows without data stay hidden from hideInfo.
     */
    public void showInfo(UrlConverter post) {
        toolbarHolder.setVisibility(View.VISIBLE);
        if (post.getMessageUrl() != null && !post.getMessageUrl().isEmpty() && post.getLinkUrl() != null && !post.getLinkUrl().isEmpty()) {
            profileHolder.setVisibility(View.VISIBLE);
        }
        if (post.getDraftUrl() != null && !post.getDraftUrl().isEmpty()) {
            description.setVisibility(View.VISIBLE);
        }
        if (post.getRawUrl() != null && !post.getRawUrl().isEmpty()) {
            commentsHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyApplication.localeHelper.wrap(newBase));
    }

    /**
     * Fills the overlay for one post. A row is made visible only while the toolbar is visible, so
     * binding during a drag sets text without revealing rows, while rows without data are hidden
     * whatever the toolbar state.
     */
    public void bindInfo(UrlConverter post) {
        if (post == null) {
            return;
        }
        String profileUrl = post.getLinkUrl();
        String commentsUrl = post.getRawUrl();
        String profileText = post.getMessageUrl();
        String timestampText = post.getPhotoUrl();
        String descriptionText = post.getDraftUrl();

        boolean visible = toolbarHolder.getVisibility() == View.VISIBLE;
        // The profile row needs both a name from getMessageUrl and a target from getLinkUrl; the
        // timestamp from getPhotoUrl is optional within it.
        if (profileText != null && !profileText.isEmpty() && profileUrl != null && !profileUrl.isEmpty()) {
            if (visible) {
                profileHolder.setVisibility(View.VISIBLE);
            }
            profile.setVisibility(View.VISIBLE);
            profile.setText(profileText);
            if (timestampText != null && !timestampText.isEmpty()) {
                timestamp.setVisibility(View.VISIBLE);
                timestamp.setText(timestampText);
            } else {
                timestamp.setVisibility(View.GONE);
            }
        } else {
            profileHolder.setVisibility(View.GONE);
        }

        if (descriptionText != null && !descriptionText.isEmpty()) {
            if (visible) {
                description.setVisibility(View.VISIBLE);
            }
            description.setText(descriptionText);
        } else {
            description.setVisibility(View.GONE);
        }
        // Only the presence of getRawUrl decides the comments row; no text is bound to it here.
        if (commentsUrl != null && !commentsUrl.isEmpty()) {
            if (visible) {
                commentsHolder.setVisibility(View.VISIBLE);
            }
        } else {
            commentsHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the full description panel if it is open; only a press with the panel
        // closed leaves the activity with the slide-out animation.
        if (descriptionHolder.getVisibility() == View.VISIBLE) {
            descriptionHolder.setVisibility(View.GONE);
        } else {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile:
                // Without network the tap is ignored, with no message.
                if (!Helpers.isNetworkAvailable(this)) {
                    return;
                }
                // Reads the adapter's current post at tap time and opens its getLinkUrl full
                // screen in PeekActivity with an empty title.
                String profileUrl = photoAdapter.getCurrentPost().getLinkUrl();
                if (profileUrl != null && !profileUrl.isEmpty()) {
                    Intent photoPeek = new Intent(this, PeekActivity.class);
                    photoPeek.putExtra("url", profileUrl);
                    photoPeek.putExtra("title", "");
                    photoPeek.putExtra("fullscreen", true);
                    startActivity(photoPeek);
                    // Records the opened url as the navigation entry at one more than
                    // MyApplication.getPeekDepth().
                    UserPrefs2.setNavigationItem(this, MyApplication.getPeekDepth() + 1, profileUrl);
                    overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                }
                break;
            case R.id.show_comments:
                if (!Helpers.isNetworkAvailable(this)) {
                    return;
                }
                // The comments screen opens getMobileUrl with the comments flag and the peek
                // animation, though the row's visibility is decided by getRawUrl.
                String commentsUrl = photoAdapter.getCurrentPost().getMobileUrl();
                if (commentsUrl != null && !commentsUrl.isEmpty()) {
                    Intent commentsPeek = new Intent(this, PeekActivity.class);
                    commentsPeek.putExtra("url", commentsUrl);
                    commentsPeek.putExtra("comments", true);
                    startActivity(commentsPeek);
                    UserPrefs2.setNavigationItem(this, MyApplication.getPeekDepth() + 1, commentsUrl);
                    overridePendingTransition(R.anim.peek, R.anim.stay);
                }
                break;
            case R.id.description:
                // Tapping the short description opens descriptionHolder with the full text;
                // tapping the full text or its holder closes it again.
                String descriptionText = photoAdapter.getCurrentPost().getDraftUrl();
                if (descriptionText != null && !descriptionText.isEmpty()) {
                    fullDescription.setText(descriptionText);
                    descriptionHolder.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.full_description:
            case R.id.description_holder:
                descriptionHolder.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        FirebaseRemoteConfig.getInstance();

        SwipeBackHelper.onCreate(this);
        // The swipe-back page fades the root layout as it is dragged away, so at 40% swiped the
        // alpha is 0.6; the swipe starts only in an edge band 15% of the width.
        SwipeBackHelper.getCurrentPage(this).addListener(new SwipeListener() {
            @Override
            public void onEdgeTouch() {
            }

            @Override
            public void onScroll(float percent, int px) {
                rootLayout.setAlpha(1 - percent);
            }

            // On close the status bar turns transparent, replacing the black set further down in
            // onCreate.
            @Override
            public void onScrollToClose() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(ContextCompat.getColor(PhotoActivity.this, R.color.TRANSPARENT));
                }
            }
        }).setSwipeEdgePercent(0.15f);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
        }

        // bindInfo, showInfo, hideInfo and onClick all use these fields, so they are bound before
        // the pager, its listener and the adapter are set up.
        rootLayout = (RelativeLayout) findViewById(R.id.root_main);
        toolbarHolder = (AppBarLayout) findViewById(R.id.toolbar_holder);
        commentsHolder = (LinearLayout) findViewById(R.id.comments_holder);
        showComments = (LinearLayout) findViewById(R.id.show_comments);
        showComments.setOnClickListener(this);
        profileHolder = (LinearLayout) findViewById(R.id.profile_holder);
        profile = (TextView) findViewById(R.id.profile);
        profile.setOnClickListener(this);
        timestamp = (TextView) findViewById(R.id.timestamp);
        description = (TextView) findViewById(R.id.description);
        description.setOnClickListener(this);
        descriptionHolder = (FrameLayout) findViewById(R.id.description_holder);
        descriptionHolder.setOnClickListener(this);
        fullDescription = (TextView) findViewById(R.id.full_description);
        fullDescription.setOnClickListener(this);

        imageUrl = getIntent().getStringExtra("imageUrl");
        pageUrl = getIntent().getStringExtra("pageUrl");

        photoPager = (MediaViewPager) findViewById(R.id.pagerPhotos);
        // Preloading runs when a scroll settles (offset 0) on a page other than the last one
        // recorded, and only at either end. Example: with 3 pages, settling on page 2 gives 2 + 1
        // == 3, so preloadAdjacent(2) runs; settling on page 1 only updates currentPage.
        photoPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                if (positionOffsetPixels == 0) {
                    if (currentPage != photoPager.getCurrentItem()) {
                        if (photoPager.getCurrentItem() == 0 || photoPager.getCurrentItem() + 1 == photoAdapter.getCount()) {
                            photoAdapter.preloadAdjacent(photoPager.getCurrentItem());
                        }
                        currentPage = photoPager.getCurrentItem();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Every selection rebinds the overlay from the adapter's current post; bindInfo
                // returns early when that post is null.
                bindInfo(photoAdapter.getCurrentPost());
            }
        });

        // The pager starts from one post: imageUrl as its last url and pageUrl, when present, as
        // its raw url. Without pageUrl the comments row is hidden at once.
        UrlConverter post = new UrlConverter();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            post.setLastUrl(imageUrl);
            if (pageUrl != null && !pageUrl.isEmpty()) {
                post.setRawUrl(pageUrl);
            } else {
                commentsHolder.setVisibility(View.GONE);
            }
            photoAdapter = new PhotoPagerAdapter(this, photoPager, post);
            photoPager.setAdapter(photoAdapter);
            // Drag-to-dismiss is attached only once the adapter exists, since its snap-back reads
            // photoAdapter.
            setupDragToDismiss();
        } else {
            // Without an image url there is nothing to show, so the activity closes through
            // onBackPressed; descriptionHolder is already bound by this point, so the check there
            // has its view.
            onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo, menu);
        shareItem = menu.findItem(R.id.action_share);
        // Share is hidden when the starting image url contains ".gif"; this is decided once from
        // the intent, not per page.
        if (imageUrl != null && imageUrl.contains(".gif")) {
            shareItem.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
        // Glide's memory cache is cleared as the activity goes away.
        Glide.get(this).clearMemory();
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up starts MainActivity with CLEAR_TOP, so activities above an existing MainActivity are
        // removed instead of stacking another one.
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
            return true;
        } else if (id == R.id.action_download) {
            // Each action below works on the current post's getLastUrl and returns true without
            // acting when the post or url is null.
            UrlConverter post = photoAdapter.getCurrentPost();
            if (post == null) return true;
            String url = post.getLastUrl();
            if (url == null) return true;
            // Download and share also need network; copying, sharing the url and opening the
            // browser do not check it.
            if (!Helpers.isNetworkAvailable(this)) return true;
            Helpers.downloadImage(this, url);
            return true;
        } else if (id == R.id.action_share) {
            UrlConverter post = photoAdapter.getCurrentPost();
            if (post == null) return true;
            String url = post.getLastUrl();
            if (url == null) return true;
            if (!Helpers.isNetworkAvailable(this)) return true;
            // A relative full-size path is made absolute by prefixing the mobile site host before
            // fetching.
            if (url.startsWith("/photo/view_full_size")) {
                url = "https://m.facebook.com" + url;
            }
            // Without storage permission this tap only requests it with request code 1 and returns
            // without fetching.
            if (!hasStoragePermission()) {
                String[] permArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                Log.e(TAG, "No storage permission at the moment. Requesting...");
                ActivityCompat.requestPermissions(this, permArray, 1);
                return true;
            }
            Toast.makeText(this, getResources().getString(R.string.context_share_loading), Toast.LENGTH_SHORT).show();
            // The bitmap is fetched asynchronously after a loading toast; the callback writes it
            // out and opens a share chooser, and a fetch error shows the general error toast.
            new ImageFetcher(new ImageFetcher.Callback() {
                @Override
                public void onImageLoaded(Bitmap response) {
                    try {
                        // A PNG copy is written at quality 100 to the app-private file bitmap.png,
                        // replaced on each share; the stream is closed even if compress throws.
                        FileOutputStream stream = openFileOutput("bitmap.png", Context.MODE_PRIVATE);
                        try {
                            response.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        } finally {
                            stream.close();
                        }
                        // insertImage adds the bitmap to the gallery under the title "Swipe" and
                        // returns the new entry's url string, which becomes the shared stream; the
                        // bitmap is recycled only after both writes have used it.
                        String path = MediaStore.Images.Media.insertImage(getContentResolver(), response, "Swipe", null);
                        Uri uri = Uri.parse(path);
                        response.recycle();
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.context_share_image)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PhotoActivity.this, getResources().getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(ImageFetcher.FetchError error) {
                    Toast.makeText(PhotoActivity.this, getResources().getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onProgress(int num) {

                }
            }).fetch(url, false);
            return true;
        } else if (id == R.id.action_copy_url) {
            UrlConverter post = photoAdapter.getCurrentPost();
            if (post == null) return true;
            String url = post.getLastUrl();
            if (url == null) return true;
            // Puts the url on the clipboard as plain text labelled "Image URL" and confirms with a
            // toast.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Image URL", url);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
            return true;
        } else if (id == R.id.action_share_url) {
            UrlConverter post = photoAdapter.getCurrentPost();
            if (post == null) return true;
            String url = post.getLastUrl();
            if (url == null) return true;
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.context_share)));
            return true;
        } else if (id == R.id.action_open_browser) {
            UrlConverter post = photoAdapter.getCurrentPost();
            if (post == null) return true;
            String url = post.getLastUrl();
            if (url == null) return true;
            // If no app can open the url, the ActivityNotFoundException is logged and nothing else
            // happens.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Log.e("photoActivity", "" + e.getMessage());
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause records the app as opened now through Preferences, whether or not a receiver
        // was registered.
        Preferences.markAppOpenedNow(this);
        // Unregistering and nulling pairs with the registration in onResume; the null check covers
        // a resume that went to the lock screen and registered nothing.
        if (dataReceiver != null) {
            unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the security lock is active, the password screen is started
        // (PasswordActivityKitKat at API 19 and below) and no receiver is registered, so photo
        // updates are not received until a later unlocked resume.
        if (Preferences.isSecurityLockActive(this)) {
            Intent lockIntent = Build.VERSION.SDK_INT > 19 ? new Intent(this, PasswordActivity.class) : new Intent(this, PasswordActivityKitKat.class);
            startActivity(lockIntent);
        } else {
            dataReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only broadcasts marked success with non-empty data are used; the JSON is
                    // parsed with Gson into a UrlConverter and passed to the adapter's
                    // replacePost.
                    boolean success = intent.getBooleanExtra("success", false);
                    if (success) {
                        String data = intent.getStringExtra("data");
                        if (data != null && !data.isEmpty()) {
                            Gson gson = new Gson();
                            UrlConverter post = gson.fromJson(data, new TypeToken<UrlConverter>() {
                            }.getType());
                            if (post != null) {
                                photoAdapter.replacePost(post);
                            }
                        }
                    }
                }
            };
            // Not exported: only this app's broadcasts reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(dataReceiver, new IntentFilter("onPhotoFetched"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Before API 33 the receiver accepts only broadcasts from senders holding
                // Helpers.FETCH_BROADCAST_PERMISSION.
                registerReceiver(dataReceiver, new IntentFilter("onPhotoFetched"), Helpers.FETCH_BROADCAST_PERMISSION, null);
            }
        }
    }
}
