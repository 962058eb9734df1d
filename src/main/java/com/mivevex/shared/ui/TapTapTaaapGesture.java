/*
 * Recognizes a run of quick touches whose final touch is held down. Each down and up is counted,
 * and a down that arrives more than MAX_DURATION_BETWEEN_TAPS_MILLIS after the last up restarts
 * the count. When the down count reaches the required number, a delayed operation is scheduled; if
 * the finger is still down when it fires, the listener is told. An up that completes the count
 * either recognizes a long enough hold or ends the sequence. A cancel event, like any recognition,
 * clears the counters and the pending delay.
 */
package com.mivevex.shared.ui;

import com.google.j2objc.annotations.Weak;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Recognizes a number of quick taps where the last touch is held down.
 */
public class TapTapTaaapGesture<View> implements Gesture<View> {
    public static final int TYPE_TAP_TAP_TAAAP = 0;

    private static final long MAX_DURATION_BETWEEN_TAPS_MILLIS = 500;
    private static final long REQUIRED_TAAAP_DURATION_MILLIS = 750;

    private final WeakReference<View> mView;
    private final int mTapsRequired;

    private OnRecognizedListener<View> mListener;
    private int mDowns = 0;
    private int mUps = 0;
    /**
     * These start at Long.MAX_VALUE, but reset stores -1, which maybeTrigger reads as no down
     * recorded.
     */
    private long mLastDown = Long.MAX_VALUE;
    private long mLastUp = Long.MAX_VALUE;
    private boolean mIsDown;
    private DelayOp mDelayOp;
    private ScheduledFuture<?> mFuture;

    public TapTapTaaapGesture(View v) {
        this(v, 3);
    }

    /**
     * ctor.
     *
     * @param view the view on which the gesture works
     * @param tapCount the number of touches, including the final held one
     */
    public TapTapTaaapGesture(View view, int tapCount) {
        mView = new WeakReference<>(view);
        mTapsRequired = tapCount;
    }

    @Override
    public void onPlatformEvent(int platformEvent) {
        // 0 = down, 1 = up, 2 = cancelled
        if (platformEvent == 0) {
            touchDown();
        } else if (platformEvent == 1) {
            touchUp();
        } else if (platformEvent == 2) {
            reset();
        }
    }

    @Override
    public void bindOnRecognizedListener(OnRecognizedListener<View> listener) {
        mListener = listener;
    }

    @Override
    public void unbindOnRecognizedListener() {
        mListener = null;
    }

    private void touchDown() {
        long time = System.currentTimeMillis();
        // Too long since the last tap: start over.
        if (time - mLastUp > MAX_DURATION_BETWEEN_TAPS_MILLIS && mUps > 0) {
            // The mUps check keeps the first down of a sequence from being compared against the
            // initial or reset value of mLastUp.
            reset();
        }

        mDowns++;
        mIsDown = true;
        mLastDown = time;

        // Example: with 3 taps, the first two downs are only counted; the third starts the 750 ms
        // hold timer.
        if (mDowns == mTapsRequired) {
            mDelayOp = new DelayOp(this);
            mFuture = DELAY_EXECUTOR.schedule(mDelayOp, REQUIRED_TAAAP_DURATION_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    private void touchUp() {
        mUps++;
        mLastUp = System.currentTimeMillis();
        mIsDown = false;
        maybeTrigger(false);
    }

    private void reset() {
        mDowns = 0;
        mUps = 0;
        mLastDown = -1;
        mLastUp = -1;
        mIsDown = false;
        // Stopping the pending hold timer keeps an abandoned sequence from firing later.
        if (mFuture != null && ! mFuture.isDone()) {
            mFuture.cancel(false);
        }
        mFuture = null;
        if (mDelayOp != null) {
            mDelayOp.cancel();
        }
        mDelayOp = null;
    }

    private void maybeTrigger(boolean isDelayOp) {
        // Trigger if the last touch was held long enough or if delay op bounds are reached and user is
        // still taaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaap.
        boolean moreThanMinDuration = mUps == mTapsRequired && mLastDown != -1 && (mLastUp - mLastDown) >= REQUIRED_TAAAP_DURATION_MILLIS;
        // mLastUp - mLastDown spans only the final touch, from the last down to the last up.
        if ((isDelayOp && mIsDown) || moreThanMinDuration) {
            View v = mView.get();
            if (mListener != null && v != null) {
                mListener.onGestureRecognized(v, TYPE_TAP_TAP_TAAAP);
            }
            reset();
        } else if (mUps == mTapsRequired) {
            reset();
        }
    }

    private static class DelayOp extends DelayedMainThreadOperation {
        @Weak
        private final TapTapTaaapGesture<?> mParent;

        DelayOp(TapTapTaaapGesture<?> parent) {
            mParent = parent;
        }

        @Override
        protected void runOnMainThread() {
            // Passing true makes a finger that is still down at this moment count as a completed
            // hold.
            mParent.maybeTrigger(true);
        }
    }
}
