// Stand-in for com.multidots.fingerprintauth (no registry serves it): listens for a fingerprint
// through the platform FingerprintManager (API 23+) between startAuth and stopAuth, and reports to
// a FingerPrintAuthCallback.
package com.multidots.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class FingerPrintAuthHelper {

    private final Context context;
    private final FingerPrintAuthCallback callback;
    private CancellationSignal cancellationSignal;

    private FingerPrintAuthHelper(Context context, FingerPrintAuthCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static FingerPrintAuthHelper getHelper(Context context, FingerPrintAuthCallback callback) {
        return new FingerPrintAuthHelper(context, callback);
    }

    /** Reports once why it cannot listen, or listens until a result or stopAuth. */
    public void startAuth() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onBelowMarshmallow();
            return;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected()) {
            callback.onNoFingerPrintHardwareFound();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            callback.onNoFingerPrintRegistered();
            return;
        }
        stopAuth();
        cancellationSignal = new CancellationSignal();
        final CancellationSignal signal = cancellationSignal;
        // No CryptoObject is passed, so onAuthSuccess receives null here, unlike the library,
        // which builds a keystore-backed cipher and hands its CryptoObject to onAuthSuccess.
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A cancel from stopAuth is not reported.
                if (!signal.isCanceled())
                    callback.onAuthFailed(AuthErrorCodes.NON_RECOVERABLE_ERROR, String.valueOf(errString));
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onAuthFailed(AuthErrorCodes.RECOVERABLE_ERROR, String.valueOf(helpString));
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthFailed(AuthErrorCodes.CANNOT_RECOGNIZE_ERROR, "Fingerprint not recognised.");
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onAuthSuccess(result.getCryptoObject());
            }
        }, null);
    }

    public void stopAuth() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
