package com.mivevex.tellato.messaging.data;

import com.mivevex.shared.network.GsonResponse;

import java.util.List;

/**
 * A representation of the additional comments pulled when the list of all comments for a single message is requested.
 */
public class MessageCommentsResponse extends GsonResponse {
	/*
		The comments for the feed message corresponding to the request.
	 */
	private List<Comment> mComments;

	/**
	 * A reply without this key leaves it false, which reports more comments available.
	 */
	private boolean mCommentsDone;

	MessageCommentsResponse() {
		super();
	}

	public List<Comment> getComments() {
		// Null when the reply has no comments list.
		return mComments;
	}

	/**
	 * Indicates if more comments are available.
	 */
	public boolean moreCommentsAvailable() {
		return !mCommentsDone;
	}
}
