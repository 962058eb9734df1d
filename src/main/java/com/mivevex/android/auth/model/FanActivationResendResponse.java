package com.mivevex.android.auth.model;

import app.download.ErrorResponse;

/**
 * Adds no fields; it gives the activation-resend response a type of its own.
 */
public class FanActivationResendResponse extends ErrorResponse {
    // same response as ErrorResponse
}
