package util;

/**
 *  Compares two arrays of equal length element by element.
 */
public class LongArrays {

    /**
     * Lexicographic order: the first differing element decides, e.g. {1,5} vs {2,0} gives -1; two
     * empty arrays give 0.
     */
    public static int compareArrays(long[] items1, long[] items2) {
        if (items1.length != items2.length) throw new IllegalArgumentException("Arrays are not of the same length");

        for (int i = 0; i < items1.length; i++) {
            if (items1[i] < items2[i]) return -1;
            if (items1[i] > items2[i]) return 1;
        }

        return 0;
    }
}
