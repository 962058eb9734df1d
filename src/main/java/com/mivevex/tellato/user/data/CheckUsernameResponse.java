/*
 * Extends ErrorResponse with one availability flag, exposed read-only.
 */
package com.mivevex.tellato.user.data;

import app.download.ErrorResponse;

public class CheckUsernameResponse extends ErrorResponse {
    private boolean available;

    public boolean isAvailable() {
        return available;
    }
}
