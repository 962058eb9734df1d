/*
 * Two fixed integer resource ids held as compile-time constants.
 */
package app.resids;

/**
 * Two resource ids.
 */
public final class ResIdPair {
    public static final int firstResId = 2131427342;
    public static final int secondResId = 2131427343;
}
