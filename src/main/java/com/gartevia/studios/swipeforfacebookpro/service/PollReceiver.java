/*
 * Broadcast receiver that calls ActionHelper.startPolling for every broadcast it gets, without
 * reading the intent.
 */
package com.gartevia.studios.swipeforfacebookpro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartevia.studios.swipeforfacebookpro.utils.ActionHelper;

public class PollReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ActionHelper.startPolling(context);
    }

}
