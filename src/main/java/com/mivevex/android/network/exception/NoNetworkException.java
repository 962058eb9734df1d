package com.mivevex.android.network.exception;

/**
 * Checked exception with no fields; its type carries the meaning, the message tells the case.
 */
public class NoNetworkException extends Exception {
    public NoNetworkException() {
    }

    public NoNetworkException(String message) {
        super(message);
    }
}
