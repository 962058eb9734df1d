package util;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A set of static string utilities
 */
public class StringUtils {
    public static final BCLog log = BCLog.BANDCAMP_LOG;

    /**
     * Matches two line breaks in a row, LF or CRLF.
     */
    public static final Pattern blankLinePattern = Pattern.compile("\r?\n\r?\n");

    /**
     * No arguments gives false; a null argument counts as empty.
     */
    public static boolean anyEmpty(CharSequence... strings) {
        for (CharSequence s : strings) {
            if (isEmpty(s)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }


    // Formatted byte count with one decimal, where 1 KB is 1024 bytes, etc.

    public static String formatBytes(double bytes) {
        // Binary units with strict comparisons, so exactly 1048576 bytes shows as "1024.0 KB";
        // sizes under 1 KB show as a fraction, e.g. 512 gives "0.5 KB".
        if(bytes == 0){
            return "0.0 MB";
        } else if (bytes > 1024.0*1024*1024*1024) {
            // Locale.US keeps the decimal separator a dot everywhere.
            return String.format(Locale.US, "%.1f", bytes/ (1024.0*1024*1024*1024)) + " TB";
        } else if (bytes > 1024*1024*1024){
            return String.format(Locale.US, "%.1f", bytes/(1024*1024*1024)) + " GB";
        } else if (bytes > 1024*1024) {
            return String.format(Locale.US, "%.1f", bytes/(1024*1024)) + " MB";
        } else {
            return String.format(Locale.US, "%.1f", bytes/1024) + " KB";
        }
    }

    public static String localizeKey(String key, String defaultString) {
        return Platform.getConfiguration().getString(key, null, defaultString);
    }

    public static String localizeQuantity(String key, String defaultString, int quantity) {
        return Platform.getConfiguration().getQuantityString(key, null, defaultString, quantity);
    }


    public static String localizeFloat(String key, String defaultString, int argIndex, float value) {
        return Platform.getConfiguration().getFloatString(key, null, defaultString, argIndex, value);
    }

    /**
     * join an iterable collection into a normal java string, using a given delimiter.
     * works as expected on an empty list, returning "" (the empty string) in this case.
     *
     * @param delimiter the separator between items
     * @param items the items to join- null values are converted to the string "null".
     * @return all the items joined in a string
     */
    public static String join(String delimiter, Iterable<?> items) {
        StringBuilder out = new StringBuilder();
        for (Object item : items) {
            if (out.length() > 0) out.append(delimiter);
            out.append(item == null ? "null" : item.toString());
        }
        return out.toString();
    }

    public static final class IntValue {
        public final int value;

        public IntValue(int value) {
            this.value = value;
        }
    }

    public static String headerA = "nab";
    public static String headerB = "pma";

    // Assembles the header name from the reversed parts
    public static String buildHeaderToken(){
        // Runs only on the first call: the pieces grow past three characters, so later calls reuse
        // the already-modified static fields.
        if(headerA.length() == (3)){
            headerA = "d" + headerA;
            headerA = headerA.replace("b", "B");

            headerB = headerB + "c";
        }

        // Each piece is reversed in place by swapping ends toward the middle; an odd-length middle
        // character stays put.
        char[] headerAInChars = headerA.toCharArray();
        for (int i = 0; i < headerAInChars.length / 2; ++i) {
            char temp = headerAInChars[i];
            headerAInChars[i] = headerAInChars[headerAInChars.length - i - 1];
            headerAInChars[headerAInChars.length - i - 1] = temp;
        }
        String reversedA = new String(headerAInChars);

        char[] headerBInChars = headerB.toCharArray();
        for (int i = 0; i < headerBInChars.length / 2; ++i) {
            char temp = headerBInChars[i];
            headerBInChars[i] = headerBInChars[headerBInChars.length - i - 1];
            headerBInChars[headerBInChars.length - i - 1] = temp;
        }
        String reversedB = new String(headerBInChars);

        // The reversed pieces are joined between a fixed prefix and suffix.
        return "X-" + reversedA + reversedB + "-DM";
    }

    /**
     * Replaces spaces with non-breaking spaces.
     */
    public static String toNonBreaking(String text) {
        // Only the ASCII space is replaced; tabs and other whitespace stay unchanged.
        return text.replaceAll(" ", "\u00A0");
    }

    public static boolean equalsNullable(String s1, String s2) {
        if (s1 == null && s2 == null) return true;
        if (s1 == null || s2 == null) return false;

        return s1.equals(s2);
    }
    
    /**
     * Reads a UTF-8 string from the given stream.
     * Closing the stream is up to the caller to do.
     *
     * @param inputStream stream to read the string from
     * @return string read from the stream
     * @throws IOException if the stream throws during read
     */
    public static String readStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // Reads until read returns -1; zero-length reads just loop again.
        while ((length = inputStream.read(buffer)) >= 0) {
            result.write(buffer, 0, length);
        }
        // Decoding once at the end means multi-byte characters split across 1024-byte chunks still
        // decode correctly.
        return result.toString("UTF-8");
    }

    public final static char[] hexDigits = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The byte is sign-extended to int, but the masks keep only its own two nibbles, e.g.
            // -1 (0xFF) gives "ff".
            int v = bytes[j];
            hexChars[j * 2] = hexDigits[(v & 0xF0) >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0xF];
        }
        return new String(hexChars);
    }
}
