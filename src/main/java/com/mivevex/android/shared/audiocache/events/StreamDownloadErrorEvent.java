/*
 * Event for a failed stream download, carrying the request and byte counts kept by
 * StreamDownloadEvent plus the exception passed in, returned exactly as given.
 */
package com.mivevex.android.shared.audiocache.events;

import com.mivevex.android.shared.audiocache.StreamRequest;

public class StreamDownloadErrorEvent extends StreamDownloadEvent {

    private final Exception mException;

    public StreamDownloadErrorEvent(StreamRequest req, int downloaded, int total, Exception e) {
        super(req, downloaded, total);

        mException = e;
    }

    public Exception getException() {
        return mException;
    }

}
