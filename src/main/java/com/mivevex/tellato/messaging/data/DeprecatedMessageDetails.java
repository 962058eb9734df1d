/*
 * Models a single message as read from JSON: its leading comments, featured track, release fields,
 * video info and subscription flags. It implements DeprecatedReleaseTrackDetails for the release
 * and track parts. setComments and allCommentsLoaded never change the receiver; each builds a new
 * object through the copy constructor. That constructor deep-copies the comments, video info and
 * streaming URLs and takes the token as an argument. Dates and durations are stored in seconds,
 * and the getters convert them to milliseconds.
 */
package com.mivevex.tellato.messaging.data;

import com.google.gson.annotations.JsonAdapter;

import com.mivevex.tellato.talrevia.data.StreamingUrls;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

@Deprecated
@SuppressWarnings("unused")
public class DeprecatedMessageDetails implements DeprecatedReleaseTrackDetails {

    // Constants ///////////////////////////////////////////////////////////////////////////////////

    public static final String MESSAGE_CLASS_BULK = "b";
    public static final String MESSAGE_CLASS_DIRECT = "d";

    // Fields //////////////////////////////////////////////////////////////////////////////////////

    private long mArtId;

    @SuppressWarnings("FieldCanBeLocal")
    private long mArtistImageId;
    private String mArtistName;

    private long mBandId;
    /**
     * Leading comments of the message; getLatestArtistComment scans this list in list order.
     */
    private List<DeprecatedComment> mCommentsHead;
    /**
     * True once every comment has been loaded; read through haveAllCommentsBeenLoaded.
     */
    private boolean mCommentsDone;

    /**
     * Duration in seconds as a float; getFeaturedTrackDurationMillis converts it.
     */
    private float mFeaturedTrackDuration;
    private long mFeaturedTrackId;
    private int mFeaturedTrackNumber;
    private String mFeaturedTrackTitle;

    private long mItemId;
    private String mItemType;

    private String mMessage;
    /**
     * Message date in seconds; getMessageDateMillis multiplies it by 1000, and mSeenDate is
     * handled the same way by getSeenDateMillis.
     */
    private long mMessageDate;
    private long mMessageId;
    private long mMessageImageId;
    private String mMessageType;

    /**
     * Deserialized with the message token adapter; getReleaseToken and getToken both return this
     * same field, and both mutators cast it to MessageToken.
     */
    @JsonAdapter(MessageToken.TokenTypeAdapter.class)
    private Token mToken;

    private long mSeenDate;
    private long mServiceId;
    private long mSubscriptionId;
    private DeprecatedVideoInfo mVideoInfo;

    private String mTalreviaTitle;
    private long mTalreviaId;
    private String mTalreviaType;
    private StreamingUrls mStreamingUrl;

    private boolean mIsSubscriptionOnly;
    private boolean mIsSubscriptionItem;
    private String mServiceName;

    // Constructor /////////////////////////////////////////////////////////////////////////////////

    private DeprecatedMessageDetails() {}

    // Getters /////////////////////////////////////////////////////////////////////////////////////

    private float getFeaturedTrackDuration() {
        return mFeaturedTrackDuration;
    }

    @Override
    public long getArtId() {
        return mArtId;
    }

    public long getArtistImageId() {
        return mArtistImageId;
    }

    @Override
    public String getArtistName() {
        return mArtistName;
    }

    @Override
    public long getBandId() {
        return mBandId;
    }

    public List<DeprecatedComment> getCommentsHead() {
        return mCommentsHead;
    }

    @Override
    public int getFeaturedTrackDurationMillis() {
        // Multiplies seconds by 1000, and the int cast truncates toward zero, so 187.25 seconds
        // gives 187250.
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

    public DeprecatedComment getLatestArtistComment() {
        // Returns the first comment in list order whose author is the linked artist, or null when
        // there is none; mCommentsHead must be non-null here, which holds for any object built by
        // the copy constructor.
        for (DeprecatedComment comment : mCommentsHead) {
            if (comment.isLinkedArtist()) {
                return comment;
            }
        }

        return null;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getMessageDateMillis() {
        return (mMessageDate * 1000);
    }

    public long getMessageId() {
        return mMessageId;
    }

    public long getMessageImageId() {
        return mMessageImageId;
    }

    public String getMessageType() {
        return mMessageType;
    }

    @Override
    public Token getReleaseToken() {
        return mToken;
    }

    public long getSeenDateMillis() {
        return (mSeenDate * 1000);
    }

    public long getServiceId() {
        return mServiceId;
    }

    @Override
    public StreamingUrls getStreamingUrl() {
        return mStreamingUrl;
    }

    public long getSubscriptionId() {
        return mSubscriptionId;
    }

    public Token getToken() {
        return mToken;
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

    public boolean hasImage() {
        // A video story never reports an image, even with a positive image id; otherwise any id
        // above zero counts, so an id of 0 means no image.
        return !isVideoStory() && (mMessageImageId > 0);
    }

    public boolean haveAllCommentsBeenLoaded() {
        return mCommentsDone;
    }

    @Override
    public boolean isNewRelease() {
        // Any positive talrevia id marks a new release; zero or less does not.
        return (mTalreviaId > 0);
    }

    public boolean isSubscriberExclusive() {
        return mIsSubscriptionOnly;
    }

    public boolean isSubscriptionDefaultName() {
        // True when StringUtils.isEmpty finds no service name.
        return StringUtils.isEmpty(mServiceName);
    }

    public boolean isSubscriptionItem() {
        return mIsSubscriptionItem;
    }

    public boolean isVideoStory() {
        return (mVideoInfo != null);
    }

    // Mutators ////////////////////////////////////////////////////////////////////////////////////

    public DeprecatedMessageDetails setComments(boolean done, List<DeprecatedComment> comments) {
        // Copies this object, then replaces the comments with the given list as is rather than a
        // copy, so later changes to that list show in the result. The token must be a MessageToken
        // or null, or the cast throws ClassCastException.
        final DeprecatedMessageDetails details = new DeprecatedMessageDetails(this, (MessageToken)getToken());
        details.mCommentsHead = comments;
        details.mCommentsDone = done;
        return details;
    }

    public DeprecatedMessageDetails allCommentsLoaded() {
        final Token token = getToken();
        // Unlike setComments, this rejects a missing token before any copy is made.
        if (token == null) {
            throw new UnsupportedOperationException("Token must be set for the message details.");
        } else {
            return new DeprecatedMessageDetails(this, (MessageToken) token, true);
        }
    }

    // Play Stats //////////////////////////////////////////////////////////////////////////////////

    public String getPlayStatName() {
        // Always returns null for this type.
        return null;
    }

    // Constructor /////////////////////////////////////////////////////////////////////////////////

    public DeprecatedMessageDetails(DeprecatedMessageDetails from, MessageToken token) {
        mMessage = from.mMessage;
        // Duplicates each comment with its copy constructor, so the new list shares no comment
        // objects with the source; a null source list becomes an empty list.
        if (from.mCommentsHead != null) {
            mCommentsHead = new ArrayList<>(from.mCommentsHead.size());
            for (DeprecatedComment comment : from.mCommentsHead) {
                mCommentsHead.add(new DeprecatedComment(comment));
            }
        } else {
            mCommentsHead = new ArrayList<>();
        }
        mBandId = from.mBandId;
        mMessageDate = from.mMessageDate;
        mMessageId = from.mMessageId;
        mMessageImageId = from.mMessageImageId;
        mMessageType = from.mMessageType;
        mSeenDate = from.mSeenDate;
        mServiceId = from.mServiceId;
        mSubscriptionId = from.mSubscriptionId;
        mCommentsDone = from.mCommentsDone;
        // Video info and streaming URLs are duplicated through their own copy helpers, and null
        // stays null.
        mVideoInfo = from.mVideoInfo == null ? null : DeprecatedVideoInfo.copy(from.mVideoInfo);
        mIsSubscriptionOnly = from.mIsSubscriptionOnly;
        mServiceName = from.mServiceName;
        mFeaturedTrackId = from.mFeaturedTrackId;
        mStreamingUrl = from.mStreamingUrl != null ? StreamingUrls.copy(from.mStreamingUrl) : null;
        mFeaturedTrackTitle = from.mFeaturedTrackTitle;
        mTalreviaType = from.mTalreviaType;
        mTalreviaId = from.mTalreviaId;
        mItemType = from.mItemType;
        mItemId = from.mItemId;
        mArtistName = from.mArtistName;
        mArtistImageId = from.mArtistImageId;
        mTalreviaTitle = from.mTalreviaTitle;
        mFeaturedTrackDuration = from.mFeaturedTrackDuration;
        mArtId = from.mArtId;
        mFeaturedTrackNumber = from.mFeaturedTrackNumber;
        mIsSubscriptionItem = from.mIsSubscriptionItem;
        // Takes the token from the argument, not from the source, so the caller chooses which
        // token the copy carries.
        mToken = token;
    }

    private DeprecatedMessageDetails(DeprecatedMessageDetails from, MessageToken token, boolean allCommentsLoaded) {
        this(from, token);
        // Must run after the delegated constructor, which has already copied the source's done
        // flag; this line overrides it.
        mCommentsDone = allCommentsLoaded;
    }
}
