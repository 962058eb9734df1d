// Stand-in for the ANR-WatchDog library's error (com.github.anrwatchdog), which no registry here serves:
// carries the main thread's stack at the time the app stopped responding.
package com.github.anrwatchdog;

import android.os.Looper;

public class ANRError extends Error {

    private ANRError(StackTraceElement[] mainStack) {
        super("Application Not Responding");
        setStackTrace(mainStack);
    }

    static ANRError forMainThread() {
        return new ANRError(Looper.getMainLooper().getThread().getStackTrace());
    }
}
