/*
 * Response carrying an image id and hash; the no-argument constructor leaves them 0 and null.
 */
package com.mivevex.shared.network.data;

import app.download.ErrorResponse;

public class MakeImageResponse extends ErrorResponse {
    private long mImageId;
    private String mImageHash;

    public MakeImageResponse() {
    }

    public MakeImageResponse(long imageId, String imageHash) {
        mImageId = imageId;
        mImageHash = imageHash;
    }

    public String getImageHash() {
        return mImageHash;
    }

    public long getImageId() {
        return mImageId;
    }
}
