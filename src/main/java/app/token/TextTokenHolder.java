/*
 * Wraps one final string, readable through the field or getText().
 */
package app.token;

public class TextTokenHolder {
    public final String text;

    public TextTokenHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
