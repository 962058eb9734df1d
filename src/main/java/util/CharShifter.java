package util;

/**
 *  Shifts characters by a fixed amount.
 */
public class CharShifter {

    /**
     * get the hex value of the character at the index given by the last hex digit of the string
     * @param digit hex digits as a string
     * @return the value
     */
    public static int lastDigitValue(String digit) {
        // Requires the string to be longer than the value of its last hex digit, e.g. "a1b2c3"
        // picks index 3, giving 0x2 = 2.
        if (digit == null) return -1;
        return Integer.parseInt("" + digit.charAt(lastHexValue(digit)), 16);
    }

    public static int lastHexValue(String digit){
        if (digit == null) return -1;

        // An empty string throws here; a non-hex last character throws NumberFormatException.
        String lastDigit = digit.substring(digit.length() - 1);
        return Integer.parseInt(lastDigit, 16);
    }

    public static String shiftString(String source, int shiftRules) {
        return new String(shiftChars(source.toCharArray(), shiftRules));
    }

    /**
     * Changes the array in place; the byte cast keeps only the low 8 bits, sign-extended, before
     * the shift is added.
     */
    public static char[] shiftChars(char[] charArray, int shiftRules) {
        int len = charArray.length;
        for (int i=0; i<len; ++i){
            charArray[i] = (char)((byte)charArray[i] + shiftRules);
        }
        return charArray;
    }
}
