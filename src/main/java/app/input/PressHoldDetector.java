/*
 * Converts down/up/cancel events into press events. A down starts a HoldTask after holdDelay. On
 * timeout the task marks the detector pressed, emits 1 and reschedules itself after releaseDelay,
 * so 1 repeats while the press is held. An up emits 2 if a long press occurred, otherwise 0. For
 * example, with the 500/500 defaults, a 1.2 s hold emits 1, 1 and then 2, while a 200 ms tap emits
 * only 0.
 */
package app.input;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
 * The PressHoldDetector detects the following physical gestures from its
 * gesture source View:
 *
 *      1. Really long presses,
 *      2. Presses, of all lengths
 *      3. A release after a long press
 *
 */
public class PressHoldDetector<View> implements GestureSource<View> {

    public final WeakReference<View> viewRef;
    public final long holdDelay;
    public final long releaseDelay;

    public boolean pressed;
    public ScheduledFuture<?> pending;
    public HoldTask pendingTask;
    public GestureListener<View> listener;
    /**
     * This is set by cancelPress so the next up is swallowed instead of reported.
     */
    public boolean ignoreRelease = false;

    public PressHoldDetector(View view) {
        this(view, 500, 500);
    }

    public PressHoldDetector(View view, long holdDelay, long releaseDelay) {
        this.viewRef = new WeakReference<View>(view);
        this.holdDelay = holdDelay;
        this.releaseDelay = releaseDelay;
    }

    // Incoming events: 0 = down, 1 = up, 2 = cancel.
    // Outgoing events: 0 = normal press, 1 = long press, 2 = release after a long press.
    @Override
    public void handleEvent(int event) {
        View view = viewRef.get();
        // Once the view is collected, every event is ignored, including cancel.
        if (view == null) {
            return;
        }
        if (event == 0) {
            scheduleHold();
        } else if (event == 1) {
            if (ignoreRelease) {
                ignoreRelease = false;
                return;
            }
            // pressed is true only if the hold timer has fired since the last down.
            int status = pressed ? 2 : 0;
            notifyListener(status);
            reset();
        } else if (event == 2) {
            reset();
        }
    }

    public void setListener(GestureListener<View> listener) {
        this.listener = listener;
    }

    public void cancelPress() {
        if (pressed) {
            ignoreRelease = true;
            reset();
        }
    }

    public final void press() {
        pressed = true;
        notifyListener(1);
    }

    public final void scheduleHold() {
        // Resetting first means a repeated down discards the previous timer before a new one
        // starts.
        reset();
        pendingTask = new HoldTask(this);
        pending = scheduler.schedule(pendingTask, holdDelay, TimeUnit.MILLISECONDS);
    }

    public final void scheduleRelease() {
        if (pendingTask == null) {
            return;
        }
        // The same task is scheduled again, and its cancelled flag is still false, so it fires
        // again unless reset runs first.
        pending = scheduler.schedule(pendingTask, releaseDelay, TimeUnit.MILLISECONDS);
    }

    public final void reset() {
        if (pending != null && !pending.isDone()) {
            pending.cancel(false);
        }
        pending = null;
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = null;
        // Clearing pressed ensures the next release reports 0 unless a new hold completes.
        pressed = false;
    }

    public final void notifyListener(int event) {
        View view = viewRef.get();
        if (listener != null && view != null) {
            listener.onEvent(view, event);
        }
    }

    public static void invokePress(PressHoldDetector detector) {
        detector.press();
    }

    public static void invokeScheduleRelease(PressHoldDetector detector) {
        detector.scheduleRelease();
    }


    public static class HoldTask extends GestureSource.CancellableTask {

        /**
         * A weak reference keeps a queued task from holding the detector in memory. If the
         * detector is gone, onTimeout does nothing.
         */
        public final WeakReference<PressHoldDetector<?>> detectorRef;

        public HoldTask(PressHoldDetector<?> holdDetector) {
            detectorRef = new WeakReference<PressHoldDetector<?>>(holdDetector);
        }

        @Override
        public void onTimeout() {
            PressHoldDetector<?> detector = detectorRef.get();
            if (detector != null) {
                PressHoldDetector.invokePress(detector);
                PressHoldDetector.invokeScheduleRelease(detector);
            }
        }

    }


}
