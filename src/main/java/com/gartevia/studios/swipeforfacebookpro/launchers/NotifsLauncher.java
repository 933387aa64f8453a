/*
 * Opens the main activity on the Facebook notifications page. It takes the main intent from
 * ActionHelper, sets its "start" extra to the notifications URL, starts it, and finishes itself so
 * it does not remain.
 */
package com.gartevia.studios.swipeforfacebookpro.launchers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.b_2;

import com.gartevia.studios.swipeforfacebookpro.utils.ActionHelper;

public class NotifsLauncher extends b_2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = ActionHelper.getMainIntent(this);
        i.putExtra("start", "https://m.facebook.com/notifications.php");
        startActivity(i);
        finish();
    }
}
