/*
 * Opens the main activity straight onto the notifications page by adding a "start" URL extra to
 * the intent from Helpers.createMainActivityIntent, then closes itself.
 */
package com.gartevia.studios.swipeforfacebook.launchers;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gartevia.studios.swipeforfacebook.debug.Helpers;

public class NotifsLauncher extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = Helpers.createMainActivityIntent(this);
        intent.putExtra("start", "https://m.facebook.com/notifications.php");

        startActivity(intent);
        // Finishing right after the launch keeps this pass-through activity off the back stack, so
        // Back from the main activity does not land on an empty screen.
        finish();
    }
}
