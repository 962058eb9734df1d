package com.mivevex.android.network.exception;

/**
 * Checked exception with no fields or message; callers distinguish it by type.
 */
public class UnrecognizedException extends Exception {

}
