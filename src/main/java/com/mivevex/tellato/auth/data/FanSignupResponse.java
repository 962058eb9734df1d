/*
 * Holds the result of a fan signup: whether the user is new, whether verification is needed, and a
 * suggested public name, all read through plain getters.
 */
package com.mivevex.tellato.auth.data;

import com.mivevex.shared.network.GsonResponse;

public class FanSignupResponse extends GsonResponse {

    private boolean mIsNewUser;
    private boolean mVerificationNeeded;
    private String mSuggestedPublicName;

    public boolean isNewUser() {
        return mIsNewUser;
    }

    public String getSuggestedPublicName() {
        return mSuggestedPublicName;
    }

    public boolean requiresVerification() {
        return mVerificationNeeded;
    }

}
