/*
 * Passes itself to Helpers.handleShareIntent right after the base onCreate, so all handling of the
 * incoming share lives in that helper.
 */
package com.gartevia.studios.swipeforfacebook.launchers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gartevia.studios.swipeforfacebook.debug.Helpers;

public class GifLauncher extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Helpers.handleShareIntent(this);
    }
}
