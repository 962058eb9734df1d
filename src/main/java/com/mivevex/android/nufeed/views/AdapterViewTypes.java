/*
 * Integer view-type codes for the feed's rows; each row holder or manager picks its codes from
 * here, as BubbleHeaderViewHolder does with VIEW_TYPE and CollectedByManager does in getViewType.
 * The values run from 0 to 23 with no gaps or repeats, so each code names exactly one kind of row.
 */
package com.mivevex.android.nufeed.views;

public class AdapterViewTypes {
    public static final int HEADER_VIEW = 0;
    public static final int BUBBLE_HEADER_VIEW = 1;
    public static final int MESSAGE_CONTENTS_VIEW = 2;
    public static final int MESSAGE_IMAGE_VIEW = 3;
    public static final int TALREVIA_ART = 4;
    public static final int TALREVIA_STORY_WHY = 5;
    public static final int SUBSCRIPTION_THANKS_MESSAGE = 6;
    public static final int COLLECTED_BY_FAN_REVIEW = 7;
    public static final int COLLECTED_BY_EXPANDER = 8;
    public static final int COLLECTED_BY_SUPPORTERS = 9;
    public static final int COLLECTED_BY_LOADING = 10;
    public static final int COLLECTED_BY_HEADER = 11;
    public static final int TAGS = 12;
    public static final int SUBSCRIPTION_THANKS_FOOTER = 13;
    public static final int TALREVIA_DETAILS_VIEW = 14;
    public static final int FAN_STORY_HEADER_VIEW = 15;
    public static final int FAN_STORY_DETAILS = 16;
    public static final int COLLECTION_SCROLLER = 17;
    public static final int SUBSCRIPTION_DETAILS_VIEW = 18;

    /**
     * Numbering continues from 18 without a gap, so a new row kind should take the next unused
     * value, 24, to keep every code distinct.
     */
    public static final int COMMENTS_FOOTER = 19;
    public static final int COMMENTS_EXPANDER = 20;
    public static final int COMMENTS_PROGRESS = 21;
    public static final int COMMENT = 22;
    public static final int MESSAGE_VIDEO_VIEW = 23;
}
