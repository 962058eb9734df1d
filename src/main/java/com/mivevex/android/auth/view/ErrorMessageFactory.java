/*
 * Maps a validation error, identified by its error code and field name, to a localized user-facing
 * message from the app's string resources. Matching is exact and case-sensitive on both values.
 * Any pair that matches no branch is logged and falls back to a generic message.
 */
package com.mivevex.android.auth.view;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.util.BCLog;

public class ErrorMessageFactory {
    /**
     * Reads strings through the application singleton, so callers need not pass a Context.
     */
    public static CharSequence translateValidationError(final ValidationError ve) {
        final TellaTo app = TellaTo.getInstance();
        final String error = ve.getError();
        final String field = ve.getField();

        final String message;

        // Each branch tests the error and then the field with the literal on the left. A null
        // error or field therefore just fails the match instead of throwing.
        if ("invalid".equals(error) && "email".equals(field)) {
            message = app.getString(R.string.signup_error_invalid_email);
        } else if ("invalid".equals(error) && "password".equals(field)) {
            message = app.getString(R.string.signup_error_invalid_password);
        } else if ("incorrect".equals(error) && "password".equals(field)) {
            message = app.getString(R.string.signup_error_incorrect_password);
        } else if ("not accepted".equals(error) && "tos".equals(field)) {
            message = app.getString(R.string.signup_error_terms_not_accepted);
        } else if ("duplicate".equals(error) && "username".equals(field)) {
            message = app.getString(R.string.signup_error_username_in_use);
        } else if ("invalid".equals(error) && "username".equals(field)) {
            message = app.getString(R.string.signup_error_invalid_username);
        } else if ("existing_fan".equals(error) && "email".equals(field)) {
            message = app.getString(R.string.signup_error_existing_fan_with_email);
        } else if ("fan_already_linked_email".equals(error) && "email".equals(field)) {
            // fan_already_linked_email and already_a_fan on the email field both produce this same
            // message.
            message = app.getString(R.string.signup_error_email_already_linked);
        } else if ("already_a_fan".equals(error) && "email".equals(field)) {
            message = app.getString(R.string.signup_error_email_already_linked);
        } else {
            // Any other pair, for example duplicate on email, is logged with the error passed as
            // the exception and shown as the generic unknown-error text.
            BCLog.UI_LOG.errorException(ve, "Unknown validation error:",
                    error, "for field:",
                    field);
            message = app.getString(R.string.error_unknown);
        }

        return message;
    }
}
