package com.mivevex.android.shared.widget;

import android.os.CountDownTimer;
import android.view.View;

import com.mivevex.shared.util.BCLog;

/**
 * A convenience class that allows long clicks on one view to trigger a special action.
 */

public class SecretListener implements View.OnClickListener, View.OnLongClickListener {

    protected static final BCLog log = BCLog.UI_LOG;

    /**
     * Two seconds with no further press resets the count; each press inside that window restarts
     * it.
     */
    private static final int FORGET_PRESSES_MS = 2 * 1000;

    private Runnable afterCompleteRunnable;
    private int pressCount  = 0;
    private int requiredLongClicks;
    private CountDownTimer forgetPresses;

    /**
     * Constructor.
     * @param view The view to capture clicks on.
     * @param longClicks The number of presses required to trigger the action.
     * @param doOnDone Runnable to execute when we've been clicked the specified number of times.
     */

    public SecretListener(View view, int longClicks, Runnable doOnDone) {

        // With a null view no listener is registered and the fields keep their defaults, so
        // nothing is ever counted.
        if (view != null) {
            view.setOnLongClickListener(this);
            view.setOnClickListener(this);
            requiredLongClicks = longClicks;
            afterCompleteRunnable = doOnDone;
        }
    }

    /** Convenience method to clear out our counter. */

    private void clear() {
        pressCount = 0;
    }

    /** Create a countdown timer to reset our sequence if no clicks come in. */

    private void startTimer() {

        if (forgetPresses != null) {
            forgetPresses.cancel();
        }
        // The tick interval equals the duration, so only onFinish does any work.
        forgetPresses = new CountDownTimer(FORGET_PRESSES_MS, FORGET_PRESSES_MS) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                if (log.isLoggable(BCLog.Level.VERBOSE)) {
                    log.verbose("SecretListener timer expired; clearing pressCount");
                }
                forgetPresses = null;
                clear();
            }
        };
        forgetPresses.start();
    }

    @Override
    public void onClick(View v) {
        // plain clicks count too, but only a long click can complete the sequence.
        pressCount++;
        if (log.isLoggable(BCLog.Level.VERBOSE)) {
            log.verbose("SecretListener click incremented pressCount to", pressCount);
        }
        startTimer();
    }

    @Override
    public boolean onLongClick(View v) {
        pressCount++;
        if (log.isLoggable(BCLog.Level.VERBOSE)) {
            log.verbose("SecretListener long press incremented pressCount to", pressCount);
        }

        // run the action once enough presses came in; otherwise restart the timer
        // so the count resets to zero if no further presses follow.
        if (pressCount >= requiredLongClicks) {
            afterCompleteRunnable.run();
            // Start the next sequence from zero; a pending timer that finishes later only clears
            // the count again.
            clear();
        } else {
            startTimer();
        }
        // Returning true consumes the long press, so the same press does not also fire onClick.
        return true;
    }
}
