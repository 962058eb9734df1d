/*
 * package app.resids; Four fixed integer resource ids held as compile-time constants, with no
 * behavior of their own.
 */
package app.resids;

/**
 * Four resource ids.
 */
public final class ResIdQuadLayout {
    public static final int firstResId = 2131231558;
    public static final int secondResId = 2131231560;
    public static final int thirdResId = 2131231568;
    public static final int fourthResId = 2131231569;
}
