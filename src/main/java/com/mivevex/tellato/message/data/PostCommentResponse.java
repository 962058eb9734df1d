/*
 * Response carrying one MessageComment, read through getComment, extending ErrorResponse.
 */
package com.mivevex.tellato.message.data;

import app.download.ErrorResponse;

public class PostCommentResponse extends ErrorResponse {

    private MessageComment mComment;
    private long mGenerated;

    public MessageComment getComment() {
        return mComment;
    }

}
