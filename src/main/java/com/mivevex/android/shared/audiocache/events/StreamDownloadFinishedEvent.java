/*
 * Event for a completed download; the final read count and total are passed unchanged to
 * StreamDownloadEvent.
 */
package com.mivevex.android.shared.audiocache.events;

import com.mivevex.android.shared.audiocache.StreamRequest;

public class StreamDownloadFinishedEvent extends StreamDownloadEvent {

    public StreamDownloadFinishedEvent(StreamRequest request, int totalRead, int totalBytes) {
        super(request, totalRead, totalBytes);
    }

}
