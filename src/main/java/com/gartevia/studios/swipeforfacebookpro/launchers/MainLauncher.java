/*
 * Activity whose only task on creation is to hand off to the main activity through
 * ActionHelper.launchMainActivity.
 */
package com.gartevia.studios.swipeforfacebookpro.launchers;

import android.os.Bundle;
import android.support.v7.app.b_2;

import com.gartevia.studios.swipeforfacebookpro.utils.ActionHelper;

public class MainLauncher extends b_2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionHelper.launchMainActivity(this);
    }
}
