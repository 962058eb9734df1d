/*
 * Holds the integer identifier of a dialog style resource as a constant.
 */
package app.resources2;

public final class StyleIds {

    public static final int themeDialog = 2131952122;

}
