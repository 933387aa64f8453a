package com.gartevia.studios.swipeforfacebook.debug;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.gartevia.studios.swipeforfacebookpro.R;

/**
 * Last check before a download is queued: the shared storage it is saved to must be mounted.
 */
public class DownloadHelper {

    public static boolean canDownload(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        Toast.makeText(context, context.getResources().getString(R.string.error_storage), Toast.LENGTH_LONG).show();
        return false;
    }
}
