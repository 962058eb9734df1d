package com.mivevex.shared.ui;

import android.support.annotation.IntDef;
import android.support.annotation.MainThread;

import com.mivevex.shared.platform.Platform;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A touch gesture fed with platform events that notifies one bound listener once it is recognized.
 */
public interface Gesture<View> {

    /** This Gesture's state should be updated from a UI touch-down event. */
    @PlatformEvent int PLATFORM_EVENT_TOUCH_DOWN = 0;
    /** This Gesture's state should be updated from a UI touch-up event. */
    @PlatformEvent int PLATFORM_EVENT_TOUCH_UP = 1;
    /** This Gesture's state should be updated from a UI touch-cancel event. */
    @PlatformEvent int PLATFORM_EVENT_TOUCH_CANCEL = 2;
    /** UI events that may update a Gesture's state. */
    @Retention(RetentionPolicy.SOURCE) @IntDef({PLATFORM_EVENT_TOUCH_DOWN, PLATFORM_EVENT_TOUCH_UP, PLATFORM_EVENT_TOUCH_CANCEL})
    @interface PlatformEvent {}

    /**
     * One scheduler thread is shared by every gesture for delayed work. Operations scheduled on it
     * hop to the main thread before running.
     */
    ScheduledExecutorService DELAY_EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    /**
     * Notify this gesture about a UI event.
     * @param platformEvent The type of UI event.
     */
    void onPlatformEvent(@PlatformEvent int platformEvent);

    /**
     * Bind a listener to fire when this Gesture is recognized.
     *
     * @param listener OnRecognizedListener
     */
    void bindOnRecognizedListener(OnRecognizedListener<View> listener);

    /**
     * Unbind a listener to stop firing when a Gesture is recognized.
     */
    void unbindOnRecognizedListener();

    /** Listen for the event that this Gesture was recognized. */
    interface OnRecognizedListener<View> {
        /**
         * Called on the main thread.
         */
        @MainThread
        void onGestureRecognized(View view, @Gesture.PlatformEvent int platformEvent);
    }

    /**
     * A delayed task that runs its work on the main thread unless cancelled first. The flag is
     * atomic, so cancel() can come from any thread. A cancel made after the post but before the
     * main thread runs still suppresses the work.
     */
    abstract class DelayedMainThreadOperation implements Runnable {
        private final AtomicBoolean mCanceled = new AtomicBoolean(false);

        public void cancel() {
            mCanceled.set(true);
        }

        @Override
        public void run() {
            // The canceled flag is checked on the main thread right before the operation runs.
            Platform.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    if (!mCanceled.get()) {
                        runOnMainThread();
                    }
                }
            });
        }

        protected abstract void runOnMainThread();
    }
}
