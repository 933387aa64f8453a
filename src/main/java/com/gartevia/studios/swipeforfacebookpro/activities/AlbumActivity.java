/*
 * Shows an album's images full-screen in a ViewPager over a dark background, with a title bar,
 * profile name, timestamp, description and a comments button layered on top. onCreate reads the
 * image URL list and a JSON-encoded album item from the launching Intent, and leaves when either
 * is missing. It then builds the pager and opens it on the album's first image when that URL is in
 * the list. A vertical drag on the media layout moves the pager, hides the overlays and dims the
 * background, then either slides the pager off screen and finishes or springs it back. Menu
 * actions all work on the URL of the page currently shown, and lock preferences are updated on
 * resume, pause and every outgoing navigation.
 */
package com.gartevia.studios.swipeforfacebookpro.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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
import android.support.v7.app.AppCompatActivity;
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

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.adapters.AlbumPagerAdapter;
import com.gartevia.studios.swipeforfacebookpro.models.AlbumItem;
import com.gartevia.studios.swipeforfacebookpro.prefs.SettingsPrefs;
import com.gartevia.studios.swipeforfacebookpro.utils.ActionHelper;
import com.gartevia.studios.swipeforfacebookpro.utils.ImageDownloader;
import com.gartevia.studios.swipeforfacebookpro.views.MediaLayout;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
* The album Activity displays the images of an album in a swipeable pager.
*/

public class AlbumActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Tag for the log line written when storage permission is missing.
     */
    private static final String TAG = AlbumActivity.class.getSimpleName();

    // The dark background around media.
    RelativeLayout rootLayout;

    // Top bar with title
    public AppBarLayout appBarLayout;

    // Bottom view with comment button
    public LinearLayout commentsHolder;

    // Comment Button
    public LinearLayout showCommentsButton;

    /**
     * Holds the profile name and timestamp; it is made visible only when both the profile name and
     * the profile URL are non-empty.
     */
    public LinearLayout profileHolder;
    // Name of the profile of the album
    public TextView profileView;
    // Timestamp
    public TextView timestampView;


    // Description
    public TextView descriptionView;
    /**
     * Overlay with the full description; while it is visible, back closes it instead of leaving
     * the activity.
     */
    public FrameLayout descriptionHolder;
    public TextView fullDescriptionView;


    /**
     * The pager's adapter is built from this same list, so pager.getCurrentItem() is always used
     * as an index into it by the menu actions.
     */
    ArrayList<String> albumImageUrls = null;
    /**
     * Decoded from the "albumItem" JSON extra; it stays null only when onCreate leaves early
     * through onBackPressed.
     */
    AlbumItem albumItem;
    ViewPager pager;
    AlbumPagerAdapter photoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        SettingsPrefs.setInnerActivityOpen(this, true);

        SwipeBackHelper.onCreate(this);
        // The swipe-back listener only reacts to scrolling: at percent 0.4 the root layout's alpha
        // becomes 0.6, so the screen fades as it is dragged away.
        SwipeBackHelper.getCurrentPage(this)
                .addListener(new SwipeListener() {
                    @Override
                    public void onScrollToClose() {

                    }

                    @Override
                    public void onEdgeTouch() {

                    }

                    @Override
                    public void onScroll(float percent, int px) {
                        rootLayout.setAlpha(1 - percent);

                    }
                }).setSwipeEdgePercent(0.15f);

        setSupportActionBar(((Toolbar) findViewById(R.id.toolbar)));
        g().a(true);
        g().a("");

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to have an effect,
        // and both exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.c(this, R.color.colorBlack));
        }

        // Setup views
        rootLayout = ((RelativeLayout) findViewById(R.id.root_main));
        appBarLayout = ((AppBarLayout) findViewById(R.id.toolbar_holder));
        commentsHolder = ((LinearLayout) findViewById(R.id.comments_holder));
        showCommentsButton = ((LinearLayout) findViewById(R.id.show_comments));
        showCommentsButton.setOnClickListener(this);

        profileHolder = ((LinearLayout) findViewById(R.id.profile_holder));
        profileView = ((TextView) findViewById(R.id.profile));
        profileView.setOnClickListener(this);
        timestampView = ((TextView) findViewById(R.id.timestamp));

        descriptionView = ((TextView) findViewById(R.id.description));
        descriptionView.setOnClickListener(this);
        descriptionHolder = (FrameLayout) findViewById(R.id.description_holder);
        descriptionHolder.setOnClickListener(this);
        fullDescriptionView = ((TextView) findViewById(R.id.full_description));
        fullDescriptionView.setOnClickListener(this);


        // The swipe-back area is shown here.
        findViewById(R.id.swipe_back_area).setVisibility(View.VISIBLE);


        // Reads both extras before any view depends on them.
        albumImageUrls = getIntent().getStringArrayListExtra("albumImageUrls");
        String albumItemString = getIntent().getStringExtra("albumItem");
        // A missing or empty album JSON leaves through onBackPressed and returns.
        // descriptionHolder is already found above, which matters because onBackPressed reads its
        // visibility.
        if (albumItemString != null && !albumItemString.isEmpty()) {
            albumItem = new Gson().fromJson(albumItemString, new TypeToken<AlbumItem>() {}.b());
        } else {
            onBackPressed();
            return;
        }
        pager = ((ViewPager) findViewById(R.id.pagerPhotos));
        // With no comments info, the comments bar is hidden here.
        if (albumItem.getCommentsInfo() == null || albumItem.getCommentsInfo().isEmpty()) {
            commentsHolder.setVisibility(View.GONE);
        }

        // With no image URLs there is nothing to page through, so the activity leaves.
        if (albumImageUrls == null || albumImageUrls.isEmpty()) {
            onBackPressed();
            return;
        }

        photoAdapter = new AlbumPagerAdapter(this, f(), albumImageUrls);
        pager.setAdapter(photoAdapter);

        // Example: for URLs [u0, u1, u2] and first image u1, the pager opens on page 1. If the URL
        // is null, empty or not in the list, the pager stays on page 0.
        if (albumItem.getFirstImageUrl() != null && !albumItem.getFirstImageUrl().isEmpty() && albumImageUrls.contains(albumItem.getFirstImageUrl())) {
            pager.setCurrentItem(albumImageUrls.indexOf(albumItem.getFirstImageUrl()));
        }

        // showAlbumInfo reads the app bar's visibility, so the overlays it fills follow whatever
        // is currently shown.
        showAlbumInfo(albumItem);
        setupSwipeDismiss();
    }

    /**
     * Fills the overlay texts from the album item. It makes a view visible only when the app bar
     * is visible, so overlays hidden by a drag stay hidden. The profile row needs both a name and
     * a URL, and the timestamp is shown only inside it.
     */
    public void showAlbumInfo(AlbumItem albumItem) {
        if (albumItem == null) {
            return;
        }
        String profileUrl = albumItem.getProfileUrl();
        String profileName = albumItem.getProfileName();
        String timestamp = albumItem.getTimestamp();
        String description = albumItem.getDescription();

        // The app bar's visibility is the single flag for whether overlays are currently shown.
        boolean showOverlays = appBarLayout.getVisibility() == View.VISIBLE;

        if (profileName != null && !profileName.isEmpty() && profileUrl != null && !profileUrl.isEmpty()) {
            if (showOverlays)
                profileHolder.setVisibility(View.VISIBLE);
            profileView.setVisibility(View.VISIBLE);
            profileView.setText(profileName);

            if (timestamp != null && !timestamp.isEmpty()) {
                timestampView.setVisibility(View.VISIBLE);
                timestampView.setText(timestamp);
            } else {
                timestampView.setVisibility(View.GONE);
            }
        } else {
            // Without a profile name or URL, the whole profile row is hidden, timestamp included.
            profileHolder.setVisibility(View.GONE);
        }

        if (description != null && !description.isEmpty()) {
            if (showOverlays) {
                descriptionView.setVisibility(View.VISIBLE);
            }
            descriptionView.setText(description);
        } else {
            descriptionView.setVisibility(View.GONE);
        }


        // The comments bar follows the overlay flag only, whatever comments info the item has.
        if (showOverlays) {
            commentsHolder.setVisibility(View.VISIBLE);
        } else {
            commentsHolder.setVisibility(View.GONE);
        }

    }

    /**
     * Restores the overlays after an aborted drag. It uses the same conditions as showAlbumInfo,
     * but leaves the texts unchanged.
     */
    public void showOverlays() {
        appBarLayout.setVisibility(View.VISIBLE);
        if (albumItem.getProfileName() != null && !albumItem.getProfileName().isEmpty() && albumItem.getProfileUrl() != null && !albumItem.getProfileUrl().isEmpty()) {
            profileHolder.setVisibility(View.VISIBLE);
        }
        if (albumItem.getDescription() != null && !albumItem.getDescription().isEmpty()) {
            descriptionView.setVisibility(View.VISIBLE);
        }
        commentsHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every overlay at once; it is called on each drag move past the 20-pixel threshold.
     */
    public void hideOverlays() {
        appBarLayout.setVisibility(View.GONE);
        profileHolder.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        commentsHolder.setVisibility(View.GONE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // SwipeBackHelper is driven from onCreate, onPostCreate and onDestroy in this activity.
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SettingsPrefs.setInnerActivityOpen(this, true);
        // When the activity is finishing, lock-on-resume is cleared.
        if (isFinishing()) {
            SettingsPrefs.setLockOnResume(this, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock screen starts only when the lock is enabled, a code exists, the lock is armed
        // and it is due. SDK levels above 19 use PasswordActivity, and older ones use
        // PasswordActivityKitKat. Otherwise the inner-activity and lock-on-resume flags are set.
        if (SettingsPrefs.isLockEnabled(this) && SettingsPrefs.getLockCode(this) != null && SettingsPrefs.isLockArmed(this) && SettingsPrefs.isLockDue(this)) {
            if (Build.VERSION.SDK_INT > 19)
                startActivity(new Intent(this, PasswordActivity.class));
            else
                startActivity(new Intent(this, PasswordActivityKitKat.class));
        } else {
            SettingsPrefs.setInnerActivityOpen(this, true);
            SettingsPrefs.setLockOnResume(this, true);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Clears both lock flags before navigating. FLAG_ACTIVITY_CLEAR_TOP removes the
            // activities above an existing MainActivity instead of stacking a new one on top.
            SettingsPrefs.setLockOnResume(this, false);
            SettingsPrefs.setInnerActivityOpen(this, false);
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
            return true;
        } else if (id == R.id.action_download) {
            // Each URL-based action needs a non-empty list and a pager, because it reads
            // albumImageUrls.get(pager.getCurrentItem()).
            if (albumImageUrls == null || albumImageUrls.isEmpty() || pager == null) {
                return true;
            }
            // Without a connection the action ends silently and still reports the item as handled.
            if (!ActionHelper.hasConnection(this)) {
                return true;
            }
            ActionHelper.downloadImage(this, albumImageUrls.get(pager.getCurrentItem()));
            return true;

        } else if (id == R.id.action_share) {
            if (albumImageUrls == null || albumImageUrls.isEmpty() || pager == null) {
                return true;
            }
            if (!ActionHelper.hasConnection(this)) {
                return true;
            }
            // Without write permission, the permission is requested with request code 1,
            // lock-on-resume is cleared first, and the share does not go ahead in this call.
            if (!hasStoragePermission()) {
                String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                Log.e(TAG, "No storage permission at the moment. Requesting...");
                SettingsPrefs.setLockOnResume(this, false);
                ActivityCompat.requestPermissions(this, perms, 1);
                return true;

            }
            // A loading toast is shown before the asynchronous download starts.
            Toast.makeText(AlbumActivity.this, getResources().getString(R.string.context_share_loading), Toast.LENGTH_SHORT).show();
            new ImageDownloader(new ImageDownloader.ImageDownloadListener() {
                @Override
                public void onError(ImageDownloader.ImageDownloadError error) {
                    Toast.makeText(AlbumActivity.this, getResources().getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onProgress(int progress) {
                }
                @Override
                public void onSuccess(Bitmap resource) {
                    try {

                        // The bitmap is written as PNG at quality 100 to the private file
                        // "bitmap.png". MediaStore.insertImage then provides the content URI that
                        // the share Intent carries.
                        FileOutputStream out = openFileOutput("bitmap.png", Context.MODE_PRIVATE);
                        try {
                            resource.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } finally {
                            out.close();
                        }
                        String path = MediaStore.Images.Media.insertImage(getContentResolver(),
                                resource, "Swipe", null);

                        Uri uri = Uri.parse(path);

                        // The bitmap is recycled only after insertImage has used it.
                        if (!resource.isRecycled()) {
                            resource.recycle();
                        }
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/*");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(share, AlbumActivity.this.getResources().getString(R.string.context_share_image)));

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(AlbumActivity.this, getResources().getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                    }
                }
            }).download(albumImageUrls.get(pager.getCurrentItem()), false);
            return true;

        } else if (id == R.id.action_copy_url) {
            if (albumImageUrls == null || albumImageUrls.isEmpty() || pager == null) {
                return true;
            }
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the current page's URL as plain text.
            ClipData clip = ClipData.newPlainText("Image URL", albumImageUrls.get(pager.getCurrentItem()));
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
            return true;

        } else if (id == R.id.action_share_url) {
            if (albumImageUrls == null || albumImageUrls.isEmpty() || pager == null) {
                return true;
            }
            // Shares the current page's URL as text/plain through a chooser.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, albumImageUrls.get(pager.getCurrentItem()));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, this.getResources().getString(R.string.context_share)));
            return true;

        } else if (id == R.id.action_open_browser) {
            if (albumImageUrls == null || albumImageUrls.isEmpty() || pager == null) {
                return true;
            }
            // ActivityNotFoundException is caught and logged when no app can view the URL.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(albumImageUrls.get(pager.getCurrentItem())));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Log.e("photoActivity", "" + anfe.getMessage());
                anfe.printStackTrace();
            }
            return true;


        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Setup the photo to be swipable up or down to close the Activity
     */
    private void setupSwipeDismiss() {
        rootLayout.getBackground().setAlpha(255);
        final MediaLayout photoLayout = (MediaLayout)findViewById(R.id.photo_layout);
        final float initialY = photoLayout.getY();
        photoLayout.setOnTouchListener(new View.OnTouchListener() {
            boolean isClosing = false;
            float startY = 0f;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // dY and distance are computed before the switch, so ACTION_UP still sees the
                // values from before startY is reset. Example: initialY 0, first move at rawY 500
                // with view Y 0 gives startY -500, and a later rawY of 600 gives dY 100 and
                // distance 100.
                float dY = 0f;
                if (startY != 0f) {
                    dY = Math.abs(motionEvent.getRawY()) - Math.abs(startY);
                }
                float distance = Math.abs(initialY - dY);

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (startY == 0f) {
                            startY = view.getY() - motionEvent.getRawY();
                        }
                        // Only detect scroll if magnitude exceeds 20
                        if (distance > 20) {
                            pager.animate().y(motionEvent.getRawY() + startY).setDuration(0).start();
                            hideOverlays();
                            if (distance < 400) {
                                // Set opacity between 50 and 255
                                int alpha = (int) (255f * (1 - Math.abs(distance / 400)));
                                alpha = (alpha < 50) ? 50 : alpha;
                                rootLayout.getBackground().setAlpha(alpha);
                            } else {
                                rootLayout.getBackground().setAlpha(50);
                            }
                            isClosing = true;
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        startY = 0f;
                        if (isClosing) {
                            // If magnitude was large enough, close the Activity
                            if (distance > 250) {
                                int dy = 0;

                                // A positive dY means the drag went downward, so the pager leaves
                                // below the bottom. Otherwise it leaves above the top, with 100
                                // extra pixels so it clears the screen.
                                if (dY > 250) {
                                    dy = rootLayout.getBottom() + pager.getHeight() + 100;
                                } else {
                                    dy = rootLayout.getTop() - pager.getHeight() - 100;
                                }
                                rootLayout.getBackground().setAlpha(0);
                                // close the photo with animation then finish the activity
                                pager.animate().y(dy).setDuration(400).start();
                                // finish runs after 200 ms, while the 400 ms slide is still
                                // running.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                        overridePendingTransition(R.anim.stay, R.anim.stay);
                                    }
                                }, 200);
                            }
                            // Otherwise animate back to the original Y coordinate
                            else {
                                // Animation to reset the overlays from the closing animation
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Springs the pager back to initialY over 500 ms, restores
                                        // full background opacity and shows the overlays again.
                                        pager.animate().y(initialY).setDuration(500).start();
                                        rootLayout.getBackground().setAlpha(255);
                                        showOverlays();
                                    }
                                }, 100);
                            }
                        }
                        // isClosing is reset on every release, so the next drag must pass the
                        // 20-pixel threshold again.
                        isClosing = false;
                        break;
                    default:
                        break;
                }
                // Consuming every event keeps the move and up events coming to this listener.
                return true;
            }
        });
    }


    /**
     * An open full description is closed first. Otherwise the activity finishes, clears
     * lock-on-resume and slides out to the right.
     */
    @Override
    public void onBackPressed() {

        if (descriptionHolder.getVisibility() == View.VISIBLE) {
            descriptionHolder.setVisibility(View.GONE);
            return;
        }
        finish();
        SettingsPrefs.setLockOnResume(this, false);
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
        super.onBackPressed();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
        Glide.a((Context) this).f();
        System.gc();
    }

    /**
     * Compares the permission check result for WRITE_EXTERNAL_STORAGE with PERMISSION_GRANTED.
     */
    private boolean hasStoragePermission() {
        int res = ContextCompat.b(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Comments and profile taps open PeekActivity only with a connection and a non-empty URL, and
     * they clear lock-on-resume. Comments open with the comments flag, and the profile opens
     * full-screen with an empty title. A description tap opens the full text, and tapping the
     * holder or the full text closes it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.show_comments:
                if (ActionHelper.hasConnection(this)) {
                    String url = albumItem.getCommentsUrl();
                    if (url == null || url.isEmpty()) {
                        return;
                    }

                    Intent intent = new Intent(this, PeekActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("comments", true);
                    startActivity(intent);
                    SettingsPrefs.setLockOnResume(this, false);
                    overridePendingTransition(R.anim.peek, R.anim.stay);
                }
                break;
            case R.id.profile:
                if (ActionHelper.hasConnection(this)) {
                    String profileUrl = albumItem.getProfileUrl();
                    if (profileUrl == null || profileUrl.isEmpty()) {
                        return;
                    }
                    Intent i = new Intent(this, PeekActivity.class);
                    i.putExtra("url", profileUrl);
                    i.putExtra("title", "");
                    i.putExtra("fullscreen", true);
                    this.startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                    SettingsPrefs.setLockOnResume(this, false);
                }
                break;
            case R.id.description:
                String description = albumItem.getDescription();
                if (description == null || description.isEmpty()) {
                    return;
                }
                fullDescriptionView.setText(description);
                descriptionHolder.setVisibility(View.VISIBLE);
                break;
            case R.id.description_holder:
            case R.id.full_description:
                descriptionHolder.setVisibility(View.GONE);
                break;
        }
    }
}
