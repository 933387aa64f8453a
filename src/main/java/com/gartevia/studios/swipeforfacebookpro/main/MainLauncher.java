/*
 * Entry activity that passes its launch to Helpers.handleIncomingIntents and sets no content of
 * its own.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;

public class MainLauncher extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Helpers.handleIncomingIntents(this);

    }
}
