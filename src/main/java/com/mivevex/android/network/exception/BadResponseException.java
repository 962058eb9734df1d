package com.mivevex.android.network.exception;

/**
 * Checked exception with no fields; its type carries the meaning, the message tells the case.
 */
public class BadResponseException extends Exception {
    public BadResponseException() {
    }

    public BadResponseException(String message) {
        super(message);
    }
}
