/*
 * Extends ErrorResponse with a package-private deleted flag and declares no methods of its own;
 * being final, it cannot be subclassed.
 */
package com.mivevex.tellato.user.data;

import app.download.ErrorResponse;

public final class DeleteAccountResponse extends ErrorResponse {
    boolean deleted;
}
