/*
 * Root of the stream event types: holds the StreamRequest each event refers to, set once at
 * construction.
 */
package com.mivevex.android.shared.audiocache.events;

import com.mivevex.android.shared.audiocache.StreamRequest;

public abstract class StreamEvent {

    private final StreamRequest mRequest;

    public StreamEvent(StreamRequest req) {
        mRequest = req;
    }

    public StreamRequest getRequest() {
        return mRequest;
    }

}
