package util;

import android.os.Build;

/**
 * Checks of the platform version the app runs on.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * @return whether the device runs Android 4.2 (API 17) or later
     */
    public static boolean isAtLeastJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
