/*
 * Rate-limits an action: isThrottled returns false and records the time at most once per interval,
 * and returns true for calls made before the interval has passed.
 */
package app.support2;

public class Throttle {
    public long intervalMillis = 200;
    public long lastTime = -intervalMillis;


    public Throttle() {
    }

    public Throttle(long intervalMillis) {
        this();
        this.intervalMillis = intervalMillis;
        // The field initializer computed lastTime from the default 200, so reset recomputes it
        // from the new interval.
        reset();
    }

    public void reset() {
        lastTime = -intervalMillis;
    }

    public boolean isThrottled() {
        long time = System.currentTimeMillis();
        boolean isThrottled = true;
        if (time >= lastTime + intervalMillis) {
            isThrottled = false;
            lastTime = time;
        }
        return isThrottled;
    }
}
