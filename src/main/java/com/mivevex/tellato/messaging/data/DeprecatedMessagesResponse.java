package com.mivevex.tellato.messaging.data;

import app.download.ErrorResponse;

import java.util.Collections;
import java.util.List;

@Deprecated
@SuppressWarnings("unused")
public class DeprecatedMessagesResponse extends ErrorResponse {

    private long mGenerated;
    private List<DeprecatedMessageStory> mMessages;

    public long getGeneratedMillis() {
        return (mGenerated * 1000);
    }

    /**
     * If there are no messages in the response, this will return an initialized, empty list.
     */
    public List<DeprecatedMessageStory> getMessages() {
        // Collections.emptyList is immutable, so callers must not add to the result. The empty
        // list is stored in the field for later calls.
        if (mMessages == null) {
            mMessages = Collections.emptyList();
        }

        return mMessages;
    }
}
