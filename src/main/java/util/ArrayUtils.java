/*
 * Joins arrays into one new array: the elements of first, then each further array's in argument
 * order.
 */
package util;

import java.util.Arrays;

/**
 * some useful array utils
 */
public class ArrayUtils {

    /**
     * concat some arrays
     */
    @SafeVarargs
    public static <T> T[] concat(T[] first, T[]... arrays) {
        int totalLength = first.length;
        for (T[] array : arrays) {
            totalLength += array.length;
        }
        // copyOf keeps first's runtime type. For example, lengths 2 and 3 give length 5, and the
        // second array is copied from offset 2.
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
