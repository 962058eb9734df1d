package cast.internal;

import java.util.Objects;

/**
 * Forwards callbacks to the delegate. A result with status 2001 may mean the local queue is out of
 * sync with the receiver queue, so the sequence number is fetched again.
 */
public final class SequenceOutOfSyncListener implements TrackingCallback {
    public final MessageQueue queue;
    public final TrackingCallback delegate;

    /**
     * The queue is required; the delegate may be null.
     */
    public SequenceOutOfSyncListener(MessageQueue queue, TrackingCallback delegate) {
        this.delegate = delegate;
        this.queue = Objects.requireNonNull(queue);
    }

    @Override
    public final void onProgress(String namespace, long sequence, long totalLength, long loadedLength) {
        if (delegate != null) {
            delegate.onProgress(namespace, sequence, totalLength, loadedLength);
        }
    }

    @Override
    public final void onResult(String namespace, long totalLength, int errorCode, Object customData,
          long sequence, long customId) {
        // Without a delegate this method does nothing. In that case a 2001 result triggers no
        // refetch either.
        if (delegate != null) {
            // The refetch starts before the delegate gets the result. The delegate still receives
            // the 2001 code unchanged.
            if (errorCode == 2001) {
                queue.logger.warn("Possibility of local queue out of sync with receiver queue. Refetching sequence number. Current Local Sequence Number = %d",
                      queue.getLocalSequenceNumber());
                queue.getSequenceTracker().refetch();
            }
            delegate.onResult(namespace, totalLength, errorCode, customData, sequence, customId);
        }
    }
}
