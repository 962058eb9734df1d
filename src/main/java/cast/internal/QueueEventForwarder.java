/*
 * Sits between a MessageQueue and another TrackingCallback. Progress reports pass straight
 * through, while each result first updates the queue and then reaches the delegate, if there is
 * one.
 */
package cast.internal;

import java.util.Objects;

/**
 * Forwards callbacks to the delegate and clears the queue's pending request when a result arrives.
 */
public final class QueueEventForwarder implements TrackingCallback {

    public final MessageQueue queue;
    public final TrackingCallback delegate;

    public QueueEventForwarder(MessageQueue queue, TrackingCallback delegate) {
        this.delegate = delegate;
        // The queue is required. The delegate may be null, in which case callbacks are dropped but
        // the queue is still updated.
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
        // The pending request is cleared even when there is no delegate, and before the delegate
        // runs, so the delegate already sees no pending request.
        queue.setPendingRequest(null);
        if (delegate != null) {
            delegate.onResult(namespace, totalLength, errorCode, customData, sequence, customId);
        }
    }
}
