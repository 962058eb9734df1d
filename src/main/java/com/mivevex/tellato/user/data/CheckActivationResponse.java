/*
 * Extends ErrorResponse with one activation flag. The flag stays false when the no-argument
 * constructor is used and otherwise takes the value given to the one-argument constructor.
 */
package com.mivevex.tellato.user.data;

import app.download.ErrorResponse;

public class CheckActivationResponse extends ErrorResponse {
    private boolean activated;

    public CheckActivationResponse() {
    }

    public CheckActivationResponse(boolean activated) {
        this.activated = activated;
    }

    public boolean isActivated() {
        return activated;
    }
}
