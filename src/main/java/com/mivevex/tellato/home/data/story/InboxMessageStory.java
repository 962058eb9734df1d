/*
 * Represents an inbox message from a band in the home feed: message text, type, image and art ids,
 * tokens, and a seen date stored in whole seconds. Fields come from a DTO, a FeedStory, or another
 * instance. postProcess then resolves the band's info from the shared band map by band id and
 * throws when it is missing. Updating the seen date does not change this story: setSeenDateMillis
 * returns a copy made through the copy constructor.
 */
package com.mivevex.tellato.home.data.story;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.home.data.DeprecatedFeedFanInfo;
import com.mivevex.tellato.home.exception.FeedDataMissingException;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;

import java.util.Map;

@StoryType(Story.TYPE_INBOX_MESSAGE)
public class InboxMessageStory extends BaseStory implements BandStory {

    /**
     * Message type code that isNewRelease compares against.
     */
    public static final String MESSAGE_TYPE_NEW_RELEASE = "nr";

    private long mBandId;
    private String mMessage;
    /**
     * Boxed, so an absent image id can stay null, unlike the primitive art ids, which fall back to
     * 0.
     */
    private Long mMessageImageId;
    private String mMessageType;
    @JsonAdapter(MessageToken.TokenTypeAdapter.class) private MessageToken mMessageToken;
    /**
     * Gson reads and writes this field under the key seen_date.
     */
    @SerializedName("seen_date") private long mSeenDateSeconds;
    private boolean mIsSubscriptionOnly;
    private String mServiceName;
    private long mArtId;
    private long mMessageArtId;
    @JsonAdapter(CommentToken.TokenTypeAdapter.class) private CommentToken mNewestCommentToken;

    private transient DeprecatedFeedBandInfo mBandInfo;

    public InboxMessageStory(StoryDTO dto) {
        super(dto);
        mBandId = dto.bandId;
        mMessage = dto.message;
        mMessageImageId = dto.messageImageId;
        mMessageType = dto.messageType;
        mSeenDateSeconds = dto.seenDateSeconds;
        mMessageToken = dto.messageToken;
        mIsSubscriptionOnly = dto.isSubscriptionOnly;
        mServiceName = dto.serviceName;
        mArtId = dto.artId;
        mMessageArtId = dto.messageArtId;
        mNewestCommentToken = dto.newestCommentToken;
    }

    @Override
    public String getFromValue() {
        return null;
    }

    public long getArtId() { return mArtId; }
    @Override
    public long getBandId() { return mBandId; }
    @Override
    public DeprecatedFeedBandInfo getBandInfo() { return mBandInfo; }
    public String getMessage() { return mMessage; }
    public long getMessageArtId() { return mMessageArtId; }
    public Long getMessageImageId() { return mMessageImageId; }
    public MessageToken getMessageToken() { return mMessageToken; }
    public String getMessageType() { return mMessageType; }
    public CommentToken getNewestCommentToken() { return mNewestCommentToken; }
    /**
     * Multiplies in long arithmetic; for example, 1700000000 seconds gives 1700000000000
     * milliseconds without int overflow.
     */
    public long getSeenDateMillis() { return mSeenDateSeconds * 1000; }
    public long getSeenDateSeconds() { return mSeenDateSeconds; }
    public String getServiceName() { return mServiceName; }
    /**
     * Calling equals on the constant yields false, rather than throwing, when the message type is
     * null.
     */
    public boolean isNewRelease() { return MESSAGE_TYPE_NEW_RELEASE.equals(mMessageType); }
    public boolean isSubscriptionOnly() { return mIsSubscriptionOnly; }

    @Override
    public void postProcess(Map<Long, DeprecatedFeedBandInfo> bandInfoMap, Map<Long, DeprecatedFeedFanInfo> fanInfoMap, CollectedByMap collectedByMap, Map<Long, UnownedTalreviaTrack> unownedTrackMap) {
        // Does not call super.postProcess; only the band info is resolved here.
        mBandInfo = bandInfoMap.get(mBandId);
        if(mBandInfo == null) {
            throw new FeedDataMissingException("No band info with id: " + mBandId + " found for story:" + getStoryToken());
        }
    }

    /**
     * Integer division drops sub-second precision: 1500 ms stores 1 second, and getSeenDateMillis
     * then reports 1000.
     */
    public InboxMessageStory setSeenDateMillis(long seenDateMillis) {
        final InboxMessageStory result = new InboxMessageStory(this);
        result.mSeenDateSeconds = seenDateMillis / 1000;
        return result;
    }

    /**
     * Copies each field reference, including the resolved band info, so the copy needs no second
     * postProcess. The token and info objects are shared with the source, not duplicated.
     */
    public InboxMessageStory(InboxMessageStory src) {
        super(src);

        mBandId = src.mBandId;
        mMessage = src.mMessage;
        mMessageImageId = src.mMessageImageId;
        mMessageType = src.mMessageType;
        mSeenDateSeconds = src.mSeenDateSeconds;
        mMessageToken = src.mMessageToken;
        mIsSubscriptionOnly = src.mIsSubscriptionOnly;
        mServiceName = src.mServiceName;
        mArtId = src.mArtId;
        mMessageArtId = src.mMessageArtId;
        mNewestCommentToken = src.mNewestCommentToken;

        mBandInfo = src.mBandInfo;
    }

    public InboxMessageStory(FeedStory story) {
        super(story);
        mBandId = story.getBandID();
        mMessage = story.getMessage();
        mMessageImageId = story.getMessageImageID();
        mMessageType = story.getMessageType();
        // Stored unchanged into the seconds field.
        mSeenDateSeconds = story.getSeenDate();
        mMessageToken = MessageToken.parse(story.getMessageToken());
        mIsSubscriptionOnly = story.isSubscriptionOnly();
        mServiceName = story.getServiceName();
        // Null art ids from the FeedStory become 0; the next line applies the same rule.
        mArtId = story.getArtID() != null ? story.getArtID().longValue() : 0;
        mMessageArtId = story.getMessageArtID() != null ? story.getMessageArtID().longValue() : 0;
        mNewestCommentToken = CommentToken.parse(story.getNewestCommentToken());
        mBandInfo = new DeprecatedFeedBandInfo(story.getBandInfo());
    }

}
