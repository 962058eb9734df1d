/*
 * Four fixed integer resource ids held as compile-time constants, with no behavior of their own.
 */
package app.resids;

/**
 * Four resource ids.
 */
public final class ResIdQuadString {
    public static final int firstResId = 2131952413;
    public static final int secondResId = 2131952414;
    public static final int thirdResId = 2131952416;
    public static final int fourthResId = 2131952415;
}
