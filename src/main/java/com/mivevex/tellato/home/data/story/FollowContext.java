/*
 * Holds a feed story's follow details: a label flag and label id, the item's title, artist and
 * also-on text, and a band id. They are copied once from FeedStory.FollowContext and exposed only
 * through getters.
 */
package com.mivevex.tellato.home.data.story;

import com.mivevex.tellato.feed.data.FeedStory;

public class FollowContext {

    /*
     * Fields
     */

    private boolean mLabelish;
    private long mLabelId;
    private String mItemTitle;
    private String mItemArtist;
    private String mItemAlsoOn;
    private long mBandId;

    /*
     * Instantiation
     */

    private FollowContext() {}

    public FollowContext(FeedStory.FollowContext source) {
        mLabelish = source.isLabelish();
        // Values are copied at construction, so later changes to the source object are not seen
        // here.
        mLabelId = source.getLabelID();
        mItemTitle = source.getItemTitle();
        mItemArtist = source.getItemArtist();
        mItemAlsoOn = source.getItemAlsoOn();
        mBandId = source.getBandID();
    }

    /*
     * FollowContext
     */

    public long getBandId() {
        return mBandId;
    }

    public String getItemAlsoOn() {
        return mItemAlsoOn;
    }

    public String getItemArtist() {
        return mItemArtist;
    }

    public String getItemTitle() {
        return mItemTitle;
    }

    public long getLabelId() {
        return mLabelId;
    }

    public boolean isLabelish() {
        return mLabelish;
    }
}
