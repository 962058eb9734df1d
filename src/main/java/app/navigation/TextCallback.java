package app.navigation;

/**
 * A screen that takes a line of text handed to it from outside, such as a spoken search query.
 */
public interface TextCallback {
    void accept(String text);
}
