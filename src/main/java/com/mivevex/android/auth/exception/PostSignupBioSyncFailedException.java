/*
 * Checked throwable that wraps the cause passed to its constructor.
 */
package com.mivevex.android.auth.exception;

public class PostSignupBioSyncFailedException extends Throwable {
    public PostSignupBioSyncFailedException(final Throwable throwable) {
        super(throwable);
    }
}
