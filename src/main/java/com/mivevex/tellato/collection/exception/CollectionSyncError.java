/*
 * Checked exception that carries a message and, through the second constructor, an underlying
 * cause.
 */
package com.mivevex.tellato.collection.exception;

public class CollectionSyncError extends Exception {
    public CollectionSyncError(String msg) {
        super(msg);
    }

    public CollectionSyncError(String msg, Throwable cause) {
        super(msg, cause);
    }
}
