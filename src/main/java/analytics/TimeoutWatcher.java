/*
 * Starts a thread during construction that waits up to the timeout on a one-count latch. If the
 * wait expires or is interrupted, the watched ScreenInfo gets onTimeout. Counting the latch down
 * in time prevents that callback.
 */
package analytics;

import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Calls back to the watched object if the latch isn't counted down within the timeout.
 */
@VisibleForTesting
public final class TimeoutWatcher extends Thread {
    public final WeakReference<ScreenInfo> listenerRef;
    public final long timeoutMillis;
    public final CountDownLatch latch;
    public boolean timedOut;

    public TimeoutWatcher(ScreenInfo screenInfo, long timeoutMillis) {
        super();
        // Held weakly so the watcher does not keep the ScreenInfo alive. If it has been collected,
        // no callback runs and timedOut stays false.
        listenerRef = new WeakReference<>(screenInfo);
        this.timeoutMillis = timeoutMillis;
        latch = new CountDownLatch(1);
        timedOut = false;
        start();
    }

    public final void notifyTimeout() {
        ScreenInfo screenInfo = listenerRef.get();

        if (screenInfo != null) {
            screenInfo.onTimeout();
            timedOut = true;
        }
    }

    @Override
    public final void run() {
        try {
            if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                notifyTimeout();
            }
        } catch (InterruptedException e) {
            notifyTimeout();
        }
    }
}
