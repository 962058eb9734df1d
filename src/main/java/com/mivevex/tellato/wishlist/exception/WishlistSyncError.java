/*
 * Checked exception for wishlist sync failures, taking a message and optionally the underlying
 * cause.
 */
package com.mivevex.tellato.wishlist.exception;

public class WishlistSyncError extends Exception {

    public WishlistSyncError(String message) {
        super(message);
    }

    public WishlistSyncError(String message, Throwable cause) {
        super(message, cause);
    }

}
