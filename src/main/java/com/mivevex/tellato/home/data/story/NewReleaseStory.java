/*
 * Feed story for a new release, carrying follow type and context, subscription flags, a message, a
 * labelish flag, an also-on note and a service name. The DTO path copies labelish as given, while
 * the FeedStory path derives it from the artist and band names. The referrer source and play stat
 * name are fixed for this type.
 */
package com.mivevex.tellato.home.data.story;

import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.feed.data.FeedStory;

import app.stats.ReferrerSources;

@StoryType(Story.TYPE_NEW_RELEASE)
public class NewReleaseStory extends BaseTalreviaStory implements BandStory, FollowContextStory {

    private String mFollowType;
    /**
     * Gson reads and writes this field under the key context.
     */
    @SerializedName("context") private FollowContext mFollowContext;
    private boolean mIsSubscriptionItem;
    private boolean mIsSubscriptionOnly;
    private String mMessage;
    private boolean mLabelish;
    private String mItemAlsoOn;
    private String mServiceName;

    public NewReleaseStory(StoryDTO dto) {
        super(dto);

        mFollowType = dto.followType;
        mFollowContext = dto.followContext;
        mIsSubscriptionItem = dto.isSusbscriptionItem;
        mIsSubscriptionOnly = dto.isSubscriptionOnly;
        mMessage = dto.message;
        mLabelish = dto.labelish;
        mItemAlsoOn = dto.itemAlsoOn;
        mServiceName = dto.serviceName;
    }

    @Override
    public String getFromValue() {
        return ReferrerSources.getFeedNewReleaseSource();
    }

    @Override
    public FollowContext getFollowContext() { return mFollowContext; }
    public String getFollowType() { return mFollowType; }
    public String getItemAlsoOn() { return mItemAlsoOn; }
    public String getMessage() { return mMessage; }
    public String getServiceName() { return mServiceName; }
    public boolean isLabelish() { return mLabelish; }
    public boolean isSubscriptionItem() { return mIsSubscriptionItem; }
    public boolean isSubscriptionOnly() { return mIsSubscriptionOnly; }

    @Override
    public String getPlayStatName() {
        return "feed_nr_play";
    }

    /**
     * This override and the two after it return the superclass value unchanged.
     */
    @Override
    public String getAlbumTitle() {
        return super.getAlbumTitle();
    }

    @Override
    public String getBandName() {
        return super.getBandName();
    }

    @Override
    public long getSellingBandId() {
        return super.getSellingBandId();
    }

    public NewReleaseStory(FeedStory story) {
        super(story);
        mFollowType = story.getFollowType();
        // Builds a new FollowContext from the FeedStory's follow context instead of keeping that
        // object.
        mFollowContext = new FollowContext(story.getFollowContext());
        mIsSubscriptionItem = story.isSusbscriptionItem();
        mIsSubscriptionOnly = story.isSubscriptionOnly();
        mMessage = story.getMessage();
        // True only when both names are present and the lowercased artist does not contain the
        // lowercased band name. Artist "Various Artists" with band "Night Owl" gives true, and
        // artist "The Foo Trio" with band "Foo" gives false. Either name being null gives false.
        mLabelish = story.getArtist() != null && story.getBandName() != null && !story.getArtist().toLowerCase().contains(story.getBandName().toLowerCase());
        mItemAlsoOn = story.getItemAlsoOn();
        mServiceName = story.getServiceName();
    }

}
