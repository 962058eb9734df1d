package com.mivevex.tellato.messaging.data;

import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.StringUtils;

import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A modeled representation of the details of a single message, including its comments.
 */
public class MessageDetails implements ReleaseTrackDetails {
	/*
		The message corresponding to this details model.
	 */
	private String mMessage;

	/*
		A Comment ArrayList containing what comments were available when the message was pulled.
	 */
	private List<Comment> mCommentsHead;

	/*
		The id of the band whose message we read.
	 */
	private long mBandId;

	/*
		The epoch time in seconds that the message corresponding to this details model was posted.
	 */
	private long mMessageDate;

	/*
		The id of the message corresponding to this details model.
	 */
	private long mMessageId;

	/*
		The id of the image corresponding to this message, for downloading the actual image itself
		(ex: the image that accompanies a ~picture story~)
	 */
	private long mMessageImageId;

	/*
		The token identifying this message.
	 */
	@JsonAdapter(value = MessageToken.TokenTypeAdapter.class)
	private Token mToken;

	/*
		A short code signifying what type of message this message is (for example "st" for a custom thanks message,
		"nr" for a new release).
	 */
	private String mMessageType;

	/*
		The epoch time that we (the fan) last saw this message.
	 */
	private long mSeenDate;

	/*
		The id of the subscription service corresponding to this message.
	 */
	private long mServiceId;

	/*
		The id of the subscription corresponding to this message.
	 */
	private long mSubscriptionId;

	/*
		Whether all the comments for this message have been loaded (true), or partially (false).
	 */
	private boolean mCommentsDone;

	/*
		Required information to display a video in a custom message.
	*/
	private VideoInfo mVideoInfo;

	/*
		Exclusive to subscribers?
	 */
	private boolean mIsSubscriptionOnly;

	/*
		Name of the subscription tier.
	 */
	private String mServiceName;

	/*
		Optional information about a release.
	 */
	private long mFeaturedTrackId;
	private StreamingUrls mStreamingUrl;
	private String mFeaturedTrackTitle;
	private char mTalreviaType;
	private long mTalreviaId;
	private char mItemType;
	private long mItemId;
	private String mArtistName;
	private long mArtId;
	private String mTalreviaTitle;
	private float mFeaturedTrackDuration;
	private int mFeaturedTrackNumber;
	private boolean mIsSubscriptionItem;
	private long mArtistImageId;


	/**
	 * Builds a new MessageDetails.
	 */
	private MessageDetails() {
		// Only parsing reaches this constructor; every other instance is a copy. setComments and
		// allCommentsLoaded return new objects rather than changing this one.
		super();
	}

	/**
	 * Build a copy of MessageDetails
	 *
	 * @param messageDetailsToCopy The details to copy.
	 * @param token                The token for the copy.
	 */
	public MessageDetails(MessageDetails messageDetailsToCopy, MessageToken token) {
		this.mMessage = messageDetailsToCopy.mMessage;

		// Each comment goes through Comment's copy constructor, so edits to the copy's list leave
		// the source alone. A null head becomes an empty list, so a copy made here never holds
		// null.
		if (messageDetailsToCopy.mCommentsHead != null) {
			this.mCommentsHead = new ArrayList<Comment>(messageDetailsToCopy.mCommentsHead.size());
			for (Comment messageToCopy : messageDetailsToCopy.mCommentsHead) {
				this.mCommentsHead.add(new Comment(messageToCopy));
			}
		}
		else {
			this.mCommentsHead = new ArrayList<Comment>();
		}

		this.mBandId = messageDetailsToCopy.mBandId;
		this.mMessageDate = messageDetailsToCopy.mMessageDate;
		this.mMessageId = messageDetailsToCopy.mMessageId;
		this.mMessageImageId = messageDetailsToCopy.mMessageImageId;

		this.mMessageType = messageDetailsToCopy.mMessageType;
		this.mSeenDate = messageDetailsToCopy.mSeenDate;
		this.mServiceId = messageDetailsToCopy.mServiceId;
		this.mSubscriptionId = messageDetailsToCopy.mSubscriptionId;
		this.mCommentsDone = messageDetailsToCopy.mCommentsDone;
		// VideoInfo and StreamingUrls are copied through their copy methods. Strings and primitive
		// fields are shared or copied by value.
		this.mVideoInfo = messageDetailsToCopy.mVideoInfo == null ? null : VideoInfo.copy(messageDetailsToCopy.mVideoInfo);

		this.mIsSubscriptionOnly = messageDetailsToCopy.mIsSubscriptionOnly;
		this.mServiceName = messageDetailsToCopy.mServiceName;

		this.mFeaturedTrackId = messageDetailsToCopy.mFeaturedTrackId;
		this.mStreamingUrl = messageDetailsToCopy.mStreamingUrl != null ? StreamingUrls.copy(messageDetailsToCopy.mStreamingUrl) : null;
		this.mFeaturedTrackTitle = messageDetailsToCopy.mFeaturedTrackTitle;
		this.mTalreviaType = messageDetailsToCopy.mTalreviaType;
		this.mTalreviaId = messageDetailsToCopy.mTalreviaId;
		this.mItemType = messageDetailsToCopy.mItemType;
		this.mItemId = messageDetailsToCopy.mItemId;
		this.mArtistName = messageDetailsToCopy.mArtistName;
		this.mArtistImageId = messageDetailsToCopy.mArtistImageId;
		this.mTalreviaTitle = messageDetailsToCopy.mTalreviaTitle;
		this.mFeaturedTrackDuration = messageDetailsToCopy.mFeaturedTrackDuration;
		this.mArtId = messageDetailsToCopy.mArtId;
		this.mFeaturedTrackNumber = messageDetailsToCopy.mFeaturedTrackNumber;
		this.mIsSubscriptionItem = messageDetailsToCopy.mIsSubscriptionItem;

		// The token comes from the argument, not the source, so a copy can carry a different token
		// or null.
		this.mToken = token;
	}

	/**
	 * Build a copy of MessageDetails with the given comments-loaded state.
	 */
	private MessageDetails(MessageDetails messageDetailsToCopy, MessageToken token, boolean commentsDone) {
		this(messageDetailsToCopy, token);
		// Must follow the chained call, which copies the source's flag; this assignment overrides
		// it.
		this.mCommentsDone = commentsDone;
	}

	/**
	 * @return The message corresponding to this details model.
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * @return A Comment ArrayList containing what comments were available when the message was pulled.
	 */
	public List<Comment> getCommentsHead() {
		// Returns the internal list, not a copy. It is null for a parsed message whose reply
		// lacked the list.
		return mCommentsHead;
	}

	/**
	 * @return The id of the band whose message we read.
	 */
	@Override
	public long getBandId() {
		return mBandId;
	}

	/**
	 * The epoch time that the message corresponding to this details model was posted, in milliseconds.
	 *
	 * @return The epoch time that the message corresponding to this details model was posted, in milliseconds.
	 */
	public long getMessageDateMillis() {
		// Seconds to milliseconds in long arithmetic, e.g. 1,600,000,000 becomes
		// 1,600,000,000,000.
		return mMessageDate * 1000;
	}

	/**
	 *
	 * @return Does this story have a (fullsize) image that we can show?
	 */
	public boolean hasImage() {
		// Video stories never report an image, even with a positive image id. An id of 0 or less
		// means no image.
		return !isVideoStory() && mMessageImageId > 0;
	}

	/**
	 * The id of the image corresponding to this message, for downloading the actual image itself.
	 * (ex: the image that accompanies a ~picture story~)
	 *
	 * @return The id of the image corresponding to this message, for downloading the actual image itself.
	 */
	public long getMessageImageId() {
		return mMessageImageId;
	}

	/**
	 * @return Whether the subscription has no custom name.
	 */
	public boolean isSubscriptionDefaultName() {
		// An empty service name counts as the default name.
		return StringUtils.isEmpty(mServiceName);
	}

	/**
	 * The token identifying this message.
	 *
	 * @return The token identifying this message.
	 */
	public Token getToken() {
		return mToken;
	}

	/**
	 * @return A representation of this MessageDetails where haveAllCommentsBeenLoaded() == true.
	 */
	public MessageDetails allCommentsLoaded() {
		// A null token throws here. A token that is not a MessageToken fails the cast with
		// ClassCastException.
		if (mToken == null) {
			throw new UnsupportedOperationException("Token must be set for the message details.");
		}
		return new MessageDetails(this, (MessageToken) mToken, true);
	}

	/**
	 * Indicates if all the comments available have indeed been loaded.
	 *
	 * @return true if all the comments for this MessageDetails have been loaded, false if they have not.
	 */
	public boolean haveAllCommentsBeenLoaded() {
		return mCommentsDone;
	}

	/**
	 * Exclusive to subscribers?
	 * @return true if this message is exclusive to subscribers.
	 */
	public boolean isSubscriberExclusive() {
		return mIsSubscriptionOnly;
	}

	@Override
	public boolean isNewRelease() {
		// Any positive talrevia id counts, whatever the message type.
		return mTalreviaId > 0;
	}

	@Override
	public Token getReleaseToken() {
		// The message token also serves as the release token.
		return mToken;
	}

	/**
	 * @return Whether a VideoInfo object is available -- if true, you can call getVideoInfo().
	 */
	public boolean isVideoStory() {
		return mVideoInfo != null;
	}

	/**
	 * @return Required information to display a video in a custom message.
	 */
	public VideoInfo getVideoInfo() {
		return mVideoInfo;
	}

	/**
	 * @return The id of the featured track in a album promotion story.
	 */
	@Override
	public long getFeaturedTrackId() {
		return mFeaturedTrackId;
	}

	@Override
	public StreamingUrls getStreamingUrl() {
		return mStreamingUrl;
	}

	/**
	 * @return The duration of the featured track in a album promotion story, in milliseconds.
	 */
	@Override
	public int getFeaturedTrackDurationMillis() {
		// Converts seconds to whole milliseconds by truncation: 183.25 becomes 183250. Values
		// beyond Integer.MAX_VALUE milliseconds clamp to it.
		return (int) (getFeaturedTrackDuration() * 1000f);
	}

	/**
	 * @return The title of the featured track in a album promotion story.
	 */
	@Override
	public String getFeaturedTrackTitle() {
		return mFeaturedTrackTitle;
	}

	/**
	 * @return Whether this item is an album or track.
	 */
	@Override
	public char getTalreviaType() {
		return mTalreviaType;
	}

	/**
	 * @return The unique identifier for an item.
	 */
	@Override
	public long getTalreviaId() {
		return mTalreviaId;
	}

	/**
	 * The name of the artist.
	 * @return The name of the artist.
     */
	@Override
	public String getArtistName() {
		return mArtistName;
	}

	/**
	 * The tite of the talrevia.
	 *
	 * @return The title of the album.
	 */
	@Override
	public String getTalreviaTitle() {
		return mTalreviaTitle;
	}

	/**
	 * The duration of the track in seconds.
	 *
	 * @return The duration of this track in seconds.
	 */
	private float getFeaturedTrackDuration() {
		return mFeaturedTrackDuration;
	}

	/**
	 * The id of the artwork for this track's talrevia.
	 * @return The id of the artwork for this track's talrevia.
	 */
	@Override
	public long getArtId() {
		return mArtId;
	}


	/**
	 * The number of the track itself (i.e. its precedence in a given list, such as the numbered list of talrevia tracks in a
	 * promo/featured album story).
	 * @return The number of the track itself (i.e. its precedence in a given list, such as the numbered list of talrevia tracks in a
	 *         promo/featured album story).
	 */
	@Override
	public int getFeaturedTrackNumber() {
		return mFeaturedTrackNumber;
	}

	/**
	 * Returns a new MessageDetails that clones this one, but with new comments supplied.
	 *
	 * @param commentsLoaded Has the user caught up all comments?
	 * @param comments       A list of new comments.
	 * @return A MesssageDetails cloned from this one.
	 */
	public MessageDetails setComments(boolean commentsLoaded, List<Comment> comments) {
		// The same cast rules as allCommentsLoaded apply. The copy's duplicated comments are then
		// replaced by the given list itself, not a copy, so later changes to it show here. A null
		// list is stored as null.
		MessageDetails newMessageDetails = new MessageDetails(this, (MessageToken) getToken());
		newMessageDetails.mCommentsHead = comments;
		newMessageDetails.mCommentsDone = commentsLoaded;
		return newMessageDetails;
	}
}
