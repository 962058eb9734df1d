/*
 * Represents one comment on a message story, filled through Gson field mapping or copied with the
 * public copy constructor. Identity is the numeric id alone, for both equals and hashCode. After
 * creation, only setFanName, setRelativeDate and markSeen change an instance; markSeen sets seen
 * and clears the acknowledge flag.
 */
package com.mivevex.tellato.message.data;

import com.google.gson.annotations.SerializedName;

import util.ObjectUtils;
import util.StringUtils;

public class MessageComment {

    /**
     * Gson reads this id from the key comment_id, or from fsc_id when the data uses that key
     * instead.
     */
    @SerializedName(alternate = "fsc_id", value = "comment_id")
    private long id;
    private String token;
    private long storyID;
    private String storyType;
    private String comment;
    private long commentDate;
    private long fanID;
    private Long fanImageID;
    private String fanName;
    private String fanUsername;
    private boolean linkedArtist;
    private boolean seen;
    private boolean ackWhenSeen;
    private String relativeDate;

    /**
     * Private, so outside code gets instances only through deserialization or the copy
     * constructor.
     */
    private MessageComment() {
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof MessageComment) && ((MessageComment) obj).getID() == getID();
    }

    public boolean getAckWhenSeen() {
        return ackWhenSeen;
    }

    public String getComment() {
        return comment;
    }

    public long getCommentDate() {
        return commentDate;
    }

    public String getFanDisplayName() {
        // Falls back to the username when the name is empty as judged by StringUtils.isEmpty.
        return (StringUtils.isEmpty(getFanName())) ? getFanUsername() : getFanName();
    }

    public long getFanID() {
        return fanID;
    }

    public Long getFanImageID() {
        // Treats 0 as no image: an id of 0 yields null, 15 yields 15, and null stays null.
        return (fanImageID != null && fanImageID == 0) ? null : fanImageID;
    }

    public String getFanName() {
        return fanName;
    }

    public String getFanUsername() {
        return fanUsername;
    }

    public long getID() {
        return id;
    }

    public String getRelativeDate() {
        return relativeDate;
    }

    public long getStoryID() {
        return storyID;
    }

    public String getStoryType() {
        return storyType;
    }

    public String getToken() {
        return token;
    }

    public boolean hasBeenSeen() {
        return seen;
    }

    @Override
    public int hashCode() {
        // Hashes the class plus the id, matching equals, which also ignores every other field.
        return ObjectUtils.hashAll(getClass(), getID());
    }

    public boolean isLinkedArtist() {
        return linkedArtist;
    }

    public void markSeen() {
        seen = true;
        ackWhenSeen = false;
    }

    public void setFanName(String fanName) {
        this.fanName = fanName;
    }

    public void setRelativeDate(String relativeDate) {
        this.relativeDate = relativeDate;
    }

    /**
     * Copies every field by assignment. The strings are immutable and fanImageID is a boxed Long,
     * so the copy can be edited without touching src.
     */
    public MessageComment(MessageComment src) {
        id = src.id;
        token = src.token;
        storyID = src.storyID;
        storyType = src.storyType;
        comment = src.comment;
        commentDate = src.commentDate;
        fanID = src.fanID;
        fanImageID = src.fanImageID;
        fanName = src.fanName;
        fanUsername = src.fanUsername;
        linkedArtist = src.linkedArtist;
        seen = src.seen;
        ackWhenSeen = src.ackWhenSeen;
        relativeDate = src.relativeDate;
    }

}
