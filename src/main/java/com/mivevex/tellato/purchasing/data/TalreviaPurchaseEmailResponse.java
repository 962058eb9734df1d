/*
 * Carries the user's email from an email reply, plus the error fields inherited from
 * ErrorResponse.
 */
package com.mivevex.tellato.purchasing.data;

import app.download.ErrorResponse;

public class TalreviaPurchaseEmailResponse extends ErrorResponse {

    private String userEmail;                            // The email of the user

    public String getUserEmail() {
        return userEmail;
    }
}
