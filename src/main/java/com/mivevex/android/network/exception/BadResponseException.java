package com.mivevex.android.network.exception;

/**
 * Checked exception with no fields or message; only its type carries meaning.
 */
public class BadResponseException extends Exception {
}
