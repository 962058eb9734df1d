/*
 * Checked throwable with no message or cause, told apart only by type.
 */
package com.mivevex.android.auth.exception;

public class NetworkNotAvailableException extends Throwable {
}
