package com.mivevex.shared.ui;

import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

import com.google.j2objc.annotations.Weak;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Gesture recognizer which fires events immediately as the fingertip touches a tappable UI element as well as fires
 * subsequent events while the finger remains in contact.
 */
@MainThread
public class PressAndHoldGesture<View> implements Gesture<View> {
    public static final int TYPE_HELD = 0;
    public static final int TYPE_CLICKED = 1;

    private final long mFirstHeldIntervalMillis;
    private final long mSubsequentHeldIntervalMillis;
    /**
     * Held weakly so the gesture does not keep the view alive; once the view is gone, platform
     * events are ignored.
     */
    private final WeakReference<View> mView;

    private OnRecognizedListener<View> mListener;
    private ScheduledFuture mHeldFuture;
    private HeldDelayOperation mHeldRunnable;
    private boolean mHeldTriggered;

    /**
     * ctor.
     *
     * @param view the view on which the gesture works
     * @param firstHeldIntervalMillis interval until the first held event triggers once the touch stream begins
     * @param subsequentHeldIntervalMillis interval until all subsequent held events trigger once the touch stream begins
     */
    public PressAndHoldGesture(View view, long firstHeldIntervalMillis, long subsequentHeldIntervalMillis) {
        mView = new WeakReference<>(view);
        mFirstHeldIntervalMillis = firstHeldIntervalMillis;
        mSubsequentHeldIntervalMillis = subsequentHeldIntervalMillis;
    }

    @Override
    public void onPlatformEvent(int platformEvent) {
        View view = getView();
        if (view != null) {
            // 0 = down, 1 = up, 2 = cancelled
            if (platformEvent == 0) {
                scheduleFirstHeldInterval();
            } else if (platformEvent == 1) {
                // If a held event already fired during this press, releasing it is not also
                // reported as a click.
                if ( ! mHeldTriggered) {
                    triggerClicked();
                }
                // Must run after the click check, because stopHeldInterval() clears
                // mHeldTriggered.
                stopHeldInterval();
            } else if (platformEvent == 2) {
                stopHeldInterval();
            }

        }
    }

    @Override
    public void bindOnRecognizedListener(OnRecognizedListener<View> listener) {
        mListener = listener;
    }

    @Override
    public void unbindOnRecognizedListener() {
        mListener = null;
        stopHeldInterval();
    }

    /**
     * Returns the recognizer's view.
     */
    @Nullable
    private View getView() {
        return mView.get();
    }

    private void triggerHeld() {
        View view = getView();
        if (mListener != null && view != null) {
            mListener.onGestureRecognized(view, TYPE_HELD);
        }
        // Set even with no listener or view, so the release that ends this press is never reported
        // as a click.
        mHeldTriggered = true;
    }

    private void triggerClicked() {
        View view = getView();
        if (mListener != null && view != null) {
            mListener.onGestureRecognized(view, TYPE_CLICKED);
        }
    }

    private void scheduleFirstHeldInterval() {
        // Drops any chain left from an earlier press so only one held chain is ever pending.
        stopHeldInterval();
        mHeldRunnable = new HeldDelayOperation(this);
        mHeldFuture = DELAY_EXECUTOR.schedule(mHeldRunnable, mFirstHeldIntervalMillis, TimeUnit.MILLISECONDS);
    }

    private void scheduleSubsequentHeldInterval() {
        // mHeldRunnable is null once stopHeldInterval() has run.
        if (mHeldRunnable != null) {
            // Reuses the same operation, so held events repeat until release, cancel or unbind.
            // With 500 and 100 ms they fire at 500, 600, 700 ms and onward.
            mHeldFuture = DELAY_EXECUTOR.schedule(mHeldRunnable, mSubsequentHeldIntervalMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void stopHeldInterval() {
        if (mHeldFuture != null && ! mHeldFuture.isDone()) {
            mHeldFuture.cancel(false);
        }
        mHeldFuture = null;
        if (mHeldRunnable != null) {
            mHeldRunnable.cancel();
        }
        mHeldRunnable = null;
        mHeldTriggered = false;
    }

    private static class HeldDelayOperation extends DelayedMainThreadOperation {
        @Weak
        private final PressAndHoldGesture<?> mParent;

        HeldDelayOperation(PressAndHoldGesture<?> parent) {
            mParent = parent;
        }

        @Override
        protected void runOnMainThread() {
            // The event fires first; the next interval is only scheduled after it.
            mParent.triggerHeld();
            mParent.scheduleSubsequentHeldInterval();
        }
    }

}
