// Stand-in for the ANR-WatchDog library (com.github.anrwatchdog), which no registry here serves: a thread
// that posts a tick to the main looper and reports when the tick has not run within the timeout.
package com.github.anrwatchdog;

import android.os.Handler;
import android.os.Looper;

public class ANRWatchDog extends Thread {

    public interface ANRListener {
        void onAppNotResponding(ANRError error);
    }

    private static final int DEFAULT_TIMEOUT_MS = 5000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int timeoutMs;
    private volatile long tick;
    private ANRListener listener = new ANRListener() {
        @Override
        public void onAppNotResponding(ANRError error) {
            throw error;
        }
    };

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick = 0;
        }
    };

    public ANRWatchDog() {
        this(DEFAULT_TIMEOUT_MS);
    }

    public ANRWatchDog(int timeoutMs) {
        super("|ANR-WatchDog|");
        this.timeoutMs = timeoutMs;
        setDaemon(true);
    }

    /** Reports only the main thread's stack (the only one this stand-in reports). */
    public ANRWatchDog setReportMainThreadOnly() {
        return this;
    }

    public ANRWatchDog setANRListener(ANRListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            boolean posted = tick == 0;
            tick += timeoutMs;
            if (posted) {
                mainHandler.post(ticker);
            }
            try {
                Thread.sleep(timeoutMs);
            } catch (InterruptedException e) {
                return;
            }
            if (tick != 0) {
                listener.onAppNotResponding(ANRError.forMainThread());
                tick = 0;
            }
        }
    }
}
