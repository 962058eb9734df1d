/*
 * Base for download events, adding downloaded and total byte counts to the request kept by
 * StreamEvent; both are int values fixed at construction and never changed.
 */
package com.mivevex.android.shared.audiocache.events;

import com.mivevex.android.shared.audiocache.StreamRequest;

public abstract class StreamDownloadEvent extends StreamEvent {

    private final int mDownloadedBytes;
    private final int mTotalBytes;

    public StreamDownloadEvent(StreamRequest req, int downloaded, int total) {
        super(req);

        mDownloadedBytes = downloaded;
        mTotalBytes = total;
    }

    public int getDownloadedBytes() {
        return mDownloadedBytes;
    }

    public int getTotalBytes() {
        return mTotalBytes;
    }

}
