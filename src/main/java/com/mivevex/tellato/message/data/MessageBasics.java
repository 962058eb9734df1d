/*
 * Holds one feed message as received, with its band, service, featured track, media and comment
 * counts. Copies are made through the copy constructors, which can also swap in a band image and
 * name. Every field is copied by assignment except the streaming URLs, which are duplicated
 * through StreamingUrls.copy. Identity is the message token alone, for both equals and hashCode.
 * The mutators adjust the comment count and record that the message was seen; the other methods
 * read fields or derive values, such as milliseconds from stored seconds.
 */
package com.mivevex.tellato.message.data;

import com.mivevex.tellato.talrevia.data.StreamingUrls;

import util.StringUtils;

public class MessageBasics {

    private long mBandId;
    private boolean mIsSubscription;
    private String mMessage;
    private long mMessageId;
    /**
     * Nullable; when set it takes precedence over mArtId in getArtId.
     */
    private Long mMessageImageId;
    private Long mMessageArtId;
    private float mMessageImageAspect;
    private int mNumComments;
    private int mNewCommentCount;
    private long mServiceId;
    private String mMessageType;
    private String mMessageToken;
    /**
     * Seconds, since getStoryDateMillis multiplies it by 1000.
     */
    private long mMessageDate;
    private VideoInfo mVideoInfo;
    private String mServiceName;
    /**
     * hasBeenSeen tests only whether this is non-null; markSeen stores seconds here.
     */
    private Long mSeenDate;
    private boolean mAckWhenSeen;
    private long mFeaturedTrackId;
    private StreamingUrls mStreamingUrl;
    private String mFeaturedTrackTitle;
    private String mTalreviaType;
    private long mTalreviaId;
    private String mItemType;
    private long mItemId;
    private String mArtistName;
    private String mTalreviaTitle;
    /**
     * Seconds; getFeaturedTrackDurationMillis scales it by 1000.
     */
    private float mFeaturedTrackDuration;
    private long mArtId;
    private int mFeaturedTrackNumber;
    private boolean mIsSubscriptionItem;
    private boolean mIsSubscriptionOnly;

    private String mBandName;
    private long mBandImageId;

    /**
     * Values compared against mMessageType by isReleaseStory and isThanksStory.
     */
    public static final String TYPE_NEW_RELEASE = "nr";
    public static final String TYPE_SUBSCRIPTION_MESSAGE = "sm";
    public static final String TYPE_SUBSCRIPTION_THANKS = "st";

    public MessageBasics() {
    }

    /**
     * Copies src, then overwrites the band image id and band name with the given values.
     */
    public MessageBasics(MessageBasics src, long bandImageId, String bandName) {
        this(src);
        mBandImageId = bandImageId;
        mBandName = bandName;
    }

    /**
     * Field-by-field copy. The VideoInfo reference is shared with src, while the streaming URLs
     * get their own copy.
     */
    public MessageBasics(MessageBasics src) {
        mBandId = src.mBandId;
        mIsSubscription = src.mIsSubscription;
        mMessage = src.mMessage;
        mMessageId = src.mMessageId;
        mMessageImageId = src.mMessageImageId;
        mMessageArtId = src.mMessageArtId;
        mMessageImageAspect = src.mMessageImageAspect;
        mNumComments = src.mNumComments;
        mNewCommentCount = src.mNewCommentCount;
        mServiceId = src.mServiceId;
        mMessageType = src.mMessageType;
        mMessageToken = src.mMessageToken;
        mMessageDate = src.mMessageDate;
        mVideoInfo = src.mVideoInfo;
        mServiceName = src.mServiceName;
        mSeenDate = src.mSeenDate;
        mAckWhenSeen = src.mAckWhenSeen;
        mFeaturedTrackId = src.mFeaturedTrackId;
        mStreamingUrl = (src.mStreamingUrl == null) ? null : StreamingUrls.copy(src.mStreamingUrl);
        mFeaturedTrackTitle = src.mFeaturedTrackTitle;
        mTalreviaType = src.mTalreviaType;
        mTalreviaId = src.mTalreviaId;
        mItemType = src.mItemType;
        mItemId = src.mItemId;
        mArtistName = src.mArtistName;
        mTalreviaTitle = src.mTalreviaTitle;
        mFeaturedTrackDuration = src.mFeaturedTrackDuration;
        mArtId = src.mArtId;
        mFeaturedTrackNumber = src.mFeaturedTrackNumber;
        mIsSubscriptionItem = src.mIsSubscriptionItem;
        mIsSubscriptionOnly = src.mIsSubscriptionOnly;
        mBandImageId = src.mBandImageId;
        mBandName = src.mBandName;
    }

    public boolean ackWhenSeen() {
        return mAckWhenSeen;
    }

    /**
     * Clamps at zero, so decrementing a count of 0 leaves 0 rather than -1.
     */
    public void decrementNumComments() {
        mNumComments--;
        if (mNumComments < 0) {
            mNumComments = 0;
        }
    }

    /**
     * True exactly when the other object is a MessageBasics with the same token. The other
     * object's token must be non-null, because equals is called on it.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (obj instanceof MessageBasics) {
            isEqual = ((MessageBasics) obj).getToken().equals(getToken());
        }

        return isEqual;
    }

    /**
     * Prefers the message's own art id: with mMessageArtId null and mArtId 42 the result is 42,
     * while with mMessageArtId 7 it is 7.
     */
    public long getArtId() {
        return (mMessageArtId == null) ? mArtId : mMessageArtId;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public long getBandId() {
        return mBandId;
    }

    /**
     * Boxes the primitive field, so the result is never null even though the return type allows
     * it.
     */
    public Long getBandImageId() {
        return mBandImageId;
    }

    public String getBandName() {
        return mBandName;
    }

    /**
     * Converts seconds to whole milliseconds, truncating toward zero: 212.75 gives 212750, and
     * 0.0004 gives 0.
     */
    public int getFeaturedTrackDurationMillis() {
        return (int) (getFeaturedTrackDuration() * 1000);
    }

    public long getFeaturedTrackId() {
        return mFeaturedTrackId;
    }

    public int getFeaturedTrackNumber() {
        return mFeaturedTrackNumber;
    }

    public String getFeaturedTrackTitle() {
        return mFeaturedTrackTitle;
    }

    /**
     * Always null in this class.
     */
    public String getFromValue() {
        return null;
    }

    public long getItemId() {
        return mItemId;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getMessageId() {
        return mMessageId;
    }

    public float getMessageImageAspect() {
        return mMessageImageAspect;
    }

    public Long getMessageImageId() {
        return mMessageImageId;
    }

    public int getNumComments() {
        return mNumComments;
    }

    public long getServiceId() {
        return mServiceId;
    }

    /**
     * Stored seconds times 1000 in long arithmetic, so 1700 gives 1700000.
     */
    public long getStoryDateMillis() {
        return (mMessageDate * 1000);
    }

    public String getStoryType() {
        return mMessageType;
    }

    public StreamingUrls getStreamingUrl() {
        return mStreamingUrl;
    }

    public String getToken() {
        return mMessageToken;
    }

    public long getTalreviaId() {
        return mTalreviaId;
    }

    public String getTalreviaTitle() {
        return mTalreviaTitle;
    }

    public String getTalreviaType() {
        return mTalreviaType;
    }

    public VideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    /**
     * True once mSeenDate holds any value, including 0.
     */
    public boolean hasBeenSeen() {
        return mSeenDate != null;
    }

    /**
     * Unread activity means at least one new comment; mNumComments plays no part.
     */
    public boolean hasUnreadActivity() {
        return mNewCommentCount > 0;
    }

    @Override
    public int hashCode() {
        // Hashes the token alone to agree with equals, so it requires a non-null token.
        return getToken().hashCode();
    }

    public void incrementNumComments() {
        mNumComments++;
    }

    /**
     * Gives the same answer as isReleaseStory: true only when the type equals TYPE_NEW_RELEASE.
     */
    public boolean isNewRelease() {
        return isReleaseStory();
    }

    public boolean isReleaseStory() {
        return TYPE_NEW_RELEASE.equals(mMessageType);
    }

    /**
     * Reads the same flag as isSubscriptionOnlyRelease.
     */
    public boolean isSubscriberExclusive() {
        return mIsSubscriptionOnly;
    }

    public boolean isSubscriptionDefaultName() {
        return StringUtils.isEmpty(mServiceName);
    }

    public boolean isSubscriptionItem() {
        return mIsSubscriptionItem;
    }

    public boolean isSubscriptionOnlyRelease() {
        return mIsSubscriptionOnly;
    }

    public boolean isThanksStory() {
        return TYPE_SUBSCRIPTION_THANKS.equals(mMessageType);
    }

    /**
     * A story counts as video whenever video info is present, whatever mMessageType says.
     */
    public boolean isVideoStory() {
        return mVideoInfo != null;
    }

    /**
     * Stores the seen time in seconds, the same unit as mMessageDate, and sets mAckWhenSeen to
     * false, as MessageComment and MessageDetails do for their flag.
     */
    public void markSeen() {
        mSeenDate = System.currentTimeMillis() / 1000;
        mAckWhenSeen = false;
    }

    private float getFeaturedTrackDuration() {
        return mFeaturedTrackDuration;
    }

}
