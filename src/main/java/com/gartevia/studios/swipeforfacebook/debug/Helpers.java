/*
 * Static helpers for an Android app that shows a mobile social site inside WebViews. They set up
 * and theme WebViews, send downloads to the system DownloadManager, schedule background sync jobs,
 * show dialogs, build bug reports and detect device traits such as memory, screen width, region
 * and dark mode. The class keeps no state of its own; settings are read from and written to the
 * Preferences, UserPrefs and UserPrefs2 stores. Every download path runs the same checks in order:
 * network, then storage permission, then storage access, then the enqueue. The sync entry points
 * all go through scheduleSync, which takes its delay from getSyncWaitTime.
 */
package com.gartevia.studios.swipeforfacebook.debug;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;
import com.evernote.android.job.JobRequest;
import com.google.android.material.snackbar.Snackbar;
import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.activities.BaseActivity;
import com.gartevia.studios.swipeforfacebook.activities.MainActivity;
import com.gartevia.studios.swipeforfacebook.activities.PeekActivity;
import com.gartevia.studios.swipeforfacebook.activities.SettingsActivity;
import com.gartevia.studios.swipeforfacebook.activities.WebViewActivity;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs;
import com.gartevia.studios.swipeforfacebook.preferences.UserPrefs2;
import com.gartevia.studios.swipeforfacebook.service.NotificationSyncJob;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebook.views.ChatHeads.ChatHeadService;
import com.gartevia.studios.swipeforfacebook.views.RateAppDialog;
import com.gartevia.studios.swipeforfacebook.webview.PageScripts;
import com.gartevia.studios.swipeforfacebookpro.R;

import rate.dialog.listeners.FeedbackListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Helpers {

    /**
     * Uses MainActivity's simple name, so log lines from these helpers appear under that
     * activity's tag.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Declared in the manifest at signature level: a receiver registered with it before Android 13
     * only gets this app's broadcasts.
     */
    public static final String FETCH_BROADCAST_PERMISSION = "com.gartevia.studios.swipeforfacebook.permission.FETCH_BROADCAST";

    /**
     * Scales by the screen's horizontal physical dpi over the 160-dpi baseline, not by the logical
     * density. For example, dp 10 with an xdpi of 320 gives round(10 * 2.0) = 20 px.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Math.round on a float returns an int, so the result fits the return type without a cast.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Returns a delay in milliseconds before the next sync. The sync interval is compared directly
     * with elapsed milliseconds, so it is treated as a millisecond value.
     */
    private static long getSyncWaitTime(Context context) {
        int frequency = Preferences.getNotifSyncFrequency(context);
        long currentTime = System.currentTimeMillis();
        // The current time is passed as the second argument. If getNotifsLastChecked hands that value
        // back, elapsed is 0, which falls into the 15000 ms branch below.
        long elapsedTime = currentTime - Preferences.getNotifsLastChecked(context, currentTime);
        long waitTime = 0;
        // Any of these cases gives a flat 15000 ms: the interval has passed, less than 3 s of it
        // remains, or the last sync was under 3 s ago. Example: with an interval of 900000 and
        // 600000 elapsed, 300000 remains, neither 3 s test holds, so the wait is 300000. With 2000
        // elapsed the wait is 15000.
        if(elapsedTime >= frequency || (frequency-elapsedTime < 3000 || elapsedTime <= 3000)) {
            waitTime = 15000;
        } else {
            waitTime = (frequency-elapsedTime);
        }

        // This check runs after the interval logic and overrides it. When optimized messages are
        // on and messages were seen within the last 360000 ms, the wait is fixed at 60000 ms, even
        // if the interval result was shorter or longer.
        if(Preferences.isMessagesEnabled(context) && Preferences.isMessagesOptimized(context)) {
            if((currentTime - Preferences.getLastTimeMessagesOpened(context)) <= 360000) { //6 Minutes
                waitTime = 60000;
            }
        }

        // Only for the log line. It prints the wall-clock time at which the wait will end, not the
        // wait itself.
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Log.i("Helpers", "calculateSyncWaitTime: " + sdfTime.format(new Date(currentTime + waitTime)));
        return waitTime;
    }

    /**
     * The extras use the literal keys "url", "notif" and "shouldOpen". Whatever reads this intent
     * must use the same strings.
     */
    public static Intent createChatHeadIntent(Context context, String url, boolean notification, boolean shouldOpen) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.putExtra("url", url);
        intent.putExtra("notif", notification);
        intent.putExtra("shouldOpen", shouldOpen);
        return intent;
    }

    /**
     * Copies the whole stream into the single temp file from getTempFile. Each call overwrites the
     * previous copy. The caller keeps ownership of the input stream and must close it.
     */
    private static File saveStreamToTempFile(Context context, InputStream inputStream) throws IOException {

        // A null stream gives a null file rather than an exception, so callers must handle null.
        if (inputStream == null) {
            // Could not get a resource to the photo for whatever reason
            return null;
        }

        // Intermediate buffer
        byte[] buffer = new byte[8192];
        // Holds the count from each read. Only that many bytes of the 8 KB buffer are written, so
        // a short final read does not write stale bytes.
        int bytesRead;

        // Create a media file to store the image
        File file = getTempFile(context);

        // Set up an FileOutputStream to the temporary file
        OutputStream outputStream = new FileOutputStream(file);
        try {

            // For each buffer we get, write it to the file
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // read returns -1 only at end of stream, so the loop copies everything, including
                // zero-length reads.
                outputStream.write(buffer, 0, bytesRead);
            }

            // Flushes before closing. A failure on close is only printed and the file is still
            // returned.
            outputStream.flush();
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Return the temporary file
        return file;
    }

    /**
     * Resolves a content-style Uri to a readable local path by copying its data into the temp
     * file. A Uri without an authority, such as a bare path, is not copied and gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String imgPath = null;

        // Only Uris that carry an authority are opened through the ContentResolver.
        if (uri.getAuthority() != null) {
            InputStream in = null;

            try {
                in = context.getContentResolver().openInputStream(uri);

                // Get a file URI to the temporarily stored file
                File savedFile = saveStreamToTempFile(context, in);
                imgPath = savedFile.getPath();

            } catch (FileNotFoundException fnfe) {

            } catch (IOException ioe) {

            } finally {
                // Close the input stream
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null when there was no authority or when opening or copying failed. Both exceptions are
        // swallowed above.
        return imgPath;
    }

    /**
     * Renders a view to a JPEG at quality 50 and returns it as Base64 text. The result is null
     * when both rendering attempts fail.
     */
    public static String viewToBase64(View view) {
        String imageDataBytes = null;
        try {
            // First attempt: copy the view's drawing cache. getDrawingCache can return null, for
            // example for an unlaid view, and createBitmap then throws, which sends control to the
            // fallback.
            view.setDrawingCacheEnabled(true);
            Bitmap bm = Bitmap.createBitmap(view.getDrawingCache());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Base64.DEFAULT wraps the output with line breaks, so the returned string contains
            // newlines.
            bm.compress(Bitmap.CompressFormat.JPEG, 50, out); //100-best quality
            imageDataBytes = android.util.Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback: draw the view directly onto a bitmap of its current size. A zero width or
            // height makes createBitmap throw, and the method then returns null.
            try {
                // RGB_565 has no alpha channel and uses two bytes per pixel. JPEG stores no
                // transparency either, so nothing is lost that the output could have kept.
                Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(b);
                view.draw(canvas);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 50, out); //100-best quality
                byte[] array = out.toByteArray();
                // The bytes are already copied out of the bitmap, so it can be recycled before
                // encoding.
                if (!b.isRecycled()) {
                    b.recycle();
                }
                imageDataBytes = android.util.Base64.encodeToString(array, Base64.DEFAULT);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return imageDataBytes;
    }

    /**
     * Reads the whole stream as text in the platform default charset, ending every line, including
     * the last, with a newline.
     */
    private static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        try {
            for (String line; (line = r.readLine()) != null; ) {
                // readLine strips the line terminator, so one is added back. The output therefore
                // always ends with a newline unless the input was empty.
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "------ getStringFromInputStream " + e.getMessage());
        } finally {
            try {
                r.close();
            } catch (IOException e) {
                Log.e(TAG, "------ getStringFromInputStream " + e.getMessage());
            }
        }
        // On a read error the text gathered so far is returned, not an empty string or null.
        return sb.toString();
    }

    /**
     * Produces an eight-digit day-month-year string with no separators. getTodayString and
     * showLeapYearDialog compare against strings in this exact form.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat fmt = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
        return fmt.format(date);
    }

    /**
     * Accepts a language tag written as language or language_COUNTRY. For example, "en_US" gives
     * Locale("en", "US") and "en" gives Locale("en").
     */
    public static Locale parseLocale(String language) {
        if (language.contains("_")) {
            String[] components = language.split("_");
            // Only the first two parts are used, so anything after a second underscore is ignored.
            return new Locale(components[0], components[1]);
        } else return new Locale(language);
    }

    /**
     * Shows a fixed HTML changelog that the user must acknowledge.
     */
    public static void showNewVersionDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                ThemeColors.getDialogTheme(activity));
        builder.setTitle("NEW in Swipe 9.0.1");
        builder.setMessage(Html.fromHtml("<small><br/>Hi, there! A lot has happened while you were away. Let's get you up-to-date.<br/><br/>----------<br/><br/>" +
                "<em>Swipe 9.0.1 Hotfixes:</em><br/><br/>" +
                "\u2022 Fixed glitch where clicking on a search result would sometimes load the basic version of Facebook's website.<br/>" +
                "\u2022 Fixed bug where viewing all search results would show the title of the page as \"Messages\".<br/><br/>" +
                "----------<br/><br/>" +
                "<h4>SWIPE 9.0 MAJOR UPDATE</h4>" +
                "<b>NATIVE MESSENGER</b><br/>" +
                "\u2022 The best parts of Swipe has finally been brought to Messenger. Swipe has <b>a fresh new look for messages</b> to bring it up to the same standard of quality introduced with Material Design 2 in version 8.0.<br/>" +
                "\u2022 Like notifications and friend requests, <b>your latest messages are now cached.</b> This means past messages are always ready to be opened as soon as you navigate into Swipe's Messenger, without having to wait for new messages to load.<br/>" +
                "\u2022 <b>Please note:</b> Messenger Chat Heads still currently use the old UI. This will be updated to use the new design and UI within the coming weeks.<br/><br/>" +
                "<b>NEW CHATS UI</b><br/>" +
                "\u2022 Chats have a brand new modern interface that is in many ways better than the current default. In fact, this new UI allows for certain functionality not available before. For example, you can finally <b>search for and send stickers/GIFs</b> and <b>reply inline to specific messages.</b><br/>" +
                "\u2022 While this isn't ready for prime time yet, this is actively being worked on and will be rolling out to all other users as the default option once ready.<br/>" +
                "\u2022 If you would like to try this out, simply go into Settings and change the \"<b>Open Messages with</b>\" option to \"<b>Swipe (Messenger)</b>\".<br/><br/>" +
                "<b>MESSENGER ACCESS FOR EU</b><br/>" +
                "\u2022 As many of you might already know, Facebook has in recent weeks blocked access to messages for users in the EU. <b>This update finally restores access for users in Europe.</b><br/>" +
                "\u2022 EU users in this update can expect to use the fresh new UI changes mentioned above, just like everyone else, and aren't just an afterthought.<br/>" +
                "\u2022 While the new Chats UI mentioned above was initially designed as a workaround specifically to tackle messaging issues in the EU, I'm glad to say it has evolved to become much more than that, and it is a marked improvement over previous implementations.<br/><br/>" +
                "<b>REALTIME UPDATES</b><br/>" +
                "\u2022 Swipe 9.0 introduces a new <b>realtime customization engine</b> that allows certain parts of the app to be customized and patched on the fly, without requiring an update.<br/>" +
                " \u2022 Whenever you find a UI bug or glitch, simply send a bug report with a screenshot. This can then be fixed on my end and pushed out to all users in a matter of hours - all <b>without having to update Swipe through the Play Store.</b><br/>" +
                "\u2022 Realtime updates also extend beyond just themes and allows functionality to be added/fixed in the app as well. Because of this new customization engine, lots of new things are now possible in Swipe that have never been attempted in other Facebook alternative apps before - stay tuned for what's to come.<br/><br/>" +
                "<b>MORE TAB</b><br/>" +
                "\u2022 An <b>Activity Log</b> has been added to the more tab.<br/><br/>" +
                "<b>BUG FIXES</b><br/>" +
                "\u2022 Fixes have been made to Search and Navigation to bring it back to working order as before. No more \"too many redirects\" error hopefully.<br/>" +
                "\u2022 Because of the new realtime customization engine mentioned above, functionality such as Search being broken by Facebook like this can now also be hotfixed on my end without requiring an app update. " +
                "\u2022 This update also fixes unreadable text and themes in some sections.<br/><br/>" +
                "<b>APP TRANSLATIONS</b><br/>" +
                "\u2022 Updates all around to translations in the app.<br/><br/>" +
                "<i>Got a bug you need to report? Help out at <b>www.reddit.com/r/example_app</b></i><br/><br/>" +
                "Again, thank you so much for updating and continuing to use Swipe, and if you experience any bugs or crashes, please submit a bug report. I will get back to you shortly.<br/><br/><br/><br/>" +
                "</small>"));
        // The only way to close the dialog, because back and outside taps are disabled below.
        builder.setPositiveButton("Awesome, Thanks!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        // Together with setCancelable(false), this keeps the dialog open until the button is
        // pressed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Decodes a Base64 image and sets it as the view's background, loading it through Glide at
     * half size. A null or empty string leaves the background untouched.
     */
    public static void loadBase64Background(final Activity activity, final View view, String backgroundBase64) {
        try {
            if (backgroundBase64 != null && !backgroundBase64.isEmpty()) {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.dontAnimate();
                requestOptions.sizeMultiplier(0.5f);
                requestOptions.format((DecodeFormat.PREFER_RGB_565));
                RequestBuilder<Bitmap> imageRequest = Glide.with(activity).asBitmap();
                // The flag value 0 is Base64.DEFAULT. Malformed input throws
                // IllegalArgumentException here, which the outer catch prints and ignores.
                byte[] decodedString = Base64.decode(backgroundBase64.getBytes(), 0);
                imageRequest.load(decodedString);
                imageRequest.apply(requestOptions);
                // The target code below sets the bitmap as the background when it is ready, and onLoadCleared
                // clears the background to null.
                imageRequest.into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        view.setBackground(new BitmapDrawable(activity.getResources(), resource));
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        view.setBackground(null);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes WebView downloads by looking for file-extension substrings anywhere in the URL. Video
     * extensions are checked first, so a URL containing both ".mp4" and ".jpg" is treated as a
     * video.
     */
    public static void attachDownloadListener(final Activity activity, WebView webView) {
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                if (url.contains(".mp4") || url.contains(".avi") || url.contains(".mkv")) {
                    downloadVideo(activity, url);
                } else if (url.contains(".jpg") || url.contains(".jpeg") || url.contains(".gif") || url.contains(".png")) {
                    downloadImage(activity, url);
                } else {
                    // Offline: a retry snackbar is shown and the download is dropped. Retrying
                    // only re-checks the network; it does not restart this download.
                    if (!checkNetworkAndRetry(activity)) {
                        return;
                    }
                    // Asks for permission with request code 1 and returns. The download does not
                    // resume by itself when permission is granted; the user has to start it again.
                    if (!hasStoragePermission(activity)) {
                        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        Log.e(TAG, "No storage permission at the moment. Requesting...");
                        ActivityCompat.requestPermissions(activity, perms, 1);
                        return;
                    }
                    // The folder name is the app name with spaces removed, so it can be used as a
                    // single path segment.
                    String folderName = activity.getResources().getString(R.string.app_name).replace(" ", "");
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folderName);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // Takes the file name from the URL, the Content-Disposition header and the
                    // MIME type, so generic files keep a meaningful name.
                    try {
                        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri Download_Uri = Uri.parse(url);
                        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                        // Downloads are allowed over Wi-Fi and mobile data, and a notification stays
                        // visible after completion so the user can open the file.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName).setTitle(fileName).setDescription("Downloading file...").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        if (downloadManager != null) {
                            downloadManager.enqueue(request);
                        }
                        // The toast is shown even when no DownloadManager was available and nothing
                        // was queued.
                        Toast.makeText(activity, "Downloading file...", Toast.LENGTH_LONG).show();
                    } catch (IllegalStateException e) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_storage), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_general), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Downloads an image into a Pictures subfolder named after the app. It stops at the first
     * failing check: network, storage permission, then DownloadHelper's storage check.
     */
    public static void downloadImage(Activity activity, String url) {
        if (!checkNetworkAndRetry(activity)) {
            return;
        }
        // Relative full-size photo paths from the site are turned into absolute URLs on the mobile
        // host before DownloadManager parses them.
        if (url.startsWith("/photo/view_full_size")) {
            url = "https://m.facebook.com" + url;
        }
        if (url.startsWith("/photo/view_full_size")) {
            url = "https://m.facebook.com" + url;
        }
        if (!hasStoragePermission(activity)) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            Log.e(TAG, "No storage permission at the moment. Requesting...");
            ActivityCompat.requestPermissions(activity, perms, 1);
            return;
        }
        // Runs only after permission is granted. A false result stops the download here with no
        // extra feedback from this method.
        if (!DownloadHelper.canDownload(activity)) {
            return;
        }
        // The directory is chosen first. On Android 10 and later with scoped storage, app-specific
        // external storage is used; otherwise the public Pictures folder is used.
        try {
            String folderName = activity.getResources().getString(R.string.app_name).replace(" ", "");
            File file;
            //Decide which directory to save to depending on Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                // App-specific external files directory
                file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folderName);
            } else {
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            String extension;
            // The extension is picked by substring, with ".gif" checked before ".png" and ".jpg"
            // as the default. A URL mentioning both gif and png is saved as .gif.
            if (url.contains(".gif")) {
                extension = ".gif";
            } else if (url.contains(".png")) {
                extension = ".png";
            } else {
                extension = ".jpg";
            }
            String fileName;
            // The current time in milliseconds is used as the name, so two downloads in the same
            // millisecond would get the same name.
            fileName = "IMG_" + System.currentTimeMillis() + extension;
            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri Download_Uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            // The destination is always given relative to the public Pictures directory, in the
            // form folder/IMG_<millis>.<ext>.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, File.separator + folderName + File.separator + fileName)
                    .setTitle(fileName)
                    .setDescription(activity.getResources().getString(R.string.context_downloading_image))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (downloadManager != null) {
                downloadManager.enqueue(request);
            }
            // Confirms the queued download. The same string is used as the notification
            // description.
            Toast.makeText(activity, activity.getResources().getString(R.string.context_downloading_image), Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            // Unable to create directory
            Toast.makeText(activity, activity.getResources().getString(R.string.error_storage), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure, such as a URL that DownloadManager.Request rejects, shows the
            // general error toast and is not logged.
            Toast.makeText(activity, activity.getResources().getString(R.string.error_general), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies one shared WebView setup. Cookie acceptance is set on the process-wide
     * CookieManager, so it affects every WebView in the app, not only this one.
     */
    public static void configureWebSettings(Context context, WebSettings webSettings) {
        CookieManager.getInstance().setAcceptCookie(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSaveFormData(true);
        // The app cache is kept in the app's internal cache directory, which clearCache later
        // deletes.
        String webviewDir = context.getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(webviewDir);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden by
        // setDisplayZoomControls(false) below.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        // Text size comes from the user's text-zoom preference, as a percentage where 100 is
        // normal.
        webSettings.setTextZoom(Preferences.getFontSize(context));
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    /**
     * Builds and schedules one job tagged "SyncJob". The type string goes in the job extras under
     * "type" so the job can tell widget, messages and regular syncs apart.
     */
    private static void scheduleSync(Context context, String type) {
        com.evernote.android.job.JobManager.instance().cancelAll();
        // The extras carry only the "type" key set on the next line.
        com.evernote.android.job.util.support.PersistableBundleCompat extras = new com.evernote.android.job.util.support.PersistableBundleCompat();
        extras.putString("type", type);
        JobRequest.Builder jobBuilder = new JobRequest.Builder("SyncJob");
        jobBuilder.setUpdateCurrent(true);
        jobBuilder.setExtras(extras);
        // Only "widget" takes the startNow() path. Every other type, including "messages" and "sync",
        // uses the computed wait.
        if (type.equals("widget")) {
            jobBuilder.startNow();
        } else {
            // setExecutionWindow receives the wait and the wait plus one minute. With a 300000 ms wait the values
            // are 300000 and 360000.
            long waitTime = getSyncWaitTime(context);
            jobBuilder.setExecutionWindow(waitTime, TimeUnit.MINUTES.toMillis(1L) + waitTime);
        }
        jobBuilder.build().schedule();
    }

    /**
     * Shows a one-off discount promo only on the days in a hard-coded list, and only until the
     * user dismisses it.
     */
    public static void showLeapYearDialog(final BaseActivity activity) {
        if (!Preferences.isPromoEnabled(activity)) {
            return;
        }
        // Dismissal stores the whole list string, so an exact match means the user already
        // answered this promo.
        if ("28022020, 29022020, 01032020".equals(Preferences.getLastAnnouncement(activity))) {
            return; //Already dismissed
        }
        // A substring test against the comma-separated list. It passes when today's ddMMyyyy
        // string is one of the listed days.
        if (!"28022020, 29022020, 01032020".contains(Helpers.getTodayString())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                ThemeColors.getDialogTheme(activity));
        // toChars is used because these code points are above U+FFFF and need two-character
        // surrogate pairs in a Java String.
        builder.setTitle("HAPPY LEAP YEAR 2020 - 50% OFF! " + new String(Character.toChars(0x1F60D)));
        builder.setMessage(Html.fromHtml("<small><br/>Happy 2020 everyone! " + new String(Character.toChars(0x1F37B)) + new String(Character.toChars(0x1F389)) + "<br/><br/>Hope you've all had a great start to the year. I'm doing so far so good on my New Year resolutions. " + new String(Character.toChars(0x1F3C3)) + " How are your resolutions doing?<br/><br/>2020 is not only a start of a new decade, but it's also a leap year! February 29 only comes once every 4 years, and to commemorate this occasion, <b>Swipe is 50% off this weekend! </b>" + new String(Character.toChars(0x1F381)) + "<br/><br/>The new decade has me gotten me all fired up and there's tons more to come to Swipe! If you have a feature suggestion, don't forget to drop by " + new String(Character.toChars(0x1F30F)) + " reddit.com/r/example_app or send me an email at " + new String(Character.toChars(0x1F4E9)) + " developer@mail.example.<br/><br/>" + new String(Character.toChars(0x1F680)) + " There are tons of new stuff coming that are already planned for release and I can't wait to be able to share them with you soon.<br/><br/>Hope you all have a pleasant week. Thanks for continuing to use Swipe." + new String(Character.toChars(0x1F60A)) + " <br/><br/>Happy Holidays, <br/>Alex<br/></small>"));
        // The purchase button is added only for users without Pro. Pro users see only the dismiss
        // option.
        if (!UserPrefs2.isPro(activity)) {
            builder.setPositiveButton("GET SWIPE PRO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.purchasePro();
                    Preferences.setLastAnnouncement(activity, "28022020, 29022020, 01032020");
                    dialog.dismiss();
                }
            });
        }
        // Both buttons record the dismissal, so the promo never reappears once either is pressed.
        builder.setNegativeButton("DISMISS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Preferences.setLastAnnouncement(activity, "28022020, 29022020, 01032020");
                dialog.dismiss();
            }
        });

        // Back and outside taps are disabled below, so one of the buttons must be pressed.
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Applies the activity's palette to the refresh spinner and the WebView. themeColors[1] is used for
     * the spinner and themeColors[8] for the background, so the palette array needs at least nine
     * entries.
     */
    public static void themeWebView(BaseActivity activity, WebView webView, SwipeRefreshLayout refreshLayout) {
        refreshLayout.setColorSchemeColors(Color.parseColor(activity.themeColors[1]));
        PageScripts.removeThemeStyle(webView);
        // The alternate theme is used only when the activity is a WebViewActivity with its
        // isMessenger flag set. Every other case gets the normal theme.
        if (activity instanceof WebViewActivity && ((WebViewActivity) activity).isMessenger) {
            PageScripts.injectMessengerTheme(activity, webView);
        } else {
            PageScripts.injectActivityTheme(activity, webView);
        }
        // The background is not changed once the activity is finishing or when there is no
        // WebView.
        if (webView != null && !activity.isFinishing()) {
            webView.setBackgroundColor(Color.parseColor(activity.themeColors[8]));
        }
    }

    /**
     * A fixed set of two-letter country codes that isEuropeanUser treats as European, including
     * both GB and UK and both GR and EL.
     */
    private enum EuCountry {
        AT, BE, BG, HR, CY, CZ, DK, EE, FI, FR, DE, GR, HU, IE, IT, LV, LT, LU, MT, NL, PL, PT,
        RO, SK, SI, ES, SE, GB, GF, PF, TF, EL, UK, ME, IS, AL, RS, TR, MK;

        /**
         * Does a linear, case-insensitive scan of the constant names. Any input that is not one of
         * them, including null or an empty string, gives false.
         */
        public static boolean isEuCountry(String countrycode) {
            EuCountry[] countries = values();
            for (EuCountry country : countries) {
                if (country.name().equalsIgnoreCase(countrycode)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Chunks cover [i*1000, (i+1)*1000), clamped to the length. For a 2500-character string,
     * indices 0 to 2 give 0-1000, 1000-2000 and 2000-2500. For a length of exactly 2000, the last
     * index gives an empty substring.
     */
    public static void logLongString(String tag, String str) {
        // Splits the string into 1000-character chunks; the chunks are not used
        for (int index = 0; index <= str.length() / 1000; index++) {
            int start = index * 1000;
            int end = (index + 1) * 1000;
            end = end > str.length() ? str.length() : end;
            str.substring(start, end);
        }
    }

    /**
     * Deletes depth-first, children before the directory itself. A null or non-directory argument
     * returns false without deleting anything.
     */
    private static boolean deleteRecursive(File dir) {
        if (dir != null && dir.isDirectory()) {
            // list() returns null on an I/O error. The loop is then skipped and only the directory
            // deletion is attempted.
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteRecursive(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
            // Reached only when every child returned true. The first false stops the walk and
            // leaves the remaining entries in place.
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Always the same name in the external cache directory, so there is only ever one temp copy at
     * a time.
     */
    private static File getTempFile(Context context) {
        // Temporary file in the app's external cache directory
        return new File(context.getExternalCacheDir(), "tempFile.jpg");
    }

    public static void noOp() {
    }

    /**
     * Shows a single-choice list of the supported languages and saves the chosen one when the user
     * confirms.
     */
    public static void showLanguageDialog(final Activity activity) {
        // A one-element array lets the click listeners change the selection while staying
        // effectively final. It starts at -1, meaning nothing has been tapped in this dialog.
        final int[] which = {-1};
        final String[] languages = activity.getResources().getStringArray(R.array.supported_languages);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                ThemeColors.getDialogTheme(activity));
        List<String> items = new ArrayList<>();
        for (String language : languages) {
            // Each entry reads as the name in the current locale followed by the name in its own
            // language, for example "German - Deutsch".
            Locale translation = parseLocale(language);
            items.add(translation.getDisplayName() + " - " + translation.getDisplayName(translation));
        }

        // The current language is pre-checked by its index in the array. indexOf returns -1 when
        // it is missing, which shows no checked item.
        builder.setSingleChoiceItems(items.toArray(new String[0]), Arrays.asList(languages).indexOf(Preferences.getAppLanguage(activity)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                which[0] = position;
            }
        });

        builder.setPositiveButton(activity.getResources().getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The pre-checked row does not set which[0], so pressing confirm without tapping a
                // row changes nothing and only closes the dialog.
                if (which[0] >= 0) {
                    Preferences.setAppLanguage(activity, languages[which[0]]);
                    Preferences.setShouldRelaunch(activity, true);
                    // After saving, the site's language page opens full screen, so the site's own
                    // language setting can be changed too.
                    Intent intent = new Intent(activity, PeekActivity.class);
                    intent.putExtra("url", "https://m.facebook.com/language.php");
                    intent.putExtra("fullscreen", true);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                    // SettingsActivity is told so it can refresh itself. Other hosts get no
                    // callback.
                    if (activity instanceof SettingsActivity) {
                        ((SettingsActivity) activity).onLanguageChanged();
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setTitle(activity.getResources().getString(R.string.settings_language));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same flow as downloadImage, but saves to Movies and names files VID_<millis> with a video
     * extension.
     */
    public static void downloadVideo(Activity activity, String url) {
        if (!checkNetworkAndRetry(activity)) {
            return;
        }
        if (!hasStoragePermission(activity)) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            Log.e(TAG, "No storage permission at the moment. Requesting...");
            ActivityCompat.requestPermissions(activity, perms, 1);
            return;
        }
        if (!DownloadHelper.canDownload(activity)) {
            return;
        }
        try {
            String folderName = activity.getResources().getString(R.string.app_name).replace(" ", "");
            File file;
            //Decide which directory to save to depending on Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                // App-specific external files directory
                file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), folderName);
            } else {
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), folderName);
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            String extension;
            // Checked in order .avi, .mkv, .wav, with .mp4 as the default when none of them
            // appears in the URL.
            if (url.contains(".avi")) {
                extension = ".avi";
            } else if (url.contains(".mkv")) {
                extension = ".mkv";
            } else if (url.contains(".wav")) {
                extension = ".wav";
            } else {
                extension = ".mp4";
            }
            String fileName;
            fileName = "VID_" + System.currentTimeMillis() + extension;
            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri Download_Uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, File.separator + folderName + File.separator + fileName)
                    .setTitle(fileName)
                    .setDescription(activity.getResources().getString(R.string.context_downloading_video))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (downloadManager != null) {
                downloadManager.enqueue(request);
            }
            Toast.makeText(activity, activity.getResources().getString(R.string.context_downloading_video), Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            // Unable to create directory
            Toast.makeText(activity, activity.getResources().getString(R.string.error_storage), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(activity, activity.getResources().getString(R.string.error_general), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Chat-head preferences are prepared before the intent is built, so the service starts with
     * them already in place.
     */
    public static void startChatHeadService(Context context, String url, boolean showMessagesNotif, boolean shouldOpen) {
        Preferences.markMessagesOpenedNow(context);
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        Intent intent = Helpers.createChatHeadIntent(context, url, showMessagesNotif, shouldOpen);
        // From Android 8.0 a background app must use startForegroundService, and the service then
        // has to call startForeground promptly or the system stops it.
        if (currentApiVersion >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Animates the "scrollY" property, which ObjectAnimator drives through setScrollY, from the
     * current offset down to 0 over 500 ms.
     */
    public static void scrollToTop(View view) {
        ObjectAnimator animation = ObjectAnimator.ofInt(view, "scrollY", view.getScrollY(), 0);
        final int animationDuration = 500;
        animation.setDuration(animationDuration);
        animation.start();
    }

    /**
     * Clears cached app data first, then deletes the internal cache directory. Any exception is
     * printed and ignored, so a partial clear is possible.
     */
    public static void clearCache(Context context) {
        try {
            UserPrefs2.clearUserData(context);
            // The boolean result is ignored, so the caller is never told whether the deletion
            // finished.
            deleteRecursive(context.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether total RAM is at least 2 GiB (2097152 kB). It starts an external process and
     * reads its output, so it blocks the calling thread.
     */
    public static boolean hasSufficientMemory() {
        // Below API 20 the answer is always false and the check is not run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return false;
        }

        //Peform function only if Android OS version is KITKAT WATCH or higher
        try {
            Process proc = Runtime.getRuntime().exec("cat /proc/meminfo");
            String str = readStream(proc.getInputStream()); //Read program output
            // Takes the text between "MemTotal:" and the first "kB" and drops the spaces.
            // "MemTotal:    3915836 kB" gives "3915836". Without both markers, the whole output is
            // handed to the parser.
            String memTotal = str.contains("MemTotal:") && str.contains("kB")
                    ? str.substring(str.indexOf("MemTotal:"), str.indexOf("kB")).replace("MemTotal:", "").replace(" ", "")
                    : str;
            double d = Double.valueOf(memTotal);
            // Worked through the example above: 3915836 / 1024 / 1024 is about 3.73, which is at
            // least 2, so the result is true.
            return d / 1024 / 1024 >= 2; //Kilobyte to Megabyte to Gigabyte
        } catch (Exception e) {
            Log.e(TAG, "------ deviceHasSufficientMemory " + e.getMessage());
            // Any failure, including output that does not parse as a number, counts as sufficient
            // memory.
            return true;
        }
    }

    /**
     * Uses the current display width in pixels, so the result can change with orientation. A width
     * of 480 or more is not low-res.
     */
    public static boolean isLowResDevice(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        return (width < 480);
    }

    /**
     * Builds the plain-text body for bug and feedback emails: a placeholder for the user's text,
     * then app, device, screen and key settings.
     */
    public static String buildDeviceInfo(Activity activity) {
        StringBuilder msg = new StringBuilder();
        msg.append("\nDESCRIBE BUG/FEEDBACK HERE\n\n");
        msg.append("\n");

        msg.append("\nDEVICE INFO:\n\n");
        try {
            // If package info cannot be read, the three app-version lines are left out and the
            // rest of the report is still built.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

            msg.append("\nApp Package Name: ").append(activity.getPackageName());
            msg.append("\nApp Version Name: ").append(pInfo.versionName);
            msg.append("\nApp Version Code: ").append(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getDeviceInfo", e.getMessage());
        }
        msg.append("\nApp Pro: ").append(UserPrefs2.isPro(activity));
        msg.append("\nOS Version: ").append(System.getProperty("os.version")).append(" (").append(android.os.Build.VERSION.RELEASE).append(")");
        msg.append("\nOS API Level: ").append(android.os.Build.VERSION.SDK_INT);
        msg.append("\nDevice: ").append(android.os.Build.DEVICE);
        msg.append("\nModel: ").append(android.os.Build.MODEL);
        msg.append("\nManufacturer: ").append(android.os.Build.MANUFACTURER);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int height = dm.heightPixels;
        int width = dm.widthPixels;

        // Printed as height x width, in that order.
        msg.append("\nScreen: ").append(height).append(" x ").append(width);
        msg.append("\nLocale: ").append(Locale.getDefault().toString()).append("\n");

        msg.append("\nDevice LowRes: ").append(Helpers.isLowResDevice(activity));
        // This line calls hasSufficientMemory, which starts a process, so building the report is
        // not instant.
        msg.append("\nDevice Sufficient Memory: ").append(Helpers.hasSufficientMemory());
        msg.append("\nDevice User Agent: ").append(Preferences.getDeviceUserAgent(activity));
        msg.append("\nOpen Links With: ").append(Preferences.getOpenLinksWith(activity));

        msg.append("\nCards Layout: ").append(UserPrefs.getUseCardsLayout(activity));
        msg.append("\nNotifications: ").append(Preferences.isNotifsEnabled(activity));
        msg.append("\nNotif Sync: ").append(Preferences.getNotifSyncFrequency(activity));
        msg.append("\nMessages: ").append(Preferences.isMessagesEnabled(activity));
        msg.append("\nMessaging Client: ").append(Preferences.getUserMessagingClient(activity));
        msg.append("\nMessages Optimized: ").append(Preferences.isMessagesOptimized(activity)).append("\n");

        msg.append("\n");

        return msg.toString();
    }

    public static Date getCurrentDate() {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    /**
     * The cache is cleared before the flag is set. A failure inside clearCache is swallowed, so
     * the flag is set anyway.
     */
    public static void resetCacheState(Context context) {
        Helpers.clearCache(context);
        Preferences.setCacheCleared(context, true);
    }

    /**
     * Gives today's date in the same ddMMyyyy form that the promo day list uses.
     */
    public static String getTodayString() {
        return Helpers.formatDate(Helpers.getCurrentDate());
    }

    /**
     * Handles an incoming share that carries a stream attachment. Intents without EXTRA_STREAM are
     * left alone and the activity stays open.
     */
    public static void handleShareIntent(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            // A negative open-activity count sends the user to MainActivity instead of handling
            // the attachment here.
            if (MyApplication.getOpenActivityCount() < 0) {
                activity.startActivity(createMainActivityIntent(activity));
            } else {
                // The shared item is passed on only if the app was launched within the last 1000
                // ms. Older shares are dropped silently.
                if ((System.currentTimeMillis() - Preferences.getTimeLastAppOpened(activity)) <= 1000) {
                    UserPrefs2.setGifUri(activity, intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
                }
            }
        }
        // Every share ends by closing this activity, whichever branch ran.
        activity.finish();
    }

    /**
     * Stores the European mode as 1 or 0 from isEuropeanUser. When the user is European, the
     * EU-restricted option is also turned off.
     */
    public static void updateSyncState(Context context) {
        if (isEuropeanUser(context)) {
            Preferences.setEuropeanMode(context, 1);
            Preferences.setChatHeadsEnabled(context, false);
        } else {
            Preferences.setEuropeanMode(context, 0);
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity through onNewIntent instead of
     * stacking a new one.
     */
    public static Intent createMainActivityIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Restarts MainActivity with all of the current intent's extras, then finishes the current
     * activity.
     */
    public static void relaunchMainActivity(Activity activity) {
        Intent main = createMainActivityIntent(activity);
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent activityIntent = activity.getIntent();
        if (activityIntent != null) {
            // All original extras are copied first. The "view" and "share" extras below are added
            // on top of them.
            main.putExtras(activityIntent);
            if (activityIntent.getAction() != null) {
                // For VIEW intents the target Uri is passed on as a string under "view".
                if (activityIntent.getAction().equals(Intent.ACTION_VIEW)) {
                    if (activityIntent.getData() != null) {
                        main.putExtra("view", activityIntent.getData().toString());
                    }
                } else if (activityIntent.getAction().equals(Intent.ACTION_SEND)) {
                    // For SEND intents only shared text is passed on, under "share". Stream
                    // attachments are not copied into their own key.
                    if (activityIntent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                        main.putExtra("share", activityIntent.getStringExtra(Intent.EXTRA_TEXT));
                    }
                }
            }
        }
        activity.startActivity(main);
        activity.finish();
    }

    /**
     * Resolves the borderless selectable-item background from the current theme. The context must
     * carry a theme that defines it.
     */
    public static int getSelectableBackgroundRes(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);
        return typedValue.resourceId;
    }

    public static boolean hasLocationPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns whether there is an active connected network. When offline it also shows an
     * indefinite snackbar on the view with id root_main, so the activity's layout must contain
     * that id.
     */
    public static boolean checkNetworkAndRetry(final Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        Boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (!isConnected) {
            Snackbar.make(activity.findViewById(R.id.root_main), activity.getResources().getString(R.string.snackbar_no_network), Snackbar.LENGTH_INDEFINITE)
                    .setAction(activity.getResources().getString(R.string.snackbar_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Retry only runs the check again and shows a new snackbar if still
                            // offline. It does not repeat the action that failed.
                            checkNetworkAndRetry(activity);
                        }
                    })
                    .show();
        }
        return isConnected;
    }

    public static boolean hasStoragePermission(Context context) {
        // From Android 10 on the app saves without it (the manifest asks for it up to API 28 only).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for confirmation, then logs out. It clears cookies, cancels sync notifications, resets
     * saved session state, and on MainActivity opens the site's logout page.
     */
    public static void showLogoutDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                ThemeColors.getDialogTheme(activity));
        builder.setTitle(activity.getResources().getString(R.string.settings_log_out));
        builder.setMessage(activity.getResources().getString(R.string.settings_log_out_confirm));
        builder.setPositiveButton(activity.getResources().getString(R.string.settings_log_out), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // API 22+ has the asynchronous removeAllCookies plus flush to persist. Older
                // versions must use CookieSyncManager around the removal.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                } else {
                    // The sync manager must exist before cookies are removed, and sync() pushes
                    // the cleared state to storage.
                    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
                    cookieSyncManager.startSync();
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    cookieManager.removeSessionCookie();
                    cookieSyncManager.stopSync();
                    cookieSyncManager.sync();
                }
                // Pending notifications are cancelled so none remain for the account that logged
                // out.
                NotificationSyncJob.cancelMessageNotification();
                NotificationSyncJob.cancelNotification();
                Preferences.setLoggedIn(activity, false);
                Toast.makeText(activity, activity.getResources().getString(R.string.settings_log_out_success), Toast.LENGTH_SHORT).show();
                Preferences.setShouldRelaunch(activity, true);
                // The reload flag is set before the session reset so other screens reload once the
                // user returns.
                UserPrefs2.clearAllUserData(activity);
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).openWebView("https://m.facebook.com/logout", "");
                }

            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.dialog_dismiss), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog logoutDialog = builder.create();
        logoutDialog.show();
    }

    /**
     * The same connectivity test as checkNetworkAndRetry, with no UI, so it only needs a Context.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Opens an email chooser with the debug URL report as the body.
     */
    public static void sendDebugReport(Activity activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, UserPrefs2.getAppName(activity) + " - Debug URL Report");
        emailIntent.putExtra(Intent.EXTRA_TEXT, UserPrefs2.getDebugUrls(activity));
        // With no matching app, startActivity throws ActivityNotFoundException, and a toast is
        // shown instead.
        try {
            activity.startActivity(Intent.createChooser(emailIntent, "Send Debug URL Report"));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(activity, activity.getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Guesses whether the user is in Europe from the SIM country, the network country and the time
     * zone, in that order. The first positive match returns true.
     */
    public static boolean isEuropeanUser(Context context) {
        // Starts at 1. Only a SIM check that runs to the end without a match sets it to 0, and the
        // later steps can set it back to 1.
        int eligibilityConfirmed = 1; //1 - true; 0 - false
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = manager.getSimCountryIso();
            // Only two-letter codes are looked up. They are upper-cased to match the enum names.
            if (countryCode != null && countryCode.length() == 2) {
                if (EuCountry.isEuCountry(countryCode.toUpperCase())) {
                    return true;
                }
            }
            // Skipped if the SIM step threw, so an exception there keeps the result at 1.
            eligibilityConfirmed = 0;
        } catch (Exception e) {

        }

        try {
            //We will now check the network country iso.
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // CDMA phones and devices without a radio skip the network-country check, and the flag
            // stays as it was.
            if ((manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) || (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            } else {
                String countryCode = manager.getNetworkCountryIso();
                if (countryCode != null && countryCode.length() == 2) {
                    if (EuCountry.isEuCountry(countryCode.toUpperCase())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // A failure while reading the network country sets the flag back to 1.
            eligibilityConfirmed = 1;
        }

        try {
            //We will check the timezone as well.
            String region = TimeZone.getDefault().getID().toLowerCase();
            // IDs of 10 or more characters that contain "euro", such as "Europe/Paris", return
            // true. Shorter IDs such as "UTC" set the flag to 1.
            if (region.length() >= 10) {
                if (region.contains("euro")) {
                    return true;
                }
            } else {
                eligibilityConfirmed = 1;
            }
        } catch (Exception e0) {
            eligibilityConfirmed = 1;
        }
        // Example: SIM "us", a GSM network in "us", and time zone "America/New_York" leave the
        // flag at 0, so the result is false. The same SIM and network with zone "UTC" set it to 1,
        // so the result is true.
        return eligibilityConfirmed != 0;
    }

    /**
     * Sets up the app's rating dialog with a threshold of 4, a yellow accent and a listener for
     * the negative path, then calls showAfter(10).
     */
    public static void showRatingDialog(final Activity activity) {
        RateAppDialog rateAppDialog = new RateAppDialog(activity, "contact@studio.example");
        rateAppDialog.setMessage(activity.getResources().getString(R.string.rating_message));
        rateAppDialog.setTitle(activity.getResources().getString(R.string.rating_title));
        rateAppDialog.setStoreThreshold(4);
        rateAppDialog.setTintColor(ContextCompat.getColor(activity, R.color.KEEP___YELLOW));
        // onFeedback shows a two-choice list. Each choice opens an email chooser whose body is the
        // device report.
        rateAppDialog.setFeedbackListener(new FeedbackListener() {
            @Override
            public void onFeedback(int position) {
                final String[] items = {activity.getResources().getString(R.string.action_bug), activity.getResources().getString(R.string.action_feedback)};
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.rating_negative_title));
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Position 0 sends the "Bug Report" subject and position 1 sends the
                        // "Feedback" subject, both with the same report body.
                        switch (item) {
                            case 0:
                                Intent bugIntent = new Intent(Intent.ACTION_SEND);
                                bugIntent.setType("message/rfc822");
                                bugIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@studio.example"});
                                bugIntent.putExtra(Intent.EXTRA_SUBJECT, UserPrefs2.getAppName(activity) + " - Bug Report");
                                bugIntent.putExtra(Intent.EXTRA_TEXT, Helpers.buildDeviceInfo(activity));
                                try {
                                    activity.startActivity(Intent.createChooser(bugIntent, "Submit Bug Report"));
                                } catch (android.content.ActivityNotFoundException ex) {
                                    Toast.makeText(activity, activity.getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 1:
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("message/rfc822");
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@studio.example"});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, UserPrefs2.getAppName(activity) + " - Feedback");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, Helpers.buildDeviceInfo(activity));
                                try {
                                    activity.startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
                                } catch (android.content.ActivityNotFoundException ex) {
                                    Toast.makeText(activity, activity.getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            // An unknown position returns without dismissing, leaving the list
                            // open.
                            default:
                                return;
                        }
                        dialog.dismiss();
                    }
                });
                Dialog dialog = builder.create();
                // Back and outside taps are disabled, so the dialog closes only after one of the
                // two choices.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
        rateAppDialog.onAppLaunch(10);
    }

    /**
     * Decides dark mode from the preferences. Always-on wins over everything. Otherwise it follows
     * either the system night mode on Android 10+ or a daily HHmm schedule.
     */
    public static boolean isDarkMode(Context context) {
        // With both preferences off the answer is false, before any system or time check.
        if (!Preferences.isNightThemeAutoEnabled(context) && !Preferences.isNightThemeManualEnabled(context)) {
            return false;
        } else if (Preferences.isNightThemeManualEnabled(context)) {
            return true;
        } else if (!Preferences.isNightThemeAutoEnabled(context)) {
            return false;
        }

        // System-follow applies only on Android 10+. Older devices use the schedule even when that
        // option is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Preferences.isNightThemeSystemEnabled(context)) {
            return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        } else {
            // Seconds are zeroed, but only hours and minutes are formatted below, so this does not
            // affect the result.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
            Date today = cal.getTime();

            SimpleDateFormat timeParse = new SimpleDateFormat("HHmm", Locale.getDefault());
            // Start and end must be numeric HHmm strings such as "2200". Anything else makes
            // parseInt throw out of this method.
            int start = Integer.parseInt(Preferences.getNightThemeHoursStart(context));
            int end = Integer.parseInt(Preferences.getNightThemeHoursEnd(context));
            int now = Integer.parseInt(timeParse.format(today));

            // A start later than the end means the window crosses midnight. With 2200 to 0600,
            // 2330 and 0500 are dark and 0700 is not.
            if (start > end) {
                return now >= start || now < end;
            }

            // A same-day window includes the start and excludes the end, for example 0900 up to
            // 1659. A start equal to the end always gives false.
            return start < end && now >= start && now < end;
        }
    }

    /**
     * Request code 2 separates the location result from the storage requests, which use code 1.
     */
    public static void requestLocationPermission(Activity activity) {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (!hasLocationPermission(activity)) {
            Log.e(TAG, "No location permission at the moment. Requesting...");
            ActivityCompat.requestPermissions(activity, perms, 2);
        } else {
            Log.e(TAG, "We already have location permission. Yay!");
        }
    }

    /**
     * Widget syncs take the special path in scheduleSync instead of the computed wait.
     */
    public static void startWidgetSync(Context context) {
        scheduleSync(context, "widget");
    }

    /**
     * Uses request code 1, the same code the download paths use, so one result handler serves all
     * of them.
     */
    public static void requestStoragePermission(Activity activity) {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!hasStoragePermission(activity)) {
            Log.e(TAG, "No storage permission at the moment. Requesting...");
            ActivityCompat.requestPermissions(activity, perms, 1);
        }
    }

    /**
     * Schedules a regular sync only when notifications or messages are on and NotificationSyncJob
     * is not already running one.
     */
    public static void startSyncIfNeeded(Context context) {
        if (Preferences.isNotifsEnabled(context) || Preferences.isMessagesEnabled(context)) {
            // Reads the static flag on NotificationSyncJob, so a sync already in progress is not
            // scheduled a second time.
            boolean isSyncRunning = NotificationSyncJob.syncRunning;
            if (!isSyncRunning) {
                scheduleSync(context, "sync");
            }
        } else {
            // With both notifications and messages off, the job manager's cancelAll() is called and
            // nothing new is scheduled.
            com.evernote.android.job.JobManager.instance().cancelAll();
        }
    }

    /**
     * Messages syncs use the same computed wait as regular syncs. Only the "type" extra is
     * different.
     */
    public static void startMessagesSync(Context context) {
        scheduleSync(context, "messages");
    }

}
