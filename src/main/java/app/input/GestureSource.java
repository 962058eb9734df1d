/*
 * Defines the contract for gesture detectors: raw integer events go in, and integer events plus
 * the view go out to a GestureListener. Detectors share one single-thread scheduler for timing.
 * CancellableTask bridges that scheduler and the UI dispatcher.
 */
package app.input;

import com.mivevex.shared.platform.Platform;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

// Interface for gesture detectors
public interface GestureSource<View> {

    interface GestureListener<View> {

        void onEvent(View view, int event);

    }


    void handleEvent(int event);

    /*
     * PressHoldDetector, MultiTapDetector etc use this as their background thread.
     */
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();


    abstract class CancellableTask implements Runnable {
        public final AtomicBoolean cancelled = new AtomicBoolean(false);

        public static AtomicBoolean getCancelled(CancellableTask task) {
            return task.cancelled;
        }

        public void cancel() {
            cancelled.set(true);
        }

        @Override
        public void run() {
            // The timer thread only posts. The cancelled flag is checked later on the dispatcher,
            // so a cancel() issued after the timer fired still stops onTimeout.
            Platform.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled.get()) {
                        onTimeout();
                    }
                }
            });
        }

        public abstract void onTimeout();
    }
}
