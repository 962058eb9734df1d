package com.mivevex.tellato.messaging.data;

import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.util.TextUtils;

import util.ObjectUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.JsonAdapter;

/**
 * A single comment that appears on a MessageDetails view.
 */
public class Comment {
	/**
	 * Read from "comment_id", or from "fsc_id" when that key is used instead.
	 */
	@SerializedName(value = "comment_id", alternate = "fsc_id")
	private long mId;

	private String mComment;

	/**
	 * Seconds since the epoch; getCommentDateMillis scales it.
	 */
	@SerializedName(value = "comment_date")
	private long mCommentDateSeconds;

	private long mFanId;

	private long mFanImageId;

	private String mFanUsername;

	private String mFanName;

	private boolean mLinkedArtist;

	private long mStoryId;

	private String mStoryType;

	@JsonAdapter(value = CommentToken.TokenTypeAdapter.class)
	private CommentToken mToken;

	private boolean mSeen;

	private boolean mAckWhenSeen;

	/**
	 * Instances come only from parsing or the copy constructor.
	 */
	private Comment() {
	}

	// Copy constructor.
	public Comment(Comment comment) {
		// Every field is copied. mToken is the same CommentToken reference, not a new object.
		this.mId = comment.mId;
		this.mComment= comment.mComment;
		this.mCommentDateSeconds = comment.mCommentDateSeconds;
		this.mFanId = comment.mFanId;
		this.mFanImageId = comment.mFanImageId;
		this.mFanName = comment.mFanName;
		this.mFanUsername = comment.mFanUsername;
		this.mLinkedArtist = comment.mLinkedArtist;
		this.mStoryId = comment.mStoryId;
		this.mStoryType = comment.mStoryType;
		this.mToken = comment.mToken;
		this.mSeen = comment.mSeen;
		this.mAckWhenSeen = comment.mAckWhenSeen;
	}

	public long getId() {
		return mId;
	}

	public CommentToken getToken() {
		return mToken;
	}

	public String getCommentText() {
		return mComment;
	}

	public long getCommentDateMillis() {
		// Long arithmetic, so there is no int overflow: 1,600,000,000 s gives 1,600,000,000,000
		// ms.
		return mCommentDateSeconds * 1000;
	}

	public long getFanId() {
		return mFanId;
	}

	public long getFanImageId() {
		return mFanImageId;
	}

	public String getFanUsername() {
		return mFanUsername;
	}

	/**
	 * The name of the fan who wrote the comment, which may be missing.
	 * @return The name of the fan who wrote this comment.
	 */
	public String getFanName() {
		return mFanName;
	}

	/**
	 * The name to display for this commenting fan.  This is the human readable name or the username if
	 * the name is not set.
	 *
	 * @return The name to display for this commenting fan.
	 */
	public String getFanDisplayName() {
		// Falls back to the username when the name is empty.
		return TextUtils.isEmpty(getFanName()) ? getFanUsername() : getFanName();
	}

	/**
	 * Whether the app should acknowledge this comment once it has been seen.
	 *
	 * @return true if the comment should be acknowledged when seen, false otherwise.
	 */
	public boolean hasAckWhenSeenFlag() {
		return mAckWhenSeen;
	}

	public boolean isLinkedArtist() {
		return mLinkedArtist;
	}

	public boolean hasBeenSeen() {
		return mSeen;
	}

	@Override
	public int hashCode() {
		// The hash rests on the id alone, matching equals, so comments sharing an id count as one
		// entry in sets.
		return ObjectUtils.hashAll(getClass(), getId());
	}

	@Override
	public boolean equals(Object obj) {
		// Equal whenever the ids match, even if the text or other fields differ.
		return obj instanceof Comment && ((Comment) obj).getId() == this.getId();
	}
}
