package app.input;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
 * MultiTapDetector detects taps on a View, emitting event 0 to its listener when
 * the last of <requiredTaps> taps is held long enough. After emitting, the
 * detector resets and starts filling up a sequence anew.
 */
public class MultiTapDetector<View> implements GestureSource<View> {

    public final WeakReference<View> viewRef;
    public final int requiredTaps;

    public int tapCount = 0;
    public int releaseCount = 0;
    /**
     * Long.MAX_VALUE makes the first press's gap negative, so it never triggers the stale-release
     * reset. reset() uses -1 instead.
     */
    public long lastTapTime = Long.MAX_VALUE;
    public long lastReleaseTime = Long.MAX_VALUE;
    public boolean tapPending;
    public ScheduledFuture<?> pending;
    public TapTask pendingTask;
    public GestureListener<View> listener;

    public MultiTapDetector(View view) {
        // Defaults to three taps.
        this(view, 3);
    }

    public MultiTapDetector(View view, int requiredTaps) {
        this.viewRef = new WeakReference<View>(view);
        this.requiredTaps = requiredTaps;
    }

    // Incoming events: 0 = down, 1 = up, 2 = cancel.
    @Override
    public void handleEvent(int event) {
        if (event == 0) {
            onPress();
        } else if (event == 1) {
            onRelease();
        } else if (event == 2) {
            reset();
        }
    }

    public void setListener(GestureListener<View> listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public final void maybeFire(boolean initiatedByTimer) {
        // fire when the timer expires while the last tap is still held, or when
        // the last of the required taps was released at least 750 ms after it
        // went down; otherwise reset once all required taps were released.
        //
        boolean requiredTapsCompleted = releaseCount == requiredTaps;
        // The last tap counts as held long enough at 750 ms or more. For example, down at 1000 and
        // up at 1800 gives 800, which fires. -1 means a reset left no timestamp.
        boolean requiredTapIntervalReached = requiredTapsCompleted &&
                lastTapTime != -1 &&
                lastReleaseTime - lastTapTime >= 750;
        // The timer is armed 750 ms after the final press. tapPending still being true means that
        // press is still held.
        boolean conditionsMetAndTimerFired = initiatedByTimer && tapPending;
        if (!conditionsMetAndTimerFired) {
            if (!requiredTapIntervalReached) {
                // All required taps were released but the last one was too short, so a new
                // sequence starts.
                if (requiredTapsCompleted) {
                    reset();
                }
                return;
            }
        }

        // all required conditions are met. emit (maybe) and reset
        View view = viewRef.get();
        if (listener != null && view != null) {
            listener.onEvent(view, 0);
        }
        reset();
    }

    public final void onPress() {
        long currentTime = System.currentTimeMillis();
        // A gap over 500 ms since the last release starts a new sequence, e.g. a release at 2000
        // followed by a press at 2600. After a reset the -1 timestamp gives a large gap, but
        // releaseCount is 0 then.
        if (currentTime - lastReleaseTime > 500) {
            // reset if the previous release was more than 500 ms ago
            if (releaseCount > 0) {
                reset();
            }
        }
        tapCount++;
        tapPending = true;
        lastTapTime = currentTime;
        // Armed only on the exact required press, so no timer exists for earlier taps.
        if (tapCount == requiredTaps) {
            pendingTask = new TapTask(this);
            pending = scheduler.schedule(pendingTask, 750, TimeUnit.MILLISECONDS);
        }
    }

    public final void onRelease() {
        releaseCount++;
        lastReleaseTime = System.currentTimeMillis();
        // Clearing this before maybeFire means a later timer run cannot fire for a tap already
        // released.
        tapPending = false;
        maybeFire(false);
    }

    public final void reset() {
        tapCount = 0;
        releaseCount = 0;
        lastTapTime = -1;
        lastReleaseTime = -1;
        tapPending = false;
        if (pending != null && !pending.isDone()) {
            pending.cancel(false);
        }
        pending = null;
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = null;
    }

    public static void invokeMaybeFire(MultiTapDetector detector, boolean initiatedByTimer) {
        detector.maybeFire(initiatedByTimer);
    }


    public static class TapTask extends GestureSource.CancellableTask {

        /**
         * A strong reference, unlike HoldTask: a queued timer keeps the detector reachable until
         * it runs.
         */
        public final MultiTapDetector<?> detector;

        public TapTask(MultiTapDetector<?> detector) {
            this.detector = detector;
        }

        @Override
        public void onTimeout() {
            MultiTapDetector.invokeMaybeFire(detector, true);
        }

    }
}
