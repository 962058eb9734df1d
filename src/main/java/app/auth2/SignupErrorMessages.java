/*
 * Turns a server ValidationError into a string for the user by matching its error code and field
 * against the constants in FanAccountApi, taking the Context from TellaTo.getInstance(). The
 * checks run in order, and the first pair that matches wins.
 */
package app.auth2;

import android.content.Context;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.util.BCLog;

import app.user.FanAccountApi;

public class SignupErrorMessages {
    public static CharSequence getErrorMessage(ValidationError error) {
        Context context = TellaTo.getInstance();
        final String errorCode = error.getError();
        final String field = error.getField();

        // The constants sit on the left of equals, so a null code or field matches nothing and
        // falls through to the unknown case instead of throwing.
        if (FanAccountApi.invalidError.equals(errorCode) && FanAccountApi.emailKey.equals(field)) {
            return context.getString(R.string.signup_error_invalid_email);
        } else if (FanAccountApi.invalidError.equals(errorCode) &&
                FanAccountApi.passwordKey.equals(field)) {
            return context.getString(R.string.signup_error_invalid_password);
        } else if (FanAccountApi.incorrectError.equals(errorCode) &&
                FanAccountApi.passwordKey.equals(field)) {
            return context.getString(R.string.signup_error_incorrect_password);
        } else if (FanAccountApi.notAcceptedError.equals(errorCode) &&
                FanAccountApi.tosKey.equals(field)) {
            return context.getString(R.string.signup_error_terms_not_accepted);
        } else if (FanAccountApi.duplicateError.equals(errorCode) &&
                FanAccountApi.usernameKey.equals(field)) {
            return context.getString(R.string.signup_error_username_in_use);
        } else if (FanAccountApi.invalidError.equals(errorCode) &&
                FanAccountApi.usernameKey.equals(field)) {
            return context.getString(R.string.signup_error_invalid_username);
        } else if (FanAccountApi.existingFanError.equals(errorCode) &&
                FanAccountApi.emailKey.equals(field)) {
            return context.getString(R.string.signup_error_existing_fan_with_email);
        } else if (FanAccountApi.fanLinkedEmailError.equals(errorCode) &&
                FanAccountApi.emailKey.equals(field)) {
            // Two codes, fanLinkedEmailError here and alreadyFanError below, both map to the
            // email-already-linked message.
            return context.getString(R.string.signup_error_email_already_linked);
        } else if (FanAccountApi.alreadyFanError.equals(errorCode) &&
                FanAccountApi.emailKey.equals(field)) {
            return context.getString(R.string.signup_error_email_already_linked);
        } else {
            // Any other pair, for example invalidError on the tos field, is logged with its code
            // and field and shown as the generic unknown error.
            BCLog.BANDCAMP_LOG.errorException(error, "Unknown validation error:",
                    errorCode, "for field:", field);
            return context.getString(R.string.error_unknown);
        }
    }
}
