/*
 * Gates the app behind a four-digit PIN lock screen, with optional fingerprint unlock on API 23
 * and up, and doubles as the screen for choosing a new PIN when launched with a "from" extra of
 * "settings". Keypad taps append digits to a shared input string and reveal one dot per digit. On
 * the fourth digit the entered PIN is captured, input is cleared, and after a 200 ms delay the PIN
 * is either compared with the stored one or, in reset mode, kept as a first entry and checked
 * against a second. Fingerprint unlock builds an AES/CBC cipher from an Android Keystore key that
 * requires user authentication, wraps it in a CryptoObject and hands it to FingerprintUiHelper,
 * which listens between onResume and onPause. Both unlock routes clear the password-required flags
 * in UserPrefs and finish the activity.
 */
package com.gartevia.studios.swipeforfacebookpro.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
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
import com.gartevia.studios.swipeforfacebookpro.utils.FingerprintUiHelper;
import com.gartevia.studios.swipeforfacebookpro.utils.UserPrefs;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Acts as its own keypad click listener and as the fingerprint helper's callback, so both unlock
 * routes end in this class.
 */
public class PasswordActivity extends AppCompatActivity implements View.OnClickListener, FingerprintUiHelper.Callback {

    /**
     * The ten digit keys are TextViews; message shows the current prompt and is also handed to the
     * fingerprint helper, so both code paths write into the same view.
     */
    private TextView key1, key2, key3, key4, key5, key6, key7, key8, key9, key0, message;
    /**
     * input1 to input4 are the dots that show how many digits are typed; their visibility is kept
     * in step with the length of input.
     */
    private ImageView input1, input2, input3, input4, backspace, fingerprintIcon;

    /**
     * Alias under which the AES key is stored in the Android Keystore; createKey writes it and
     * initCipher reads it back by the same name.
     */
    private static final String KEY_NAME = "swipe_fingerprint_key";

    private FingerprintUiHelper.FingerprintUiHelperBuilder mFingerprintUiHelperBuilder;
    private FingerprintUiHelper mFingerprintUiHelper;

    /**
     * Stays null until createKey runs; initCipher uses that null check to decide whether a key
     * must be generated first.
     */
    private KeyStore mKeyStore;
    private Cipher mCipher;

    /**
     * Digits typed so far; it never grows past four characters because the fourth digit clears it.
     */
    private String input = "";
    /**
     * True only when launched from settings; it switches the check to the enter-and-confirm flow
     * and keeps fingerprint listening off in onResume and onPause.
     */
    private Boolean resetPassword = false;
    private static final int FINGERPRINT_PERMISSION_REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be applied before setContentView so the inflated layout picks it up.
        AppCustomizer.setSplashPasswordThemeAndLayout(this);
        setContentView(R.layout.activity_password);

        // Must run before the branches below, which write to message.
        setUpNumbersAndInput();

        String from = getIntent().getStringExtra("from");

        // Entering from settings turns the security lock off while a new PIN is chosen; it is
        // turned back on only when the user acknowledges the success dialog.
        if("settings".equals(from)){
            UserPrefs.saveIsSecurityLockEnabled(this, false);
            message.setText(getResources().getString(R.string.password_set_pin));
            resetPassword = true;
        } else {
            // The fingerprint classes and key spec used here need API 23, so older devices fall
            // back to the PIN prompt.
            if(Build.VERSION.SDK_INT >= 23 && UserPrefs.getIsFingerprintLockEnabled(this)){
                setUpFingerprint();
                message.setText(getResources().getString(R.string.password_fingerprint));
            } else {
                message.setText(getResources().getString(R.string.password_enter_pin));
            }
        }

    }

    @TargetApi(23)
    private boolean isFingerprintPermissionGranted() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    FingerprintManagerCompat mFingerprintManager;
    private FingerprintManagerCompat.CryptoObject mCryptoObject;

    /**
     * Both checks are needed because a sensor may exist with no finger enrolled.
     */
    private boolean isFingerprintAvailable(){
        return mFingerprintManager.isHardwareDetected() && mFingerprintManager.hasEnrolledFingerprints();
    }

    private void setUpFingerprint(){
        mFingerprintManager = FingerprintManagerCompat.from(this);
        fingerprintIcon = (ImageView) findViewById(R.id.fingerprint_icon);

        // When the permission is missing or no usable sensor is found, the icon is hidden and only
        // the keypad works; mFingerprintUiHelper then stays null, so onResume retries setup on
        // every resume.
        if (!isFingerprintPermissionGranted() || !isFingerprintAvailable()) { // FINGERPRINT NOT ACCEPTED!
            fingerprintIcon.setVisibility(View.GONE);
        } else {
            if (initCipher()) {
                mCryptoObject = new FingerprintManagerCompat.CryptoObject(mCipher);

                // The helper gets this activity's icon and message views and this activity as
                // callback, so a match lands in onAuthenticated.
                mFingerprintUiHelperBuilder = new FingerprintUiHelper.FingerprintUiHelperBuilder(mFingerprintManager);
                mFingerprintUiHelper = mFingerprintUiHelperBuilder
                        .build((ImageView) findViewById(R.id.fingerprint_icon), (TextView) findViewById(R.id.message), this);

                fingerprintIcon.setVisibility(View.VISIBLE);
            } else {
                mCryptoObject = new FingerprintManagerCompat.CryptoObject(mCipher);

                mFingerprintUiHelperBuilder = new FingerprintUiHelper.FingerprintUiHelperBuilder(mFingerprintManager);
                mFingerprintUiHelper = mFingerprintUiHelperBuilder
                        .build((ImageView) findViewById(R.id.fingerprint_icon), (TextView) findViewById(R.id.message), this);

                fingerprintIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @TargetApi(23)
    private boolean initCipher(){
        // Starts true and turns false only when the keystore reports the key as permanently
        // invalidated, as happens after a new fingerprint is enrolled.
        boolean isNewlyEnrolled = true;

        try {
            if(mKeyStore == null){ createKey(); }
            // Passing null loads the Android Keystore without a stream or password, which is how
            // that provider is opened.
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            // The transformation must match the block mode and padding the key was generated with
            // in createKey, AES/CBC/PKCS7Padding, or init rejects the key.
            mCipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // Initializing for encryption with an authentication-bound key is what ties this
            // cipher to a fingerprint match.
            mCipher.init(Cipher.ENCRYPT_MODE, key);

        } catch (KeyPermanentlyInvalidatedException e) {
            isNewlyEnrolled = false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException e) {
            // Any other keystore or crypto failure is rethrown unchecked and propagates out of
            // onCreate or onResume.
            throw new RuntimeException("Failed to init Cipher", e);
        }
        return isNewlyEnrolled;
    }

    @TargetApi(23)
    public void createKey(){
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);

            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build());

            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | KeyStoreException
                | CertificateException | NoSuchProviderException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening is restarted on each resume because onPause stops it; setup is retried if the
        // helper was never built.
        if(Build.VERSION.SDK_INT >= 23 && UserPrefs.getIsFingerprintLockEnabled(this)){
            if(!resetPassword) {
                if (mFingerprintUiHelper == null) {
                    setUpFingerprint();
                }
                // Sensor and permission are checked again since either may have changed while the
                // activity was paused.
                if (mFingerprintUiHelper != null && isFingerprintAvailable() && isFingerprintPermissionGranted()) {
                    mFingerprintUiHelper.startListening(mCryptoObject);
                }
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Uses the same conditions as onResume, so stopListening is only called on a helper that
        // may have been started.
        if(Build.VERSION.SDK_INT >= 23 && UserPrefs.getIsFingerprintLockEnabled(this) && !resetPassword
                && mFingerprintUiHelper != null) {
            mFingerprintUiHelper.stopListening();
        }
    }

    @Override
    public void onBackPressed(){
        // In reset mode the user came from settings, so back simply returns there with a slide
        // transition.
        if( resetPassword ) {

            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        } else {

            // Otherwise back sends the user to the home screen instead of finishing, so the locked
            // content stays behind this screen.
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory( Intent.CATEGORY_HOME );
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);

        }
    }

    /**
     * Binds the keypad, the four dots and backspace; every button routes through onClick.
     */
    private void setUpNumbersAndInput(){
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
    public void onClick(View v){
        // Each digit key appends its own digit; any other view id matches no case and does
        // nothing.
        switch (v.getId()){
            case R.id.key1: inputPassword("1"); break;
            case R.id.key2: inputPassword("2"); break;
            case R.id.key3: inputPassword("3"); break;
            case R.id.key4: inputPassword("4"); break;
            case R.id.key5: inputPassword("5"); break;
            case R.id.key6: inputPassword("6"); break;
            case R.id.key7: inputPassword("7"); break;
            case R.id.key8: inputPassword("8"); break;
            case R.id.key9: inputPassword("9"); break;
            case R.id.key0: inputPassword("0"); break;
            case R.id.backspace: backspacePassword(); break;
        }
    }

    /**
     * Drops the last digit and hides the dot at that position, for example with "37" the second
     * dot is hidden and input becomes "3"; an empty input is left alone.
     */
    private void backspacePassword(){
        switch (input.length()){
            case 0:
                break;
            case 1:
                input1.setVisibility(View.GONE);
                input = input.substring(0, input.length()-1);
                break;
            case 2:
                input2.setVisibility(View.GONE);
                input = input.substring(0, input.length()-1);
                break;
            case 3:
                input3.setVisibility(View.GONE);
                input = input.substring(0, input.length()-1);
                break;
            case 4:
                input4.setVisibility(View.GONE);
                input = input.substring(0, input.length()-1);
                break;
            default:
                input1.setVisibility(View.GONE);
                input2.setVisibility(View.GONE);
                input3.setVisibility(View.GONE);
                input4.setVisibility(View.GONE);
                input = "";
                break;
        }
    }

    /**
     * Holds the first PIN entered in reset mode until the second entry is compared with it; it is
     * reset to null after each comparison, so a mismatch restarts from the first entry.
     */
    private String passwordConfirmed = null;
    private Stage mStage = Stage.FINGERPRINT;

    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }

    /**
     * Appends one digit and reveals the dot for the new length with a grow animation; the fourth
     * digit triggers the check.
     */
    private void inputPassword(String key){
        input += key;

        switch (input.length()){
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

                // The PIN is copied and input cleared at once, so digits typed during the 200 ms
                // delay start a fresh entry instead of making a fifth character.
                final String enteredPin = input;
                input = "";
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Dots are redrawn from the current input length, which is zero unless
                        // keys were pressed during the delay; one such tap leaves only the first
                        // dot visible.
                        findViewById(R.id.input1).setVisibility(input.length() >= 1 ? View.VISIBLE : View.GONE);
                        findViewById(R.id.input2).setVisibility(input.length() >= 2 ? View.VISIBLE : View.GONE);
                        findViewById(R.id.input3).setVisibility(input.length() >= 3 ? View.VISIBLE : View.GONE);
                        findViewById(R.id.input4).setVisibility(input.length() >= 4 ? View.VISIBLE : View.GONE);

                        //if IN RESET MODE
                        if (resetPassword) {

                            // With a first entry stored, this is the confirmation: 1234 then 1234
                            // saves "1234", while 1234 then 5678 shows the retry message and the
                            // next entry counts as a new first entry.
                            if (passwordConfirmed != null) {
                                if (enteredPin.equals(passwordConfirmed)) {

                                    UserPrefs.saveSecurityPIN(PasswordActivity.this, passwordConfirmed);
                                    message.setText(getResources().getString(R.string.password_success));

                                    // SHOW INFORMATION DIALOG
                                    AlertDialog.Builder builder = new AlertDialog.Builder(PasswordActivity.this);
                                    builder.setTitle(getResources().getString(R.string.password_set_pin_successful));
                                    // Html.fromHtml lets the saved PIN appear in bold between the
                                    // two string resources.
                                    builder.setMessage(Html.fromHtml(getResources().getString(R.string.password_message_pin)+" <b>"+UserPrefs.getSecurityPIN(PasswordActivity.this)+"</b><br/><br/>"+getResources().getString(R.string.password_message_warning)));
                                    builder.setPositiveButton(getResources().getString(R.string.password_message_ok),new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int which) {
                                            // The lock is re-enabled only here; onBackPressed then
                                            // finishes because resetPassword is still true.
                                            UserPrefs.saveIsSecurityLockEnabled(PasswordActivity.this, true);
                                            onBackPressed();
                                        }
                                    });

                                    // SHOW DIALOG
                                    final AlertDialog successDialog = builder.create();
                                    // The button colour is set in onShow because getButton returns
                                    // the button only once the dialog has been shown.
                                    successDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface arg0) {
                                            successDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppCustomizer.getColorPrimary(PasswordActivity.this));
                                        }
                                    });
                                    // The dialog cannot be dismissed without OK, the one path that
                                    // turns the lock back on.
                                    successDialog.setCancelable(false);
                                    successDialog.setCanceledOnTouchOutside(false);
                                    successDialog.show();

                                } else {

                                    Toast.makeText(PasswordActivity.this, getResources().getString(R.string.password_set_error), Toast.LENGTH_SHORT).show();
                                    message.setText(getResources().getString(R.string.password_set_retry));

                                }
                                passwordConfirmed = null;
                            } else {
                                message.setText(getResources().getString(R.string.password_set_pin_confirm));
                                passwordConfirmed = enteredPin;
                            }

                        } else { //if NORMAL MODE

                            // enteredPin is never null, so a missing stored PIN simply fails the
                            // match and shows the incorrect-PIN prompt.
                            if (enteredPin.equals(UserPrefs.getSecurityPIN(PasswordActivity.this))) {

                                // Clearing both flags marks the lock as passed; onAuthenticated
                                // clears the same two for a fingerprint match.
                                UserPrefs.saveIsPasswordRequired(PasswordActivity.this, false);
                                UserPrefs.saveOverridePasswordRequired(PasswordActivity.this, false);

                                finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                            } else {

                                message.setText(getResources().getString(R.string.password_incorrect));

                            }

                        }

                    }
                };
                // The delay lets the fourth dot and its grow animation be seen before the check
                // runs.
                handler.postDelayed(r, 200);

                break;
            // Any length outside one to four hides all dots and restarts entry from empty.
            default:
                findViewById(R.id.input1).setVisibility(View.GONE);
                findViewById(R.id.input2).setVisibility(View.GONE);
                findViewById(R.id.input3).setVisibility(View.GONE);
                findViewById(R.id.input4).setVisibility(View.GONE);
                input = "";
                break;
        }
    }

    @Override
    public void onAuthenticated(){
        UserPrefs.saveIsPasswordRequired(PasswordActivity.this, false);
        UserPrefs.saveOverridePasswordRequired(PasswordActivity.this, false);

        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onError(){
    }


}
