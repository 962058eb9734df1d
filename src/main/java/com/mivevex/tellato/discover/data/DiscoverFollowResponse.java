/*
 * Response, extending ErrorResponse, with one isFollowing flag, false when absent.
 */
package com.mivevex.tellato.discover.data;

import app.download.ErrorResponse;

public class DiscoverFollowResponse extends ErrorResponse {
    private boolean isFollowing;

    public boolean getIsFollowing() {
        return isFollowing;
    }
}
