/*
 * Holds the full detail of one message, including a leading list of comments and whether all
 * comments have been loaded. allCommentsLoaded and setComments never alter the instance they are
 * called on; they return a new copy built by the copy constructor. That constructor duplicates the
 * comment list, the video info and the streaming URLs, and takes its token from the argument.
 * markSeen is the one method that changes an instance in place. The other methods read fields or
 * derive flags such as hasImage and isNewRelease.
 */
package com.mivevex.tellato.message.data;

import com.mivevex.tellato.talrevia.data.StreamingUrls;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class MessageDetails {

    private long bandID;
    private long messageID;
    private String messageType;
    private String messageClass;
    private String message;
    private long messageDate;
    /**
     * Primitive, so unlike MessageBasics there is no null state for a message that has not been
     * seen.
     */
    private long seenDate;
    private boolean ackWhenSeen;
    private Long messageImageID;
    private Double messageImageAspect;
    private VideoInfo videoInfo;
    private boolean isSubscriptionItem;
    private boolean isSubscriptionOnly;
    private long subscriptionID;
    private long serviceID;
    private String serviceName;
    /**
     * Each copy gets its own list of copied comments; a null source becomes an empty list.
     */
    private List<MessageComment> commentsHead;
    private boolean commentsDone;
    private long featuredTrackID;
    private String featuredTrackTitle;
    private float featuredTrackDuration;
    private int featuredTrackNumber;
    private StreamingUrls streamingUrl;
    private String talreviaType;
    private long talreviaID;
    private String talreviaTitle;
    private String itemType;
    private long itemID;
    private String artistName;
    private Long artistImageID;
    private long artID;
    private String messageToken;

    public static final String MESSAGE_CLASS_BULK = "b";
    public static final String MESSAGE_CLASS_DIRECT = "d";

    /**
     * Private, so outside code gets instances only through deserialization or the copy
     * constructors.
     */
    private MessageDetails() {
    }

    /**
     * Returns a copy with commentsDone forced to true and leaves this instance unchanged. A null
     * token is rejected with UnsupportedOperationException before any copying.
     */
    public MessageDetails allCommentsLoaded() {
        if (messageToken == null) {
            throw new UnsupportedOperationException("Token must be set for the message details.");
        }

        return new MessageDetails(this, messageToken, true);
    }

    public boolean getAckWhenSeen() {
        return ackWhenSeen;
    }

    public long getArtID() {
        return artID;
    }

    /**
     * Maps an id of 0 to null, so 0 and null both read as no artist image; 23 is returned as 23.
     */
    public Long getArtistImageID() {
        return (artistImageID != null && artistImageID == 0) ? null : artistImageID;
    }

    public String getArtistName() {
        return artistName;
    }

    public long getBandID() {
        return bandID;
    }

    public boolean getCommentsDone() {
        return commentsDone;
    }

    public List<MessageComment> getCommentsHead() {
        return commentsHead;
    }

    public float getFeaturedTrackDuration() {
        return featuredTrackDuration;
    }

    public long getFeaturedTrackID() {
        return featuredTrackID;
    }

    public int getFeaturedTrackNumber() {
        return featuredTrackNumber;
    }

    public String getFeaturedTrackTitle() {
        return featuredTrackTitle;
    }

    public long getItemID() {
        return itemID;
    }

    public String getItemType() {
        return itemType;
    }

    /**
     * Scans commentsHead in list order and returns the first comment from a linked artist, or null
     * if there is none. commentsHead must be non-null, which every copy guarantees.
     */
    public MessageComment getLatestArtistComment() {
        for (MessageComment comment : commentsHead) {
            if (comment.isLinkedArtist()) {
                return comment;
            }
        }
        return null;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageClass() {
        return messageClass;
    }

    public long getMessageDate() {
        return messageDate;
    }

    public long getMessageID() {
        return messageID;
    }

    public Double getMessageImageAspect() {
        return messageImageAspect;
    }

    public Long getMessageImageID() {
        return messageImageID;
    }

    public String getMessageToken() {
        return messageToken;
    }

    public String getMessageType() {
        return messageType;
    }

    public long getSeenDate() {
        return seenDate;
    }

    public long getServiceID() {
        return serviceID;
    }

    public StreamingUrls getStreamingUrl() {
        return streamingUrl;
    }

    public long getSubscriptionID() {
        return subscriptionID;
    }

    public String getToken() {
        return messageToken;
    }

    public long getTalreviaID() {
        return talreviaID;
    }

    public String getTalreviaTitle() {
        return talreviaTitle;
    }

    public String getTalreviaType() {
        return talreviaType;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /**
     * Video stories never count as having an image; otherwise the id must be positive, so null, 0
     * or -1 all give false.
     */
    public boolean hasImage() {
        return !isVideoStory() && (messageImageID != null && messageImageID > 0);
    }

    /**
     * Same flag as getCommentsDone.
     */
    public boolean haveAllCommentsBeenLoaded() {
        return commentsDone;
    }

    public boolean isNewRelease() {
        // Decided by a positive talrevia id, whereas MessageBasics checks the message type.
        return talreviaID > 0;
    }

    public boolean isSubscriberExclusive() {
        return isSubscriptionOnly;
    }

    public boolean isSubscriptionDefaultName() {
        return StringUtils.isEmpty(serviceName);
    }

    public boolean isSubscriptionItem() {
        return isSubscriptionItem;
    }

    public boolean isVideoStory() {
        return videoInfo != null;
    }

    /**
     * Stores seconds, like messageDate. Clears ackWhenSeen, as MessageBasics.markSeen does.
     */
    public void markSeen() {
        seenDate = System.currentTimeMillis() / 1000;
        ackWhenSeen = false;
    }

    /**
     * Builds a copy with the current token, then stores the given list itself rather than a copy,
     * so later changes to that list show in the result. This instance keeps its old comments.
     */
    public MessageDetails setComments(boolean commentsDone, List<MessageComment> commentsHead) {
        MessageDetails temp = new MessageDetails(this, getToken());
        temp.commentsHead = commentsHead;
        temp.commentsDone = commentsDone;

        return temp;
    }

    /**
     * Deep copy: each comment, the video info and the streaming URLs are duplicated, so markSeen
     * on a copied comment does not reach src. The token comes from the argument, not from src.
     */
    public MessageDetails(MessageDetails src, String token) {
        bandID = src.bandID;
        messageID = src.messageID;
        messageType = src.messageType;
        messageClass = src.messageClass;
        message = src.message;
        messageDate = src.messageDate;
        seenDate = src.seenDate;
        ackWhenSeen = src.ackWhenSeen;
        messageImageID = src.messageImageID;
        messageImageAspect = src.messageImageAspect;
        videoInfo = (src.videoInfo == null) ? null : VideoInfo.copy(src.videoInfo);
        isSubscriptionItem = src.isSubscriptionItem;
        isSubscriptionOnly = src.isSubscriptionOnly;
        subscriptionID = src.subscriptionID;
        serviceID = src.serviceID;
        serviceName = src.serviceName;
        if (src.commentsHead != null) {
            commentsHead = new ArrayList<MessageComment>(src.commentsHead.size());
            for (MessageComment comment : src.commentsHead) {
                commentsHead.add(new MessageComment(comment));
            }
        } else {
            // A null source list becomes an empty mutable list, so getLatestArtistComment can
            // iterate any copy.
            commentsHead = new ArrayList<MessageComment>();
        }
        commentsDone = src.commentsDone;
        featuredTrackID = src.featuredTrackID;
        featuredTrackTitle = src.featuredTrackTitle;
        featuredTrackDuration = src.featuredTrackDuration;
        featuredTrackNumber = src.featuredTrackNumber;
        streamingUrl = (src.streamingUrl == null) ? null : StreamingUrls.copy(src.streamingUrl);
        talreviaType = src.talreviaType;
        talreviaID = src.talreviaID;
        talreviaTitle = src.talreviaTitle;
        itemType = src.itemType;
        itemID = src.itemID;
        artistName = src.artistName;
        artistImageID = src.artistImageID;
        artID = src.artID;
        messageToken = token;
    }

    /**
     * Used by allCommentsLoaded; it sets commentsDone after the full copy, so the argument
     * replaces the value taken from src.
     */
    private MessageDetails(MessageDetails src, String token, boolean commentsLoaded) {
        this(src, token);
        commentsDone = commentsLoaded;
    }

}
