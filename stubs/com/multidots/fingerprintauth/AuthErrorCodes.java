// Stand-in for com.multidots.fingerprintauth (no registry serves it): the error codes passed to
// FingerPrintAuthCallback.onAuthFailed.
package com.multidots.fingerprintauth;

public final class AuthErrorCodes {

    /** The sensor stopped with an error (FingerprintManager onAuthenticationError). */
    public static final int NON_RECOVERABLE_ERROR = 566;

    /** The sensor asks the user to try again (FingerprintManager onAuthenticationHelp). */
    public static final int RECOVERABLE_ERROR = 843;

    /** A finger was read but not recognised (FingerprintManager onAuthenticationFailed). */
    public static final int CANNOT_RECOGNIZE_ERROR = 456;

    private AuthErrorCodes() {
    }
}
