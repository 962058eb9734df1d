package com.mivevex.android.network.exception;

/**
 * Checked exception with no fields; callers distinguish it by type, the message tells the case.
 */
public class LoggedOutException extends Exception {
    public LoggedOutException() {
    }

    public LoggedOutException(String message) {
        super(message);
    }
}
