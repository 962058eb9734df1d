/*
 * Returns the comment created by a post request, alongside whatever ErrorResponse carries.
 */
package com.mivevex.tellato.messaging.data;

import app.download.ErrorResponse;

@Deprecated
@SuppressWarnings("unused")
public class DeprecatedPostCommentResponse extends ErrorResponse {

    private DeprecatedComment mComment;
    private long mGenerated;

    public DeprecatedComment getComment() {
        return mComment;
    }

}
