/*
 * Holds one comment as Gson reads it from JSON: its text, its author's fields, its seen flags and
 * its token, plus a copy constructor that duplicates it. Two comments are equal when their ids
 * match. hashCode mixes the class with that same id, so it stays consistent with equals. The date
 * arrives in seconds and is turned into milliseconds on request.
 */
package com.mivevex.tellato.messaging.data;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import com.mivevex.shared.data.CommentToken;

import util.ObjectUtils;
import util.StringUtils;

@Deprecated
@SuppressWarnings("unused")
public class DeprecatedComment {

    // Fields //////////////////////////////////////////////////////////////////////////////////////

    @SerializedName(value = "comment_id", alternate = "fsc_id")
    private long mId;

    private String mComment;

    /**
     * Read from the "comment_date" key and stored in whole seconds; getCommentDateMillis scales
     * it.
     */
    @SerializedName("comment_date")
    private long mCommentDateSeconds;

    private long mFanId;
    private long mFanImageId;
    private String mFanName;
    private String mFanUsername;
    private boolean mLinkedArtist;
    private long mStoryId;
    private String mStoryType;
    /**
     * Read through the token type adapter named here instead of Gson's default reflective mapping.
     */
    @JsonAdapter(CommentToken.TokenTypeAdapter.class)
    private CommentToken mToken;
    private boolean mSeen;
    private boolean mAckWhenSeen;

    // Constructor /////////////////////////////////////////////////////////////////////////////////

    private DeprecatedComment() {}

    // Objects ///////////////////////////////////////////////////////////////////

    @Override
    public boolean equals(Object object) {
        boolean equals;

        // Any other type, and null, is unequal, since instanceof is false for null; fields other
        // than the id, such as the text, are not compared.
        if (object instanceof DeprecatedComment == false) {
            equals = false;
        } else {
            final DeprecatedComment that = (DeprecatedComment)object;
            equals = (that.getId() == this.getId());
        }

        return equals;
    }

    public long getCommentDateMillis() {
        // Converts seconds to milliseconds in long arithmetic, so 1500 becomes 1500000.
        return (mCommentDateSeconds * 1000);
    }

    public long getCommentDateSeconds() {
        return mCommentDateSeconds;
    }

    public String getCommentText() {
        return mComment;
    }

    public String getFanDisplayName() {
        String name;

        // Falls back to the username whenever StringUtils.isEmpty reports the name empty, so a fan
        // with no name and username "ab" is shown as "ab".
        if (StringUtils.isEmpty(getFanName())) {
            name = getFanUsername();
        } else {
            name = getFanName();
        }

        return name;
    }

    public long getFanId() {
        return mFanId;
    }

    public long getFanImageId() {
        return mFanImageId;
    }

    public String getFanName() {
        return mFanName;
    }

    public String getFanUsername() {
        return mFanUsername;
    }

    public long getId() {
        return mId;
    }

    public String getStoryType() {
        return mStoryType;
    }

    public CommentToken getToken() {
        return mToken;
    }

    public boolean hasAckWhenSeenFlag() {
        return mAckWhenSeen;
    }

    public boolean hasBeenSeen() {
        return mSeen;
    }

    @Override
    public int hashCode() {
        // Uses the same id that equals compares, so equal comments hash alike.
        return ObjectUtils.hashAll(getClass(), getId());
    }

    public boolean isLinkedArtist() {
        return mLinkedArtist;
    }

    /**
     * Copies each field by assignment, so the token reference is shared between the two objects
     * rather than duplicated.
     */
    public DeprecatedComment(DeprecatedComment comment) {
        mId = comment.mId;
        mComment = comment.mComment;
        mCommentDateSeconds = comment.mCommentDateSeconds;
        mFanId = comment.mFanId;
        mFanImageId = comment.mFanImageId;
        mFanName = comment.mFanName;
        mFanUsername = comment.mFanUsername;
        mLinkedArtist = comment.mLinkedArtist;
        mStoryId = comment.mStoryId;
        mStoryType = comment.mStoryType;
        mToken = comment.mToken;
        mSeen = comment.mSeen;
        mAckWhenSeen = comment.mAckWhenSeen;
    }
}
