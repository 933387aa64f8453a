package com.gartevia.studios.swipeforfacebookpro.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gartevia.studios.swipeforfacebookpro.utils.Helpers;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;

public class MessageLauncher extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i;

        switch (UserPrefs.getMessagingClient(this)) {

            case 0:
                i = Helpers.getLaunchIntent(this); // mobile browser
                i.putExtra("start", "https://mobile.facebook.com/messages#");
                break;

            case 1:
                i = Helpers.getLaunchIntent(this); // mobile browser
                i.putExtra("start", "https://mobile.facebook.com/messages#");
                break;

            case 2:
                i = Helpers.getLaunchIntent(this); // touch browser
                i.putExtra("start", "https://touch.facebook.com/messages#");
                break;

            case 3:
                i = Helpers.getLaunchIntent(this); // basic browser
                i.putExtra("start", "https://mbasic.facebook.com/messages#");
                break;

            case 4:
                i = Helpers.getLaunchIntent(this); // messenger.com
                i.putExtra("start", "https://www.messenger.com/");
                break;

            case 5:

                /*
                * Facebooks first party app
                * */

                try {
                    getPackageManager().getPackageInfo("com.facebook.orca", 0);
                    i = new Intent(getPackageManager().getLaunchIntentForPackage("com.facebook.orca"));
                } catch (Exception e) {
                    try {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca"));
                    } catch (ActivityNotFoundException anfe) {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca"));
                    }
                }

                break;

            case 6:

            /*
            * Messenger Lite app
            * */

                try {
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

            case 7:

                /*
                * Disa 3rd party app
                * */

                try {
                    getPackageManager().getPackageInfo("com.disa", 0);
                    i = new Intent(getPackageManager().getLaunchIntentForPackage("com.disa"));
                } catch (Exception e) {
                    try {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.disa"));
                    } catch (ActivityNotFoundException anfe) {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.disa"));
                    }
                }

                break;

            default: // mobile browser
                i = Helpers.getLaunchIntent(this);
                i.putExtra("start", "https://mobile.facebook.com/messages#");
                break;
        }

        startActivity(i);
        finish();

    }
}
