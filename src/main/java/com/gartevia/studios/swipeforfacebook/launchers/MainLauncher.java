/*
 * Hands itself to Helpers.relaunchMainActivity as soon as it is created, so the activity only
 * serves as an entry point that forwards to the main activity.
 */
package com.gartevia.studios.swipeforfacebook.launchers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gartevia.studios.swipeforfacebook.debug.Helpers;

public class MainLauncher extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Helpers.relaunchMainActivity(this);
    }
}
