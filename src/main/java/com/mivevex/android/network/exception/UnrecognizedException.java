package com.mivevex.android.network.exception;

/**
 * Checked exception with no fields; callers distinguish it by type, the message tells the case.
 */
public class UnrecognizedException extends Exception {
    public UnrecognizedException() {
    }

    public UnrecognizedException(String message) {
        super(message);
    }
}
