// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no registry here serves: the
// triggers a job can be given.
package com.firebase.jobdispatcher;

public final class Trigger {

    public static final JobTrigger NOW = new JobTrigger(0, 30);

    private Trigger() {
    }

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("bad execution window " + windowStart + ".." + windowEnd);
        }
        return new JobTrigger(windowStart, windowEnd);
    }
}
