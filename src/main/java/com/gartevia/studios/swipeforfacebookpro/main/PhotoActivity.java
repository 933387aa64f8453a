/*
 * Shows one full-screen image with zoom, sharing and download actions. It is opened with an
 * "imageUrl" and/or a "pageUrl" extra. A known image URL is loaded at once through Glide. A hidden
 * WebView also loads the page and repeatedly asks it, through the IMAGE JavaScript interface, for
 * the first .jpg link; OnPhotoUrl accepts that link only while imageUrl is still null. Two
 * preference flags coordinate with the app's PIN lock. "Password required" is set on create and
 * pause. "Override" is cleared before every in-app launch, and onResume restores it, so only real
 * returns from outside show the lock.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.interfaces.OnPhotoPageCheck;
import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.utils.ShareImageDownloader;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.ImageJavascriptInterfaces;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;

import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Implements OnPhotoPageCheck so that ImageJavascriptInterfaces can report URLs back to this
 * screen.
 */
public class PhotoActivity extends AppCompatActivity implements View.OnClickListener, OnPhotoPageCheck {

    ImageView fullImage;
    LinearLayout comments;
    PhotoViewAttacher mAttacher;
    /**
     * imageUrl stays null until an image is known; every menu action and the gif handling check it
     * first.
     */
    String imageUrl, pageUrl;
    RelativeLayout rootView;

    private MenuItem share;

    private static final int REQUEST_STORAGE = 1;
    private static final String TAG = PhotoActivity.class.getSimpleName();
    /**
     * Kept only for gifs, so onBackPressed can clear the animated target separately from
     * fullImage.
     */
    private GlideDrawableImageViewTarget imageViewTarget;

    /**
     * Created by fetchImage and never added to the layout here. It stays null if neither extra was
     * supplied.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this)
                .addListener(new SwipeListener() {

                    @Override
                    public void onScroll(float percent, int px) {
                        // Fades the screen as it is dragged away. At 25% swiped, percent 0.25
                        // gives alpha 0.75.
                        rootView.setAlpha(1.f - percent);
                    }

                    @Override
                    public void onEdgeTouch() {
                        // Nothing
                    }

                    @Override
                    public void onScrollToClose() {
                        // Closing by swipe skips the lock and blanks the off-screen page so it
                        // stops loading and using cache.
                        UserPrefs.saveOverridePasswordRequired(PhotoActivity.this, false);

                        webView.loadUrl("about:blank");
                        webView.clearCache(true);
                    }
                });

        // Marks that leaving and returning should normally ask for the PIN.
        UserPrefs.saveIsPasswordRequired(this, true);

        setContentView(R.layout.activity_photo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // The status bar colour can only be set on API 21 and later.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlack));
        }

        rootView = (RelativeLayout) findViewById(R.id.root_main);
        fullImage = (ImageView) findViewById(R.id.fullSizedImage);
        comments = (LinearLayout) findViewById(R.id.show_comments);
        comments.setOnClickListener(this);

        imageUrl = getIntent().getStringExtra("imageUrl");
        pageUrl = getIntent().getStringExtra("pageUrl");

        // With both extras, the image shows at once while the page is still fetched. With only
        // pageUrl, the image comes later from OnPhotoUrl.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            loadImage();
            fetchImage();
        } else if (pageUrl != null && !pageUrl.isEmpty()) {
            fetchImage();
        } else
            onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, and onResume
        // resumes them only when no lock is shown.
        if (webView != null) {
            webView.pauseTimers();
            webView.onPause();
        }
        // Re-arms the lock so the next onResume can demand the PIN.
        UserPrefs.saveIsPasswordRequired(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock shows only if it is enabled, a PIN exists, a password is required, and the
        // override flag is still true. In-app launches clear that flag beforehand.
        if (UserPrefs.getIsSecurityLockEnabled(PhotoActivity.this)
                && UserPrefs.getSecurityPIN(PhotoActivity.this) != null
                && UserPrefs.getIsPasswordRequired(PhotoActivity.this) && UserPrefs.getOverridePasswordRequired(PhotoActivity.this)) {
            // API 20 and above use PasswordActivity; KitKat and earlier use the KitKat variant.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                startActivity(new Intent(PhotoActivity.this, PasswordActivity.class));
            } else {
                startActivity(new Intent(PhotoActivity.this, PasswordActivityKitKat.class));
            }
        } else {
            // Restores the override flag so a later trip outside the app triggers the lock again.
            UserPrefs.saveOverridePasswordRequired(PhotoActivity.this, true);
            if (webView != null) {
                webView.resumeTimers();
                webView.onResume();
            }
        }
    }

    private void fetchImage() {
        webView = new WebView(this);
        Helpers.setUpWebViewSettings(this, webView.getSettings());
        Helpers.updateWebViewSettings(this, webView.getSettings());
        webView.setWebViewClient(new PhotoFetcherClient());
        // Page scripts reach this activity through the object registered as window.IMAGE.
        webView.addJavascriptInterface(new ImageJavascriptInterfaces(this), "IMAGE");
        // Relative page paths such as "/photo.php?fbid=1" become absolute by prefixing the mobile
        // site origin.
        if (pageUrl != null) {
            if(!pageUrl.contains("https://")){
                pageUrl = "https://mobile.facebook.com" + pageUrl;
            }
            webView.loadUrl(pageUrl);
        }
    }

    @Override
    public void OnPhotoPage(boolean isPhotoPage) {
        // Nothing
    }

    @Override
    public void OnPhotoUrl(final String newUrl) {
        // Only the first .jpg reported while no image is known is used; later reports from
        // repeated resource loads are ignored.
        if (newUrl.contains(".jpg") && imageUrl == null) {
            imageUrl = newUrl;

            try {
                // Glide and WebView must be used on the UI thread, so the image load and stop are
                // posted there.
                PhotoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadImage();
                        // Once the image is found, the rest of the hidden page is no longer
                        // needed.
                        webView.stopLoading();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void OnAlbumPhotosUrls(String urls) {
        // Nothing
    }

    private void loadImage() {

        // Gifs go through a GlideDrawableImageViewTarget so they animate; other images load
        // straight into fullImage.
        if (imageUrl.contains(".gif")) {
            imageViewTarget = new GlideDrawableImageViewTarget(fullImage);
            Glide.with(this).load(imageUrl)
                    .listener(new RequestListener<String, GlideDrawable>() {
                                  @Override
                                  public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                      return false;
                                  }

                                  @Override
                                  public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                      // Once the image is ready, it is stretched to fill the
                                      // parent and the progress indicator is hidden. Returning
                                      // false lets Glide still set the drawable on the target.
                                      fullImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                      findViewById(R.id.image_progress).setVisibility(View.GONE);
                                      return false;
                                  }
                              }
                    )
                    .into(imageViewTarget);
        } else {
            Glide.with(this).load(imageUrl)
                    .listener(new RequestListener<String, GlideDrawable>() {
                                  @Override
                                  public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                      return false;
                                  }

                                  @Override
                                  public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                      fullImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                      findViewById(R.id.image_progress).setVisibility(View.GONE);
                                      return false;
                                  }
                              }
                    )
                    .into(fullImage);
        }

        // Attaches pinch-zoom and panning to the image view after the load request is set up.
        mAttacher = new PhotoViewAttacher(fullImage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo, menu);
        share = menu.findItem(R.id.action_share);

        // The menu is built once, so share is hidden only if imageUrl is already a gif at that
        // moment.
        if (imageUrl != null) {
            if (imageUrl.contains(".gif")) {
                share.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_download) {
            // Every action does nothing until an image URL is known; download and share also
            // require a connection.
            if (imageUrl != null) {
                if (Helpers.isConnected(this)) {
                    Helpers.saveImage(this, imageUrl);
                }
            }
        } else if (id == R.id.action_share) {
            if (imageUrl != null) {
                if (Helpers.isConnected(this)) {
                    // The permission dialog pauses this screen, so the override flag is cleared
                    // first; otherwise onResume would show the lock. The share only starts on a
                    // later tap once permission is held.
                    if (!hasStoragePermission()) {
                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        Log.e(TAG, "No storage permission at the moment. Requesting...");
                        UserPrefs.saveOverridePasswordRequired(PhotoActivity.this, false);
                        ActivityCompat.requestPermissions(this, permissions, REQUEST_STORAGE);
                    } else {
                        String toastText = getResources().getString(R.string.context_share_loading);
                        Toast.makeText(PhotoActivity.this, toastText, Toast.LENGTH_SHORT).show();

                        ShareImageDownloader shareImageDownloader = new ShareImageDownloader(new ShareImageDownloader.OnImageLoaderListener() {
                            @Override
                            public void onError(ShareImageDownloader.ImageError error) {
                                String errorText = getResources().getString(R.string.error_general);
                                Toast.makeText(PhotoActivity.this, errorText, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onProgressChange(int percent) {

                            }

                            @Override
                            public void onComplete(Bitmap result) {
                                try {
                                    String filename = "bitmap.png";
                                    // The bitmap is written to a private "bitmap.png", but the URI
                                    // that is shared comes from the MediaStore insert below.
                                    FileOutputStream stream = openFileOutput(filename, Context.MODE_PRIVATE);
                                    Uri uri;
                                    try {
                                        result.compress(Bitmap.CompressFormat.PNG, 100, stream);

                                        // insertImage adds the bitmap to the device's gallery and
                                        // returns a content URI string that other apps can read.
                                        String path = MediaStore.Images.Media.insertImage(getContentResolver(), result, "Swipe", null);
                                        uri = Uri.parse(path);
                                    } finally {
                                        stream.close();
                                    }
                                    // Recycled only after both writes, because compress and
                                    // insertImage each read the bitmap.
                                    result.recycle();

                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("image/*");
                                    share.putExtra(Intent.EXTRA_STREAM, uri);

                                    // Any failure in writing or inserting is caught below and
                                    // shown as a general error toast.
                                    startActivity(Intent.createChooser(share, getResources().getString(R.string.context_share_image)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(PhotoActivity.this, getResources().getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        shareImageDownloader.download(imageUrl, false);
                    }
                }
            }
        } else if (id == R.id.action_copy_url) {
            if (imageUrl != null) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Image URL", imageUrl);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(this, getResources().getString(R.string.toast_url_copied), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.action_share_url) {
            if (imageUrl != null) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, imageUrl);

                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.context_share)));
            }
        } else if (id == R.id.action_open_browser) {
            if (imageUrl != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("photoActivity", "" + e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        // True tells the framework the item was handled; unknown items go to the superclass.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Releases the Glide request and drawable so the full-size bitmap can be freed before the
        // activity finishes.
        Glide.clear(fullImage);
        fullImage.setImageDrawable(null);

        if (imageUrl != null) {
            if (imageUrl.contains(".gif")) {
                // A gif's animated target is a separate Glide target, so it is cleared on its own.
                Glide.clear(imageViewTarget);
                imageViewTarget.setDrawable(null);
            }
        }
        finish();
        // Leaving back to an in-app screen must not trigger that screen's lock.
        UserPrefs.saveOverridePasswordRequired(PhotoActivity.this, false);
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right_fast);
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's memory cache before teardown, since full-size images can take much
        // memory.
        Glide.get(this).clearMemory();
        System.gc();
        super.onDestroy();
        // The WebView is destroyed after super.onDestroy, and only if fetchImage created it.
        if (webView != null) {
            webView.destroy();
        }
        SwipeBackHelper.onDestroy(this);
    }

    @SuppressLint("InlinedApi")
    private boolean hasStoragePermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res = ContextCompat.checkSelfPermission(PhotoActivity.this, permission);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.show_comments:
                if (Helpers.isConnected(PhotoActivity.this)) {
                    // Opens the photo's page in PeekActivity with "comments" set, which makes
                    // PeekWebViewClient inject the comments styling.
                    Intent intent = new Intent(PhotoActivity.this, PeekActivity.class);
                    intent.putExtra("url", pageUrl);
                    intent.putExtra("comments", true);
                    startActivity(intent);
                    UserPrefs.saveOverridePasswordRequired(PhotoActivity.this, false);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
                }
                break;
        }
    }

    /**
     * Runs only inside the hidden WebView, so its job is to find the photo link, not to show the
     * page.
     */
    class PhotoFetcherClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // Runs on every resource load, because the photo link may appear only after later
            // resources arrive. If no anchor with .jpg exists yet, the script throws in the page
            // and nothing reaches IMAGE.
            webView.loadUrl("javascript:window.IMAGE.getPhotoUrl(" +
                    "document.querySelector(\"a[href*='.jpg']\").getAttribute(\"href\")" +
                    ");");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Nothing extra is done at page finish; the image lookup relies solely on
            // onLoadResource.
            super.onPageFinished(view, url);
        }
    }
}
