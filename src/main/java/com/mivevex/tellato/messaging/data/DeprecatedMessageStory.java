/*
 * Represents a message as a feed story and serves both the Story interface and
 * DeprecatedReleaseTrackDetails. It is built in three ways: by Gson from JSON, by copying another
 * story, or from a FeedStory. Equality and hashing rest on the story token alone, so two stories
 * with the same token are equal whatever their counts or seen state. The comment count changes
 * only through the copies that incrementNumComments and decrementNumComments return, while
 * markAsSeen sets the seen flag on the object itself. Dates and durations are stored in seconds
 * and scaled to milliseconds by the getters.
 */
package com.mivevex.tellato.messaging.data;

import com.google.gson.annotations.JsonAdapter;

import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.home.data.DeprecatedFeedFanInfo;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.StreamingUrls;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;

import java.util.Map;

import util.StringUtils;

@Deprecated
@SuppressWarnings("unused")
public class DeprecatedMessageStory implements Story, DeprecatedReleaseTrackDetails {

    // Constants ///////////////////////////////////////////////////////////////////////////////////

    private static final String MESSAGE_TYPE_RELEASE = "nr";

    // Fields //////////////////////////////////////////////////////////////////////////////////////

    private long mArtId;
    private String mArtistName;
    private long mBandId;
    private long mBandImageId;
    private String mBandName;
    private boolean mIsSubscription;
    private int mNumComments;
    /**
     * Count of new comments; any value above zero makes hasUnreadActivity true.
     */
    private int mNewCommentCount;
    private String mMessage;
    private long mMessageId;
    /**
     * Boxed, so an absent value stays null; getArtId prefers mMessageArtId over mArtId whenever it
     * is set.
     */
    private Long mMessageImageId;
    private Long mMessageArtId;
    private float mMessageImageAspect;
    private long mMessageDate;
    private boolean hasBeenSeen;

    /**
     * Deserialized through the message token adapter and serves as both the story token and the
     * release token; equals and hashCode call methods on it, so it must be non-null when they run.
     */
    @JsonAdapter(MessageToken.TokenTypeAdapter.class)
    private Token mMessageToken;

    private long mServiceId;
    private long mFeaturedTrackId;
    private String mFeaturedTrackTitle;
    private float mFeaturedTrackDuration;
    private int mFeaturedTrackNumber;
    private String mItemType;
    private long mItemId;
    private String mMessageType;
    private StreamingUrls mStreamingUrl;
    private String mTalreviaTitle;
    private long mTalreviaId;
    private String mTalreviaType;
    private DeprecatedVideoInfo mVideoInfo;
    private String mServiceName;
    private boolean mIsSubscriptionOnly;
    private boolean mIsSubscriptionItem;
    private boolean mAckWhenSeen;

    // Constructor /////////////////////////////////////////////////////////////////////////////////

    public DeprecatedMessageStory() {}

    // Getters /////////////////////////////////////////////////////////////////////////////////////

    private float getFeaturedTrackDuration() {
        return mFeaturedTrackDuration;
    }

    @Override
    public long getArtId() {
        // Starts from mArtId and switches to mMessageArtId whenever that boxed value is non-null.
        // For example, mArtId 5 with mMessageArtId 9 gives 9, and with a null message art id it
        // gives 5.
        long artId = mArtId;

        if (mMessageArtId != null) {
            artId = mMessageArtId;
        }

        return artId;
    }

    @Override
    public String getArtistName() {
        return mArtistName;
    }

    @Override
    public long getBandId() {
        return mBandId;
    }

    public long getBandImageId() {
        return mBandImageId;
    }

    public String getBandName() {
        return mBandName;
    }

    @Override
    public int getFeaturedTrackDurationMillis() {
        // Converts seconds to milliseconds, and the int cast truncates, so 3.5 seconds gives 3500.
        return (int)(getFeaturedTrackDuration() * 1000);
    }

    @Override
    public long getFeaturedTrackId() {
        return mFeaturedTrackId;
    }

    @Override
    public int getFeaturedTrackNumber() {
        return mFeaturedTrackNumber;
    }

    @Override
    public String getFeaturedTrackTitle() {
        return mFeaturedTrackTitle;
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

    @Override
    public Token getReleaseToken() {
        return mMessageToken;
    }

    public long getServiceId() {
        return mServiceId;
    }

    @Override
    public long getStoryDateMillis() {
        // The message date is kept in seconds, so 1200 becomes 1200000 milliseconds.
        return (mMessageDate * 1000);
    }

    @Override
    public Token getStoryToken() {
        return mMessageToken;
    }

    @Override
    public String getStoryType() {
        return mMessageType;
    }

    @Override
    public StreamingUrls getStreamingUrl() {
        return mStreamingUrl;
    }

    @Override
    public long getTalreviaId() {
        return mTalreviaId;
    }

    @Override
    public String getTalreviaTitle() {
        return mTalreviaTitle;
    }

    @Override
    public String getTalreviaType() {
        return mTalreviaType;
    }

    public DeprecatedVideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    @Override
    public boolean hasAckWhenSeenFlag() {
        return mAckWhenSeen;
    }

    @Override
    public boolean hasBeenSeen() {
        return hasBeenSeen;
    }

    public boolean hasUnreadActivity() {
        return (mNewCommentCount > 0);
    }

    @Override
    public int hashCode() {
        // Hashes the story token, which is the same value equals compares.
        return getStoryToken().hashCode();
    }

    @Override
    public boolean isNewRelease() {
        // Decided by the message type, unlike DeprecatedMessageDetails, which decides by the
        // talrevia id.
        return isReleaseStory();
    }

    public boolean isReleaseStory() {
        // Puts the constant first, so a null message type gives false instead of an exception.
        return MESSAGE_TYPE_RELEASE.equals(mMessageType);
    }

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
        // Reads the same field as isSubscriberExclusive, so the two always agree.
        return mIsSubscriptionOnly;
    }

    public boolean isThanksStory() {
        return "st".equals(mMessageType);
    }

    public boolean isVideoStory() {
        return (mVideoInfo != null);
    }

    // Setters /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void markAsSeen() {
        // Changes this object in place, unlike the comment count mutators, which return copies.
        hasBeenSeen = true;
    }

    // Story ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getFromValue() {
        // Always null for message stories.
        return null;
    }

    /**
     * Leaves the story unchanged and reads none of the maps it is given.
     */
    @Override
    public void postProcess(Map<Long, DeprecatedFeedBandInfo> bands, Map<Long, DeprecatedFeedFanInfo> fans,
                            CollectedByMap collectedBy, Map<Long, UnownedTalreviaTrack> ignored) {
    }

    // Mutators ////////////////////////////////////////////////////////////////////////////////////

    public DeprecatedMessageStory incrementNumComments() {
        final DeprecatedMessageStory message;
        // Passes its own band image id and name, so the copy matches it except for the count.
        message = new DeprecatedMessageStory(this, mBandImageId, mBandName);
        // The increment applies only to the copy, so this story keeps its old count.
        message.mNumComments++;
        return message;
    }

    public DeprecatedMessageStory decrementNumComments() {
        final DeprecatedMessageStory message;
        message = new DeprecatedMessageStory(this, mBandImageId, mBandName);
        message.mNumComments--;
        // Clamps at zero: a story with 0 comments first drops to -1 and is then reset to 0.
        if (message.mNumComments < 0) {
            message.mNumComments = 0;
        }
        return message;
    }

    // Object //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof DeprecatedMessageStory) {
            final DeprecatedMessageStory that = (DeprecatedMessageStory)o;
            // Compares only the story tokens and ignores other fields such as comment counts, so
            // an updated copy still equals the original.
            equal = this.getStoryToken().equals(that.getStoryToken());
        }
        return equal;
    }

    // Constructors ////////////////////////////////////////////////////////////////////////////////

    public DeprecatedMessageStory(DeprecatedMessageStory that) {
        // Video info and token are shared, while streaming URLs are copied.
        mBandId = that.mBandId;
        mIsSubscription = that.mIsSubscription;
        mMessage = that.mMessage;
        mMessageId = that.mMessageId;
        mMessageImageId = that.mMessageImageId;
        mMessageArtId = that.mMessageArtId;
        mMessageImageAspect = that.mMessageImageAspect;
        mNumComments = that.mNumComments;
        mNewCommentCount = that.mNewCommentCount;
        mServiceId = that.mServiceId;
        mMessageType = that.mMessageType;
        mMessageToken = that.mMessageToken;
        mMessageDate = that.mMessageDate;
        mVideoInfo = that.mVideoInfo;
        mServiceName = that.mServiceName;
        mAckWhenSeen = that.mAckWhenSeen;
        mFeaturedTrackId = that.mFeaturedTrackId;
        mStreamingUrl = that.mStreamingUrl == null ? null : StreamingUrls.copy(that.mStreamingUrl);
        mFeaturedTrackTitle = that.mFeaturedTrackTitle;
        mTalreviaType = that.mTalreviaType;
        mTalreviaId = that.mTalreviaId;
        mItemType = that.mItemType;
        mItemId = that.mItemId;
        mArtistName = that.mArtistName;
        mTalreviaTitle = that.mTalreviaTitle;
        mFeaturedTrackDuration = that.mFeaturedTrackDuration;
        mArtId = that.mArtId;
        mFeaturedTrackNumber = that.mFeaturedTrackNumber;
        mIsSubscriptionItem = that.mIsSubscriptionItem;
        mIsSubscriptionOnly = that.mIsSubscriptionOnly;
        mBandImageId = that.mBandImageId;
        mBandName = that.mBandName;
        // Carries the seen state over, so a copy of a seen story is also seen.
        hasBeenSeen = that.hasBeenSeen;
    }

    public DeprecatedMessageStory(DeprecatedMessageStory from, long bandImageId, String bandName) {
        this(from);
        // Overrides the band image id and name that the delegated constructor copied, which is why
        // that constructor must run first.
        mBandImageId = bandImageId;
        mBandName = bandName;
    }

    /**
     * Maps a FeedStory field by field; the feed's band info and image aspect must be non-null,
     * because methods are called on them directly.
     */
    public DeprecatedMessageStory(FeedStory feed) {
        mBandName = feed.getBandName();
        mBandImageId = feed.getBandInfo().getImageID();
        mBandId = feed.getBandID();
        mIsSubscription = feed.isSubscriptionOnly();
        mMessage = feed.getMessage();
        mMessageId = feed.getMessageID();
        mMessageImageId = feed.getMessageImageID();
        mMessageArtId = feed.getMessageArtID();
        mMessageImageAspect = feed.getMessageImageAspect().floatValue();
        mNumComments = feed.getNumComments();
        mNewCommentCount = feed.getNewCommentCount();
        mServiceId = feed.getServiceID();
        mMessageType = feed.getMessageType();
        // Parses the feed's raw token into a MessageToken.
        mMessageToken = MessageToken.parse(feed.getMessageToken());
        mMessageDate = feed.getMessageDate();
        // Wraps video info in a new DeprecatedVideoInfo only when the feed has one.
        mVideoInfo = feed.getVideoInfo() == null ? null : new DeprecatedVideoInfo(feed.getVideoInfo());
        mServiceName = feed.getServiceName();
        mAckWhenSeen = feed.getAckWhenSeen();
        // A missing featured track id becomes 0.
        mFeaturedTrackId = feed.getFeaturedTrackID() == null ? 0 : feed.getFeaturedTrackID();
        // Always creates streaming URLs, holding the feed's audio stream URL with null as the
        // second argument.
        mStreamingUrl = new StreamingUrls(feed.getAudioStreamURL(),null);
        mFeaturedTrackTitle = feed.getFeaturedTrackTitle();
        mTalreviaType = feed.getTalreviaType();
        mTalreviaId = feed.getTalreviaID();
        mItemType = feed.getItemType();
        mItemId = feed.getItemID();
        mArtistName = feed.getArtist();
        mTalreviaTitle = feed.getTalreviaTitle();
        mFeaturedTrackDuration = feed.getFeaturedTrackDuration();
        mArtId = feed.getArtID();
        mFeaturedTrackNumber = feed.getFeaturedTrackNumber();
        mIsSubscriptionItem = feed.isSusbscriptionItem();
        // Both mIsSubscription and mIsSubscriptionOnly take the feed's isSubscriptionOnly value,
        // and hasBeenSeen is never set here, so it starts false.
        mIsSubscriptionOnly = feed.isSubscriptionOnly();
    }
}
