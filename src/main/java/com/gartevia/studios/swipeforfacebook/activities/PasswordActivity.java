/*
 * Runs a four-digit PIN lock screen with dot indicators and optional fingerprint unlock, and also
 * a set-and-confirm mode for choosing a new PIN when the "from" extra equals "settings". onCreate
 * reads theme colours, binds views and picks the mode; onClick sends keypad taps to appendDigit or
 * removeLastDigit, and the fourth digit triggers a check 200 ms later. Fingerprint listening
 * starts in onResume (not in setup mode) and stops in onPause, and the library callbacks update
 * the status text. onPause writes an open time to Preferences based on isUnlocked, then finishes
 * the activity, so each pause closes this screen.
 */
package com.gartevia.studios.swipeforfacebook.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.multidots.fingerprintauth.FingerPrintAuthCallback;
import com.multidots.fingerprintauth.FingerPrintAuthHelper;

public class PasswordActivity extends AppCompatActivity implements View.OnClickListener, FingerPrintAuthCallback {

    /**
     * Digits typed so far, between zero and four characters; it is reset to "" after each complete
     * four-digit entry has been checked.
     */
    private String enteredPin = "";
    /**
     * True only when launched from settings to choose a PIN; it switches appendDigit,
     * onBackPressed and onResume to setup behaviour.
     */
    private Boolean isSettingPin = false;
    /**
     * First entry during setup; null before that entry and again after each confirmation attempt,
     * match or not.
     */
    private String pendingPin = null;

    private TextView statusText;
    private ImageView fingerprintIcon;

    private TextView key1Button;
    private TextView key2Button;
    private TextView key3Button;
    private TextView key4Button;
    private TextView key5Button;
    private TextView key6Button;
    private TextView key7Button;
    private TextView key8Button;
    private TextView key9Button;
    private TextView key0Button;
    private ImageView pinDot1;
    private ImageView pinDot2;
    private ImageView pinDot3;
    private ImageView pinDot4;
    private ImageView backspaceButton;

    private FingerPrintAuthHelper fingerPrintAuthHelper;

    /**
     * Colour strings from ThemeHelper; only index 2 is read here, for text, key, divider and dot
     * tint.
     */
    public String[] themeColors;

    /**
     * Read by onPause to decide which open time goes to Preferences, so it must be set before
     * finish() is called.
     */
    boolean isUnlocked = false;

    /**
     * Hides the dot at the current length and drops the last character, e.g. "123" hides pinDot3
     * and leaves "12"; an empty entry is left as is.
     */
    private void removeLastDigit(){
        if(enteredPin.length() != 0){

            String currentPin = null;
            String newPin = "";
            switch (enteredPin.length()){
                case 1 : pinDot1.setVisibility(View.GONE);
                    currentPin = enteredPin;
                    newPin = currentPin.substring(0, currentPin.length() - 1);
                    break;
                case 2 : pinDot2.setVisibility(View.GONE);
                    currentPin = enteredPin;
                    newPin = currentPin.substring(0, currentPin.length() - 1);
                    break;
                case 3 : pinDot3.setVisibility(View.GONE);
                    currentPin = enteredPin;
                    newPin = currentPin.substring(0, currentPin.length() - 1);
                    break;
                case 4 : pinDot4.setVisibility(View.GONE);
                    currentPin = enteredPin;
                    newPin = currentPin.substring(0, currentPin.length() - 1);
                    break;
                // appendDigit never lets the length exceed four, so this branch only matters if
                // enteredPin is set some other way; it hides every dot and empties the entry.
                default:
                    pinDot1.setVisibility(View.GONE);
                    pinDot2.setVisibility(View.GONE);
                    pinDot3.setVisibility(View.GONE);
                    pinDot4.setVisibility(View.GONE);
                    newPin = "";
            }
            enteredPin = newPin;

        }
    }

    /**
     * Ignores taps once four digits are held, otherwise shows the dot at the new length with the
     * grow animation; only the fourth digit starts a check.
     */
    private void appendDigit(String digit){
        if(enteredPin.length() >= 4) return;
        enteredPin = enteredPin + digit;

        switch (enteredPin.length()){
            case 1 : pinDot1.setVisibility(View.VISIBLE);
                pinDot1.startAnimation(AnimationUtils.loadAnimation(this,R.anim.grow));
                break;
            case 2 : pinDot2.setVisibility(View.VISIBLE);
                pinDot2.startAnimation(AnimationUtils.loadAnimation(this,R.anim.grow));
                break;
            case 3 : pinDot3.setVisibility(View.VISIBLE);
                pinDot3.startAnimation(AnimationUtils.loadAnimation(this,R.anim.grow));
                break;
            case 4 : pinDot4.setVisibility(View.VISIBLE);
                pinDot4.startAnimation(AnimationUtils.loadAnimation(this,R.anim.grow));
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        // All dots are hidden by id here because enteredPin is cleared at the end
                        // without going through removeLastDigit.
                        findViewById(R.id.input1).setVisibility(View.GONE);
                        findViewById(R.id.input2).setVisibility(View.GONE);
                        findViewById(R.id.input3).setVisibility(View.GONE);
                        findViewById(R.id.input4).setVisibility(View.GONE);

                        // Setup takes two entries. With 1234 then 1234, the PIN is saved, the lock
                        // is enabled and a dialog is shown. With 1234 then 4321, a toast appears
                        // and pendingPin returns to null, so the next entry counts as a new first
                        // entry.
                        if(isSettingPin){
                            if(pendingPin != null){
                                if(enteredPin.equals(pendingPin)){
                                    Preferences.setSecurityPin(PasswordActivity.this, pendingPin);
                                    statusText.setText(getResources().getString(R.string.password_success));
                                    AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(PasswordActivity.this, ThemeColors.getDialogTheme(PasswordActivity.this));
                                    alertDialogBuilder1.setTitle(getResources().getString(R.string.password_set_pin_successful));
                                    // The message reads the PIN back from Preferences and shows it
                                    // in bold between the two strings.
                                    alertDialogBuilder1.setMessage(Html.fromHtml(getResources().getString(R.string.password_message_pin) + " <b>" + Preferences.getSecurityPin(PasswordActivity.this)+"</b><br/><br/>" + getResources().getString(R.string.password_message_warning)));
                                    Preferences.setSecurityLockEnabled(PasswordActivity.this, true);
                                    alertDialogBuilder1.setPositiveButton(getResources().getString(R.string.password_message_ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,int id) {
                                                    // In setup mode onBackPressed finishes this
                                                    // activity, so OK closes the screen.
                                                    onBackPressed();
                                                }
                                            });
                                    Dialog alertDialog1 = alertDialogBuilder1.create();
                                    // Back and outside taps can't dismiss it, so OK is the only
                                    // way out of the dialog.
                                    alertDialog1.setCancelable(false);
                                    alertDialog1.setCanceledOnTouchOutside(false);
                                    alertDialog1.show();
                                }else{
                                    Toast.makeText(PasswordActivity.this, getResources().getString(R.string.password_set_error), Toast.LENGTH_SHORT).show();
                                    statusText.setText(getResources().getString(R.string.password_set_retry));
                                }
                                pendingPin = null;
                            }else{
                                statusText.setText(getResources().getString(R.string.password_set_pin_confirm));
                                pendingPin = enteredPin;
                            }
                            // Set after every setup entry, matched or not, so onPause records the
                            // app as opened now rather than backdating it.
                            isUnlocked = true;
                        }else{
                            if(enteredPin.equals(Preferences.getSecurityPin(PasswordActivity.this))){
                                isUnlocked = true;
                                finish();
                                overridePendingTransition(R.anim.slide_in_left, com.jude.swipbackhelper.R.anim.slide_out_right);
                            }else{
                                statusText.setText(getResources().getString(R.string.password_incorrect));
                            }
                        }
                        enteredPin = "";
                    }
                }, 200);
                return;
        }
    }

    private void bindViews(){

        statusText = (TextView) findViewById(R.id.message);
        statusText.setTextColor(Color.parseColor(themeColors[2]));
        fingerprintIcon = (ImageView) findViewById(R.id.fingerprint_icon);

        key1Button = (TextView) findViewById(R.id.key1);
        key1Button.setTextColor(Color.parseColor(themeColors[2]));
        key1Button.setOnClickListener(this);

        key2Button = (TextView) findViewById(R.id.key2);
        key2Button.setTextColor(Color.parseColor(themeColors[2]));
        key2Button.setOnClickListener(this);

        key3Button = (TextView) findViewById(R.id.key3);
        key3Button.setTextColor(Color.parseColor(themeColors[2]));
        key3Button.setOnClickListener(this);

        key4Button = (TextView) findViewById(R.id.key4);
        key4Button.setTextColor(Color.parseColor(themeColors[2]));
        key4Button.setOnClickListener(this);

        key5Button = (TextView) findViewById(R.id.key5);
        key5Button.setTextColor(Color.parseColor(themeColors[2]));
        key5Button.setOnClickListener(this);

        key6Button = (TextView) findViewById(R.id.key6);
        key6Button.setTextColor(Color.parseColor(themeColors[2]));
        key6Button.setOnClickListener(this);

        key7Button = (TextView) findViewById(R.id.key7);
        key7Button.setTextColor(Color.parseColor(themeColors[2]));
        key7Button.setOnClickListener(this);

        key8Button = (TextView) findViewById(R.id.key8);
        key8Button.setTextColor(Color.parseColor(themeColors[2]));
        key8Button.setOnClickListener(this);

        key9Button = (TextView) findViewById(R.id.key9);
        key9Button.setTextColor(Color.parseColor(themeColors[2]));
        key9Button.setOnClickListener(this);

        key0Button = (TextView) findViewById(R.id.key0);
        key0Button.setTextColor(Color.parseColor(themeColors[2]));
        key0Button.setOnClickListener(this);

        findViewById(R.id.divider).setBackgroundColor(Color.parseColor(themeColors[2]));

        pinDot1 = (ImageView) findViewById(R.id.input1);
        pinDot1.setColorFilter(Color.parseColor(themeColors[2]));

        pinDot2 = (ImageView) findViewById(R.id.input2);
        pinDot2.setColorFilter(Color.parseColor(themeColors[2]));

        pinDot3 = (ImageView) findViewById(R.id.input3);
        pinDot3.setColorFilter(Color.parseColor(themeColors[2]));

        pinDot4 = (ImageView) findViewById(R.id.input4);
        pinDot4.setColorFilter(Color.parseColor(themeColors[2]));

        backspaceButton = (ImageView) findViewById(R.id.backspace);
        backspaceButton.setColorFilter(Color.parseColor(themeColors[2]));
        backspaceButton.setOnClickListener(this);

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Base context is passed through MyApplication.contextWrapper before the activity uses it,
        // so resources and strings are resolved through that wrapper.
        super.attachBaseContext(MyApplication.contextWrapper.wrap(base));
    }

    /**
     * Each handled code shows the warning colour and the error icon, then a posted runnable
     * restores the prompt, normal colour and plain icon. Code 456 uses the app's own text for 1.5
     * s, 566 shows the library message s for 3 s, and 843 shows s for 1.5 s. Any other code
     * changes nothing.
     */
    @Override
    public void onAuthFailed(int i, String s) {
        switch (i){
            // fingerprint not recognized
            case 456 :
                statusText.setText(getResources().getString(R.string.password_fingerprint_unrecognized));
                statusText.setTextColor(ContextCompat.getColor(this, R.color.warning_color));
                fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_error);
                statusText.postDelayed(new Runnable() {
                    public void run() {
                        statusText.setText(getResources().getString(R.string.password_fingerprint));
                        statusText.setTextColor(Color.parseColor(themeColors[2]));
                        fingerprintIcon.setImageResource(R.drawable.ic_fp_40px);
                    }
                }, 1500);

                break;
            case 566 :
                statusText.setText(s);
                statusText.setTextColor(ContextCompat.getColor(this, R.color.warning_color));
                fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_error);
                statusText.postDelayed(new Runnable() {
                    public void run() {
                        statusText.setText(getResources().getString(R.string.password_fingerprint));
                        statusText.setTextColor(Color.parseColor(themeColors[2]));
                        fingerprintIcon.setImageResource(R.drawable.ic_fp_40px);
                    }
                }, 3000);
                break;
            case 843 :
                statusText.setText(s);
                statusText.setTextColor(ContextCompat.getColor(this, R.color.warning_color));
                fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_error);
                statusText.postDelayed(new Runnable() {
                    public void run() {
                        statusText.setText(getResources().getString(R.string.password_fingerprint));
                        statusText.setTextColor(Color.parseColor(themeColors[2]));
                        fingerprintIcon.setImageResource(R.drawable.ic_fp_40px);
                    }
                }, 1500);

                break;
        }
    }

    @Override
    public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
        statusText.setText(getResources().getString(R.string.password_fingerprint_recognized));
        statusText.setTextColor(ContextCompat.getColor(this, R.color.success_color));
        fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_success);
        statusText.postDelayed(new Runnable() {
            public void run() {
                isUnlocked = true;
                finish();
                overridePendingTransition(R.anim.slide_in_left, com.jude.swipbackhelper.R.anim.slide_out_right);
            }
        }, 300);
    }

    @Override
    public void onBackPressed(){
        if(isSettingPin){
            finish();
            overridePendingTransition(R.anim.slide_in_left, com.jude.swipbackhelper.R.anim.slide_out_right);
        }else{
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // Maps each key id to its digit string; taps from views not listed are ignored.
        switch (view.getId()){
            case R.id.key1 : appendDigit("1");
                break;
            case R.id.key2 : appendDigit("2");
                break;
            case R.id.key3 : appendDigit("3");
                break;
            case R.id.key4 : appendDigit("4");
                break;
            case R.id.key5 : appendDigit("5");
                break;
            case R.id.key6 : appendDigit("6");
                break;
            case R.id.key7 : appendDigit("7");
                break;
            case R.id.key8 : appendDigit("8");
                break;
            case R.id.key9 : appendDigit("9");
                break;
            case R.id.key0 : appendDigit("0");
                break;
            case R.id.backspace : removeLastDigit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            // If creating the helper throws, the failure is logged and fingerPrintAuthHelper stays
            // null; the later startAuth and stopAuth calls sit in try blocks that catch the
            // resulting exception.
            try {
                fingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(this, this);
            } catch (Exception e1) {
                e1.printStackTrace();
                Log.e("mFingerPrintAuthHelper",e1.toString());
            }

            themeColors = ThemeHelper.getThemeColorNames(this);
            ThemeHelper.applyPasswordTheme(this);
            this.bindViews();

            if("settings".equals(getIntent().getStringExtra("from"))){
                Preferences.setSecurityLockEnabled(this, false);
                statusText.setText(getResources().getString(R.string.password_set_pin));
                isSettingPin = true;
            }else{
                // The fingerprint prompt needs API 23 or higher plus the preference. onResume and
                // onPause test the same condition, so the icon, listening and stopping stay in
                // step.
                if (Build.VERSION.SDK_INT >= 23 && Preferences.isFingerprintLockEnabled(this)){
                    statusText.setText(getResources().getString(R.string.password_fingerprint));
                    fingerprintIcon.setVisibility(View.VISIBLE);
                    fingerprintIcon.setImageResource(R.drawable.ic_fp_40px);
                }else{
                    statusText.setText(getResources().getString(R.string.password_enter_pin));
                }

            }

    }

    /**
     * This and the next two library callbacks do nothing, so in those cases the PIN keypad is the
     * only way to unlock.
     */
    @Override
    public void onBelowMarshmallow() {

    }

    @Override
    public void onNoFingerPrintHardwareFound() {

    }

    @Override
    public void onNoFingerPrintRegistered() {

    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= 23 && Preferences.isFingerprintLockEnabled(this)){
            try {
                fingerPrintAuthHelper.stopAuth();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("mFingerPrintAuthHelper",e.toString());
            }
        }

        // An unlocked or setup session stores the current time through markAppOpenedNow; otherwise
        // the last-opened time is set ten seconds (10000 ms) in the past.
        if(isUnlocked){
            Preferences.markAppOpenedNow(PasswordActivity.this);
        }else{
            Preferences.setTimeLastAppOpened(PasswordActivity.this, System.currentTimeMillis() - 10000);
        }
        // Finishes on every pause that isn't already finishing, including the home-screen jump
        // from onBackPressed, so the screen does not stay in the back stack.
        if(!isFinishing()){
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Not while setting a PIN: a recognised finger would close the screen before the PIN is saved.
        if (!isSettingPin && Build.VERSION.SDK_INT >= 23 && Preferences.isFingerprintLockEnabled(this)){
            try {
                // Listening begins on each resume and is paired with stopAuth in onPause, so the
                // sensor is only watched while this screen is in the foreground.
                fingerPrintAuthHelper.startAuth();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("mFingerPrintAuthHelper",e.toString());
            }
        }
    }

}
