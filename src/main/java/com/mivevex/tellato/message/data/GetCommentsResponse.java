/*
 * Response holding a list of message comments, a done flag and a generated value. Nothing in this
 * class sets these fields, so they must arrive already filled in, for example by deserialization.
 */
package com.mivevex.tellato.message.data;

import app.download.ErrorResponse;

import java.util.List;

public class GetCommentsResponse extends ErrorResponse {

    private List<MessageComment> mComments;
    private boolean mCommentsDone;
    private long mGenerated;

    public List<MessageComment> getComments() {
        return mComments;
    }

    public boolean getCommentsDone() {
        return mCommentsDone;
    }

    public long getGenerated() {
        return mGenerated;
    }
}
