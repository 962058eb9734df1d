/*
 * Gathers the text and optional image a user sends to a band through one service, and turns them
 * into the parameter map an API call needs. The text and image fields can be set after
 * construction, and the validity check tells whether there is anything to send.
 */
package com.mivevex.android.model.band;

import java.util.HashMap;
import java.util.Map;

public class BandMessage
{
    /**
     * Leaves the message and image fields null, so isValidMessage is false until one of them is
     * set.
     */
    public BandMessage(long bandId, long serviceId)
    {
        mBandId = bandId;
        mServiceId = serviceId;
    }

    public BandMessage(long bandId, long serviceId, String message, Long imageId, String imageHash)
    {
        mBandId = bandId;
        mServiceId = serviceId;
        mMessage = message;
        mImageId = imageId;
        mImageHash = imageHash;
    }

    public Map<String, Object> toAPIReady()
    {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("band_id", mBandId);
        params.put("service_id", mServiceId);
        // An empty message is sent as an explicit null value instead of "".
        params.put("message", mMessage != null && !mMessage.isEmpty()? mMessage : null);

        // The image hash is sent only together with an image id, and it may be null even then.
        if (mImageId != null)
        {
            params.put("image_id", mImageId);
            params.put("image_hash", mImageHash);
        }

        return params;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public void setMessage(String message)
    {
        mMessage = message;
    }

    public Long getImageId()
    {
        return mImageId;
    }

    public void setImageId(Long imageId)
    {
        mImageId = imageId;
    }

    public String getImageHash()
    {
        return mImageHash;
    }

    public void setImageHash(String imageHash)
    {
        mImageHash = imageHash;
    }

    /**
     * Valid with any non-empty text, or with an image that has both an id and a hash. An image id
     * alone is not enough.
     */
    public boolean isValidMessage()
    {
        return (mMessage != null && !mMessage.isEmpty()) || (mImageId != null && mImageHash != null);
    }

    private String mMessage;
    private Long mImageId;
    private String mImageHash;
    private long mBandId;
    private long mServiceId;
}
