/*
 * Forgot-password result adding an ok flag to ErrorResponse; the private constructor leaves it
 * false.
 */
package com.mivevex.tellato.user.data;

import app.download.ErrorResponse;

public class ForgotPasswordResponse extends ErrorResponse {

    private boolean ok;

    private ForgotPasswordResponse() {

    }

    public boolean isOk() {
        return ok;
    }
}
