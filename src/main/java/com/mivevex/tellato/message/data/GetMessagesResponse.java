/*
 * Response holding a list of feed stories and a generated value, extending ErrorResponse.
 */
package com.mivevex.tellato.message.data;

import com.mivevex.tellato.feed.data.FeedStory;

import app.download.ErrorResponse;

import java.util.Collections;
import java.util.List;

public class GetMessagesResponse extends ErrorResponse {

    private long mGenerated;
    private List<FeedStory> mMessages;

    public long getGenerated() {
        return mGenerated;
    }

    public List<FeedStory> getMessages() {
        // A null list is replaced once by an immutable empty list, so callers never get null but
        // must not add to the result.
        if (mMessages == null) {
            mMessages = Collections.emptyList();
        }
        return mMessages;
    }

}
