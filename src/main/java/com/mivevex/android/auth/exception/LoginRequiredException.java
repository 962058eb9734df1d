/*
 * Checked exception with no fields or messages of its own, raised when a login is required.
 */
package com.mivevex.android.auth.exception;

public class LoginRequiredException extends Exception {
}
