package app.resources2;

import com.mivevex.android.R;

/**
 * Attribute sets that the shared widgets read, with the index of each attribute in its set.
 */
public final class StyleableRes {

    public static final int[] speechBubbleLayout = R.styleable.SpeechBubbleLayout;

    public static final int pointsRight = R.styleable.SpeechBubbleLayout_pointsRight;

}
