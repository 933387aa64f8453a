/*
 * Opens the app's launch activity with a "start" extra pointing at the notifications page, then
 * finishes at once so this activity stays off the back stack.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;

public class NotifsLauncher extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = Helpers.getLaunchIntent(this);
        i.putExtra("start", "https://mobile.facebook.com/notifications.php");

        startActivity(i);
        finish();

    }
}
