/*
 * Event for a download in progress, holding bytes read so far and the total, both passed straight
 * to StreamDownloadEvent.
 */
package com.mivevex.android.shared.audiocache.events;

import com.mivevex.android.shared.audiocache.StreamRequest;

public class StreamDownloadProgressEvent extends StreamDownloadEvent {

    public StreamDownloadProgressEvent(StreamRequest request, int totalRead, int totalBytes) {
        super(request, totalRead, totalBytes);
    }

}
