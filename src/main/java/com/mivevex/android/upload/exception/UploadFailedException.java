/*
 * Checked IOException subtype that reports a failed upload by wrapping its underlying cause.
 */
package com.mivevex.android.upload.exception;

import java.io.IOException;

public class UploadFailedException extends IOException {
    public UploadFailedException(Throwable cause) {
        super(cause);
    }
}
