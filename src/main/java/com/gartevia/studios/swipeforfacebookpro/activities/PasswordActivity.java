/*
 * Shows a four-digit PIN keypad that either unlocks the app or, when started with the extra
 * from=settings, records a new PIN in two passes. Key taps go through onClick to appendDigit and
 * deleteDigit, which grow or shrink enteredPin and show or hide four dot views to match its
 * length. The fourth digit posts a delayed check against the PIN in SettingsPrefs, or against the
 * first pass in set mode. On API 23 and higher, with fingerprint enabled and not in set mode,
 * onResume starts fingerprint auth and onPause stops it, and the callbacks report through
 * messageView. A successful unlock clears the lock flags in SettingsPrefs before finishing, while
 * Back outside set mode opens the home screen instead of closing the lock.
 */
package com.gartevia.studios.swipeforfacebookpro.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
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
import com.multidots.fingerprintauth.FingerPrintAuthCallback;
import com.multidots.fingerprintauth.FingerPrintAuthHelper;

public class PasswordActivity extends AppCompatActivity implements View.OnClickListener,
        FingerPrintAuthCallback {

    // Views
    private TextView messageView, key1View, key2View, key3View, key4View, key5View, key6View, key7View, key8View, key9View, key0View;
    /**
     * Dot n is shown by appendDigit when the n-th digit arrives and hidden by deleteDigit or by
     * the reset code, so the visible dots track the length of enteredPin.
     */
    private ImageView pinDot1View, pinDot2View, pinDot3View, pinDot4View, backspaceView, fingerprintIconView;

    //Helper
    private FingerPrintAuthHelper fingerprintHelper;

    // pin stuff
    private String enteredPin = "";
    /**
     * True only when launched from settings. It switches the fourth-digit check from unlocking to
     * recording, keeps fingerprint auth from starting or stopping, and makes Back finish instead
     * of going home.
     */
    private Boolean setPinMode = false;
    /**
     * In set mode this holds the first pass of a new PIN, and null means the next four digits are
     * a first pass. It goes back to null after every confirm attempt, matching or not, so a
     * mismatch restarts from the first pass.
     */
    private String firstPin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyTheme(this);

        // The helper gets this activity both as its context and as the FingerPrintAuthCallback
        // whose methods below receive the results.
        fingerprintHelper = FingerPrintAuthHelper.getHelper(this, this);
        setContentView(R.layout.activity_password);

        // Views must be bound first, because the branches below write to messageView and
        // fingerprintIconView.
        bindViews();

        // case we're in password setting mode
        String from = getIntent().getStringExtra("from");
        // With the constant first, a missing extra (null) falls through to the unlock branches.
        // Set mode turns the PIN off at once, and only the success dialog's OK turns it back on,
        // so leaving before then keeps it off.
        if ("settings".equals(from)) {
            SettingsPrefs.setPinEnabled(this, false);
            messageView.setText(getResources().getString(R.string.password_set_pin));
            setPinMode = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SettingsPrefs.isFingerprintEnabled(this)) {
            // Only on API 23 or higher with fingerprint enabled is the fingerprint prompt shown
            // and the icon made visible.
            messageView.setText(getResources().getString(R.string.password_fingerprint));
            fingerprintIconView.setVisibility(View.VISIBLE);
            fingerprintIconView.setImageResource(R.drawable.ic_fp_40px);
        } else {
            messageView.setText(getResources().getString(R.string.password_enter_pin));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        /** Android Marshmallow introduced for FingerPrint Scanner */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This is the onCreate condition plus the set-mode check, so auth runs only while
            // unlocking, and it is started again on every resume.
            if (!setPinMode && SettingsPrefs.isFingerprintEnabled(this)) {
                fingerprintHelper.startAuth();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The condition mirrors the one in onResume. Any exception from stopAuth is printed
            // and caught so it does not escape onPause.
            if (!setPinMode && SettingsPrefs.isFingerprintEnabled(this)) {
                try {
                    fingerprintHelper.stopAuth();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In set mode Back just closes with the slide animation. Otherwise the activity is not
        // finished and the home screen is started over it, so Back does not get past the lock.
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

    /**
     * Looks up the views of activity_password and sends the ten digit keys and backspace to
     * onClick, which must happen before any tap or message update.
     */
    private void bindViews() {
        messageView = findViewById(R.id.message);
        fingerprintIconView = findViewById(R.id.fingerprint_icon);

        key1View = findViewById(R.id.key1);
        key1View.setOnClickListener(this);
        key2View = findViewById(R.id.key2);
        key2View.setOnClickListener(this);
        key3View = findViewById(R.id.key3);
        key3View.setOnClickListener(this);
        key4View = findViewById(R.id.key4);
        key4View.setOnClickListener(this);
        key5View = findViewById(R.id.key5);
        key5View.setOnClickListener(this);
        key6View = findViewById(R.id.key6);
        key6View.setOnClickListener(this);
        key7View = findViewById(R.id.key7);
        key7View.setOnClickListener(this);
        key8View = findViewById(R.id.key8);
        key8View.setOnClickListener(this);
        key9View = findViewById(R.id.key9);
        key9View.setOnClickListener(this);
        key0View = findViewById(R.id.key0);
        key0View.setOnClickListener(this);

        pinDot1View = findViewById(R.id.input1);
        pinDot2View = findViewById(R.id.input2);
        pinDot3View = findViewById(R.id.input3);
        pinDot4View = findViewById(R.id.input4);

        backspaceView = findViewById(R.id.backspace);
        backspaceView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each key id maps to its digit, and clicks from any other view fall through with no
        // effect.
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
     * Removes the last digit and hides the dot for the position it filled, e.g. "123" hides dot 3
     * and leaves "12". An empty entry is left alone, and a length above four empties the entry and
     * hides every dot.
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
     * Each digit shows the next dot with the grow animation. The fourth digit triggers a check
     * after 200 ms, so the last dot can be seen before it is judged. A digit typed during that
     * wait is ignored.
     */
    private void appendDigit(String digit) {
        // Once four digits are in, further taps are dropped until the delayed check empties
        // enteredPin.
        if (enteredPin.length() >= 4) return;
        enteredPin += digit;

        // The new length picks the dot, so adding "7" to "12" gives length 3 and shows dot 3.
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

                            // Second pass: the entry must equal firstPin. For example 1234 then
                            // 1234 saves 1234, while 1234 then 4321 shows the retry text and the
                            // next four digits count as a new first pass.
                            if (firstPin != null) {
                                if (enteredPin.equals(firstPin)) {
                                    // Yay - Set!
                                    SettingsPrefs.setPin(PasswordActivity.this, firstPin);

                                    messageView.setText(getResources().getString(R.string.password_success));

                                    // Confirm the PIN
                                    AlertDialog.Builder builder = new AlertDialog.Builder(PasswordActivity.this);
                                    builder.setTitle(getResources().getString(R.string.password_set_pin_successful));
                                    // The dialog reads the PIN back from SettingsPrefs, not from
                                    // firstPin, and shows it in bold between the two message
                                    // strings.
                                    builder.setMessage(Html.fromHtml(getResources().getString(R.string.password_message_pin) + " <b>" + SettingsPrefs.getPin(PasswordActivity.this) + "</b><br/><br/>" + getResources().getString(R.string.password_message_warning)));
                                    builder.setPositiveButton(getResources().getString(R.string.password_message_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // enable pin
                                            SettingsPrefs.setPinEnabled(PasswordActivity.this, true);
                                            // setPinMode is true on this path, so this call
                                            // finishes the screen with the slide animation.
                                            onBackPressed();
                                        }
                                    });
                                    final AlertDialog dialog = builder.create();
                                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface arg0) {
                                            // The button exists only once the dialog is shown, so
                                            // its colour is set in the show listener.
                                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeHelper.getThemeColor((Context) PasswordActivity.this));
                                        }
                                    });

                                    // Neither Back nor a tap outside dismisses the dialog, so OK
                                    // is the way out that re-enables the PIN.
                                    dialog.setCancelable(false);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();

                                } else {
                                    Toast.makeText(PasswordActivity.this, getResources().getString(R.string.password_set_error), Toast.LENGTH_SHORT).show();
                                    messageView.setText(getResources().getString(R.string.password_set_retry));
                                }
                                //reset things
                                firstPin = null;
                            } else {
                                // First pass: the entry is stored and the message asks for the
                                // same digits again.
                                messageView.setText(getResources().getString(R.string.password_set_pin_confirm));
                                // set first pin
                                firstPin = enteredPin;
                            }

                        } else {
                            // Normal mode, we assume that somebody is trying to input the PIN for access
                            if (enteredPin.equals(SettingsPrefs.getPin(PasswordActivity.this))) {
                                // A correct PIN clears both lock flags before finishing, while a
                                // wrong one only changes the message and the pad starts empty
                                // again.
                                SettingsPrefs.setLockActive(PasswordActivity.this, false);
                                SettingsPrefs.setLockPending(PasswordActivity.this, false);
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
                // Reached at length 5 or more. The entry and the dots are thrown away.
                findViewById(R.id.input1).setVisibility(View.GONE);
                findViewById(R.id.input2).setVisibility(View.GONE);
                findViewById(R.id.input3).setVisibility(View.GONE);
                findViewById(R.id.input4).setVisibility(View.GONE);
                enteredPin = "";
                break;
        }
    }

    /**
     * Missing hardware, no enrolled fingerprint and a pre-23 device are ignored, so the message
     * from onCreate stays and the PIN keys remain the way in.
     */
    @Override
    public void onNoFingerPrintHardwareFound() {

    }

    @Override
    public void onNoFingerPrintRegistered() {

    }

    @Override
    public void onBelowMarshmallow() {

    }

    @Override
    public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
        // Success shows the recognised text, colour and icon, then waits 300 ms so that state can
        // be seen before clearing the lock flags and finishing, as a correct PIN does.
        messageView.setText(getResources().getString(R.string.password_fingerprint_recognized));
        messageView.setTextColor(ContextCompat.getColor(this, R.color.success_color));
        fingerprintIconView.setImageResource(R.drawable.ic_fingerprint_success);
        messageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                SettingsPrefs.setLockActive(PasswordActivity.this, false);
                SettingsPrefs.setLockPending(PasswordActivity.this, false);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }, 300);
    }

    @Override
    public void onAuthFailed(int errorCode, String errorMessage) {
        // Each handled code shows warning colour and the error icon, then restores the fingerprint
        // prompt, white text and default icon after 1500 ms for 456 and 843 or 3000 ms for 566.
        // Only 456 uses the app's own text, while 566 and 843 show errorMessage. Any other code
        // changes nothing.
        switch (errorCode) {
            case 456:
                messageView.setText(getResources().getString(R.string.password_fingerprint_unrecognized));
                messageView.setTextColor(ContextCompat.getColor(this, R.color.warning_color));
                fingerprintIconView.setImageResource(R.drawable.ic_fingerprint_error);
                messageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageView.setText(getResources().getString(R.string.password_fingerprint));
                        messageView.setTextColor(Color.WHITE);
                        fingerprintIconView.setImageResource(R.drawable.ic_fp_40px);
                    }
                }, 1500);
                break;
            case 566:
                messageView.setText(errorMessage);
                messageView.setTextColor(ContextCompat.getColor(this, R.color.warning_color));
                fingerprintIconView.setImageResource(R.drawable.ic_fingerprint_error);
                messageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageView.setText(getResources().getString(R.string.password_fingerprint));
                        messageView.setTextColor(Color.WHITE);
                        fingerprintIconView.setImageResource(R.drawable.ic_fp_40px);
                    }
                }, 3000);
                break;
            case 843:
                messageView.setText(errorMessage);
                messageView.setTextColor(ContextCompat.getColor(this, R.color.warning_color));
                fingerprintIconView.setImageResource(R.drawable.ic_fingerprint_error);
                messageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageView.setText(getResources().getString(R.string.password_fingerprint));
                        messageView.setTextColor(Color.WHITE);
                        fingerprintIconView.setImageResource(R.drawable.ic_fp_40px);
                    }
                }, 1500);
                break;
        }
    }
}
