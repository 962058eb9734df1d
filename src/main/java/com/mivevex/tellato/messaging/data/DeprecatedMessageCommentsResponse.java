/*
 * Carries one page of comments, the time the page was generated, and a flag that says whether the
 * list is complete.
 */
package com.mivevex.tellato.messaging.data;

import app.download.ErrorResponse;

import java.util.List;

@Deprecated
@SuppressWarnings("unused")
public class DeprecatedMessageCommentsResponse extends ErrorResponse {

    private List<DeprecatedComment> mComments;
    private boolean mCommentsDone;
    private long mGenerated;

    public List<DeprecatedComment> getComments() {
        return mComments;
    }

    public long getGenerated() {
        return mGenerated;
    }

    public boolean moreCommentsAvailable() {
        // Returns the inverse of mCommentsDone; when the flag is absent from the JSON it stays
        // false, so more comments are reported as available.
        boolean moreAvailable = true;

        if (mCommentsDone) {
            moreAvailable = false;
        }

        return moreAvailable;
    }

}
