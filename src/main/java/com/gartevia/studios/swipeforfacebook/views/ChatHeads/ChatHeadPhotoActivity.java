/*
 * Shows one image full screen from the imageUrl intent extra, loaded with Glide into a zoomable
 * PhotoView. The photo can be dismissed three ways: the back or close action, an edge swipe
 * handled by SwipeBackHelper, or a vertical drag set up in setupSwipeDrag. That drag fades the
 * background and sends the photo off screen once it passes a threshold. Tapping the photo toggles
 * the toolbar, whose menu downloads or shares the image, or copies, shares or opens its URL.
 * SwipeBackHelper gets its onCreate, onPostCreate and onDestroy calls in step with the activity
 * lifecycle, and setupSwipeDrag relies on rootLayout and photoView already being bound in
 * onCreate.
 */
package com.gartevia.studios.swipeforfacebook.views.ChatHeads;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.appbar.AppBarLayout;
import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.debug.ImageFetcher;
import com.gartevia.studios.swipeforfacebook.views.MediaLayout;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;

import java.io.FileOutputStream;

public class ChatHeadPhotoActivity extends AppCompatActivity {

    private static final String LOG_TAG = ChatHeadPhotoActivity.class.getSimpleName();

    /**
     * Set in onCreateOptionsMenu, and hidden there when the URL contains ".gif".
     */
    private MenuItem shareMenuItem;
    public RelativeLayout rootLayout;
    public AppBarLayout toolbarHolder;
    PhotoView photoView;

    /**
     * Read from the intent extra; onCreate closes the activity if it is null or empty. The share
     * action may rewrite a relative /photo/view_full_size path to an absolute one, and later
     * actions then use that full URL.
     */
    String imageUrl;

    /**
     * Checks only WRITE_EXTERNAL_STORAGE, which the share action needs before it writes the image.
     */
    private boolean hasStoragePermission() {

        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Attaches the drag-to-dismiss handler to the photo layout. Background alpha starts at 255 so
     * the fade has a full value to fall from.
     */
    private void setupSwipeDrag() {

        rootLayout.getBackground().setAlpha(255);



        final MediaLayout layout = (MediaLayout)findViewById(R.id.photo_layout);

        // Resting Y, captured once at setup. Drags are measured against it, and a short drag
        // springs the photo back to it.
        final float originY = layout.getY();

        layout.setOnTouchListener(new View.OnTouchListener() {

            // State kept across the touch events of one gesture. dragging marks that the minimum
            // drag was passed. touchOffset, where 0 means not yet recorded, holds the gap between
            // the view top and the finger so the photo does not jump under the finger.
            boolean dragging = false;

            float touchOffset = 0;
            // Thresholds in dp: 8 to start a drag, 150 over which the background fades, and 90
            // past which a release dismisses.
            float minDrag = Helpers.dpToPx(ChatHeadPhotoActivity.this, 8);
            float fadeDistance = Helpers.dpToPx(ChatHeadPhotoActivity.this, 150);
            float closeDistance = Helpers.dpToPx(ChatHeadPhotoActivity.this, 90);

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(final View v, MotionEvent event) {

                //Vertical drag distance of the touch, corrected by the stored touch offset
                final float returnDiff = ((touchOffset != 0) ? Math.abs(event.getRawY()) - Math.abs(touchOffset) : 0);
                // Distance of the drag from the resting Y. On the first move touchOffset is still
                // 0, so returnDiff is 0 and this is just the absolute value of originY. Both
                // values are computed before the switch, so ACTION_UP still sees this gesture's
                // offset even though it resets touchOffset.
                float absDiff = Math.abs(originY - returnDiff);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Records the finger-to-view offset on the first move of a gesture.
                        if (touchOffset == 0) {
                            touchOffset = v.getY() - event.getRawY();
                        }
                        if (absDiff > minDrag) {

                            // Moves the photo instantly (duration 0) so it tracks the finger, and
                            // hides the toolbar while dragging.
                            float nextY = event.getRawY() + touchOffset;
                            photoView.animate().y(nextY).setDuration(0).start();
                            hideToolbar();

                            if (absDiff < fadeDistance) {
                                // The background fades linearly with distance. For example,
                                // absDiff at 75 dp of the 150 dp gives alpha 0.5, about 127 of
                                // 255. It never drops below 50, and beyond 150 dp it stays at 50.
                                float alpha = 1 - Math.abs(absDiff / fadeDistance);
                                int newAlpha = (int) (alpha * 255);
                                if (newAlpha < 50) {// enforce min alpha so the photo is still hinted as "in the back"
                                    newAlpha = 50;
                                }
                                rootLayout.getBackground().setAlpha(newAlpha);
                            } else {
                                rootLayout.getBackground().setAlpha(50);
                            }


                            dragging = true;

                        }

                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        // Reset first so the next gesture records a new offset; returnDiff and
                        // absDiff for this event were already computed.
                        touchOffset = 0;

                        if (dragging) {

                            // Released beyond 90 dp. The photo leaves downward when returnDiff is
                            // over the threshold and upward otherwise, each time its own height
                            // plus 100 px beyond the layout edge.
                            if (absDiff > closeDistance) {

                                int closeTo;
                                if (returnDiff > closeDistance) {
                                    closeTo = rootLayout.getBottom() + photoView.getHeight() + 100;
                                } else {
                                    closeTo = (rootLayout.getTop() - photoView.getHeight() - 100);
                                }

                                // The background is cleared at once. finish runs after 200 ms,
                                // while the 400 ms fly-out is still running, and uses the stay
                                // animation on both sides.
                                rootLayout.getBackground().setAlpha(0);
                                photoView.animate().y(closeTo).setDuration(400).start();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                        overridePendingTransition(R.anim.stay, R.anim.stay);
                                    }
                                }, 200);

                            } else {

                                // Short drag: after 100 ms the photo glides back to originY over
                                // 500 ms, the background returns to full opacity and the toolbar
                                // reappears.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        photoView.animate().y(originY).setDuration(500).start();

                                        rootLayout.getBackground().setAlpha(255);// restore background

                                        showToolbar();
                                    }
                                }, 100);

                            }

                        }

                        // Cleared on every release, so each gesture must pass minDrag again before
                        // it counts as a drag.
                        dragging = false;



                        break;
                }
                // Consumes every event so the layout keeps receiving the whole gesture.
                return true;
            }
        });


    }

    public void hideToolbar() {
        toolbarHolder.setVisibility(View.GONE);
    }

    public void showToolbar() {
        toolbarHolder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // finish runs before overridePendingTransition so that the slide-out-right exit applies.
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_head_photo);

        // Slide-in from the right, matching the slide_out_right_fast exit used by back and the
        // close button.
        overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);

        SwipeBackHelper.onCreate(this);
        // The swipe starts only within 15% of the screen edge. onScroll fades the whole root
        // layout by the swipe fraction; for example, 0.4 of the way gives alpha 0.6.
        SwipeBackHelper.getCurrentPage(this)
                .addListener(new SwipeListener() {
                    @Override
                    public void onEdgeTouch() {
                        // Edge touch
                    }

                    @Override
                    public void onScroll(float percent, int px) {
                        // Scrolling
                        rootLayout.setAlpha(1 - percent);
                    }

                    @Override
                    public void onScrollToClose() {
                        // Reach ,will be closed later
                    }

                }).setSwipeEdgePercent(0.15f);

        //TOOLBAR CUSTOM --------
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Home-as-up shows a close icon and no title; its press is handled in
        // onOptionsItemSelected like back.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setTitle("");
        //----------------------

        //Black status and navigation bars

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Opaque black status and navigation bars, set only on Lollipop and later.
            window.setStatusBarColor(0xff000000);
            window.setNavigationBarColor(0xff000000);
        }


        rootLayout = (RelativeLayout)findViewById(R.id.root_main);
        toolbarHolder = (AppBarLayout)findViewById(R.id.toolbar_holder);

        photoView = (PhotoView) findViewById(R.id.fullSizedImage);
        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                if (toolbarHolder.getVisibility() == View.VISIBLE) {
                    hideToolbar();
                } else {
                    showToolbar();
                }
            }
        });

        imageUrl = this.getIntent().getStringExtra("imageUrl");

        // No image to show: leave at once, before Glide and the drag handler are set up.
        if (imageUrl == null || imageUrl.isEmpty()) {
            onBackPressed();
            return;
        }

        RequestBuilder<Drawable> load = Glide.with(this).load(imageUrl);
        load.apply(new RequestOptions().placeholder(photoView.getDrawable()));
        load.thumbnail(0.1f);
        load.into(photoView);

        // Runs last because the drag handler uses rootLayout and photoView, which are bound above.
        setupSwipeDrag();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo, menu);

        shareMenuItem = menu.findItem(R.id.action_share);

        //hide share button on gif
        if (imageUrl != null) {
            // Any URL containing ".gif" anywhere hides the share item; the other items stay
            // visible.
            if (imageUrl.contains(".gif")) {
                shareMenuItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SwipeBackHelper.onDestroy(this);

        // Drops Glide's in-memory image cache when the viewer closes, then requests a garbage
        // collection.
        Glide.get(this).clearMemory();
        System.gc();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
            return true;
        }

        if (id == R.id.action_download) {

            // Download needs a URL and a network connection; without either, the item is consumed
            // silently.
            if (imageUrl == null) {return true;}

            if (!Helpers.isNetworkAvailable((Context) this)) {return true;}
            Helpers.downloadImage(this, imageUrl);

            return true;
        }

        if (id == R.id.action_share) {
            if (imageUrl == null) {return true;}

            if (!Helpers.isNetworkAvailable((Context) this)) {return true;}

            // Turns a relative full-size photo path into an absolute URL. imageUrl itself is
            // changed, so later actions use the absolute form.
            if (imageUrl.startsWith("/photo/view_full_size")) {
                imageUrl = "https://m.facebook.com" + imageUrl;
            }

            // Without storage permission the request dialog is started and this tap ends without
            // sharing.
            if (!hasStoragePermission()) {

                String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                Log.e(LOG_TAG, "No storage permission at the moment. Requesting...");
                ActivityCompat.requestPermissions(this, permissions, 1);

                return true;
            }

            Toast.makeText(this, getResources().getString(R.string.context_share_loading), Toast.LENGTH_SHORT).show();


            ImageFetcher fetcher = new ImageFetcher(new ImageFetcher.Callback() {

                @Override
                public void onProgress(int progress) {}

                @Override
                public void onImageLoaded(Bitmap bitmap) {

                    try {
                        //Write file
                        String filename = "bitmap.png";
                        // The PNG goes to a private file named bitmap.png, overwritten on each
                        // share. The same bitmap is also inserted into MediaStore to get the URI
                        // that is shared.
                        FileOutputStream stream = ChatHeadPhotoActivity.this.openFileOutput(filename, Context.MODE_PRIVATE);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        } finally {
                            stream.close();
                        }

                        String bitmapPath = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Swipe", null);
                        Uri bitmapUri = Uri.parse(bitmapPath);

                        //Cleanup
                        // Recycled only after compress and insertImage have used it; the bitmap
                        // must not be touched after this.
                        bitmap.recycle();

                        //Pop intent
                        Intent in1 = new Intent(Intent.ACTION_SEND);
                        in1.setType("image/*");
                        in1.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                        startActivity(Intent.createChooser(in1, getResources().getString(R.string.context_share_image)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ChatHeadPhotoActivity.this, getResources().getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onError(ImageFetcher.FetchError error) {
                    // A fetch failure only shows the general error toast.
                    Toast.makeText(ChatHeadPhotoActivity.this, getResources().getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                }
            });

            fetcher.fetch(imageUrl, false);

            return true;
        }

        if (id == R.id.action_copy_url) {
            if (imageUrl == null) {return true;}

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Image URL", imageUrl);
            clipboard.setPrimaryClip(clip);

            // Notify the user
            Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
            return true;
        }

        if (id == R.id.action_share_url) {
            if (imageUrl == null) {return true;}

            // Shares the URL as text, not the image, through a chooser.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, imageUrl);
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.context_share)));
            return true;
        }

        if (id == R.id.action_open_browser) {

            if (imageUrl == null) {return true;}

            Uri webpage = Uri.parse(imageUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            // If no app can view the URL, the failure is only logged, not shown to the user.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("photoActivity", e.getMessage() +  "");
                e.printStackTrace();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Completes the SwipeBackHelper setup after the view hierarchy exists; paired with the
        // calls in onCreate and onDestroy.
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
