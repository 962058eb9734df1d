/*
 * Pairs a string with a boolean, both in public final fields.
 */
package app.token;

public class TextFlagPair {
    public final String text;
    public final boolean flag;

    public TextFlagPair(String text, boolean flag) {
        this.text = text;
        this.flag = flag;
    }
}
