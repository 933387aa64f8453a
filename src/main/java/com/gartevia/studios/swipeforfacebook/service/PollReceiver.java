/*
 * On every broadcast it receives, it defers to Helpers.startSyncIfNeeded, which decides whether a
 * sync should run.
 */
package com.gartevia.studios.swipeforfacebook.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartevia.studios.swipeforfacebook.debug.Helpers;

public class PollReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Helpers.startSyncIfNeeded(context);
    }
}
