package com.mivevex.tellato.purchasing.data;

import app.download.ErrorResponse;

/**
 * The response carrying trader details.
 */
public class TraderDetailsResponse extends ErrorResponse {

    // Details returned from the response
    private TraderDetails details;

    private TraderDetailsResponse() {

    }

    /**
     * Stays null if the response has no details field.
     */
    public TraderDetails getDetails() {
        return details;
    }
}
