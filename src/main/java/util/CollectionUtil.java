package util;

import android.os.Build;

import com.bumptech.glide.util.Util;

import java.util.Collection;
import java.util.List;
import java.util.Queue;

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

    /**
     * @return a copy of the collection to iterate while its listeners may change it
     */
    public static <T> List<T> getSnapshot(Collection<T> other) {
        return Util.getSnapshot(other);
    }

    /**
     * @return an empty queue that starts with room for the given number of elements
     */
    public static <T> Queue<T> createQueue(int size) {
        return Util.createQueue(size);
    }
}
