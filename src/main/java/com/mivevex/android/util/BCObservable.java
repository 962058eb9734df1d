/*
 * Delivers events to observers either immediately or after a delay, with delayed deliveries made
 * on the main thread.
 */
package com.mivevex.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class BCObservable extends Observable {

    @Override
    public boolean hasChanged() {
        // Always reporting a change lets every notifyObservers call reach the observers without a
        // prior setChanged.
        return true;
    }

    public void notifyObserversDelayed(final Object event, long delay) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Timer delayTimer = new Timer();
        delayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the one-shot timer ends its background thread once the delay has
                // passed.
                delayTimer.cancel();
                // Posting to the main looper runs the observers on the main thread, not on the
                // timer thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyObservers(event);
                    }
                });
            }
        }, delay);
    }

}
