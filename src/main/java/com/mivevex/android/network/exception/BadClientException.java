/*
 * Checked exception with no members; callers tell it apart by type alone.
 */
package com.mivevex.android.network.exception;

public class BadClientException extends Exception {
}
