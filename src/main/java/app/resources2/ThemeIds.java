/*
 * Holds the integer identifier of a theme overlay resource as a constant.
 */
package app.resources2;

public final class ThemeIds {

    public static final int themeOverlay = 2132082734;
}
