// Stand-in for com.multidots.fingerprintauth (no registry serves it): the callbacks
// FingerPrintAuthHelper reports to.
package com.multidots.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerPrintAuthCallback {

    void onNoFingerPrintHardwareFound();

    void onNoFingerPrintRegistered();

    void onBelowMarshmallow();

    void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject);

    /** errorCode is one of AuthErrorCodes. */
    void onAuthFailed(int errorCode, String errorMessage);
}
