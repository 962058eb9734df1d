package app.resources2;

import com.mivevex.android.R;

/**
 * Colours that the shared widgets read.
 */
public final class ColorRes {

    public static final int badge_outline = R.color.badge_outline;

    public static final int badge_fill = R.color.badge_fill;

}
