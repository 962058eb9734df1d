/*
 * Immutable event pairing a failure message with its optional cause, posted to observers when a
 * bootstrap fetch fails or yields no response.
 */
package com.mivevex.android.root;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class BootstrapErrorEvent {
    public BootstrapErrorEvent(@NonNull String message, @Nullable Throwable err) {
        mMessage = message;
        mError = err;
    }

    public String getMessage() {
        return mMessage;
    }

    public Throwable getError() {
        return mError;
    }

    private final String mMessage;
    private final Throwable mError;
}
