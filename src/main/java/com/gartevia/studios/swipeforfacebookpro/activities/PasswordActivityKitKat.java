/*
 * Shows the same four-digit PIN keypad as the fingerprint screen but with no fingerprint support:
 * it either unlocks the app or, with the extra from=settings, records a new PIN in two passes.
 * Taps flow through onClick to appendDigit and deleteDigit, which keep enteredPin and the four
 * dots in step. The fourth digit posts a 200 ms check against the PIN in SettingsPrefs or, in set
 * mode, against firstPin. A correct PIN clears the lock flags and finishes, while Back outside set
 * mode opens the home screen and leaves the lock in place.
 */
package com.gartevia.studios.swipeforfacebookpro.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.prefs.SettingsPrefs;
import com.gartevia.studios.swipeforfacebookpro.utils.ThemeHelper;

public class PasswordActivityKitKat extends AppCompatActivity implements View.OnClickListener {

    // Views
    private TextView messageView, key1View, key2View, key3View, key4View, key5View, key6View, key7View, key8View, key9View, key0View;
    /**
     * Dot n is shown when the n-th digit arrives and hidden by deleteDigit or by the reset code.
     */
    private ImageView pinDot1View, pinDot2View, pinDot3View, pinDot4View, backspaceView;

    // pin stuff
    private String enteredPin = "";
    /**
     * True only when launched from settings. It turns the fourth-digit check into recording and
     * makes Back finish instead of going home.
     */
    private Boolean setPinMode = false;
    /**
     * Null means the next four digits are a first pass. It is reset after every confirm attempt,
     * so a mismatch restarts from the first pass.
     */
    private String firstPin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyTheme(this);

        setContentView(R.layout.activity_password);

        bindViews();

        // case we're in password setting mode
        String from = getIntent().getStringExtra("from");
        // A missing extra and any value other than settings both show the enter-PIN prompt. Only
        // settings turns the PIN off and enters set mode, and the success dialog's OK turns it
        // back on.
        if (from != null) {
            if (from.equals("settings")) {
                SettingsPrefs.setPinEnabled(this, false);
                messageView.setText(getResources().getString(R.string.password_set_pin));
                setPinMode = true;
            } else {
                messageView.setText(getResources().getString(R.string.password_enter_pin));
            }
        } else {
            messageView.setText(getResources().getString(R.string.password_enter_pin));
        }
    }

    /**
     * These hooks only call through to the superclass, since there is no fingerprint auth to start
     * or stop.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // In set mode Back closes the screen. Otherwise the activity stays unfinished and the home
        // screen is started over it, so Back does not get past the lock.
        if (setPinMode) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    private void bindViews() {
        // Explicit casts match each view to its field type, and the wiring is the same as in the
        // fingerprint screen.
        messageView = (TextView) findViewById(R.id.message);

        key1View = (TextView) findViewById(R.id.key1);
        key1View.setOnClickListener(this);
        key2View = (TextView) findViewById(R.id.key2);
        key2View.setOnClickListener(this);
        key3View = (TextView) findViewById(R.id.key3);
        key3View.setOnClickListener(this);
        key4View = (TextView) findViewById(R.id.key4);
        key4View.setOnClickListener(this);
        key5View = (TextView) findViewById(R.id.key5);
        key5View.setOnClickListener(this);
        key6View = (TextView) findViewById(R.id.key6);
        key6View.setOnClickListener(this);
        key7View = (TextView) findViewById(R.id.key7);
        key7View.setOnClickListener(this);
        key8View = (TextView) findViewById(R.id.key8);
        key8View.setOnClickListener(this);
        key9View = (TextView) findViewById(R.id.key9);
        key9View.setOnClickListener(this);
        key0View = (TextView) findViewById(R.id.key0);
        key0View.setOnClickListener(this);

        pinDot1View = (ImageView) findViewById(R.id.input1);
        pinDot2View = (ImageView) findViewById(R.id.input2);
        pinDot3View = (ImageView) findViewById(R.id.input3);
        pinDot4View = (ImageView) findViewById(R.id.input4);

        backspaceView = (ImageView) findViewById(R.id.backspace);
        backspaceView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each key id maps to its digit, and clicks from any other view have no effect.
        switch (v.getId()) {
            case R.id.key0:
                appendDigit("0");
                break;
            case R.id.key1:
                appendDigit("1");
                break;
            case R.id.key2:
                appendDigit("2");
                break;
            case R.id.key3:
                appendDigit("3");
                break;
            case R.id.key4:
                appendDigit("4");
                break;
            case R.id.key5:
                appendDigit("5");
                break;
            case R.id.key6:
                appendDigit("6");
                break;
            case R.id.key7:
                appendDigit("7");
                break;
            case R.id.key8:
                appendDigit("8");
                break;
            case R.id.key9:
                appendDigit("9");
                break;
            case R.id.backspace:
                deleteDigit();
                break;
        }
    }

    /**
     * Removes the last digit and hides its dot, e.g. "12" hides dot 2 and leaves "1". An empty
     * entry is left alone, and a length above four empties the entry and hides every dot.
     */
    private void deleteDigit() {
        switch (enteredPin.length()) {
            case 0:
                break;
            case 1:
                pinDot1View.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                break;
            case 2:
                pinDot2View.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                break;
            case 3:
                pinDot3View.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                break;
            case 4:
                pinDot4View.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                break;
            default:
                pinDot1View.setVisibility(View.GONE);
                pinDot2View.setVisibility(View.GONE);
                pinDot3View.setVisibility(View.GONE);
                pinDot4View.setVisibility(View.GONE);
                enteredPin = "";
                break;
        }
    }

    /**
     * The fourth digit schedules a check 200 ms later. The entry is captured when the check is
     * scheduled, and a fifth digit before then clears the entry through the default branch.
     */
    private void appendDigit(String digit) {
        // No length guard: every tap appends, so a fifth digit makes length 5 and lands in the
        // default branch.
        enteredPin += digit;

        switch (enteredPin.length()) {
            case 1:
                pinDot1View.setVisibility(View.VISIBLE);
                pinDot1View.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow));
                break;
            case 2:
                pinDot2View.setVisibility(View.VISIBLE);
                pinDot2View.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow));
                break;
            case 3:
                pinDot3View.setVisibility(View.VISIBLE);
                pinDot3View.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow));
                break;
            case 4:
                pinDot4View.setVisibility(View.VISIBLE);
                pinDot4View.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow));
                // now delay for a few ms.
                final String checkedPin = enteredPin;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Every dot is hidden before judging, so the pad looks empty whichever
                        // branch follows.
                        findViewById(R.id.input1).setVisibility(View.GONE);
                        findViewById(R.id.input2).setVisibility(View.GONE);
                        findViewById(R.id.input3).setVisibility(View.GONE);
                        findViewById(R.id.input4).setVisibility(View.GONE);

                        // check if set mode, if so, let's go to second stage and validate
                        if (setPinMode) {

                            // Second pass: for example 1234 then 1234 saves 1234, while 1234 then
                            // 4321 shows the retry text and the next four digits form a new first
                            // pass.
                            if (firstPin != null) {
                                if (checkedPin.equals(firstPin)) {
                                    // Yay - Set!
                                    SettingsPrefs.setPin(PasswordActivityKitKat.this, firstPin);

                                    messageView.setText(getResources().getString(R.string.password_success));

                                    // Confirm the PIN
                                    AlertDialog.Builder builder = new AlertDialog.Builder(PasswordActivityKitKat.this);
                                    builder.setTitle(getResources().getString(R.string.password_set_pin_successful));
                                    // The PIN is read back from SettingsPrefs and shown in bold
                                    // between the two message strings.
                                    builder.setMessage(Html.fromHtml(getResources().getString(R.string.password_message_pin) + " <b>" + SettingsPrefs.getPin(PasswordActivityKitKat.this) + "</b><br/><br/>" + getResources().getString(R.string.password_message_warning)));
                                    builder.setPositiveButton(getResources().getString(R.string.password_message_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // enable pin
                                            SettingsPrefs.setPinEnabled(PasswordActivityKitKat.this, true);
                                            // setPinMode is true here, so this finishes the
                                            // screen.
                                            onBackPressed();
                                        }
                                    });
                                    final AlertDialog dialog = builder.create();
                                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface arg0) {
                                            // The button exists only once the dialog is shown, so
                                            // its colour is set in the show listener.
                                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeHelper.getThemeColor((Context) PasswordActivityKitKat.this));
                                        }
                                    });

                                    // Neither Back nor an outside tap dismisses the dialog, so OK
                                    // is the way out that re-enables the PIN.
                                    dialog.setCancelable(false);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();

                                } else {
                                    Toast.makeText(PasswordActivityKitKat.this, getResources().getString(R.string.password_set_error), Toast.LENGTH_SHORT).show();
                                    messageView.setText(getResources().getString(R.string.password_set_retry));
                                }
                                //reset things
                                firstPin = null;
                            } else {
                                // First pass: the digits are kept in firstPin and the message asks
                                // for them again.
                                messageView.setText(getResources().getString(R.string.password_set_pin_confirm));
                                // set first pin
                                firstPin = checkedPin;
                            }

                        } else {
                            // Normal mode, we assume that somebody is trying to input the PIN for access
                            if (checkedPin.equals(SettingsPrefs.getPin(PasswordActivityKitKat.this))) {
                                // A correct PIN clears both lock flags before finishing, while a
                                // wrong one only changes the message.
                                SettingsPrefs.setLockActive(PasswordActivityKitKat.this, false);
                                SettingsPrefs.setLockPending(PasswordActivityKitKat.this, false);
                                finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            } else {
                                messageView.setText(getResources().getString(R.string.password_incorrect));
                            }
                        }

                        // clean the ultra-short memory
                        enteredPin = "";
                    }
                }, 200);
                break;
            default:
                // At length 5 or more the entry and dots are discarded, but the check already
                // posted still runs with checkedPin and then empties enteredPin and hides the dots
                // again, dropping any digits typed in between.
                findViewById(R.id.input1).setVisibility(View.GONE);
                findViewById(R.id.input2).setVisibility(View.GONE);
                findViewById(R.id.input3).setVisibility(View.GONE);
                findViewById(R.id.input4).setVisibility(View.GONE);
                enteredPin = "";
                break;
        }
    }
}
