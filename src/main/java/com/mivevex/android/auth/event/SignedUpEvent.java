/*
 * Immutable value object holding a username, an email and an email-verification flag. All are set
 * in the constructor and returned by getters with no checks, so nulls pass straight through.
 */
package com.mivevex.android.auth.event;

public class SignedUpEvent {
    private final String mUsername;
    private final String mEmail;
    private final boolean mRequiresEmailVerification;

    public SignedUpEvent(final String username,
                         final String email,
                         final boolean requiresEmailVerification) {
        mUsername = username;
        mEmail = email;
        mRequiresEmailVerification = requiresEmailVerification;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getEmail() {
        return mEmail;
    }

    public boolean isEmailVerificationRequired() {
        return mRequiresEmailVerification;
    }
}
