/*
 * Returns the current wall-clock time in whole seconds, rounded to nearest.
 */
package app.collection.model;

public abstract class Clock {
    public static long nowSeconds() {
        return Math.round(System.currentTimeMillis() / 1000d);
    }
}
