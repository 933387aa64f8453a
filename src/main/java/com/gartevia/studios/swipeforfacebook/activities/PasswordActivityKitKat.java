/*
 * A four-digit PIN pad that either sets a new security PIN or checks the stored one before letting
 * the user back in. onCreate loads theme colors, binds and tints the keypad, and picks the mode
 * from the "from" intent extra. onClick turns key taps into digits for appendDigit, and backspace
 * into deleteDigit; these two keep enteredPin and the four dot images in step. When the fourth
 * digit lands, a task delayed by 200 ms hides the dots and runs either the enter-then-confirm
 * setup flow or a comparison with the stored PIN. onPause stores an app-open time that depends on
 * pinVerified, then finishes the activity unless it is already finishing.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebookpro.R;

public class PasswordActivityKitKat extends AppCompatActivity implements View.OnClickListener {
    /**
     * Digits typed so far, at most four in normal use; its length decides which dot image to show
     * or hide, and it is reset to empty after each four-digit attempt.
     */
    private String enteredPin = "";
    /**
     * True only when opened from settings to choose a new PIN; it also decides whether back closes
     * this screen or goes to the home screen.
     */
    private Boolean setupMode = false;
    /**
     * In setup mode, holds the first entry while waiting for the confirmation; null means the next
     * four digits are treated as the first entry.
     */
    private String firstPin = null;
    /**
     * Read by onPause to choose which open time to store; set on a matching unlock, and in setup
     * mode after every completed four-digit entry.
     */
    boolean pinVerified = false;

    /**
     * Color strings from ThemeHelper; only index 2 is read here, parsed with Color.parseColor, so
     * this must be filled before bindViews runs.
     */
    public String[] themeColors;

    // Security pins UI
    private TextView message;
    private TextView key1, key2, key3, key4, key5, key6, key7, key8, key9, key0;
    private ImageView backspace;
    private ImageView input1, input2, input3, input4;

    /*
     * Deletes the latest digit entered and puts the tracker a step backwards
     * Assumes no digit will be deleted if the tracker is currently at '0'
     */
    private void deleteDigit() {
        // A length of n means dot n is the last one shown, so that dot is hidden and one character
        // trimmed; for example "123" hides input3 and leaves "12".
        switch (enteredPin.length()) {
            // Nothing typed, so there is nothing to delete and no dot to hide.
            case 0:
                break;
            case 1:
                input1.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                break;
            case 2:
                input2.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                break;
            case 3:
                input3.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                break;
            case 4:
                input4.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                break;
            default:
                // Something went wrong, WIPE OUT EVERYTHING ANGRILY
                input1.setVisibility(View.GONE);
                input2.setVisibility(View.GONE);
                input3.setVisibility(View.GONE);
                input4.setVisibility(View.GONE);
                enteredPin = "";
                break;
        }
    }

    /*
     * Adds a digit to the end of the PIN
     * Assumes at there might be up to 3 digits already
     */
    private void appendDigit(String digit) {
        // The digit is appended first, so the new length (1 to 4) names the dot to reveal with the
        // grow animation.
        enteredPin += digit;
        switch (enteredPin.length()) {
            case 1:
                input1.setVisibility(View.VISIBLE);
                input1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow));
                break;
            case 2:
                input2.setVisibility(View.VISIBLE);
                input2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow));
                break;
            case 3:
                input3.setVisibility(View.VISIBLE);
                input3.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow));
                break;
            case 4:
                input4.setVisibility(View.VISIBLE);
                input4.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow));
                // The attempt is judged 200 ms later so the last dot can be seen; enteredPin is
                // read when the task runs, not when it is posted, so taps in that window change
                // what gets compared.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.input1).setVisibility(View.GONE);
                        findViewById(R.id.input2).setVisibility(View.GONE);
                        findViewById(R.id.input3).setVisibility(View.GONE);
                        findViewById(R.id.input4).setVisibility(View.GONE);
                        if (setupMode) {
                            // Enter and confirm a pin to unlock security features
                            if (firstPin == null) {
                                message.setText(getResources().getString(R.string.password_set_pin_confirm));
                                firstPin = enteredPin;
                            } else {
                                // Confirmation matches: the PIN is saved, the lock is enabled, and
                                // a dialog shows the PIN; its OK button calls onBackPressed, which
                                // in setup mode finishes this screen.
                                if (enteredPin.equals(firstPin)) {
                                    Preferences.setSecurityPin(PasswordActivityKitKat.this, firstPin);
                                    message.setText(getResources().getString(R.string.password_success));

                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PasswordActivityKitKat.this, ThemeColors.getDialogTheme(PasswordActivityKitKat.this));
                                    // Html.fromHtml renders the PIN in bold and the line breaks
                                    // before the warning text.
                                    dialogBuilder.setTitle(getResources().getString(R.string.password_set_pin_successful))
                                            .setMessage(Html.fromHtml(getResources().getString(R.string.password_message_pin)
                                                    + " <b>"
                                                    + Preferences.getSecurityPin(PasswordActivityKitKat.this)
                                                    + "</b><br/><br/>"
                                                    + getResources().getString(R.string.password_message_warning)
                                            ));

                                    Preferences.setSecurityLockEnabled(PasswordActivityKitKat.this, Boolean.valueOf(true));

                                    dialogBuilder.setPositiveButton(getResources().getString(R.string.password_message_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onBackPressed();
                                        }
                                    });
                                    Dialog dialog = dialogBuilder.create();
                                    // Both back and outside-touch cancels are turned off, so OK is
                                    // the only way to close the dialog.
                                    dialog.setCancelable(false);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                } else {
                                    // Mismatch: a toast and a retry prompt are shown and nothing
                                    // is saved.
                                    Toast.makeText(PasswordActivityKitKat.this, getResources().getString(R.string.password_set_error), Toast.LENGTH_SHORT).show();
                                    message.setText(getResources().getString(R.string.password_set_retry));
                                }
                                // Cleared after every second entry, so after a mismatch the next
                                // four digits count as a new first entry.
                                firstPin = null;
                            }
                            pinVerified = true;
                        } else {
                            // Enter existing pin to unlock the app
                            if (enteredPin.equals(Preferences.getSecurityPin(PasswordActivityKitKat.this))) {
                                pinVerified = true;
                                finish();
                                overridePendingTransition(R.anim.slide_in_left, com.jude.swipbackhelper.R.anim.slide_out_right);
                            } else {
                                // A wrong PIN only changes the message; there is no attempt limit
                                // here.
                                message.setText(getResources().getString(R.string.password_incorrect));
                            }
                        }
                        // Cleared on every branch so the next tap starts again at the first dot.
                        enteredPin = "";
                    }
                }, 200L);
                break;
            default:
                // Something went wrong, WIPE OUT EVERYTHING ANGRILY
                findViewById(R.id.input1).setVisibility(View.GONE);
                findViewById(R.id.input2).setVisibility(View.GONE);
                findViewById(R.id.input3).setVisibility(View.GONE);
                findViewById(R.id.input4).setVisibility(View.GONE);
                enteredPin = "";
                break;
        }
    }

    /**
     * Finds each view, tints it with themeColors[2] and registers this activity as the click
     * listener for the ten keys and backspace; onClick depends on these registrations.
     */
    private void bindViews() {
        message = (TextView) findViewById(R.id.message);
        message.setTextColor(Color.parseColor(themeColors[2]));

        ImageView image = (ImageView) findViewById(R.id.fingerprint_icon);

        key1 = (TextView) findViewById(R.id.key1);
        key1.setTextColor(Color.parseColor(themeColors[2]));
        key1.setOnClickListener(this);
        key2 = (TextView) findViewById(R.id.key2);
        key2.setTextColor(Color.parseColor(themeColors[2]));
        key2.setOnClickListener(this);
        key3 = (TextView) findViewById(R.id.key3);
        key3.setTextColor(Color.parseColor(themeColors[2]));
        key3.setOnClickListener(this);
        key4 = (TextView) findViewById(R.id.key4);
        key4.setTextColor(Color.parseColor(themeColors[2]));
        key4.setOnClickListener(this);
        key5 = (TextView) findViewById(R.id.key5);
        key5.setTextColor(Color.parseColor(themeColors[2]));
        key5.setOnClickListener(this);
        key6 = (TextView) findViewById(R.id.key6);
        key6.setTextColor(Color.parseColor(themeColors[2]));
        key6.setOnClickListener(this);
        key7 = (TextView) findViewById(R.id.key7);
        key7.setTextColor(Color.parseColor(themeColors[2]));
        key7.setOnClickListener(this);
        key8 = (TextView) findViewById(R.id.key8);
        key8.setTextColor(Color.parseColor(themeColors[2]));
        key8.setOnClickListener(this);
        key9 = (TextView) findViewById(R.id.key9);
        key9.setTextColor(Color.parseColor(themeColors[2]));
        key9.setOnClickListener(this);
        key0 = (TextView) findViewById(R.id.key0);
        key0.setTextColor(Color.parseColor(themeColors[2]));
        key0.setOnClickListener(this);

        findViewById(R.id.divider).setBackgroundColor(Color.parseColor(themeColors[2]));

        input1 = (ImageView) findViewById(R.id.input1);
        input1.setColorFilter(Color.parseColor(themeColors[2]));
        input2 = (ImageView) findViewById(R.id.input2);
        input2.setColorFilter(Color.parseColor(themeColors[2]));
        input3 = (ImageView) findViewById(R.id.input3);
        input3.setColorFilter(Color.parseColor(themeColors[2]));
        input4 = (ImageView) findViewById(R.id.input4);
        input4.setColorFilter(Color.parseColor(themeColors[2]));

        backspace = (ImageView) findViewById(R.id.backspace);
        backspace.setColorFilter(Color.parseColor(themeColors[2]));
        backspace.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through MyApplication.contextWrapper before the activity uses
        // it.
        super.attachBaseContext(MyApplication.contextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // In setup mode back simply closes the screen; in unlock mode it launches the home screen
        // instead, so back does not return to the app behind the lock.
        if (setupMode) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, com.jude.swipbackhelper.R.anim.slide_out_right);
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            // FLAG_ACTIVITY_NEW_TASK starts the launcher in its own task rather than on top of
            // this one.
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    @Override
    public void onClick(View view) {
        // Defaults to "0", so key0 reaches appendDigit unchanged; each case below falls through to
        // the next.
        String digit = "0";
        switch (view.getId()) {
            // Backspace breaks before the digit cases, so it never appends anything.
            case R.id.backspace:
                deleteDigit();
                break;
            // Fall-through trace: key4 enters at its case with "0", sets "4", passes keys 5 to 9
            // unchanged because digit is no longer "0", and appends "4" at the key0 case.
            case R.id.key1:
                digit = "1";
            case R.id.key2:
                // Each key only sets its digit if no earlier case has set one
                if ("0".equals(digit)) {
                    digit = "2";
                }
            case R.id.key3:
                if ("0".equals(digit)) {
                    digit = "3";
                }
            case R.id.key4:
                if ("0".equals(digit)) {
                    digit = "4";
                }
            case R.id.key5:
                if ("0".equals(digit)) {
                    digit = "5";
                }
            case R.id.key6:
                if ("0".equals(digit)) {
                    digit = "6";
                }
            case R.id.key7:
                if ("0".equals(digit)) {
                    digit = "7";
                }
            case R.id.key8:
                if ("0".equals(digit)) {
                    digit = "8";
                }
            case R.id.key9:
                if ("0".equals(digit)) {
                    digit = "9";
                }
            case R.id.key0:
                appendDigit(digit);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Colors are loaded before bindViews, since every tint there reads index 2.
        themeColors = ThemeHelper.getThemeColorNames(this);

        // Applies the password-screen theme before any views are looked up.
        ThemeHelper.applyPasswordThemeKitKat(this);

        // Set views
        bindViews();

        // Mode set
        if ("settings".equals(getIntent().getStringExtra("from"))) {
            // The lock is turned off at setup start and turned back on only after a confirmed PIN,
            // so leaving setup early leaves it off.
            Preferences.setSecurityLockEnabled(this, Boolean.valueOf(false));
            message.setText(getResources().getString(R.string.password_set_pin));
            setupMode = true;
        } else {
            message.setText(getResources().getString(R.string.password_enter_pin));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A verified PIN records the current time; otherwise the stored open time is set ten
        // seconds (10 * 1000 ms) in the past.
        if(pinVerified) {
            Preferences.markAppOpenedNow(this);
        } else {
            Preferences.setTimeLastAppOpened(this,System.currentTimeMillis()-10*1000);
        }
        // Any pause ends this screen unless it is already finishing, so returning to it creates a
        // new instance with an empty PIN.
        if(!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
