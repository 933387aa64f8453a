/*
 * Static helpers for an app that wraps a mobile website in a WebView. They cover device and screen
 * checks, connectivity checks that can show a retry snackbar, a night-theme time window, runtime
 * permission requests, image and video downloads through DownloadManager, one-off dialogs, and
 * WebView configuration. Touch input flows from getWebViewClickListener into
 * WebViewGestureDetector and then into the click handlers. Those read getHitTestResult, sort the
 * link by URL substrings and start PhotoActivity, VideoActivity, PeekActivity, WebViewActivity or
 * a messages page. Much of the routing depends on the integer messaging client stored in
 * UserPrefs, which is read again on every call rather than cached.
 */
package com.gartevia.studios.swipeforfacebookpro.utils;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import angtrim.com.fivestarslibrary.FiveStarsDialog;
import angtrim.com.fivestarslibrary.NegativeReviewListener;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.main.BaseActivity;
import com.gartevia.studios.swipeforfacebookpro.main.LiteActivity;
import com.gartevia.studios.swipeforfacebookpro.main.MainActivity;
import com.gartevia.studios.swipeforfacebookpro.main.PeekActivity;
import com.gartevia.studios.swipeforfacebookpro.main.PhotoActivity;
import com.gartevia.studios.swipeforfacebookpro.main.VideoActivity;
import com.gartevia.studios.swipeforfacebookpro.main.WebViewActivity;
import com.gartevia.studios.swipeforfacebookpro.service.Notifications;
import com.gartevia.studios.swipeforfacebookpro.webviewhelpers.CSSInjector;
import com.gartevia.studios.swipeforfacebookpro.widgetutils.WidgetPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("SameParameterValue")
public class Helpers {

    /**
     * The log tag is taken from MainActivity's simple name, so messages logged here appear under
     * that activity's tag rather than under Helpers.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code passed to ActivityCompat.requestPermissions for storage. The activity's
     * permission-result callback receives this value back to tell the storage request apart from
     * the location one.
     */
    private static final int REQUEST_STORAGE = 1;
    /**
     * Public, unlike the storage code, so other classes can compare a permission result against
     * it. It must stay different from REQUEST_STORAGE so the two requests can be told apart.
     */
    public static final int REQUEST_LOCATION = 2;

    /**
     * Scales by the display density through TypedValue.applyDimension. For example, 16 dp on a
     * screen with density 2.0 gives 32 px, and 0 dp gives 0 px at any density.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Compares the current window width in raw pixels against 480. The metrics follow the current
     * orientation, so the same device can count as low-res in portrait and not in landscape.
     * handleMessagingClient uses this result to choose user agents.
     */
    public static boolean deviceIsLowRes(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels < 480;
    }

    /**
     * Reads /proc/meminfo through a shell cat and keeps the text between the first "MemTotal:" and
     * the first "kB". Spaces are stripped from that slice before it is parsed as kilobytes. For
     * example, "MemTotal:   3915588 kB" gives 3915588, divided by 1024 twice gives about 3.73,
     * which is at least 2, so the result is true. Any exception, such as a failed exec or an
     * unparsable number, is only logged and leaves the default of true.
     */
    public static boolean deviceHasSufficientMemory() {
        boolean hasSufficientMemory = true;
        try {
            java.lang.Process proc = Runtime.getRuntime().exec("cat /proc/meminfo");
            InputStream is = proc.getInputStream();
            String memory = getStringFromInputStream(is);
            // When either marker is missing, the whole command output reaches Double.valueOf
            // unchanged. That throws, and the catch below keeps the answer true.
            if (memory.contains("MemTotal:") && memory.contains("kB")) {
                memory = memory.substring(memory.indexOf("MemTotal:"), memory.indexOf("kB")).replace("MemTotal:", "").replace(" ", "");
            }
            Double ramInKb = Double.valueOf(memory);
            Double ramInGb = ramInKb / 1024 / 1024;
            // The negated comparison also returns false for NaN, but it mainly encodes the 2 GB
            // threshold: 1.9 GB gives false and exactly 2.0 GB gives true.
            if (!(ramInGb >= 2)) {
                hasSufficientMemory = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "------ deviceHasSufficientMemory " + e.getMessage());
        }
        return hasSufficientMemory;
    }

    /**
     * Collects every line and appends a newline after each one, including the last. A read error
     * is logged and whatever was collected so far is returned. The reader is closed in finally,
     * which also closes the process stream passed in.
     */
    private static String getStringFromInputStream(InputStream is) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "------ getStringFromInputStream " + e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, "------ getStringFromInputStream " + e.getMessage());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Reads a raw resource and joins the lines with no separator, so the line breaks are lost:
     * "a\nb" comes back as "ab". A read error returns a single space instead of partial text. The
     * reader is closed in finally even on that early return.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputReader = new InputStreamReader(inputStream);
        BufferedReader buffReader = new BufferedReader(inputReader);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ((line = buffReader.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            return " ";
        } finally {
            try {
                buffReader.close();
            } catch (IOException e) {
                Log.e(TAG, "------ readRawTextFile " + e.getMessage());
            }
        }
        return text.toString();
    }

    /**
     * Rewrites outdated stored values in place: messaging client 6 becomes 7, and the widget's
     * open-messages choice 3 becomes 4. Running it again changes nothing unless the old values are
     * stored again. launchMessagesOrChat still has a branch for 6, which is only reached if this
     * method has not run since 6 was saved.
     */
    public static void updateUserPreferencesIfNeeded(Context context) {
        if (UserPrefs.getMessagingClient(context) == 6)
            UserPrefs.saveMessagingClient(context, 7);
        if (WidgetPrefs.getOpenMessagesWith(context) == 3)
            WidgetPrefs.saveOpenMessagesWith(context, 4);
    }

    /**
     * Builds a text block of app and device details, with every entry starting on a new line, so
     * the text begins with a newline. makeReviewDialog places it in the bug-report email body. If
     * the package lookup fails, the three app lines are left out but the OS, device, screen and
     * locale lines are still added.
     */
    public static String getDeviceInfo(Activity activity) {
        StringBuilder sb = new StringBuilder();
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            sb.append("\nApp Package Name: ")
                    .append(activity.getPackageName())
                    .append("\nApp Version Name: ")
                    .append(pInfo.versionName)
                    .append("\nApp Version Code: ")
                    .append(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getDeviceInfo", e.getMessage());
        }
        sb.append("\nOS Version: ")
                .append(System.getProperty("os.version"))
                .append(" (")
                .append(Build.VERSION.RELEASE)
                .append(")");
        sb.append("\nOS API Level: ").append(Build.VERSION.SDK_INT);
        sb.append("\nDevice: ").append(Build.DEVICE);
        sb.append("\nModel: ").append(Build.MODEL);
        sb.append("\nManufacturer: ").append(Build.MANUFACTURER);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen is written height first, then width, from the current display metrics, so
        // rotating the device swaps the two numbers.
        sb.append("\nScreen: ")
                .append(metrics.heightPixels)
                .append(" x ")
                .append(metrics.widthPixels);
        sb.append("\nLocale: ").append(Locale.getDefault().toString());
        return sb.toString();
    }

    /**
     * Returns whether the active network is connected. When it is not, this also shows an
     * indefinite snackbar anchored on the root_main view, so the activity's layout must contain
     * that id. The Retry action calls this method again, which shows a fresh snackbar if the
     * device is still offline. saveImage, saveVideo and the click handlers call this as their
     * first check, so offline taps also produce the snackbar.
     */
    public static boolean isNetworkAvailable(final Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        Boolean isAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();

        if (!isAvailable) {
            Snackbar.make(
                    activity.findViewById(R.id.root_main),
                    activity.getResources().getString(R.string.snackbar_no_network),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(activity.getResources().getString(R.string.snackbar_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The result of the retry is thrown away; a successful retry only
                            // stops the snackbar from reappearing and does not resume whatever
                            // action first called this method.
                            isNetworkAvailable(activity);
                        }
                    })
                    .show();
        }
        return isAvailable;
    }

    /**
     * Splits on underscores and uses the first part as the language and the second as the country.
     * For example, "pt_BR" gives Locale("pt","BR") and "en" gives Locale("en"). Any third part is
     * ignored. A value with nothing after the underscore, such as "en_", leaves only one part and
     * throws ArrayIndexOutOfBoundsException.
     */
    public static Locale getLocaleFromString(String language) {
        Locale locale;
        if (language.contains("_")) {
            String[] languageCountry = language.split("_");
            locale = new Locale(languageCountry[0], languageCountry[1]);
        } else {
            locale = new Locale(language);
        }
        return locale;
    }

    /**
     * Makes the same connectivity test as isNetworkAvailable but shows no UI, so it works with any
     * Context, including a service or the application context.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Checks only the type of the active network, not whether it is connected. It returns false
     * when no network is active.
     */
    public static boolean isOnWiFi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Compares times as HHmm integers when the night theme is enabled. Start and end come from
     * stored strings; Integer.parseInt throws if they are not numeric. When start is greater than
     * end the window crosses midnight: with start 2200 and end 0600, 0130 gives 130, which is at
     * most 600, so it is night. With start 0900 and end 1700, both ends count, so 1700 is still
     * night. If start equals end, neither branch matches and the result is false.
     */
    public static boolean isNight(Context context) {
        boolean isNight = false;
        if (UserPrefs.getIsNightThemeEnabled(context)) {
            String nightStart = UserPrefs.getNightThemeHoursStart(context);
            String nightEnd = UserPrefs.getNightThemeHoursEnd(context);
            // Get current time
            Calendar calNow = Calendar.getInstance();
            calNow.set(Calendar.SECOND, 0);
            Date now = calNow.getTime();
            // The HHmm pattern drops seconds anyway, so zeroing them above does not change this
            // string. Leading zeros vanish on parsing, so 0005 compares as 5.
            String timeNow = new SimpleDateFormat("HHmm", Locale.getDefault()).format(now);
            int startTime = Integer.parseInt(nightStart);
            int endTime = Integer.parseInt(nightEnd);
            int nowTime = Integer.parseInt(timeNow);
            // Handling nights spanning across days
            if (startTime > endTime) {
                if (nowTime >= startTime || nowTime <= endTime) {
                    isNight = true;
                }
            } else if (startTime < endTime) {
                if (nowTime >= startTime && nowTime <= endTime) {
                    isNight = true;
                }
            }
        }
        return isNight;
    }

    /**
     * Does nothing when permission is already granted. Otherwise it sets the override-password
     * preference to false before opening the system permission dialog, as every other hand-off to
     * another screen in this class does. The result arrives asynchronously with REQUEST_STORAGE.
     */
    public static void requestStoragePermission(Activity activity) {
        final String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!hasStoragePermission(activity)) {
            Log.e(TAG, "No storage permission at the moment. Requesting...");
            UserPrefs.saveOverridePasswordRequired(activity, false);
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_STORAGE);
        }
    }

    /**
     * Only the write permission is checked; saveImage and saveVideo rely on this same check before
     * writing into public directories.
     */
    public static boolean hasStoragePermission(Activity activity) {
        int hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return hasPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for fine location only when it is missing. Both branches log at error level. The result
     * comes back asynchronously with REQUEST_LOCATION.
     */
    public static void requestLocationPermission(Activity activity) {
        final String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (!hasLocationPermission(activity)) {
            Log.e(TAG, "No location permission at the moment. Requesting...");
            ActivityCompat.requestPermissions(activity, PERMISSIONS_LOCATION, REQUEST_LOCATION);
        } else {
            Log.e(TAG, "We already have location permission. Yay!");
        }
    }

    public static boolean hasLocationPermission(Activity activity) {
        int hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        return (hasPermission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Steps run in order. First the network check, which can show the retry snackbar. Then the
     * storage permission: when it is missing, the system request is started and the method returns
     * without downloading, so the user has to trigger the save again after granting. Then
     * ShareImageHelper.resolve must return true. Only then is a download queued into Pictures/<app
     * name without spaces>.
     */
    public static void saveImage(Activity activity, String url) {
        if (Helpers.isNetworkAvailable(activity)) {
            if (!Helpers.hasStoragePermission(activity)) {
                String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                Log.e(TAG, "No storage permission at the moment. Requesting...");
                UserPrefs.saveOverridePasswordRequired(activity, false);
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_STORAGE);
            } else {
                if (ShareImageHelper.resolve(activity)) {
                    try {
                        // Spaces are removed from the app name so the folder name and the relative
                        // path passed to setDestinationInExternalPublicDir match exactly.
                        String appDirectoryName = activity.getResources().getString(R.string.app_name).replace(" ", "");
                        File imageStorageDir = new File(
                                Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES), appDirectoryName);
                        // The folder is created before the request is queued. The mkdirs result is
                        // ignored; a folder that cannot be used shows up as an exception at the
                        // destination call below.
                        if (!imageStorageDir.exists()) {
                            imageStorageDir.mkdirs();
                        }
                        // The extension comes from the first substring match in the URL, with
                        // ".gif" checked before ".png" and ".jpg" as the default. For example,
                        // "x.png?size=2" saves as .png, and a URL containing both ".gif" and
                        // ".png" saves as .gif.
                        String imgExtension = ".jpg";
                        if (url.contains(".gif"))
                            imgExtension = ".gif";
                        else if (url.contains(".png"))
                            imgExtension = ".png";
                        // The current time in milliseconds keeps file names apart, so repeated
                        // saves of the same URL produce separate files.
                        String file = "IMG_" + System.currentTimeMillis() + imgExtension;
                        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri downloadUri = Uri.parse(url);

                        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

                        // Both Wi-Fi and mobile data are allowed. The download stays visible in
                        // the notification shade while running and after it completes. The file
                        // name doubles as the notification title.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES + File.separator + appDirectoryName, file)
                                .setTitle(file)
                                .setDescription(activity.getResources().getString(R.string.context_downloading_image))
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        dm.enqueue(request);

                        // The toast only confirms that the request was queued; whether the
                        // download finishes is reported by DownloadManager's own notification.
                        Toast.makeText(activity, activity.getResources().getString(R.string.context_downloading_image), Toast.LENGTH_LONG).show();

                    } catch (IllegalStateException e) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_storage), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_general), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Follows the same order as saveImage: network check, permission request with an early return,
     * the ShareImageHelper.resolve gate, then a queued download. The target is Movies/<app name
     * without spaces>.
     */
    public static void saveVideo(Activity activity, String url) {
        if (Helpers.isNetworkAvailable(activity)) {
            if (!Helpers.hasStoragePermission(activity)) {
                String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                Log.e(TAG, "No storage permission at the moment. Requesting...");
                UserPrefs.saveOverridePasswordRequired(activity, false);
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_STORAGE);
            } else {
                if (ShareImageHelper.resolve(activity)) {
                    try {
                        String appDirectoryName = activity.getResources().getString(R.string.app_name).replace(" ", "");
                        File imageStorageDir = new File(
                                Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_MOVIES), appDirectoryName);
                        if (!imageStorageDir.exists()) {
                            imageStorageDir.mkdirs();
                        }
                        // Checks the substrings in the order ".avi", ".mkv", ".wav", defaulting to
                        // ".mp4". For example, "clip.mkv?x=1" saves as .mkv and any URL without
                        // those substrings saves as .mp4.
                        String imgExtension = ".mp4";
                        if (url.contains(".avi"))
                            imgExtension = ".avi";
                        else if (url.contains(".mkv"))
                            imgExtension = ".mkv";
                        else if (url.contains(".wav"))
                            imgExtension = ".wav";
                        // The "VID_" prefix plus milliseconds mirrors the "IMG_" naming in
                        // saveImage, so images and videos stay in separate folders and keep unique
                        // names.
                        String file = "VID_" + System.currentTimeMillis() + imgExtension;
                        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri downloadUri = Uri.parse(url);

                        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

                        // The destination path must use the same appDirectoryName as the folder
                        // created above, or the file lands in a different directory.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES + File.separator + appDirectoryName, file)
                                .setTitle(file)
                                .setDescription(activity.getResources().getString(R.string.context_downloading_video))
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        dm.enqueue(request);

                        Toast.makeText(activity, activity.getResources().getString(R.string.context_downloading_video), Toast.LENGTH_LONG).show();

                    } catch (IllegalStateException e) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_storage), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_general), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows a modal announcement that cannot be dismissed by back press or an outside touch, so
     * the positive button is the only way out. That button records that the announcement was shown
     * before dismissing.
     */
    public static void buildAnnouncemnetsDialog(final Activity activity) {
        AlertDialog.Builder updatesBuilder = new AlertDialog.Builder(activity);
        updatesBuilder.setTitle("IMPORTANT ANNOUNCEMENT");
        updatesBuilder.setMessage(Html.fromHtml("Hey guys! We need to talk about 2 things: <b>Notifications</b> and <b>Messages</b><br/><br/>As of the last week, Facebook has begun dropping support for Messages on their mobile website, as well as their RSS Feed for notifications - which Swipe and other similar wrapper apps depend on for notifications. This is why A LOT of you have wrote in that either Notifications or Messages no longer work. This has been a huge hassle to deal with, which has delayed other features I'm working on, but I have FINALLY <i>fixed</i> this:<br/><br/>If you are unable to access your Messages, Swipe has multiple workarounds for this. Simply go into <b>Settings</b> and under <b>Messaging Client</b>, try each option until you find one that works for you.<br/><br/>Please note that Facebook is really pushing Messenger though, so I don't know how long these workarounds will work. For as long as possible, I will keep creating these workarounds, but please understand that what's happening here is Facebook's decision and not mine. Unfortunately, we should all prepare for Messages to be truly gone some time in the future.<br/><br/>If you haven't been getting notifications over the last week, this is because Facebook decided to remove their RSS Feed for notifications. This has been the bigger pain in the butt out of the two issues, but I have finally developed a workaround that ditches Facebook's RSS feed for a more stable, reliable solution. You need not apply any setting. This is already on. I have also shared this to the devs of some other wrapper apps to share the love around. :)<br/><br/>I hope my fixes work for everyone, and if any of you have sent in an email about this and have not gotten a reply, I sincerely apologize. I've been super swamped trying to get this fixed, so please try if the above works. Oh, and if you had left a negative review because of the above issues, I would really appreciate it if you updated it. :)"));
        updatesBuilder.setPositiveButton("Thanks, I understand!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserPrefs.saveIsAnnouncementShown(activity);
                dialog.dismiss();
            }
        });
        AlertDialog updatesDialog = updatesBuilder.create();
        updatesDialog.setCanceledOnTouchOutside(false);
        updatesDialog.setCancelable(false);
        updatesDialog.show();
    }

    /**
     * Shows a release-notes dialog that is also non-cancelable. Unlike the announcement dialog,
     * its button writes no preference, so this method itself does not stop the dialog from
     * appearing again.
     */
    public static void buildUpdatesDialog(final Activity activity) {
        AlertDialog.Builder updatesBuilder = new AlertDialog.Builder(activity);
        updatesBuilder.setTitle("NEW in Swipe 6.0.0");
        updatesBuilder.setMessage(Html.fromHtml("Hi, there! A lot has happened in the last week. Let's get you up-to-date.<br/><br/><h4>Here's what new in this update:</h4>" +
                "• <b>Enhanced Navigation</b><br/>" +
                "  - Never lose your position in the News Feed again!<br/>" +
                "  - Swipe back at any time to return to the home screen.<br/><br/>" +
                "• <b>Improvements to Peek</b><br/>" +
                "  - Pop open Peek views!</br>" +
                "  -Swipe the Peek view up or down to dismiss them.<br/><br/>" +
                "• <b>Improvements to Image Viewer</b><br/>" +
                "  - View Images Full Size by long-pressing (on the News Feed)<br/>" +
                "  - Open an image's comments from the Photo Viewer<br/><br/>" +
                "• <b>A NEW Video Viewer</b><br/>" +
                "  - An all-new video viewer that improves performance and is better on memory<br/>" +
                "  - Also, DOWNLOAD Videos!<br/><br/>" +
                "• <b>A NEW Swipe Browser</b><br/>" +
                "  - Chrome Custom Tabs has been changed to Open Links Externally. When enabled, it will either open links in Chrome Custom Tabs or an external browser. When disabled, Swipe's Browser is used.<br/><br/>" +
                "• Added translations for Chinese (Simplified), Bahasa Indonesian, Thai, Turkish, Romanian, and Serbian. Translation improvements for Chinese (Traditional), German, Italian, and Croatian.<br/><br/>" +
                "• Fixed a bug with Notification Filters!<br/><br/>" +
                "• Fixed issues with \"Problems Loading Page\" when on WiFi<br/><br/>" +
                "• Improvements to reliability and speed<br/><br/><br/>" +
                "<h4>Highlights from version 5.2.0:</h4>" +
                "• Support bumped up to Android 7.1<br/><br/>" +
                "• Added Rounded Icons for Pixel Launcher (Android 7.1)<br/><br/>" +
                "• Added Support for Quick Shortcuts (Android 7.1)<br/><br/>" +
                "• Added Language Selection setting!<br/><br/>" +
                "• Greatly improved notification reliability<br/><br/>" +
                "• Improved support for giphy GIFs<br/><br/>" +
                "• Added translations for Chinese (Traditional), Korean, Czech, and Slovenian. Translation improvements for Finnish, French, Bahasa Malay, Greek, Croatian, and Spanish.<br/><br/><br/>" +
                "Again, thank you so much for updating and continuing to use Swipe, and if you experience any bugs or crashes, please submit a bug report. I will get back to you via email shortly.<br/><br/><br/><b>Upcoming features (stuff I'm working on)</b><br/>" +
                "• Translation Improvements (COMING SOON)<br/>" +
                "• Themes and Layouts overhaul<br/>" +
                "• Image Viewer improvements<br/>" +
                "• Settings layout improvements<br/>" +
                "• Downloading Videos<br/>" +
                "• Fix for horizontal scrolling<br/>" +
                "• Caching tabs for faster reloads<br/><br/>" +
                "All of these are currently in the works and will be available very soon. :)"));
        updatesBuilder.setPositiveButton("Awesome, Thanks!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog updatesDialog = updatesBuilder.create();
        updatesDialog.setCanceledOnTouchOutside(false);
        updatesDialog.setCancelable(false);
        updatesDialog.show();
    }

    /**
     * Configures the FiveStarsDialog library with a support address, the rating text and title,
     * force mode, an upper bound of 4 and showAfter(5); the exact meaning of these settings is
     * decided by the library. The negative-review listener ignores the star count and opens a
     * non-cancelable chooser with two options, feedback or bug report.
     */
    public static void makeReviewDialog(final Activity activity) {
        FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(activity, "support@developer.example");
        fiveStarsDialog
                .setRateText(activity.getResources().getString(R.string.rating_message))
                .setTitle(activity.getResources().getString(R.string.rating_title))
                .setForceMode(true)
                .setUpperBound(4)
                .setNegativeReviewListener(new NegativeReviewListener() {
                    @Override
                    public void onNegativeReview(int stars) {
                        // The option order matters: the click handler below maps index 0 to
                        // feedback and index 1 to the bug report.
                        final String[] options = {
                                activity.getResources().getString(R.string.action_feedback),
                                activity.getResources().getString(R.string.action_bug)};
                        AlertDialog.Builder negativeReviewBuilder = new AlertDialog.Builder(activity);
                        negativeReviewBuilder.setTitle(activity.getResources().getString(R.string.rating_negative_title));
                        // A checked index of -1 means no item is preselected. Because the dialog
                        // cannot be cancelled, it closes only when one of the two items is tapped.
                        negativeReviewBuilder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        Intent feedbackIntent = new Intent(android.content.Intent.ACTION_SEND);
                                        // The message/rfc822 type limits the chooser to apps that
                                        // handle email. If no app can handle it, a toast is shown
                                        // instead.
                                        feedbackIntent.setType("message/rfc822");
                                        feedbackIntent.putExtra(
                                                android.content.Intent.EXTRA_EMAIL,
                                                new String[]{"support@developer.example"});
                                        feedbackIntent.putExtra(
                                                android.content.Intent.EXTRA_SUBJECT,
                                                "Swipe for Facebook Pro - Feedback");
                                        try {
                                            activity.startActivity(
                                                    Intent.createChooser(
                                                            feedbackIntent,
                                                            "Send Feedback"
                                                    )
                                            );
                                        } catch (android.content.ActivityNotFoundException ex) {
                                            Toast.makeText(
                                                    activity,
                                                    activity.getResources().getString(R.string.error_no_email_clients),
                                                    Toast.LENGTH_SHORT
                                            ).show();
                                        }
                                        dialog.dismiss();
                                        break;
                                    case 1:
                                        Intent bugIntent = new Intent(android.content.Intent.ACTION_SEND);
                                        bugIntent.setType("message/rfc822");
                                        bugIntent.putExtra(
                                                android.content.Intent.EXTRA_EMAIL,
                                                new String[]{"support@developer.example"});
                                        bugIntent.putExtra(
                                                android.content.Intent.EXTRA_SUBJECT,
                                                "Swipe for Facebook Pro - Bug Report");
                                        // The body holds the getDeviceInfo text, so the report
                                        // carries the app version, OS, device model, screen size
                                        // and locale without the user typing them.
                                        bugIntent.putExtra(Intent.EXTRA_TEXT, Helpers.getDeviceInfo(activity));
                                        try {
                                            activity.startActivity(
                                                    Intent.createChooser(
                                                            bugIntent,
                                                            "Submit Bug Report"
                                                    )
                                            );
                                        } catch (ActivityNotFoundException ex) {
                                            Toast.makeText(
                                                    activity,
                                                    activity.getResources().getString(R.string.error_no_email_clients),
                                                    Toast.LENGTH_SHORT
                                            ).show();
                                        }
                                        dialog.dismiss();
                                        break;
                                    // Only two items exist, so any other index falls through with
                                    // no action and the dialog stays open.
                                    default:
                                }
                            }
                        });
                        AlertDialog negativeDialog = negativeReviewBuilder.create();
                        negativeDialog.setCancelable(false);
                        negativeDialog.setCanceledOnTouchOutside(false);
                        negativeDialog.show();
                    }
                }).showAfter(5);
    }

    /**
     * Sets the base configuration for a WebView. It turns on cookies in the process-wide
     * CookieManager, which affects every WebView in the app, and enables JavaScript, file access,
     * form and password saving, and zoom gestures without on-screen controls. Cache mode
     * LOAD_NO_CACHE sends page loads to the network even though an app cache path is set. The user
     * agent and text zoom come from UserPrefs. updateWebViewSettings and handleMessagingClient
     * later overwrite parts of these settings.
     */
    public static void setUpWebViewSettings(Context context, WebSettings webSettings) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSaveFormData(true);
        webSettings.setUserAgentString(UserPrefs.getDefaultUserAgent(context));
        webSettings.setAppCachePath(context.getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        // setTextZoom takes a percentage, so a stored 100 renders text at normal size and 150 at
        // one and a half times.
        webSettings.setTextZoom(UserPrefs.getFontSize(context));
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    /**
     * Animates the WebView's scrollY property from its current value to 0 over 500 ms.
     * ObjectAnimator drives the view's setScrollY, so an already-zero offset animates from 0 to 0
     * and nothing moves.
     */
    public static void scrollToTop(WebView webView) {
        ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0);
        anim.setDuration(500);
        anim.start();
    }

    /**
     * Chooses LiteActivity when power-saving mode is stored as enabled, otherwise MainActivity.
     * SINGLE_TOP with CLEAR_TOP reuses an existing instance of the chosen activity and removes any
     * activities above it instead of stacking a new copy.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent;
        if (UserPrefs.getIsPowerSavingModerEnabled(context)) {
            intent = new Intent(context, LiteActivity.class);
        } else {
            intent = new Intent(context, MainActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * First picks the messages and chat URLs from the stored client: 4 uses messenger.com for
     * both, 3 and 2 use the mbasic and touch hosts, and everything else uses the mobile host. It
     * then starts or stops the notification service. Clients 5, 6 and 7 launch an external app by
     * package name. Every other value, including 4, opens WebViewActivity with either the messages
     * URL or the chat URL, depending on the messages flag.
     */
    public static void launchMessagesOrChat(final Activity activity,
                                            Boolean messages) {
        String messagesUrl, chatUrl;
        if (UserPrefs.getMessagingClient(activity) == 4) {
            messagesUrl = "https://www.messenger.com";
            chatUrl = "https://www.messenger.com";
        } else if (UserPrefs.getMessagingClient(activity) == 3) {
            messagesUrl = "https://mbasic.facebook.com/messages#";
            chatUrl = "https://mbasic.facebook.com/buddylist.php#";
        } else if (UserPrefs.getMessagingClient(activity) == 2) {
            messagesUrl = "https://touch.facebook.com/messages#";
            chatUrl = "https://touch.facebook.com/buddylist.php#";
        } else {
            messagesUrl = "https://mobile.facebook.com/messages#";
            chatUrl = "https://mobile.facebook.com/buddylist.php#";
        }
        // This runs before any launch, so opening messages also restarts the notification service
        // whenever notifications or messages are enabled.
        scheduleNotificationsIfEnabled(activity);
        switch (UserPrefs.getMessagingClient(activity)) {
            case 5:
                try {
                    // getLaunchIntentForPackage returns null when the package has no launcher
                    // entry. The broad catch turns any failure of this start into the store
                    // fallback: first a market: link, then the web store page.
                    Intent LaunchIntent = activity.getPackageManager()
                            .getLaunchIntentForPackage("com.facebook.orca");
                    activity.startActivity(LaunchIntent);
                } catch (Exception ex) {
                    Uri uri = Uri.parse("market://details?id=com.facebook.orca");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store screen off the back stack once the user leaves
                    // it. MULTIPLE_TASK lets it open in its own task.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        activity.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // The last fallback opens the store page in a browser. Any failure of this
                        // start is not caught in this method.
                        activity.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.facebook.orca")));
                    }
                }
                break;
            // This block repeats the case 5 pattern with a different package.
            case 6:
                try {
                    Intent LaunchIntent = activity.getPackageManager()
                            .getLaunchIntentForPackage("com.facebook.mlite");
                    activity.startActivity(LaunchIntent);
                } catch (Exception ex) {
                    Uri uri = Uri.parse("market://details?id=com.facebook.mlite");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        activity.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.facebook.mlite")));
                    }
                }
                break;
            // This block is the same pattern again for client 7, the value that
            // updateUserPreferencesIfNeeded writes in place of 6.
            case 7:
                try {
                    Intent LaunchIntent = activity.getPackageManager()
                            .getLaunchIntentForPackage("com.disa");
                    activity.startActivity(LaunchIntent);
                } catch (Exception ex) {
                    Uri uri = Uri.parse("market://details?id=com.disa");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        activity.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.disa")));
                    }
                }
                break;
            default:
                if (messages) {
                    // The intent is named peekIntent but targets WebViewActivity, passing the URL
                    // and the screen title as "url" and "title" extras.
                    Intent peekIntent = new Intent(activity, WebViewActivity.class);
                    peekIntent.putExtra("url", messagesUrl);
                    peekIntent.putExtra("title",
                            activity.getResources().getString(R.string.action_messages));
                    activity.startActivity(peekIntent);
                    // The override-password preference is set to false after each start in this
                    // method, just before the transition animation is applied.
                    UserPrefs.saveOverridePasswordRequired(activity, false);
                    activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                    // Opening messages clears the message notifications. The last-opened time is
                    // saved only when messages are both enabled and optimized, so any logic that
                    // depends on that time sees no change otherwise.
                    Notifications.clearMessages();
                    if (UserPrefs.getIsMessagesEnabled(activity) && UserPrefs.getIsMessagesOptimized(activity)) {
                        UserPrefs.saveLastTimeMessagesOpened(activity);
                    }
                } else {
                    Intent peekIntent = new Intent(activity, WebViewActivity.class);
                    peekIntent.putExtra("url", chatUrl);
                    peekIntent.putExtra("title",
                            activity.getResources().getString(R.string.action_friends_online));
                    activity.startActivity(peekIntent);
                    UserPrefs.saveOverridePasswordRequired(activity, false);
                    activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                }
        }
    }

    /**
     * Re-applies the preferences that can change while a WebView exists, so it can be called again
     * after settings change without rebuilding the view. Blocking images turns off automatic image
     * loading. Location access enables geolocation with its database in the app files directory;
     * turning it off also clears that path.
     */
    public static void updateWebViewSettings(Context context, WebSettings webSettings) {
        if (UserPrefs.getIsImageBlockEnabled(context)) {
            webSettings.setLoadsImagesAutomatically(false);
        } else {
            webSettings.setLoadsImagesAutomatically(true);
        }
        if (UserPrefs.getIsLocationAccessEnabled(context)) {
            webSettings.setGeolocationEnabled(true);
            webSettings.setGeolocationDatabasePath(context.getFilesDir().getPath());
        } else {
            webSettings.setGeolocationEnabled(false);
            webSettings.setGeolocationDatabasePath(null);
        }
    }

    /**
     * Always applies the background and refresh colours first. Then it either injects the theme
     * CSS into the current page or calls the caller's refresh listener instead. currentTheme 0
     * always injects. currentTheme above 2 refreshes when shouldTheme is 2 or lower, and injects
     * otherwise. Any other currentTheme injects only when shouldTheme is 1 or 2, and refreshes
     * otherwise. For example, current 1 and should 3 refreshes, while current 3 and should 4
     * injects.
     */
    public static void switchTheme(Activity activity,
                                   WebView webView,
                                   SwipeRefreshLayout swipeRefreshLayout,
                                   SwipeRefreshLayout.OnRefreshListener refreshListener,
                                   int currentTheme,
                                   int shouldTheme) {
        webView.setBackgroundColor(AppCustomizer.getColorBg(activity));
        swipeRefreshLayout.setColorSchemeColors(AppCustomizer.getColorPrimaryDark(activity));

        if (currentTheme == 0) {
            CSSInjector.injectTheme(activity, webView);
        } else if (currentTheme > 2) {
            if (shouldTheme <= 2) {
                refreshListener.onRefresh();
            } else {
                CSSInjector.injectTheme(activity, webView);
            }
        } else if (shouldTheme == 1 || shouldTheme == 2) {
            CSSInjector.injectTheme(activity, webView);
        } else {
            refreshListener.onRefresh();
        }
    }

    /**
     * Picks the user agent and pull-to-refresh state per URL, overwriting the agent set by
     * setUpWebViewSettings. For messages, chat or messenger.com URLs, client 2 uses a desktop
     * browser agent, and clients 3 and 4 use a second desktop agent. Client 4 is the only case
     * that turns pull-to-refresh off. Any other client uses the stored default agent on low-res
     * screens and the desktop agent otherwise.
     */
    public static void handleMessagingClient(Activity activity,
                                             WebSettings webSettings,
                                             String url,
                                             SwipeRefreshLayout refreshLayout) {
        if (url.contains("messenger.com") || url.contains("facebook.com/messages") || url.contains("buddylist.php")) {
            switch (UserPrefs.getMessagingClient(activity)) {
                case 2:
                    webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1");
                    refreshLayout.setEnabled(true);
                    break;
                case 3:
                    webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                    refreshLayout.setEnabled(true);
                    break;
                case 4:
                    webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                    refreshLayout.setEnabled(false);
                    break;
                default:
                    if (Helpers.deviceIsLowRes(activity)) {
                        webSettings.setUserAgentString(UserPrefs.getDefaultUserAgent(activity));
                        refreshLayout.setEnabled(true);
                    } else {
                        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                        refreshLayout.setEnabled(true);
                    }
                    break;
            }
        } else {
            // For other pages, a low-res screen gets setUserAgentString(null), which makes WebView
            // fall back to its built-in agent. Other screens get the stored default.
            // Pull-to-refresh is turned back on in both cases, undoing the client 4 state.
            if (Helpers.deviceIsLowRes(activity)) {
                webSettings.setUserAgentString(null);
                refreshLayout.setEnabled(true);
            } else {
                webSettings.setUserAgentString(UserPrefs.getDefaultUserAgent(activity));
                refreshLayout.setEnabled(true);
            }
        }
    }

    /**
     * Takes a story id from the "photo=" value or, if that is absent, from the text after "pcb.",
     * and a profile id from "profileid=". Each value runs up to the next '&' or the end of the
     * URL. For example, "viewer/?photo=123&profileid=456" becomes story.php?story_fbid=123&id=456
     * on the mobile host. If either id is missing, the URL is returned unchanged.
     */
    public static String processAlbumUrltoPhotoUrl(String url) {
        String storyId = null;
        String profileId = null;
        if (url.contains("photo=")) {
            storyId = url.substring(url.indexOf("photo="));
            // The cut happens on the text after the match, so an '&' earlier in the URL does not
            // shorten the value.
            storyId = storyId.substring(0, storyId.contains("&") ? storyId.indexOf("&") : storyId.length()).replace("photo=", "");
        } else if (url.contains("pcb.")) {
            storyId = url.substring(url.indexOf("pcb."));
            storyId = storyId.substring(0, storyId.contains("&") ? storyId.indexOf("&") : storyId.length()).replace("pcb.", "");
        }
        if (url.contains("profileid=")) {
            profileId = url.substring(url.indexOf("profileid="));
            profileId = profileId.substring(0, profileId.contains("&") ? profileId.indexOf("&") : profileId.length()).replace("profileid=", "");
        }
        return (storyId != null && profileId != null) ?
                "https://mobile.facebook.com/story.php?story_fbid=" +
                        storyId + "&id=" + profileId :
                url;
    }

    /**
     * Handles long presses through the WebView hit test. Image hits and links containing "jpg"
     * open PhotoActivity with both the image URL and the page URL. Photo-page links open it with
     * only the page URL. Video-looking links open VideoActivity, and any other link opens
     * PeekActivity sliding up from the bottom. Other hit types return false. When offline, or when
     * the hit result is null, the result stays true.
     */
    public static boolean handleLongClicks(BaseActivity activity, WebView webView) {
        boolean handled = true;
        if (Helpers.isNetworkAvailable(activity)) {
            WebView.HitTestResult result = webView.getHitTestResult();
            if (result != null) {
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    Intent photoIntent = new Intent(activity, PhotoActivity.class);
                    photoIntent.putExtra("imageUrl", result.getExtra());
                    photoIntent.putExtra("pageUrl", webView.getUrl());
                    activity.startActivity(photoIntent);
                    UserPrefs.saveOverridePasswordRequired(activity, false);
                    activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                } else if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                        result.getType() == WebView.HitTestResult.ANCHOR_TYPE) {
                    // Photo-page patterns are tested before the plain "jpg" check, so a photo-page
                    // link that also contains "jpg" is opened by page URL rather than as a raw
                    // image.
                    if (result.getExtra().contains("facebook.com/photo.php?") ||
                            result.getExtra().contains("photo.php?") ||
                            result.getExtra().contains("/photos/a.") ||
                            result.getExtra().contains("photos/viewer/?photoset")) {
                        Intent photoIntent = new Intent(activity, PhotoActivity.class);
                        // Photoset viewer links are rewritten into story URLs by
                        // processAlbumUrltoPhotoUrl before they are passed as the page URL.
                        if (result.getExtra().contains("photos/viewer/?photoset")) {
                            photoIntent.putExtra("pageUrl",
                                    processAlbumUrltoPhotoUrl(result.getExtra()));
                        } else {
                            photoIntent.putExtra("pageUrl", result.getExtra());
                        }
                        activity.startActivity(photoIntent);
                        UserPrefs.saveOverridePasswordRequired(activity, false);
                        activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                    } else if (result.getExtra().contains("jpg")) {
                        Intent photoIntent = new Intent(activity, PhotoActivity.class);
                        photoIntent.putExtra("imageUrl", result.getExtra());
                        photoIntent.putExtra("pageUrl", webView.getUrl());
                        activity.startActivity(photoIntent);
                        UserPrefs.saveOverridePasswordRequired(activity, false);
                        activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                    } else if (result.getExtra().startsWith("https://video") ||
                            result.getExtra().contains(".mp4") ||
                            result.getExtra().contains(".avi") ||
                            result.getExtra().contains(".mkv") ||
                            result.getExtra().contains(".wav")) {
                        Intent videoIntent = new Intent(activity, VideoActivity.class);
                        videoIntent.putExtra("url", result.getExtra());
                        activity.startActivity(videoIntent);
                        // Pauses the first video element on the page, clears its source, reloads
                        // it and removes it, so the inline player stops while VideoActivity plays
                        // the file. On a page with no video element, the script fails inside the
                        // page without affecting the Java side.
                        webView.loadUrl("javascript: var elements = document.getElementsByTagName('video'); " +
                                "elements[0].pause(); elements[0].src=\"\"; " +
                                "elements[0].load(); " +
                                "elements[0].parentNode.removeChild(elements[0]);");
                        activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                        UserPrefs.saveOverridePasswordRequired(activity, false);
                    } else {
                        Intent peekIntent = new Intent(activity, PeekActivity.class);
                        peekIntent.putExtra("url", result.getExtra());
                        activity.startActivity(peekIntent);
                        UserPrefs.saveOverridePasswordRequired(activity, false);
                        activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
                    }
                } else {
                    handled = false;
                }
            }
        }
        return handled;
    }

    /**
     * Handles taps from non-Peek activities. Its return value decides whether the tap reaches the
     * WebView. Links ending in '#', sharer links and message paging or folder links return false,
     * so the page handles them itself. Message links go to handleMessagesClicks, links containing
     * "jpg" go to PhotoActivity, and video-looking links go to VideoActivity. Any other link opens
     * full-screen in PeekActivity. Offline taps return true and are consumed after the snackbar is
     * shown.
     */
    private static boolean handleSingleClicks(BaseActivity activity, WebView webView) {
        boolean handled = true;
        if (Helpers.isNetworkAvailable(activity)) {
            WebView.HitTestResult result = webView.getHitTestResult();
            if (result != null) {
                if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                        result.getType() == WebView.HitTestResult.ANCHOR_TYPE) {
                    String url = result.getExtra();
                    if (!url.endsWith("#") && !url.contains("sharer") &&
                            !url.contains("messages/?pageNum=") &&
                            !url.contains("messages/?folder")) {
                        // The "/messages" test comes first, so a message link containing "jpg" or
                        // ".mp4" is still treated as a message.
                        if (url.contains("/messages")) {
                            handleMessagesClicks(activity, url);
                        } else if (url.contains("jpg")) {
                            Intent photoIntent = new Intent(activity, PhotoActivity.class);
                            photoIntent.putExtra("imageUrl", url);
                            photoIntent.putExtra("pageUrl", webView.getUrl());
                            activity.startActivity(photoIntent);
                            UserPrefs.saveOverridePasswordRequired(activity, false);
                            activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                        } else if (url.startsWith("https://video") ||
                                url.contains(".mp4") ||
                                url.contains(".avi") ||
                                url.contains(".mkv") ||
                                url.contains(".wav")) {
                            Intent videoIntent = new Intent(activity, VideoActivity.class);
                            // For redirect links, the redirect prefix is removed so VideoActivity
                            // receives the target address directly. The WebView is also sent back,
                            // so it does not stay on the redirect page.
                            if (url.contains("https://mobile.facebook.com/video_redirect/?src=")) {
                                url = url.replace("https://mobile.facebook.com/video_redirect/?src=", "");
                                webView.goBack();
                            }
                            videoIntent.putExtra("url", url);
                            activity.startActivity(videoIntent);
                            webView.loadUrl("javascript: var elements = document.getElementsByTagName('video'); " +
                                    "elements[0].pause(); elements[0].src=\"\"; " +
                                    "elements[0].load(); " +
                                    "elements[0].parentNode.removeChild(elements[0]);");
                            activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                            UserPrefs.saveOverridePasswordRequired(activity, false);
                        } else {
                            Intent peekIntent = new Intent(activity, PeekActivity.class);
                            peekIntent.putExtra("url", url);
                            peekIntent.putExtra("fullscreen", true);
                            activity.startActivity(peekIntent);
                            UserPrefs.saveOverridePasswordRequired(activity, false);
                            activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                        }
                    } else {
                        handled = false;
                    }
                } else {
                    handled = false;
                }
            }
        }
        return handled;
    }

    /**
     * Peek screens intercept only message links. Paging and folder links, all other links and
     * other hit types return false, so the WebView follows them in place. Offline taps, or a null
     * hit result, return true.
     */
    private static boolean handlePeekSingleClicks(BaseActivity activity,
                                                  WebView webView) {
        boolean handled = true;
        if (Helpers.isNetworkAvailable(activity)) {
            WebView.HitTestResult result = webView.getHitTestResult();
            if (result != null) {
                if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                        result.getType() == WebView.HitTestResult.ANCHOR_TYPE) {
                    String url = result.getExtra();
                    if (url.contains("messages/?pageNum=") || url.contains("messages/?folder")) {
                        handled = false;
                    } else if (url.contains("/messages")) {
                        handleMessagesClicks(activity, url);
                    } else {
                        handled = false;
                    }
                } else {
                    handled = false;
                }
            }
        }
        return handled;
    }

    /**
     * Expects a URL containing "/messages"; without it, indexOf gives -1 and substring throws. All
     * callers check that first. The path runs from that point up to the first '&'. Paths with
     * pageID load on the host for the chosen client. Paths with ?ref=bookmarks open the messages
     * screen. Other paths containing a digit are treated as a conversation. Paths that match none
     * of these do nothing.
     */
    public static void handleMessagesClicks(BaseActivity activity, String url) {
        String path = url.substring(url.indexOf("/messages"));
        if (path.contains("&")) {
            path = path.substring(0, path.indexOf("&"));
        }
        if (path.contains("pageID")) {
            // Client 2 uses the touch host, 3 the mbasic host, and every other value the mobile
            // host. Unlike the conversation branches below, this page load passes a screen title.
            switch (UserPrefs.getMessagingClient(activity)) {
                case 2:
                    activity.loadPage("https://touch.facebook.com" + path,
                            activity.getResources().getString(R.string.action_messages));
                    break;
                case 3:
                    activity.loadPage("https://mbasic.facebook.com" + path,
                            activity.getResources().getString(R.string.action_messages));
                    break;
                default:
                    activity.loadPage("https://mobile.facebook.com" + path,
                            activity.getResources().getString(R.string.action_messages));
                    break;
            }
        } else if (path.contains("?ref=bookmarks")) {
            launchMessagesOrChat(activity, true);
        } else if (path.matches(".*\\d.*")) {
            // Read-style conversation links keep their path and are re-hosted per client. Client 4
            // opens the messenger.com root, and client 5 hands off to the external app.
            if (path.contains("/messages/read/?")) {
                String relativePath = path.replace("https://mobile.facebook.com/", "");
                switch (UserPrefs.getMessagingClient(activity)) {
                    case 2:
                        activity.loadPage("https://touch.facebook.com/" + relativePath, "");
                        break;
                    case 3:
                        activity.loadPage("https://mbasic.facebook.com/" + relativePath, "");
                        break;
                    case 4:
                        activity.loadPage("https://www.messenger.com/", "");
                        break;
                    // Builds a view intent for messenger.com, then checks that the package is
                    // installed. If getPackageInfo throws, the intent is replaced by a store link
                    // before it is started.
                    case 5:
                        Intent messengerIntent;
                        try {
                            messengerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.messenger.com/t/"));
                            activity.getPackageManager().getPackageInfo("com.facebook.orca", 0);
                        } catch (Exception e) {
                            try {
                                messengerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca"));
                            } catch (android.content.ActivityNotFoundException e1) {
                                //noinspection HardCodedStringLiteral
                                messengerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                            }
                        }
                        activity.startActivity(messengerIntent);
                        break;
                    default:
                        activity.loadPage("https://mobile.facebook.com/" + relativePath, "");
                        break;
                }
            } else {
                // The digit check above guarantees this loop stops: it drops characters until the
                // first digit, so the conversation id ends up at the start of path.
                while (!Character.isDigit(path.charAt(0))) {
                    path = path.substring(1);
                }
                switch (UserPrefs.getMessagingClient(activity)) {
                    case 2:
                        activity.loadPage("https://touch.facebook.com/messages/thread" + path, "");
                        break;
                    case 3:
                        activity.loadPage("https://mbasic.facebook.com/messages/thread" + path, "");
                        break;
                    case 4:
                        // Client 4 joins the conversation id to messenger.com's /t/ path. The
                        // other hosts use their thread path with the same id.
                        activity.loadPage("https://www.messenger.com/t/" + path, "");
                        break;
                    case 5:
                        Intent messengerIntent;
                        try {
                            messengerIntent = new Intent(Intent.ACTION_VIEW);
                            activity.getPackageManager().getPackageInfo("com.facebook.orca", 0);
                        } catch (Exception e) {
                            try {
                                messengerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca"));
                            } catch (android.content.ActivityNotFoundException e1) {
                                //noinspection HardCodedStringLiteral
                                messengerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                            }
                        }
                        messengerIntent.setData(Uri.parse("https://www.messenger.com/t/"));
                        activity.startActivity(messengerIntent);
                        break;
                    default:
                        activity.loadPage("https://mobile.facebook.com/messages/thread" + path, "");
                        break;
                }
            }
        }
    }

    /**
     * Follows the same exclusions as handleSingleClicks, for URLs caught during navigation rather
     * than from a tap. Bookmark links run a script that clicks the bookmarks button, or navigates
     * to the bookmarks page if that fails. Other links stop loading and step back so the WebView
     * does not stay on the target. The dispatch to messages, photo, video or Peek handling below
     * then runs after either branch.
     */
    public static void processSingleClickLinks(BaseActivity activity, WebView webView, String url) {
        if (!url.endsWith("#") && !url.contains("sharer") &&
                !url.contains("messages/?pageNum=") &&
                !url.contains("messages/?folder")) {
            if (url.contains("ref=bookmarks")) {
                webView.loadUrl("javascript:try{document.querySelector('#bookmarks_jewel > a').click();}catch(e){window.location.href='https://mobile.facebook.com/bookmarks';}");
            } else {
                webView.stopLoading();
                webView.goBack();
                // In LiteActivity, a current URL ending in ref=m_notif reopens the notifications
                // panel by script instead of stepping back a second time. Every other case steps
                // back once more.
                if (activity instanceof LiteActivity) {
                    if (webView.getUrl().endsWith("ref=m_notif")) {
                        webView.loadUrl("javascript:try{document.querySelector('#notifications_jewel > a').click();}catch(e){window.location.href='https://mobile.facebook.com/notifications.php';}");
                    } else {
                        webView.goBack();
                    }
                } else {
                    webView.goBack();
                }
            }
            if (url.contains("/messages")) {
                handleMessagesClicks(activity, url);
            } else if (url.contains("jpg")) {
                Intent photoIntent = new Intent(activity, PhotoActivity.class);
                photoIntent.putExtra("imageUrl", url);
                photoIntent.putExtra("pageUrl", webView.getUrl());
                activity.startActivity(photoIntent);
                UserPrefs.saveOverridePasswordRequired(activity, false);
                activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
            } else if (url.startsWith("https://video") ||
                    url.contains(".mp4") ||
                    url.contains(".avi") ||
                    url.contains(".mkv") ||
                    url.contains(".wav")) {
                Intent videoIntent = new Intent(activity, VideoActivity.class);
                // As in handleSingleClicks, the redirect prefix is removed and the WebView is sent
                // back one more step before the video is handed off.
                if (url.contains("https://mobile.facebook.com/video_redirect/?src=")) {
                    url = url.replace("https://mobile.facebook.com/video_redirect/?src=", "");
                    webView.goBack();
                }
                videoIntent.putExtra("url", url);
                activity.startActivity(videoIntent);
                webView.loadUrl("javascript: var elements = document.getElementsByTagName('video'); " +
                        "elements[0].pause(); elements[0].src=\"\"; " +
                        "elements[0].load(); " +
                        "elements[0].parentNode.removeChild(elements[0]);");
                activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
                UserPrefs.saveOverridePasswordRequired(activity, false);
            } else {
                Intent peekIntent = new Intent(activity, PeekActivity.class);
                peekIntent.putExtra("url", url);
                peekIntent.putExtra("fullscreen", true);
                activity.startActivity(peekIntent);
                UserPrefs.saveOverridePasswordRequired(activity, false);
                activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.stay);
            }
        }
    }

    /**
     * Bridges Android gesture callbacks to the click handlers above. The activity and WebView are
     * fixed at construction, and whether this is a Peek screen is decided once there, so taps on
     * Peek screens only intercept message links.
     */
    public static class WebViewGestureDetector extends GestureDetector.SimpleOnGestureListener {

        final BaseActivity activity;
        final WebView webView;
        final Boolean isPeekActivity;

        public WebViewGestureDetector(final BaseActivity activity, final WebView webView) {
            this.activity = activity;
            this.webView = webView;
            this.isPeekActivity = activity instanceof PeekActivity;
        }

        /**
         * The long-press result is ignored, since onLongPress returns nothing. The handler's
         * navigation side effects are what matter.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            Helpers.handleLongClicks(activity, webView);
        }

        /**
         * The value returned here decides whether the tap reaches the WebView: true means the app
         * handled it and the page does not follow the link itself.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (isPeekActivity) {
                return Helpers.handlePeekSingleClicks(activity, webView);
            } else {
                return Helpers.handleSingleClicks(activity, webView);
            }
        }
    }

    /**
     * Sends every touch event to the gesture detector and returns its result. A true result keeps
     * the event from the WebView's own handling, which is how handled taps stop the page from
     * following the link in place.
     */
    public static View.OnTouchListener getWebViewClickListener(final GestureDetector gestureDetector) {
        return new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        };
    }

    /**
     * Acts as a relay: it starts the normal launch activity with this intent's extras and then
     * finishes itself. For a VIEW action the data URI is passed as the "view" extra; a VIEW intent
     * without data throws at toString. For a SEND action the shared text is passed as the "share"
     * extra. The incoming extras are copied both before and after these puts. The CLEAR_TOP flag
     * is already set by getLaunchIntent.
     */
    public static void handleIncomingIntents(Activity activity) {
        Intent intent = getLaunchIntent(activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(activity.getIntent());
        if (activity.getIntent().getAction() != null) {
            if (activity.getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                intent.putExtra("view",
                        activity.getIntent().getData().toString());
            } else if (activity.getIntent().getAction().equals(Intent.ACTION_SEND)) {
                intent.putExtra("share",
                        activity.getIntent().getStringExtra(Intent.EXTRA_TEXT));
            }
            intent.putExtras(activity.getIntent());
        }
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Stops the notification service only when both notifications and messages are turned off, and
     * starts it whenever either one is on. Starting a service that is already running delivers
     * another start request to it. The application context is used so the caller's lifetime does
     * not matter.
     */
    public static void scheduleNotificationsIfEnabled(Context context) {
        if (!UserPrefs.getIsNotifsEnabled(context) && !UserPrefs.getIsMessagesEnabled(context)) {
            context.getApplicationContext().stopService(new Intent(context, Notifications.class));
        } else {
            context.getApplicationContext().startService(new Intent(context, Notifications.class));
        }
    }
}
