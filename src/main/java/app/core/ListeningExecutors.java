/*
 * Adapts an executor service into a NotifyingExecutorService: one that already is one is returned
 * as is, a scheduled service gets the scheduled wrapper, and any other is wrapped plainly.
 */
package app.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public final class ListeningExecutors {

    public static NotifyingExecutorService listeningDecorator(ExecutorService delegate) {
        return (delegate instanceof NotifyingExecutorService)
                ? (NotifyingExecutorService) delegate
                : (delegate instanceof ScheduledExecutorService)
                ? new ScheduledNotifyingExecutorService((ScheduledExecutorService) delegate)
                : new NotifyingExecutorServiceImpl(delegate);
    }
}
