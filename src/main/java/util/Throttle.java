package util;

/**
 * Ensures an action is run only once per the specified interval
 */
public class Throttle {
    public long intervalMillis;
    public Long lastRunTime = null;

    public Throttle(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * Runs the specified runnable if enough time has passed since the last run, otherwise discards it.
     * @param runnable the action to run
     * @return true to indicate the runnable was run
     */
    public synchronized boolean runIfIntervalElapsed(Runnable runnable) {
        // Strictly more than intervalMillis must pass: with interval 1000 and last run 5000, a
        // call at 6000 is discarded and one at 6001 runs.
        long timeNow = System.currentTimeMillis();
        Long lastTime = lastRunTime;
        if (lastTime == null || lastTime < timeNow - intervalMillis) {
            runnable.run();

            // Stamped after the run finishes, so the interval counts from the end of the last run;
            // if the runnable throws, no time is recorded.
            lastRunTime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }
}
