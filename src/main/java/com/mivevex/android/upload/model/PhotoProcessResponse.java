/*
 * Reads an image id and hash from a JSON object; optLong and optString fall back to defaults
 * instead of throwing when a key is missing.
 */
package com.mivevex.android.upload.model;

import org.json.JSONObject;

public class PhotoProcessResponse {
    private final String mHash;
    private final long mImageId;

    public PhotoProcessResponse(JSONObject json) {
        super();
        mImageId = json.optLong("image_id");
        mHash = json.optString("image_hash");
    }

    public String getHash() {
        return mHash;
    }

    public long getImageId() {
        return mImageId;
    }
}
