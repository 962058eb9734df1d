/*
 * Event for a download start; the downloaded count is always zero and only the total is supplied.
 */
package com.mivevex.android.shared.audiocache.events;

import com.mivevex.android.shared.audiocache.StreamRequest;

public class StreamDownloadStartedEvent extends StreamDownloadEvent {

    public StreamDownloadStartedEvent(StreamRequest req, int total) {
        super(req, 0, total);
    }

}
