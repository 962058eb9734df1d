/*
 * Response holding one Comment, returned as is by getComment.
 */
package com.mivevex.tellato.messaging.data;

import com.mivevex.shared.network.GsonResponse;

public class PostCommentResponse extends GsonResponse {
	private Comment mComment;

	PostCommentResponse() {
		super();
	}

	public Comment getComment() {
		return mComment;
	}

}
