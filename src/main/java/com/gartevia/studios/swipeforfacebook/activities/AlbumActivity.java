/*
 * Shows a full-screen, swipeable pager of album images passed in through the launching Intent,
 * with overlays for the author, the timestamp, the description and a comments button. onCreate
 * decodes the album entry from a JSON extra and the URL list from a string-list extra, and it
 * leaves early if either is unusable. Otherwise it builds the pager, binds the overlays and
 * installs two dismiss gestures: an edge swipe-back through SwipeBackHelper and a vertical drag on
 * the photo layout. Overlay visibility is shared state, read and set by hideOverlays, showOverlays
 * and bindAlbumItem alike. Menu actions work on the image at the pager's current index, and clicks
 * open PeekActivity for profile and comments links.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.adapters.AlbumPagerAdapter;
import com.gartevia.studios.swipeforfacebook.data.UrlConverter;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.debug.ImageFetcher;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.views.CustomTimePicker.MediaViewPager;
import com.gartevia.studios.swipeforfacebook.views.MediaLayout;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class AlbumActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag built from the class name, used when storage permission is requested.
     */
    private static final String TAG = AlbumActivity.class.getSimpleName();

    /**
     * Album entry decoded from the "albumItem" JSON extra; its profile, description and comments
     * fields drive the overlays and the click targets.
     */
    UrlConverter albumItem;

    /**
     * Its current index picks the URL that every menu action works on.
     */
    MediaViewPager photoPager;

    AlbumPagerAdapter albumAdapter;

    public AppBarLayout toolbarHolder;
    RelativeLayout rootLayout;

    public LinearLayout commentsHolder;
    public LinearLayout showCommentsButton;

    public LinearLayout profileHolder;
    public TextView profileView;
    public TextView timestampView;

    public TextView descriptionView;

    public FrameLayout descriptionHolder;

    public TextView fullDescriptionView;

    /**
     * Stays null when the "albumImageUrls" extra is absent, which is why every menu action checks
     * it first.
     */
    ArrayList<String> albumImageUrls = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        SwipeBackHelper.onCreate(this);
        // Fades the whole root as the edge swipe-back progresses, e.g. at percent 0.3 the alpha is
        // 0.7; the edge region that starts a swipe is limited to 0.15 of the screen.
        SwipeBackHelper.getCurrentPage(this)
                .addListener(new SwipeListener() {
                    @Override
                    public void onScroll(float percent, int px) {
                        rootLayout.setAlpha(1f - percent);
                    }

                    @Override
                    public void onEdgeTouch() {

                    }

                    @Override
                    public void onScrollToClose() {
                        // Once the swipe commits to closing, the status bar is made transparent on
                        // API 21+, replacing the black colour set below.
                        if (Build.VERSION.SDK_INT >= 21) {
                            Window window = getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.setStatusBarColor(ContextCompat.getColor(AlbumActivity.this, R.color.TRANSPARENT));
                        }
                    }
                })
                .setSwipeEdgePercent(0.15f);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // Black status and navigation bars frame the image; the flag is needed for the bar colours
        // to take effect.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
        }

        rootLayout = (RelativeLayout)findViewById(R.id.root_main);

        toolbarHolder = (AppBarLayout)findViewById(R.id.toolbar_holder);

        commentsHolder = (LinearLayout) findViewById(R.id.comments_holder);

        showCommentsButton = (LinearLayout)findViewById(R.id.show_comments);
        showCommentsButton.setOnClickListener(this);

        profileHolder = (LinearLayout)findViewById(R.id.profile_holder);

        profileView = (TextView) findViewById(R.id.profile);
        profileView.setOnClickListener(this);

        timestampView = (TextView) findViewById(R.id.timestamp);

        descriptionView = (TextView)findViewById(R.id.description);
        descriptionView.setOnClickListener(this);

        descriptionHolder = (FrameLayout) findViewById(R.id.description_holder);
        descriptionHolder.setOnClickListener(this);

        fullDescriptionView = (TextView)findViewById(R.id.full_description);
        fullDescriptionView.setOnClickListener(this);

        findViewById(R.id.swipe_back_area).setVisibility(View.VISIBLE);

        // Null when the extra is missing; this is checked only after the album entry has been
        // decoded.
        albumImageUrls = getIntent().getStringArrayListExtra("albumImageUrls");

        String albumItemString = getIntent().getStringExtra("albumItem");

        // Without an album entry there is nothing to show, so the activity backs out;
        // onBackPressed reads descriptionHolder, so this check must stay after that view is looked
        // up.
        if (albumItemString != null && !albumItemString.isEmpty()) {
            albumItem = new Gson().fromJson(albumItemString, new TypeToken<UrlConverter>() {}.getType());
        } else {
            onBackPressed();
            return;
        }

        photoPager = (MediaViewPager) findViewById(R.id.pagerPhotos);

        // With no album URL the comments button is hidden; setup goes on.
        if (albumItem.getRawUrl() == null || albumItem.getRawUrl().isEmpty()) {
            commentsHolder.setVisibility(View.GONE);
        }

        if (albumImageUrls == null || albumImageUrls.isEmpty()) {
            onBackPressed();
            return;
        }

        // The adapter is built from the same list that the menu actions index into, so pager
        // position n maps to albumImageUrls.get(n).
        albumAdapter = new AlbumPagerAdapter(this, getSupportFragmentManager(), albumImageUrls);
        photoPager.setAdapter(albumAdapter);

        // Opens on the tapped image: for the list [a, b, c] and an image URL of b, the pager
        // starts at page 1; an unknown URL leaves it at page 0.
        if (albumItem.getLastUrl() != null && !albumItem.getLastUrl().isEmpty() && albumImageUrls.contains(albumItem.getLastUrl())) {
            photoPager.setCurrentItem(albumImageUrls.indexOf(albumItem.getLastUrl()));
        }


        bindAlbumItem(albumItem);
        setupDragToDismiss();
    }

    /**
     * Share needs this permission before it inserts the image into MediaStore.
     */
    private boolean hasStoragePermission() {
        return Helpers.hasStoragePermission(this);
    }

    /**
     * Lets the user drag the pager up or down to close it: the background alpha follows the drag
     * distance, and on release the pager is either flung off screen before finishing or sprung
     * back.
     */
    private void setupDragToDismiss() {
        // Start with a fully opaque background
        rootLayout.getBackground().setAlpha(255);

        RelativeLayout photoLayout = (MediaLayout)findViewById(R.id.photo_layout);

        // Rest position captured once at setup; drag distance is measured from it and the pager
        // snaps back to it.
        final float fixedY = photoLayout.getY();

        photoLayout.setOnTouchListener(new View.OnTouchListener() {
            // Gesture state kept across events; a startY of 0 means no move has been seen yet in
            // the current gesture.
            boolean dragging = false;
            float startY = 0;
            // Moves under 8dp are ignored, so taps and small jitters do not hide the overlays.
            float minDrag = Helpers.dpToPx(AlbumActivity.this, 8);

            // Setup values for the fade start and full dismiss distances
            float fadeDistance = Helpers.dpToPx(AlbumActivity.this, 150);
            // Releasing past this distance dismisses the screen; releasing short of it returns the
            // pager.
            float dismissDistance = Helpers.dpToPx(AlbumActivity.this, 90);

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // pagerY is the finger's vertical travel since the first move, and dY is its
                // distance from fixedY; before any move, startY is 0 and pagerY stays 0.
                float pagerY = 0;

                if (startY != 0) {
                    pagerY = Math.abs(event.getRawY()) - Math.abs(startY);
                }

                float dY = Math.abs(fixedY - pagerY );

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (startY == 0) {
                            // The first move records the offset between the view and the finger,
                            // so later positions (rawY + startY) keep the pager under the finger
                            // without a jump.
                            startY = view.getY() - event.getRawY();
                        }

                        if (dY > minDrag) {
                            // Move the view
                            photoPager
                                    .animate()
                                    .y(event.getRawY() + startY)
                                    .setDuration(0)
                                    .start();

                            hideOverlays();

                            dragging = true;
                            // Alpha falls linearly from 255 and is floored at 50: a dY of 75dp
                            // gives (1 - 0.5) * 255 = 127, while 130dp gives 34, which is raised
                            // to 50.
                            if (dY < fadeDistance) {
                                // Fade the background as we move away from the fixed Y value
                                int alpha = (int)((1 - Math.abs(dY/ fadeDistance))*255);
                                alpha = (alpha < 50) ? 50 : alpha;
                                rootLayout.getBackground().setAlpha(alpha);
                            } else {
                                rootLayout.getBackground().setAlpha(50);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_OUTSIDE:

                        break;

                    case MotionEvent.ACTION_UP:
                        // reset starting Y
                        startY = 0;

                        // startY is cleared so the next gesture captures its own offset; pagerY
                        // and dY were already computed from this release event.
                        if (dragging) {
                            if (dY > dismissDistance) {
                                // Positive travel past dismissDistance means a downward drag, so
                                // the pager leaves through the bottom; otherwise it leaves through
                                // the top, its own height plus 100px beyond the root's edge.
                                boolean toBottom = (pagerY > dismissDistance);

                                int toY = 0;

                                // Dragging down
                                if (toBottom) {
                                    toY = (rootLayout.getBottom() + photoPager.getHeight() + 100);
                                } else {
                                    toY = (rootLayout.getTop() - photoPager.getHeight() - 100);
                                }

                                // The background goes fully transparent at once; finish runs after
                                // 200ms while the 400ms fling is still playing, and the stay
                                // animation adds no further transition.
                                rootLayout.getBackground().setAlpha(0);

                                photoPager
                                        .animate()
                                        .y(toY)
                                        .setDuration(400)
                                        .start();

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        finish();
                                        overridePendingTransition(R.anim.stay, R.anim.stay);
                                    }
                                }, 200);
                            } else {
                                // Animate back to original position
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        // After a 100ms delay the pager eases back to fixedY over
                                        // 500ms, the background returns to opaque and the overlays
                                        // come back.
                                        photoPager
                                                .animate()
                                                .y(fixedY)
                                                .setDuration(500)
                                                .start();

                                        rootLayout.getBackground().setAlpha(255);

                                        showOverlays();
                                    }
                                }, 100);
                            }
                            // Cleared only on release; a release with no drag past the threshold
                            // changes nothing.
                            dragging = false;
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        startY = 0;
                        if (dragging) {
                            photoPager.animate().y(fixedY).setDuration(500).start();
                            rootLayout.getBackground().setAlpha(255);
                            showOverlays();
                            dragging = false;
                        }
                        break;

                    default:
                        // Every event, handled or not, returns true, so the photo layout consumes
                        // all the touches it receives.
                        return true;
                }

                return true;
            }

        });

    }

    /**
     * Hides the top and bottom bars. Called when dragging starts
     */
    public void hideOverlays() {
        // Hides everything unconditionally; showOverlays brings back each part only if its data
        // exists.
        toolbarHolder.setVisibility(View.GONE);
        profileHolder.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);

        commentsHolder.setVisibility(View.GONE);
    }

    /**
     * Fills the overlays from an album entry, showing each part only when its data is present and
     * toolbarHolder is currently visible, so a rebind during a drag does not bring the overlays
     * back; a null entry leaves the views untouched.
     */
    public void bindAlbumItem (UrlConverter albumItem) {
        if (albumItem == null) {
            return;
        }

        String profileLink = albumItem.getLinkUrl();
        String profileString = albumItem.getMessageUrl();
        String timestampString = albumItem.getPhotoUrl();
        String descriptionString = albumItem.getDraftUrl();

        boolean visible = (toolbarHolder.getVisibility() == View.VISIBLE);


        // Setup author profile name and optional timestamp
        if (profileString == null || profileString.isEmpty() || profileLink == null || profileLink.isEmpty()) {
            // The profile row needs both a name and a link, because tapping the name opens that
            // link.
            profileHolder.setVisibility(View.GONE);
        } else {
            if (visible) {
                profileHolder.setVisibility(View.VISIBLE);
            }

            profileView.setVisibility(View.VISIBLE);
            profileView.setText(profileString);

            // The timestamp is set only inside the profile branch, so it is never touched when the
            // profile row is hidden.
            if (timestampString == null || timestampString.isEmpty()) {
                timestampView.setVisibility(View.GONE);
            } else {
                timestampView.setVisibility(View.VISIBLE);
                timestampView.setText(timestampString);
            }
        }


        // Setup description
        if (descriptionString == null || descriptionString.isEmpty()) {
            descriptionView.setVisibility(View.GONE);
        } else {
            if (visible) {
                descriptionView.setVisibility(View.VISIBLE);
            }

            // The text is set even while the view is hidden, so it is ready when showOverlays
            // reveals it.
            descriptionView.setText(descriptionString);
        }

        // Setup comments visibility
        if (visible && albumItem.getRawUrl() != null && !albumItem.getRawUrl().isEmpty()) {
            commentsHolder.setVisibility(View.VISIBLE);
        } else {
            commentsHolder.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the top and bottom bars again. Called when a drag is cancelled
     */
    public void showOverlays() {
        // Applies the same presence checks as bindAlbumItem but ignores the toolbar state, since
        // the toolbar is shown first; comments are shown only when the album has a URL.
        toolbarHolder.setVisibility(View.VISIBLE);

        if (albumItem.getMessageUrl() != null && !albumItem.getMessageUrl().isEmpty() && albumItem.getLinkUrl() != null && !albumItem.getLinkUrl().isEmpty()) {
            profileHolder.setVisibility(View.VISIBLE);
        }

        if (albumItem.getDraftUrl() != null && !albumItem.getDraftUrl().isEmpty()) {
            descriptionView.setVisibility(View.VISIBLE);
        }

        if (albumItem.getRawUrl() != null && !albumItem.getRawUrl().isEmpty()) {
            commentsHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the full-description overlay; the next one finishes
        // with a slide out to the right.
        if (descriptionHolder.getVisibility() == View.VISIBLE) {
            descriptionHolder.setVisibility(View.GONE);
        } else {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            // Tapping the short description opens the full-text overlay; tapping the overlay or
            // its text closes it again.
            case R.id.description:
                String descriptionUrl = albumItem.getDraftUrl();

                if (descriptionUrl == null || descriptionUrl.isEmpty()) {
                    break;
                }

                fullDescriptionView.setText(descriptionUrl);

                descriptionHolder.setVisibility(View.VISIBLE);
                break;

            case R.id.description_holder:
            case R.id.full_description:
                descriptionHolder.setVisibility(View.GONE);
                break;

            case R.id.profile:
                // Profile and comments taps do nothing when offline, with no message to the user.
                if (!Helpers.isNetworkAvailable(this)) {
                    return;
                }

                String link = albumItem.getLinkUrl();
                if (link == null || link.isEmpty()) {
                    break;
                }

                // The profile link opens fullscreen in PeekActivity with a blank title, and the
                // link is recorded as the navigation item one above MyApplication's current index.
                Intent i = new Intent(this, PeekActivity.class);
                i.putExtra("url", link);
                i.putExtra("title", "");
                i.putExtra("fullscreen", true);
                startActivity(i);
                UserPrefs2.setNavigationItem(this, (MyApplication.getNavigationIndex()+1), link);
                overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                break;

            case R.id.show_comments:
                if (!Helpers.isNetworkAvailable(this)) {
                    return;
                }

                if (albumItem.getMobileUrl() == null || albumItem.getMobileUrl().isEmpty()) {
                    break;
                }

                // Comments open in PeekActivity in comments mode, with the peek enter animation,
                // and are recorded in the same way.
                Intent newIntent = new Intent(this, PeekActivity.class);
                newIntent.putExtra("url", albumItem.getMobileUrl());
                newIntent.putExtra("comments", true);
                startActivity(newIntent);
                UserPrefs2.setNavigationItem(this, (MyApplication.getNavigationIndex()+1), albumItem.getMobileUrl());
                overridePendingTransition(R.anim.peek, R.anim.stay);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up returns to MainActivity; CLEAR_TOP drops any activities above an existing
            // instance of it.
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
            return true;
        }

        if (id == R.id.action_download) {
            // After a network check, the URL on the current page goes to Helpers.downloadImage.
            if (albumImageUrls != null && !albumImageUrls.isEmpty() && photoPager != null) {
                if (!Helpers.isNetworkAvailable(this)) {
                    return true;
                }

                Helpers.downloadImage(this, albumImageUrls.get(photoPager.getCurrentItem()));
            }
            return true;
        }

        if (id == R.id.action_share) {
            if (albumImageUrls != null && !albumImageUrls.isEmpty() && photoPager != null) {
                if (!Helpers.isNetworkAvailable(this)) {
                    return true;
                }

                // Without storage permission, this tap only requests it (request code 1) and
                // returns without fetching.
                if (!hasStoragePermission()) {
                    String[] storagePermissions = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    };

                    Log.e(TAG, "No storage permission at the moment. Requesting...");
                    ActivityCompat.requestPermissions(this, storagePermissions, 1);

                    return true;
                }

                Toast.makeText(this, getResources().getString(R.string.context_share_loading), Toast.LENGTH_SHORT).show();

                // ImageFetcher loads the current image as a Bitmap and calls back with it or with
                // an error; progress is ignored.
                ImageFetcher imageFetcher = new ImageFetcher(new ImageFetcher.Callback() {
                    @Override
                    public void onProgress(int percents) {

                    }

                    @Override
                    public void onImageLoaded(Bitmap decodedImage) {

                        FileOutputStream out = null;
                        Uri imageUri;

                        try {
                            // The bitmap is written as a PNG to the private file "bitmap.png" and
                            // inserted into MediaStore, and the URI MediaStore returns is the one
                            // shared; recycling must come after both steps because each reads the
                            // pixels, and any failure shows the general error toast.
                            out = openFileOutput("bitmap.png", Context.MODE_PRIVATE);
                            decodedImage.compress(Bitmap.CompressFormat.PNG, 100, out);

                            imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), decodedImage, "Swipe", null));

                            if (!decodedImage.isRecycled()){
                                decodedImage.recycle();
                            }

                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                            shareIntent.setType("image/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

                            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.context_share_image)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(AlbumActivity.this, getResources().getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }

                    }

                    @Override
                    public void onError(ImageFetcher.FetchError error) {
                        Toast.makeText(AlbumActivity.this, getResources().getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                    }
                });

                imageFetcher.fetch(albumImageUrls.get(photoPager.getCurrentItem()), false);
            }
            return true;
        }

        if (id == R.id.action_copy_url) {
            // Copies the current image URL to the clipboard as plain text labelled "Image URL".
            if (albumImageUrls != null && !albumImageUrls.isEmpty() && photoPager != null) {
                // Gets a handle to the clipboard service.
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                // Creates a new text clip to put on the clipboard
                android.content.ClipData clip = android.content.ClipData.newPlainText("Image URL", albumImageUrls.get(photoPager.getCurrentItem()));

                // Set the clipboard's primary clip.
                clipboard.setPrimaryClip(clip);

                Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        if (id == R.id.action_share_url) {
            // Shares the current image URL as plain text through a chooser, with no network check.
            if (albumImageUrls != null && !albumImageUrls.isEmpty() && photoPager != null) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, albumImageUrls.get(photoPager.getCurrentItem()));

                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.context_share)));
            }
            return true;
        }

        if (id == R.id.action_open_browser) {
            if (albumImageUrls != null && !albumImageUrls.isEmpty()) {
                if (photoPager != null) {
                    // Opens the current URL with ACTION_VIEW; if no app can handle it, the
                    // ActivityNotFoundException is logged and nothing else happens.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(albumImageUrls.get(photoPager.getCurrentItem())));

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("photoActivity", "" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // SwipeBackHelper is hooked into onCreate, onPostCreate and onDestroy in turn, each after
        // the matching super call.
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
        Glide.get(this).clearMemory();
        // Requests a garbage collection after the helper state is released.
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, recording the moment through Preferences.markAppOpenedNow.
        Preferences.markAppOpenedNow(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On every resume, an active security lock starts a password screen on top:
        // PasswordActivity above API 19, PasswordActivityKitKat at 19 and below.
        if (Preferences.isSecurityLockActive(this)) {
            Intent secureIntent;

            if (Build.VERSION.SDK_INT > 19) {
                secureIntent = new Intent(this, PasswordActivity.class);
            } else {
                secureIntent = new Intent(this, PasswordActivityKitKat.class);
            }

            startActivity(secureIntent);
        }
    }

}
