/*
 * Holds integer identifiers for four spacing dimension resources as constants.
 */
package app.resources2;

public final class DimenIds {

    public static final int spacingSmall = 2131166319;

    public static final int spacingMedium = 2131166320;

    public static final int spacingLarge = 2131166321;

    public static final int spacingXLarge = 2131166322;

}
