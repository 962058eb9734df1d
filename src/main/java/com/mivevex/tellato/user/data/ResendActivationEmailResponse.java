/*
 * Resend-activation result that adds only an ok flag to ErrorResponse.
 */
package com.mivevex.tellato.user.data;

import app.download.ErrorResponse;

public class ResendActivationEmailResponse extends ErrorResponse {
    private boolean ok;

    public boolean isOk() {
        return ok;
    }

}
