/*
 * Runs a background thread that, while enabled, sleeps monkeyTestInterval ms and then posts a
 * runnable to the supplied Handler. That runnable calls the currently registered IMonkeyHandler on
 * the Handler's thread. register and unregister swap the handler, and enable/disable start or stop
 * the loop. The worker clears its own reference when it exits. isTimeFor rate-limits actions using
 * dates kept in the shared context map. MonkeyTouchDetector filters touch events and calls
 * monkeyTouch after a repeated four-finger gesture; production builds pass every event through.
 */
package com.mivevex.android.controller;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.mivevex.android.Constants;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.ValueMap;

import java.util.Date;

public class MonkeyController {
    /** DEBUG FLAG */
    private static final boolean DEBUG_MONKEY = false;
    private static final boolean MONKEY_LOG = true;

    Thread monkeyThread;
    /**
     * Volatile so the worker's loop sees a change made by enable on another thread without taking
     * the lock.
     */
    volatile Boolean monkeyLives = false;
    Handler handler;
    long monkeyTestInterval = 200;
    IMonkeyHandler currentMonkeyHandler;
    /**
     * Guards creating, interrupting and clearing monkeyThread, so only one worker exists at a
     * time.
     */
    final Object lock = new Object(); // lock/unlock against

    public final ValueMap context = new ValueMap();

    public MonkeyController(Handler hndl) {
        handler = hndl;
    }

    public void register(IMonkeyHandler h) {
        currentMonkeyHandler = h;
        // The interrupt cuts the worker's current sleep short; the loop catches it, rechecks
        // monkeyLives and starts a fresh wait.
        synchronized (lock) {
            if(monkeyThread != null) {
                monkeyThread.interrupt();
            }
        }
    }

    public boolean isTimeFor(String recentDateNamespace, int minimumInterval) {
        String key = "mintime_" + recentDateNamespace;
        Date lastTime = context.getDate(key);
        Date now = new Date();
        // Times are in milliseconds. Example: minimumInterval 5000 with the last stamp at t=10000
        // gives false at t=14000 and true at t=15001. Only a true result moves the stamp, so
        // refused calls do not push the next allowed time back.
        if(lastTime == null || lastTime.getTime() + minimumInterval < now.getTime()) {
            context.setDate(key, now);
            return true;
        } else {
            return false;
        }
    }

    public void unregister(IMonkeyHandler h) {
        if(currentMonkeyHandler == h) {
            currentMonkeyHandler = null;
        }
        synchronized (lock) {
            if(monkeyThread != null) {
                monkeyThread.interrupt();
            }
        }
    }

    public void enable(boolean live) {
        if(live) {
            if (BCLog.on()) {
                BCLog.i("MONKEY MODE ON");
            }
            synchronized (lock) {
                // Setting the flag inside the lock lets a worker that has not yet left its loop
                // keep running, instead of starting a second thread.
                monkeyLives = true;
                if(monkeyThread == null) {
                    monkeyThread = new Thread(new Runnable() {
                        public void run() {
                            monkeyThreadProc();
                        }
                    });
                    monkeyThread.start();
                }
            }
        } else {
            synchronized (lock) {
                monkeyLives = false;
                if(monkeyThread != null) {
                    monkeyThread.interrupt();
                }
            }
            if (BCLog.on()) {
                BCLog.i("MONKEY MODE OFF");
            }
        }
    }

    public void enable() {
        enable(true);
    }
    public void disable() {
        enable(false);
    }

    public boolean enabled() {
        // Stays true after disable until the worker has actually left its loop and cleared the
        // reference.
        return monkeyThread != null;
    }

    // ---------------------------------- helpers --------------------------------------

    public void clickViewIfPossible(Activity act, int[] candidates) {
        // Math.random is in [0,1), so the index falls in 0..length-1; for example, length 3 and
        // random 0.9 give floor(2.7) = 2.
        int randid = (int)Math.floor(candidates.length * Math.random());
        // The overload's result, whether a click happened, is discarded here.
        clickViewIfPossible(act, candidates[randid]);
    }

    public boolean clickViewIfPossible(Activity act, int candidate) {
        View v = act.findViewById(candidate);
        if(v != null && v.getVisibility() == View.VISIBLE && v.isClickable()) {
            v.performClick();
            return true;
        } else {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------

    // Posts a monkey action to the handler every monkeyTestInterval ms until disabled
    private void monkeyThreadProc() {
        Runnable doMonkey = new Runnable() {
            public void run() {
                try {
                    // The handler is read when the runnable runs, so a handler swapped in after
                    // posting still receives the action. Exceptions are swallowed so a failing
                    // action does not propagate out of the Handler's thread.
                    if (currentMonkeyHandler != null) {
                        currentMonkeyHandler.monkeyTestAction(MonkeyController.this);
                    }
                } catch (Exception ignored){
                    ;
                }
            }
        };

        while(monkeyLives) {
            try {
                Thread.sleep(monkeyTestInterval);
                handler.post(doMonkey);
            } catch(InterruptedException e) {
                ;
            }
        }
        // Clearing the reference lets a later enable start a new worker.
        synchronized (lock) {
            monkeyThread = null;
        }
    }

    public interface IMonkeyHandler {
        void monkeyTestAction(MonkeyController mc);
    }

    public interface IMonkeyTouchHandler {
        void monkeyTouch();
        boolean dispatchNonMonkeyEvent(MotionEvent ev);
    }

    public void log(String message) {
        if(MONKEY_LOG && BCLog.on()){
            BCLog.i("monkey " + message);
        }
    }




    // Input handler for all activity-level monkey gymnastics to wrap onTouch
    public static class MonkeyTouchDetector {
		private static final int NUM_JUMPS = 4;
		private static final int JUMP_FINGERS = 4;
		private static final int MONKEY_TIMEOUT = 2000;

		private Date lastTouch = new Date();
		/**
		 * Alternates between waiting for JUMP_FINGERS pointers and waiting for all pointers to
		 * lift.
		 */
		private boolean countingUp = true;
		private int jumpCount = 0;
		private boolean eatTouches = false;

		IMonkeyTouchHandler handler;

		public MonkeyTouchDetector(IMonkeyTouchHandler h) {
            handler = h;
		}

		// Returns true if the event was handled
		public boolean dispatchFilter(MotionEvent ev) {
			if (Constants.PRODUCTION) {
                return handler.dispatchNonMonkeyEvent(ev);
            } else {
                int action = ev.getAction();
                int pCount = ev.getPointerCount();
                Date now = new Date();
                long delta = now.getTime() - lastTouch.getTime();

                // the lifting pointer is still counted on ACTION_UP
                if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    pCount--;
                }

                // delta is measured from the previous event of any kind, so a pause of
                // MONKEY_TIMEOUT or more anywhere restarts the count.
                if (pCount > JUMP_FINGERS || delta >= MONKEY_TIMEOUT) { // too many pointers or timed out, reset counter
                    countingUp = true;
                    jumpCount = 0;
                } else if (delta < MONKEY_TIMEOUT &&
                        ((countingUp && pCount == JUMP_FINGERS) ||
                                (!countingUp && pCount == 0))) {
                    // Example: four fingers down counts 1 and flips to counting down; lifting all
                    // fingers flips back. The fourth four-finger press reaches NUM_JUMPS, fires
                    // monkeyTouch and resets the count, all within 2000 ms gaps.
                    if (countingUp && ++jumpCount == NUM_JUMPS) { // valid count
                        handler.monkeyTouch();
                        jumpCount = 0;
                    }
                    countingUp = !countingUp;
                }
                lastTouch = now;


                // Eat touches until up while a jump sequence is in progress
                if (!eatTouches) {
                    // Once a jump is counted, events are swallowed rather than dispatched until an
                    // ACTION_UP arrives, and that UP is swallowed too.
                    if (delta < MONKEY_TIMEOUT && jumpCount > 0) {
                        eatTouches = true;
                        return true;
                    }
                } else if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    // we are eating touches, wait for last pointer to turn this off
                    eatTouches = false;
                    return true;
                }

                return handler.dispatchNonMonkeyEvent(ev);
            }
		}
    }


}
