package com.mivevex.tellato.messaging.data;

import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.home.data.DeprecatedFeedFanInfo;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.message.data.VideoInfo;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.StreamingUrls;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.TextUtils;

import com.google.gson.annotations.JsonAdapter;

import java.util.Map;

/**
 * A single message, shown as a story.
 */
public class MessageStory implements Story, ReleaseTrackDetails {
	/**
	 * Equality and hashing rest on the story token alone. The comment-count changes below return
	 * copies instead of altering this object.
	 */
	private long mBandId;
	private long mBandImageId;
	private String mBandName;

	private boolean mIsSubscription;

	private String mMessage;
	private long mMessageId;

	// The id of the image that accompanies this message, *if* one does.
	private Long mMessageImageId;

	// The id of the art for this message, used in place of the release art when set.
	private Long mMessageArtId;
	private float mMessageImageAspect;

	private int mNumComments;
	private int mNewCommentCount;

	// The id of the subscription service this message belongs to.
	private long mServiceId;

	// A note of what type this message is, for example:
	//      nr   (new release),
	//      st   (custom thanks).
	private String mMessageType;

	@JsonAdapter(value = MessageToken.TokenTypeAdapter.class)
	private Token mMessageToken;
	private long mMessageDate;

	// Required information to display a video in a custom message.
	private VideoInfo mVideoInfo;

	// The name of this subscription.
	private String mServiceName;

	// Whether the app should acknowledge this message once it has been seen.
	private boolean mAckWhenSeen;

	// Whether this story has been seen; markAsSeen changes this instance.
	private boolean mHasBeenSeen;

	// Information about the release..
	private long mFeaturedTrackId;
	private StreamingUrls mStreamingUrl;
	private String mFeaturedTrackTitle;
	private char mTalreviaType;
	private long mTalreviaId;
	private char mItemType;
	private long mItemId;
	private String mArtistName;
	private String mTalreviaTitle;
	private float mFeaturedTrackDuration;
	private long mArtId;
	private int mFeaturedTrackNumber;
	private boolean mIsSubscriptionItem;
	private boolean mIsSubscriptionOnly;

	/**
	 * Release stories are matched on this code, and thanks stories on "st".
	 */
	private static final String MESSAGE_TYPE_RELEASE = "nr";

	public MessageStory() {
		super();
	}

	/**
	 * Creates a MessageStory, adding BandInfo to the MessageStory.
	 */
	public MessageStory(MessageStory messageToCopy, long bandImageId, String bandName) {
		// The full copy runs first, then the band image id and name given here replace the copied
		// ones.
		this(messageToCopy);
		this.mBandImageId = bandImageId;
		this.mBandName = bandName;
	}

	/**
	 * Creates a copy of the MessageStory.
	 */
	public MessageStory(MessageStory messageToCopy) {
		// mVideoInfo and the token are shared with the source; only StreamingUrls is copied.
		this.mBandId = messageToCopy.mBandId;
		this.mIsSubscription = messageToCopy.mIsSubscription;
		this.mMessage = messageToCopy.mMessage;
		this.mMessageId = messageToCopy.mMessageId;
		this.mMessageImageId = messageToCopy.mMessageImageId;
		this.mMessageArtId = messageToCopy.mMessageArtId;
		this.mMessageImageAspect = messageToCopy.mMessageImageAspect;

		this.mNumComments = messageToCopy.mNumComments;
		this.mNewCommentCount = messageToCopy.mNewCommentCount;
		this.mServiceId = messageToCopy.mServiceId;

		this.mMessageType = messageToCopy.mMessageType;
		this.mMessageToken = messageToCopy.mMessageToken;
		this.mMessageDate = messageToCopy.mMessageDate;
		this.mVideoInfo = messageToCopy.mVideoInfo;
		this.mServiceName = messageToCopy.mServiceName;
		this.mAckWhenSeen = messageToCopy.mAckWhenSeen;
		this.mHasBeenSeen = messageToCopy.mHasBeenSeen;

		this.mFeaturedTrackId = messageToCopy.mFeaturedTrackId;
		this.mStreamingUrl = messageToCopy.mStreamingUrl == null ? null : StreamingUrls.copy(messageToCopy.mStreamingUrl);
		this.mFeaturedTrackTitle = messageToCopy.mFeaturedTrackTitle;
		this.mTalreviaType = messageToCopy.mTalreviaType;
		this.mTalreviaId = messageToCopy.mTalreviaId;
		this.mItemType = messageToCopy.mItemType;
		this.mItemId = messageToCopy.mItemId;
		this.mArtistName = messageToCopy.mArtistName;
		this.mTalreviaTitle = messageToCopy.mTalreviaTitle;
		this.mFeaturedTrackDuration = messageToCopy.mFeaturedTrackDuration;
		this.mArtId = messageToCopy.mArtId;
		this.mFeaturedTrackNumber = messageToCopy.mFeaturedTrackNumber;
		this.mIsSubscriptionItem = messageToCopy.mIsSubscriptionItem;
		this.mIsSubscriptionOnly = messageToCopy.mIsSubscriptionOnly;
		this.mBandImageId = messageToCopy.mBandImageId;
		this.mBandName = messageToCopy.mBandName;
	}

	@Override
	public String getStoryType() {
		return mMessageType;
	}

	@Override
	public long getStoryDateMillis() {
		// Seconds to milliseconds in long arithmetic.
		return mMessageDate * 1000;
	}

	@Override
	public Token getStoryToken() {
		return mMessageToken;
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

	public boolean isSubscriberExclusive() {
		return mIsSubscriptionOnly;
	}

	@Override
	public boolean hasAckWhenSeenFlag() {
		return mAckWhenSeen;
	}

	@Override
	public boolean hasBeenSeen() {
		return mHasBeenSeen;
	}

	@Override
	public void markAsSeen() {
		mHasBeenSeen = true;
	}

	/**
	 * @return Whether the subscription has no custom name.
	 */
	public boolean isSubscriptionDefaultName() {
		return TextUtils.isEmpty(mServiceName);
	}

	// the text of the message.
	public String getMessage() {
		return mMessage;
	}

	// the id of the message itself.
	public long getMessageId() {
		return mMessageId;
	}

	// the id of the image that accompanies this message, *if* one does.
	public Long getMessageImageId() {
		return mMessageImageId;
	}

	public int getNumComments() {
		return mNumComments;
	}

	@Override
	public String getFromValue() {
		// This and getViewStatName always return null for message stories.
		return null;
	}

	public String getViewStatName() {
		return null;
	}

	public boolean hasUnreadActivity() {
		// Any positive count of new comments counts as unread activity.
		return mNewCommentCount > 0;
	}

	// the id of the subscription service this message belongs to.
	public long getServiceId() {
		return mServiceId;
	}

	public boolean isReleaseStory() {
		return MESSAGE_TYPE_RELEASE.equals(mMessageType);
	}

	public boolean isVideoStory() {
		return mVideoInfo != null;
	}

	public boolean isThanksStory() {
		return "st".equals(mMessageType);
	}

	// the video information, or null if this is not a video story.
	public VideoInfo getVideoInfo() {
		return mVideoInfo;
	}

	@Override
	public long getFeaturedTrackId() {
		return mFeaturedTrackId;
	}

	@Override
	public StreamingUrls getStreamingUrl() {
		return mStreamingUrl;
	}

	@Override
	public int getFeaturedTrackDurationMillis() {
		// Seconds truncated to whole milliseconds, e.g. 183.25 gives 183250.
		return (int) (getFeaturedTrackDuration() * 1000f);
	}

	@Override
	public String getFeaturedTrackTitle() {
		return mFeaturedTrackTitle;
	}

	@Override
	public char getTalreviaType() {
		return mTalreviaType;
	}

	@Override
	public long getTalreviaId() {
		return mTalreviaId;
	}

	public char getItemType() {
		return mItemType;
	}

	public long getItemId() {
		return mItemId;
	}

	@Override
	public String getArtistName() {
		return mArtistName;
	}

	@Override
	public String getTalreviaTitle() {
		return mTalreviaTitle;
	}

	private float getFeaturedTrackDuration() {
		return mFeaturedTrackDuration;
	}

	@Override
	public long getArtId() {
		// The message's own art id wins when set; otherwise the release art id is used.
		return mMessageArtId == null ? mArtId : mMessageArtId;
	}

	@Override
	public boolean isNewRelease() {
		// Decided by the message type alone, unlike MessageDetails, which checks the talrevia id.
		return isReleaseStory();
	}

	@Override
	public Token getReleaseToken() {
		return mMessageToken;
	}

	@Override
	public int getFeaturedTrackNumber() {
		return mFeaturedTrackNumber;
	}

	public boolean isSubscriptionItem() {
		return mIsSubscriptionItem;
	}

	public boolean isSubscriptionOnlyRelease() {
		return mIsSubscriptionOnly;
	}

	@Override
	public boolean equals(Object obj) {
		// The other story's token is dereferenced here, as this one's is in hashCode. Tokens must
		// be set before stories are compared or hashed.
		return obj  instanceof MessageStory && ((MessageStory) obj).getStoryToken().equals(this.getStoryToken());
	}

	@Override
	public int hashCode() {
		return getStoryToken().hashCode();
	}

	/**
	 *
	 * @return A copy of MessageStory, where numComments is increases by 1.
	 */
	public MessageStory incrementNumComments() {
		// Passes this story's own band fields, so the copy matches it except for the count.
		MessageStory cpy = new MessageStory(this, mBandImageId, mBandName);
		cpy.mNumComments++;
		return cpy;
	}

	/**
	 *
	 * @return A copy of MessageStory, where numComments is decremented by 1.
	 */
	public MessageStory decrementNumComments() {
		MessageStory cpy = new MessageStory(this, mBandImageId, mBandName);
		cpy.mNumComments--;
		// Clamped, so decrementing from 0 stays at 0.
		if (cpy.mNumComments < 0) {
			cpy.mNumComments = 0;
		}
		return cpy;
	}

	public float getMessageImageAspect() {
		return mMessageImageAspect;
	}

	/**
	 * Leaves the story unchanged; none of the lookup maps is read.
	 */
	@Override
	public void postProcess(Map<Long, DeprecatedFeedBandInfo> bandInfoMap, Map<Long, DeprecatedFeedFanInfo> fanInfoMap,
	                        CollectedByMap talreviaCollectedByMap, Map<Long, UnownedTalreviaTrack> trackInfoMap) {

	}
}
