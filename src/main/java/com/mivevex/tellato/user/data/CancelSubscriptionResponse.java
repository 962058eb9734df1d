/*
 * Extends ErrorResponse with one cancellation date, kept as an unparsed string. The date can be
 * read through a getter, and the class offers no setter for it.
 */
package com.mivevex.tellato.user.data;

import app.download.ErrorResponse;

public class CancelSubscriptionResponse extends ErrorResponse {
    private String cancellationDate;

    public CancelSubscriptionResponse() {
    }

    public String getCancellationDate() {
        return cancellationDate;
    }
}
