/*
 * Holds the fields a show list entry reads, copied once from an episode when built and only read
 * afterwards; the episode's date in seconds becomes milliseconds.
 */
package com.mivevex.android.bcweekly.model;

import com.mivevex.tellato.bcweekly.data.BCWeeklyEpisode;

public class BCWeeklyListShow {
    private final long mId;
    private final long mImageId;
    private final String mSubtitle;
    private final long mDateMillis;

    public BCWeeklyListShow(BCWeeklyEpisode episode) {
        mId = episode.getShowId();
        mSubtitle = episode.getSubtitle();
        mImageId = episode.getImageId();
        // The long literal keeps the product in long arithmetic, so 1,600,000,000 seconds gives
        // 1,600,000,000,000 ms.
        mDateMillis = episode.getDateSeconds() * 1000L;
    }

    // Getters
    public long getId() {
        return mId;
    }

    public long getImageId() {
        return mImageId;
    }

    public long getDateMillis() {
        return mDateMillis;
    }
}
