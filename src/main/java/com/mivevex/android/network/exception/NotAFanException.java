package com.mivevex.android.network.exception;

/**
 * The account that signed in is not a fan account.
 */
public class NotAFanException extends Exception {
    public NotAFanException(String message) {
        super(message);
    }
}
