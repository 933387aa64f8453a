/*
 * Shows a four-digit PIN pad that must be passed before the chat head service is started. Each key
 * press goes through onClick to appendDigit or clearLastDigit, which keep the entered string and
 * the four dot views in step. The fourth digit schedules a check 200 ms later against the stored
 * security PIN. A match sets pinAccepted, starts ChatHeadService and closes the screen; otherwise
 * an error message is shown and entry starts over. onPause reads pinAccepted to decide which
 * app-open time to record, then always finishes the activity.
 */
package com.gartevia.studios.swipeforfacebook.views.ChatHeads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebookpro.R;

public class ChatHeadPWActivityKitKat extends AppCompatActivity implements View.OnClickListener{

    //UI
    private TextView keyOne, keyTwo, keyThree, keyFour, keyFive, keySix, keySeven, keyEight, keyNine, keyZero;

    /**
     * Theme colour strings from ThemeHelper. Only index 2 is used, parsed with Color.parseColor to
     * tint the message, keys, divider, dots and backspace, so the array must hold at least three
     * parseable colours.
     */
    public String[] themeColors;

    private ImageView pinDot1, pinDot2, pinDot3, pinDot4;
    private ImageView backspaceKey;

    private TextView messageText;

    /**
     * Digits typed so far. While it holds 0 to 4 characters, its length equals the number of
     * visible pin dots. It is reset to empty after every four-digit check and whenever it grows
     * past four.
     */
    private String enteredPin = "";

    /**
     * Set only after the delayed check finds a matching PIN; onPause uses it to choose which
     * opened time to store.
     */
    boolean pinAccepted = false;


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyApplication.contextHelper.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slide-in entry animation; onBackPressed and a successful unlock use the matching
        // slide_out_bottom exit.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);

        // Loaded before bindViews, which parses themeColors[2] for every view it tints.
        themeColors = ThemeHelper.getThemeColorNames(this);

        ThemeHelper.applyChatHeadPasswordThemeKitKat(ChatHeadPWActivityKitKat.this);

        bindViews();

        messageText.setText(getResources().getString(R.string.password_enter_pin));
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onPause() {

        super.onPause();

        // A successful unlock records the open time as now; any other pause stores a time 10
        // seconds (10000 ms) in the past instead.
        if (pinAccepted) {
            Preferences.markAppOpenedNow(this);
        } else {
            Preferences.setTimeLastAppOpened(this, (System.currentTimeMillis() - 10000L));
        }

        // Leaving the screen for any reason closes it, so the pad never stays in the background
        // with a partly entered PIN.
        if (!isFinishing()) {
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // finish comes first so that the slide-down exit transition applies to this close.
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
        super.onBackPressed();
    }

    /**
     * Every view is tinted with themeColors[2]. Only the digit keys and backspace get this
     * activity as click listener; the dots just show progress.
     */
    private void bindViews() {

        messageText = (TextView) findViewById(R.id.message);
        messageText.setTextColor(Color.parseColor(themeColors[2]));


        ImageView imageView = (ImageView) findViewById(R.id.fingerprint_icon);

        keyOne = (TextView) findViewById(R.id.key1);
        keyOne.setTextColor(Color.parseColor(themeColors[2]));
        keyOne.setOnClickListener(this);

        keyTwo = (TextView) findViewById(R.id.key2);
        keyTwo.setTextColor(Color.parseColor(themeColors[2]));
        keyTwo.setOnClickListener(this);

        keyThree = (TextView) findViewById(R.id.key3);
        keyThree.setTextColor(Color.parseColor(themeColors[2]));
        keyThree.setOnClickListener(this);

        keyFour = (TextView) findViewById(R.id.key4);
        keyFour.setTextColor(Color.parseColor(themeColors[2]));
        keyFour.setOnClickListener(this);

        keyFive = (TextView) findViewById(R.id.key5);
        keyFive.setTextColor(Color.parseColor(themeColors[2]));
        keyFive.setOnClickListener(this);

        keySix = (TextView) findViewById(R.id.key6);
        keySix.setTextColor(Color.parseColor(themeColors[2]));
        keySix.setOnClickListener(this);

        keySeven = (TextView) findViewById(R.id.key7);
        keySeven.setTextColor(Color.parseColor(themeColors[2]));
        keySeven.setOnClickListener(this);

        keyEight = (TextView) findViewById(R.id.key8);
        keyEight.setTextColor(Color.parseColor(themeColors[2]));
        keyEight.setOnClickListener(this);

        keyNine = (TextView) findViewById(R.id.key9);
        keyNine.setTextColor(Color.parseColor(themeColors[2]));
        keyNine.setOnClickListener(this);

        keyZero = (TextView) findViewById(R.id.key0);
        keyZero.setTextColor(Color.parseColor(themeColors[2]));
        keyZero.setOnClickListener(this);

        findViewById(R.id.divider).setBackgroundColor(Color.parseColor(themeColors[2]));

        pinDot1 = (ImageView) findViewById(R.id.input1);
        pinDot1.setColorFilter(Color.parseColor(themeColors[2]));

        pinDot2 = (ImageView) findViewById(R.id.input2);
        pinDot2.setColorFilter(Color.parseColor(themeColors[2]));

        pinDot3 = (ImageView) findViewById(R.id.input3);
        pinDot3.setColorFilter(Color.parseColor(themeColors[2]));

        pinDot4 = (ImageView) findViewById(R.id.input4);
        pinDot4.setColorFilter(Color.parseColor(themeColors[2]));


        backspaceKey = (ImageView) findViewById(R.id.backspace);
        backspaceKey.setColorFilter(Color.parseColor(themeColors[2]));
        backspaceKey.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        // Maps each key id to its digit, and backspace removes one digit. Clicks from any other
        // view match no case and do nothing.
        switch(view.getId()) {

            case R.id.key1: {
                appendDigit("1");
                break;
            }
            case R.id.key2: {
                appendDigit("2");
                break;
            }
            case R.id.key3: {
                appendDigit("3");
                break;
            }
            case R.id.key4: {
                appendDigit("4");
                break;
            }
            case R.id.key5: {
                appendDigit("5");
                break;
            }
            case R.id.key6: {
                appendDigit("6");
                break;
            }
            case R.id.key7: {
                appendDigit("7");
                break;
            }
            case R.id.key8: {
                appendDigit("8");
                break;
            }
            case R.id.key9: {
                appendDigit("9");
                break;
            }
            case R.id.key0: {
                appendDigit("0");
                break;
            }
            case R.id.backspace: {
                clearLastDigit();
                break;
            }

        }

    }

    /**
     * Removes the last digit and hides the dot for its position; for example, with "123" it hides
     * pinDot3 and leaves "12". Empty input does nothing, and a length over four hides every dot
     * and clears the PIN.
     */
    private void clearLastDigit() {

        int length = enteredPin.length();
        if (length == 0) {
            return;
        }

        switch (length) {
            case 1: {
                pinDot1.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length()-1);
                break;
            }
            case 2: {
                pinDot2.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length()-1);
                break;
            }
            case 3: {
                pinDot3.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length()-1);
                break;
            }
            case 4: {
                pinDot4.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length()-1);
                break;
            }
            default: {
                pinDot1.setVisibility(View.GONE);
                pinDot2.setVisibility(View.GONE);
                pinDot3.setVisibility(View.GONE);
                pinDot4.setVisibility(View.GONE);
                enteredPin = "";
            }

        }

    }

    /**
     * Appends one digit and reveals the dot for the new length with the grow animation; the fourth
     * digit also starts the delayed check.
     */
    private void appendDigit(String digit) {
        enteredPin = enteredPin + digit;

        switch (enteredPin.length()) {
            case 1: {
                pinDot1.setVisibility(View.VISIBLE);
                Animation growch = AnimationUtils.loadAnimation(ChatHeadPWActivityKitKat.this, R.anim.grow);
                pinDot1.startAnimation(growch);
                break;
            }
            case 2: {
                pinDot2.setVisibility(View.VISIBLE);
                Animation growch = AnimationUtils.loadAnimation(ChatHeadPWActivityKitKat.this, R.anim.grow);
                pinDot2.startAnimation(growch);
                break;
            }
            case 3: {
                pinDot3.setVisibility(View.VISIBLE);
                Animation growch = AnimationUtils.loadAnimation(ChatHeadPWActivityKitKat.this, R.anim.grow);
                pinDot3.startAnimation(growch);
                break;
            }
            case 4: {

                pinDot4.setVisibility(View.VISIBLE);
                Animation growch = AnimationUtils.loadAnimation(ChatHeadPWActivityKitKat.this, R.anim.grow);
                pinDot4.startAnimation(growch);

                // The 200 ms delay lets the fourth dot appear and start growing before all dots
                // are hidden and the PIN is compared.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        findViewById(R.id.input1).setVisibility(View.GONE);
                        findViewById(R.id.input2).setVisibility(View.GONE);
                        findViewById(R.id.input3).setVisibility(View.GONE);
                        findViewById(R.id.input4).setVisibility(View.GONE);

                        // Compares the whole entered string with the stored PIN. On success
                        // pinAccepted is set before finish, so it is already true when onPause
                        // runs.
                        if (enteredPin.equals(Preferences.getSecurityPin(ChatHeadPWActivityKitKat.this))) {
                            pinAccepted = true;
                            startChatHeadService();
                            finish();
                            overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
                        } else {
                            messageText.setText(getResources().getString(R.string.password_incorrect));
                        }

                        // Cleared on both outcomes, so after a wrong PIN the next key press starts
                        // a fresh four-digit entry.
                        enteredPin = "";

                    }
                }, 200);

                break;
            }
            // More than four digits, for example a fifth key press during the 200 ms wait: hides
            // every dot and clears the PIN.
            default: {
                findViewById(R.id.input1).setVisibility(View.GONE);
                findViewById(R.id.input2).setVisibility(View.GONE);
                findViewById(R.id.input3).setVisibility(View.GONE);
                findViewById(R.id.input4).setVisibility(View.GONE);
                enteredPin = "";
            }
        }


    }

    /**
     * Starts ChatHeadService with the fromPassword extra set to true. It uses
     * startForegroundService on Android O and later, and plain startService before that.
     */
    private void startChatHeadService() {

        Intent i = new Intent(ChatHeadPWActivityKitKat.this, ChatHeadService.class);
        i.putExtra("fromPassword", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(i);
        } else {
            startService(i);
        }

    }



}
