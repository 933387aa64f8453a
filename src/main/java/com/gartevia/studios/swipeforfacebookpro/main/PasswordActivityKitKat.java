/*
 * A four-digit PIN keypad screen that either unlocks by checking an entered PIN against the stored
 * one, or, when started with the "from" extra set to "settings", sets a new PIN by asking for it
 * twice. Digit and backspace taps go through onClick into inputPassword or backspacePassword,
 * which keep the shared input string and the four dot views in step. On the fourth digit, a
 * runnable posted 200 ms later hides the dots, checks the entry and resets input. The
 * resetPassword and passwordConfirmed fields carry the set-PIN mode and the first entry between
 * attempts.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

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
import com.gartevia.studios.swipeforfacebookpro.utils.AppCustomizer;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;

public class PasswordActivityKitKat extends AppCompatActivity implements View.OnClickListener {
    private TextView key1, key2, key3, key4, key5, key6, key7, key8, key9, key0, message;
    /**
     * input1 to input4 are the dots, and the dot shown last always matches the length of input.
     */
    private ImageView input1, input2, input3, input4, backspace, fingerprintIcon;

    /**
     * Digits typed so far. It normally holds 0 to 4 characters, and its length picks which dot to
     * show or hide.
     */
    private String input = "";
    /**
     * True when the screen was opened from settings. A four-digit entry then sets a PIN instead of
     * unlocking.
     */
    private Boolean resetPassword = false;
    /**
     * The first entry in set-PIN mode. It stays null until four digits are entered and is cleared
     * after each confirmation attempt.
     */
    private String passwordConfirmed = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the layout inflates with it.
        AppCustomizer.setSplashPasswordThemeAndLayout(this);
        setContentView(R.layout.activity_password);
        // View lookups need the content view set first, and message is used just below.
        setUpNumbersAndInput();

        String from = getIntent().getStringExtra("from");
        // Calling equals on the literal gives false when the extra is absent. The lock is switched
        // off while a new PIN is chosen and is switched back on only from the success dialog's OK
        // button.
        if ("settings".equals(from)) {
            UserPrefs.saveIsSecurityLockEnabled(this, false);
            message.setText(getResources().getString(R.string.password_set_pin));
            resetPassword = true;
        } else {
            message.setText(getResources().getString(R.string.password_enter_pin));
        }
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    public void onPause () {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // In set-PIN mode, back closes the screen with a slide. In unlock mode the activity is not
        // finished: back starts the home screen in a new task instead.
        if (resetPassword) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        else {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }


    private void setUpNumbersAndInput() {
        message = (TextView) findViewById(R.id.message);

        key1 = (TextView) findViewById(R.id.key1);
        key1.setOnClickListener(this);
        key2 = (TextView) findViewById(R.id.key2);
        key2.setOnClickListener(this);
        key3 = (TextView) findViewById(R.id.key3);
        key3.setOnClickListener(this);
        key4 = (TextView) findViewById(R.id.key4);
        key4.setOnClickListener(this);
        key5 = (TextView) findViewById(R.id.key5);
        key5.setOnClickListener(this);
        key6 = (TextView) findViewById(R.id.key6);
        key6.setOnClickListener(this);
        key7 = (TextView) findViewById(R.id.key7);
        key7.setOnClickListener(this);
        key8 = (TextView) findViewById(R.id.key8);
        key8.setOnClickListener(this);
        key9 = (TextView) findViewById(R.id.key9);
        key9.setOnClickListener(this);
        key0 = (TextView) findViewById(R.id.key0);
        key0.setOnClickListener(this);

        input1 = (ImageView) findViewById(R.id.input1);
        input2 = (ImageView) findViewById(R.id.input2);
        input3 = (ImageView) findViewById(R.id.input3);
        input4 = (ImageView) findViewById(R.id.input4);
        backspace = (ImageView) findViewById(R.id.backspace);
        backspace.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each digit key passes its own digit as a one-character string. Unknown ids do nothing.
        switch (v.getId()) {
            case R.id.backspace:
                this.backspacePassword();
                break;
            case R.id.key1:
                this.inputPassword("1");
                break;
            case R.id.key2:
                this.inputPassword("2");
                break;
            case R.id.key3:
                this.inputPassword("3");
                break;
            case R.id.key4:
                this.inputPassword("4");
                break;
            case R.id.key5:
                this.inputPassword("5");
                break;
            case R.id.key6:
                this.inputPassword("6");
                break;
            case R.id.key7:
                this.inputPassword("7");
                break;
            case R.id.key8:
                this.inputPassword("8");
                break;
            case R.id.key9:
                this.inputPassword("9");
                break;
            case R.id.key0:
                this.inputPassword("0");
                break;
            default:
                break;
        }
    }

    private void backspacePassword() {
        // nothing to remove if input is empty
        switch (input.length()) {
            case 0:
                break;
            // Each case hides the dot at the current length, which is the last one shown, and
            // drops the last digit. For example, "37" hides input2 and leaves "3".
            case 1:
                input1.setVisibility(View.GONE);
                input = input.substring(0, input.length() - 1);
                break;
            case 2:
                input2.setVisibility(View.GONE);
                input = input.substring(0, input.length() - 1);
                break;
            case 3:
                input3.setVisibility(View.GONE);
                input = input.substring(0, input.length() - 1);
                break;
            case 4:
                input4.setVisibility(View.GONE);
                input = input.substring(0, input.length() - 1);
                break;
            // A length above 4 wipes all dots and the whole input rather than removing one digit.
            default:
                input1.setVisibility(View.GONE);
                input2.setVisibility(View.GONE);
                input3.setVisibility(View.GONE);
                input4.setVisibility(View.GONE);
                input = "";
                break;
        }
    }

    private void inputPassword(String key) {
        // The digit is appended before the switch so the new length selects the dot. For example,
        // a third digit gives length 3 and shows input3.
        input = input + key;
        switch (input.length()) {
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
                // The entry is copied because input can change during the delay. A fifth tap falls
                // into default and clears input, but the check still uses these four digits.
                final String entered = input;
                // The Handler is made on the UI thread inside onClick, so the runnable also runs
                // there and may touch views.
                Handler handler = new Handler();
                Runnable checkPassword = new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.input1).setVisibility(View.GONE);
                        findViewById(R.id.input2).setVisibility(View.GONE);
                        findViewById(R.id.input3).setVisibility(View.GONE);
                        findViewById(R.id.input4).setVisibility(View.GONE);

                        if (resetPassword) {
                            // A second entry in set-PIN mode is compared with the first one.
                            if (passwordConfirmed != null) {
                                if (entered.equals(passwordConfirmed)) {
                                    // The PIN is saved first because the dialog text reads it back
                                    // through getSecurityPIN to show it to the user.
                                    UserPrefs.saveSecurityPIN(PasswordActivityKitKat.this, passwordConfirmed);
                                    message.setText(getResources().getString(R.string.password_success));

                                    final AlertDialog.Builder builder = new AlertDialog.Builder(PasswordActivityKitKat.this);
                                    builder.setTitle(getResources().getString(R.string.password_set_pin_successful));
                                    builder.setMessage(Html.fromHtml(
                                            getResources().getString(R.string.password_message_pin) +
                                                    " <b>" + UserPrefs.getSecurityPIN(PasswordActivityKitKat.this) + "</b><br/><br/>" +
                                                    getResources().getString(R.string.password_message_warning)));
                                    builder.setPositiveButton(getResources().getString(R.string.password_message_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The lock is enabled here, then onBackPressed runs
                                            // with resetPassword true, so the screen finishes. The
                                            // dialog cannot be cancelled, so OK is its only way
                                            // out.
                                            UserPrefs.saveIsSecurityLockEnabled(PasswordActivityKitKat.this, true);
                                            onBackPressed();
                                        }
                                    });
                                    final AlertDialog dialog = builder.create();
                                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface shownDialog) {
                                            // The button color is set in onShow because getButton
                                            // gives no button before the dialog is shown.
                                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppCustomizer.getColorPrimary(PasswordActivityKitKat.this));
                                        }
                                    });
                                    dialog.setCancelable(false);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                } else {
                                    Toast.makeText(PasswordActivityKitKat.this, getResources().getString(R.string.password_set_error), Toast.LENGTH_SHORT).show();
                                    message.setText(getResources().getString(R.string.password_set_retry));
                                }
                                // This is cleared whether or not the entries match. For example,
                                // 1234 then 1243 shows the error toast and the retry text, and the
                                // next four digits count as a new first entry.
                                passwordConfirmed = null;
                            } else {
                                message.setText(getResources().getString(R.string.password_set_pin_confirm));
                                // The first entry is kept, and the message now asks for it again.
                                passwordConfirmed = entered;
                            }
                        } else {
                            // In unlock mode a match clears both password-required flags and
                            // closes the screen. A mismatch only changes the message, so the user
                            // can try again without limit.
                            if (entered.equals(UserPrefs.getSecurityPIN(PasswordActivityKitKat.this))) {
                                UserPrefs.saveIsPasswordRequired(PasswordActivityKitKat.this, false);
                                UserPrefs.saveOverridePasswordRequired(PasswordActivityKitKat.this, false);
                                finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            } else
                                message.setText(getResources().getString(R.string.password_incorrect));
                        }
                        // input is reset after every check so the next tap starts again at the
                        // first dot.
                        input = "";
                    }
                };
                // The 200 ms delay lets the fourth dot's grow animation show before the dots are
                // cleared.
                handler.postDelayed(checkPassword, 200);
                break;
            // This case is reached only when input already holds four digits, such as a tap during
            // the 200 ms wait. It wipes input and all dots, and the pending check still runs
            // afterwards.
            default:
                findViewById(R.id.input1).setVisibility(View.GONE);
                findViewById(R.id.input2).setVisibility(View.GONE);
                findViewById(R.id.input3).setVisibility(View.GONE);
                findViewById(R.id.input4).setVisibility(View.GONE);
                input = "";
                break;
        }
    }
}
