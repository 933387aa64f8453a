/*
 * Puts a four-digit PIN pad, with optional fingerprint unlock, in front of the chat-head service.
 * Key taps go through onClick to appendDigit or deleteDigit, which keep enteredPin and the four
 * dot views in step, and the fourth digit schedules a check against Preferences.getSecurityPin.
 * Fingerprint results arrive through the FingerPrintAuthCallback methods; scanning starts in
 * onResume and stops in onPause, but only on API 23+ with the fingerprint lock preference on.
 * Either successful path sets unlocked, starts ChatHeadService and finishes. onPause records the
 * outcome in Preferences and finishes the activity if it is not already finishing.
 */
package com.gartevia.studios.swipeforfacebook.views.ChatHeads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.gartevia.studios.swipeforfacebook.MyApplication;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.theme.ThemeHelper;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.multidots.fingerprintauth.FingerPrintAuthCallback;
import com.multidots.fingerprintauth.FingerPrintAuthHelper;

/**
 * A simple activity for password for chat heads.
 */
public class ChatHeadPWActivity extends AppCompatActivity implements View.OnClickListener, FingerPrintAuthCallback {

    /**
     * The ten digit keys; bindViews tints each with themeColors[2] and routes its clicks to
     * onClick.
     */
    private TextView key0;
    private TextView key1;
    private TextView key2;
    private TextView key3;
    private TextView key4;
    private TextView key5;
    private TextView key6;
    private TextView key7;
    private TextView key8;
    private TextView key9;

    /**
     * Inputs are the 4 indicators of how many digits have been entered for the password
     */
    private ImageView pinDot1;
    private ImageView pinDot2;
    private ImageView pinDot3;
    private ImageView pinDot4;
    /**
     * After entering the password, a check is made to see if the password matches the saved password
     * if not, then well display a message saying that the password is incorrect
     */
    private TextView messageText;
    private ImageView backspaceButton;
    private ImageView fingerprintIcon;

    /**
     * Digits typed so far, never more than four because appendDigit refuses a fifth; the delayed
     * check resets it to empty whatever the result.
     */
    private String enteredPin = "";
    /**
     * Set only just before finish after a PIN match or fingerprint success; onPause reads it to
     * decide which last-opened time to store.
     */
    boolean unlocked = false;

    /**
     * FingerPrintAuthHelper is a wrapper class for FingerPrintManager
     */
    private FingerPrintAuthHelper mFingerPrintAuthHelper;
    /**
     * Array of the current theme colors
     */
    public String[] themeColors;

    /**
     * Drops the last digit and hides the dot for the position it held, e.g. with "123" pinDot3 is
     * hidden and enteredPin becomes "12". An empty PIN is left unchanged. A length above four,
     * which appendDigit never produces, clears the PIN and hides all four dots.
     */
    private void deleteDigit() {
        switch (enteredPin.length()) {
            case 0:
                break;
            case 1:
                pinDot1.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                break;
            case 2:
                pinDot2.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                break;
            case 3:
                pinDot3.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                break;
            case 4:
                pinDot4.setVisibility(View.GONE);
                enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                break;
            default:
                pinDot1.setVisibility(View.GONE);
                pinDot2.setVisibility(View.GONE);
                pinDot3.setVisibility(View.GONE);
                pinDot4.setVisibility(View.GONE);
                enteredPin = "";
                break;
        }
    }

    /**
     * The fourth digit starts the check after 200 ms so the last dot's grow animation can be seen.
     * Taps during that delay are ignored.
     */
    private void appendDigit(String towAdd) {
        if (enteredPin.length() >= 4) return;
        enteredPin += towAdd;
        // The new length picks the dot to reveal: after "1" then "2" the length is 2, so pinDot2
        // appears with the grow animation.
        switch (enteredPin.length()) {
            case 1:
                pinDot1.setVisibility(View.VISIBLE);
                pinDot1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow));
                break;
            case 2:
                pinDot2.setVisibility(View.VISIBLE);
                pinDot2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow));
                break;
            case 3:
                pinDot3.setVisibility(View.VISIBLE);
                pinDot3.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow));
                break;
            case 4:
                pinDot4.setVisibility(View.VISIBLE);
                pinDot4.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow));

                // A no-argument Handler posts to the looper of the calling thread, which is the UI
                // thread when the call comes from onClick.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // All dots are hidden before the comparison, so the pad looks empty for
                        // the next try whether or not the PIN matched.
                        findViewById(R.id.input1).setVisibility(View.GONE);
                        findViewById(R.id.input2).setVisibility(View.GONE);
                        findViewById(R.id.input3).setVisibility(View.GONE);
                        findViewById(R.id.input4).setVisibility(View.GONE);
                        if (enteredPin.equals(Preferences.getSecurityPin(ChatHeadPWActivity.this))) {
                            // unlocked must be true before finish, so the onPause that follows
                            // stores the opened-now time instead of the ten-seconds-ago one.
                            unlocked = true;
                            startChatHeadService();
                            finish();
                            overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
                        } else {
                            messageText.setText(getResources().getString(R.string.password_incorrect));
                        }
                        // Cleared on both outcomes. New taps do not touch messageText, so the
                        // incorrect-PIN text stays on screen while the next PIN is typed.
                        enteredPin = "";
                    }
                }, 200);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Digit keys append their own digit and backspace deletes one; any other view id falls
        // through every case and does nothing.
        switch (view.getId()) {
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

    private void startChatHeadService() {
        // The Intent targets ChatHeadService and carries fromPassword = true.
        Intent callChatHead = new Intent(ChatHeadPWActivity.this, ChatHeadService.class);
        callChatHead.putExtra("fromPassword", true);
        // From Android O on, a service started this way must call startForeground shortly after it
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(callChatHead);
        } else {
            startService(callChatHead);
        }
    }

    /**
     * Must run after themeColors is filled, because every key, the divider, the dots, the message
     * and the backspace are coloured from Color.parseColor(themeColors[2]).
     */
    private void bindViews() {
        messageText = (TextView) findViewById(R.id.message);
        messageText.setTextColor(Color.parseColor(themeColors[2]));
        fingerprintIcon = (ImageView) findViewById(R.id.fingerprint_icon);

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

        pinDot1 = (ImageView) findViewById(R.id.input1);
        pinDot1.setColorFilter(Color.parseColor(themeColors[2]));
        pinDot2 = (ImageView) findViewById(R.id.input2);
        pinDot2.setColorFilter(Color.parseColor(themeColors[2]));
        pinDot3 = (ImageView) findViewById(R.id.input3);
        pinDot3.setColorFilter(Color.parseColor(themeColors[2]));
        pinDot4 = (ImageView) findViewById(R.id.input4);
        pinDot4.setColorFilter(Color.parseColor(themeColors[2]));

        // Backspace shares this activity's click listener; onClick maps its id to deleteDigit.
        backspaceButton = (ImageView) findViewById(R.id.backspace);
        backspaceButton.setColorFilter(Color.parseColor(themeColors[2]));
        backspaceButton.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // MyApplication.contextWrapper.wrap wraps the base context before the activity attaches
        // it, so resources the activity reads come through that wrapper.
        super.attachBaseContext(MyApplication.contextWrapper.wrap(newBase));
    }

    @Override
    public void onAuthFailed(int errorCode, String errorMessage) {
        // Only codes 566, 456 and 843 change the screen; any other code is ignored. Each shows a
        // warning-coloured message and the error icon. After 3000 ms for 566, or 1500 ms for the
        // other two, the fingerprint prompt and the normal icon come back.
        switch (errorCode) {
            case 566:
                messageText.setText(errorMessage);
                messageText.setTextColor(ContextCompat.getColor(this, R.color.warning_color));
                fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_error);
                // The restore is posted on messageText, so it runs on the UI thread once the delay
                // has passed.
                messageText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageText.setText(getResources().getString(R.string.password_fingerprint));
                        // The prompt colour goes back to themeColors[2], so after an
                        // error the text keeps its first colour.
                        messageText.setTextColor(Color.parseColor(themeColors[2]));
                        fingerprintIcon.setImageResource(R.drawable.ic_fp_40px);
                    }
                }, 3000);
                break;
            case 456:
                // Unlike 566 and 843, this case shows an app string instead of the library's
                // errorMessage.
                messageText.setText(getResources().getString(R.string.password_fingerprint_unrecognized));
                messageText.setTextColor(ContextCompat.getColor(this, R.color.warning_color));
                fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_error);
                messageText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageText.setText(getResources().getString(R.string.password_fingerprint));
                        messageText.setTextColor(Color.parseColor(themeColors[2]));
                        fingerprintIcon.setImageResource(R.drawable.ic_fp_40px);
                    }
                }, 1500);
                break;
            case 843:
                messageText.setText(errorMessage);
                messageText.setTextColor(ContextCompat.getColor(this, R.color.warning_color));
                fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_error);
                messageText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageText.setText(getResources().getString(R.string.password_fingerprint));
                        messageText.setTextColor(Color.parseColor(themeColors[2]));
                        fingerprintIcon.setImageResource(R.drawable.ic_fp_40px);
                    }
                }, 1500);
                break;
        }
    }

    @Override
    public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
        messageText.setText(getResources().getString(R.string.password_fingerprint_recognized));
        messageText.setTextColor(ContextCompat.getColor(this, R.color.success_color));
        fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_success);
        // The 300 ms delay keeps the success colour and icon on screen before the same unlock
        // sequence as a correct PIN runs.
        messageText.postDelayed(new Runnable() {
            @Override
            public void run() {
                unlocked = true;
                startChatHeadService();
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
            }
        }, 300);
    }

    @Override
    public void onBackPressed() {
        // Leaving this way does not set unlocked, so onPause stores the ten-seconds-ago time.
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);

        super.onBackPressed();
    }

    @Override
    public void onBelowMarshmallow() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failure here is only logged and leaves the helper null. The later startAuth and
        // stopAuth calls sit inside try blocks whose catch (Exception) also takes the resulting
        // NullPointerException.
        try {
            mFingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(this, this);
        } catch (Exception e) {
            Log.e("mFingerPrintAuthHelper", e.toString());
        }

        // The slide-in from the bottom pairs with the slide-out transition used on every exit.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
        // themeColors has to be loaded here, before bindViews reads element 2.
        themeColors = ThemeHelper.getThemeColorNames(this);
        ThemeHelper.applyChatHeadPasswordTheme(this);
        bindViews();

        // The fingerprint prompt and icon need both API 23+ and the preference. Otherwise only the
        // PIN prompt is set, and the icon keeps whatever visibility the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Preferences.isFingerprintLockEnabled(this)) {
            messageText.setText(getResources().getString(R.string.password_fingerprint));
            fingerprintIcon.setVisibility(View.VISIBLE);
            fingerprintIcon.setImageResource(R.drawable.ic_fp_40px);
        } else
            messageText.setText(getResources().getString(R.string.password_enter_pin));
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

        // Stopping the scan here pairs with starting it in onResume, under the same API and
        // preference checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Preferences.isFingerprintLockEnabled(this)) {
                try {
                    mFingerPrintAuthHelper.stopAuth();
                } catch (Exception e) {
                    Log.e("mFingerPrintAuthHelper", e.toString());
                }
            }
        }
        // An unlocked exit records the opening as now; any other exit sets the last-opened time
        // ten seconds in the past, e.g. a pause at 100000 ms stores 90000.
        if (unlocked)
            Preferences.markAppOpenedNow(this);
        else
            Preferences.setTimeLastAppOpened(this, System.currentTimeMillis() - (10 * 1000));
        // The activity is finished after any pause, so it never stays paused in the back stack.
        if (!isFinishing())
            finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scanning restarts on every resume, so each return to the foreground begins a new
        // fingerprint attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Preferences.isFingerprintLockEnabled(this)) {
                try {
                    mFingerPrintAuthHelper.startAuth();
                } catch (Exception e) {
                    Log.e("mFingerPrintAuthHelper", e.toString());
                }
            }
        }
    }
}
