package app.resids;

/**
 * A single resource id.
 */
public final class ResIdSingle {
    /**
     * This is a compile-time constant, so callers inline it; recompile them after changing it.
     */
    public static final int resId = 2131034114;
}
