/*
 * Holds the integer identifier of a placeholder icon drawable resource.
 */
package app.resources2;

public final class DrawableIds {

    public static final int iconPlaceholder = 2131231063;
}
