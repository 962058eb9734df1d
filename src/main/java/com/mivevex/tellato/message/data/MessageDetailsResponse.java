/*
 * Response wrapping one MessageDetails and a generated value, extending ErrorResponse.
 */
package com.mivevex.tellato.message.data;

import app.download.ErrorResponse;

public class MessageDetailsResponse extends ErrorResponse {

    private MessageDetails mDetails;
    private long mGenerated;

    public MessageDetails getDetails() {
        return mDetails;
    }

    public long getGenerated() {
        return mGenerated;
    }

}
