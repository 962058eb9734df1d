/*
 * Holds integer identifiers for three text string resources as constants.
 */
package app.resources2;

public final class StringIds {

    public static final int titleText = 2131755027;

    public static final int bodyText = 2131755028;

    public static final int captionText = 2131755029;

}
