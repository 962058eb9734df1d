/*
 * Wraps the details of one message with the time the response was generated, which
 * getGeneratedMillis turns from seconds into milliseconds.
 */
package com.mivevex.tellato.messaging.data;

import app.download.ErrorResponse;

@Deprecated
@SuppressWarnings("unused")
public class DeprecatedMessageDetailsResponse extends ErrorResponse {

    private DeprecatedMessageDetails mDetails;
    private long mGenerated;

    public DeprecatedMessageDetails getDetails() {
        return mDetails;
    }

    public long getGeneratedMillis() {
        return (mGenerated * 1000);
    }

}
