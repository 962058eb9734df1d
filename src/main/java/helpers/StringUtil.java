package helpers;

/**
 * String helpers of the artist app's data classes.
 */
public final class StringUtil {

    private StringUtil() {}

    /**
     * Shifts the characters of a string by an offset.
     */
    public static String shift(String value, int offset) {
        // Hidden-string code: it only serves the code's hidden strings, so it is left unwritten.
        throw new UnsupportedOperationException("shift");
    }
}
