/*
 * Declares the account operations for signup and login as asynchronous calls that return a Promise
 * instead of blocking, so callers chain on the result. The string constants name validation fields
 * and error codes. ErrorMessageFactory compares error values against these same literal strings
 * when it picks a message.
 */
package com.mivevex.android.auth.network;

import android.support.annotation.Nullable;

import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.user.data.CheckEmailResponse;
import com.mivevex.tellato.user.data.CheckLoginResponse;
import com.mivevex.tellato.user.data.FanSignupResponse;

public interface AccountApi {
    /**
     * In NetworkedAccountApi, each nullable argument is sent only when it is non-null. The signup
     * token and its signature are sent only when both are set.
     */
    Promise<FanSignupResponse> fanSignup(String email,
                                         String password,
                                         String username,
                                         @Nullable Long userId,
                                         @Nullable String emailSignature,
                                         @Nullable String signupToken,
                                         @Nullable String signupTokenSig,
                                         AuthReferrer referrer);

    Promise<Boolean> isUsernameAvailable(String username);

    Promise<CheckLoginResponse> checkLogin(String email, String password);

    Promise<CheckEmailResponse> checkEmail(String email);

    Promise<FanSignupResponse> privateFanSignup(String email, String username, AuthReferrer referrer);

    Promise<Boolean> checkActivation();

    Promise<Void> resendActivationEmail(String email);

    /**
     * Field names are paired with the error codes below. ErrorMessageFactory matches these same
     * literal strings to choose a message.
     */
    String VALIDATION_FIELD_USERNAME = "username";
    String VALIDATION_FIELD_EMAIL = "email";
    String VALIDATION_FIELD_PASS = "password";
    String VALIDATION_FIELD_TOS = "tos";

    String VALIDATION_ERROR_NOT_ACCEPTED = "not accepted";
    String VALIDATION_ERROR_INVALID = "invalid";
    String VALIDATION_ERROR_DUPLICATE = "duplicate";
    String VALIDATION_ERROR_INCORRECT = "incorrect";
    String VALIDATION_ERROR_EXISTING_FAN = "existing_fan";
    String VALIDATION_ERROR_ALREADY_A_FAN = "already_a_fan";
    String VALIDATION_ERROR_FAN_ALREADY_LINKED_EMAIL = "fan_already_linked_email";
}
