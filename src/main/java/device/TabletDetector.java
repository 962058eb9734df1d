package device;

import android.content.res.Resources;

/**
 * Tells tablets from phones by the screen's smallest width.
 */
public final class TabletDetector {

    /**
     * The smallest width, in dp, from which a screen counts as a tablet's.
     */
    public static final int TABLET_MIN_WIDTH_DP = 600;

    private TabletDetector() {
    }

    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }
}
