/*
 * Sends the user to their messages in whichever client the stored messaging preference picks, then
 * closes itself. It builds exactly one Intent per run. For the in-app clients this is the main
 * activity with a "start" URL extra. For the Messenger or Messenger Lite options it is the
 * installed app's launch intent, or that app's store listing when the package is not found. Every
 * path ends with startActivity followed by finish.
 */
package com.gartevia.studios.swipeforfacebook.launchers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gartevia.studios.swipeforfacebook.debug.Helpers;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;

public class MessageLauncher extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i;

        // Client numbers as in UrlRouter.openMessenger: 0-2 open messages in the app (Main routes
        // "start" by client), 3 the Messenger app, 4 Messenger Lite.
        switch (Preferences.getUserMessagingClient(this)) {

            case 0:
            case 1:
            case 2:
                i = Helpers.createMainActivityIntent(this);
                i.putExtra("start", "https://m.facebook.com/messages");
                break;

            case 3:

                /*
                * Facebooks first party app
                * */

                try {
                    // getPackageInfo throws when the package is not installed, which moves control
                    // to the catch and to the store listing instead of the launch intent.
                    getPackageManager().getPackageInfo("com.facebook.orca", 0);
                    i = new Intent(getPackageManager().getLaunchIntentForPackage("com.facebook.orca"));
                } catch (Exception e) {
                    try {
                        // The market: URI opens the listing in the store app; the https form below
                        // is the web address of the same listing.
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca"));
                    } catch (ActivityNotFoundException anfe) {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                    }
                }

                break;

            case 4:

            /*
            * Messenger Lite app
            * */

                try {
                    // Same installed-package probe as the Messenger branch, applied to the Lite
                    // package.
                    getPackageManager().getPackageInfo("com.facebook.mlite", 0);
                    i = new Intent(getPackageManager().getLaunchIntentForPackage("com.facebook.mlite"));
                } catch (Exception e) {
                    try {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.mlite"));
                    } catch (ActivityNotFoundException anfe) {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.mlite"));
                    }
                }

                break;

            // Any stored value outside 0-4 gets the same in-app messages intent as 0-2.
            default: // messages in the app
                i = Helpers.createMainActivityIntent(this);
                i.putExtra("start", "https://m.facebook.com/messages");
                break;
        }

        startActivity(i);
        finish();

    }
}
