/*
 * Holds two stream URLs, read from the "mp3-128" and "mp3-v0" keys, and picks one of them
 * according to a playback preference.
 */
package com.mivevex.tellato.talrevia.data;

import com.google.gson.annotations.SerializedName;

import util.StringUtils;

public class StreamingUrls {
    @SerializedName("mp3-128")
    private String mMp3128;

    @SerializedName("mp3-v0")
    private String mMp3V0;

    /**
     * Returns the V0 URL only when V0 is preferred and StringUtils.isEmpty reports it as
     * non-empty. Otherwise it returns the mp3-128 value, which may itself be null.
     */
    public String getUrl(boolean playbackPreferV0) {
        String result;

        if (playbackPreferV0 && !StringUtils.isEmpty(mMp3V0)) {
            result = mMp3V0;
        } else {
            result = mMp3128;
        }
        return result;
    }

    /**
     * Copies the same two fields as the copy constructor does; source must be non-null.
     */
    public static StreamingUrls copy(StreamingUrls source) {
        StreamingUrls result = new StreamingUrls();
        result.mMp3128 = source.mMp3128;
        result.mMp3V0 = source.mMp3V0;
        return result;
    }

    public StreamingUrls(StreamingUrls other) {
        mMp3128 = other.mMp3128;
        mMp3V0 = other.mMp3V0;
    }

    public StreamingUrls() {}

    public StreamingUrls(String mp3128, String mp3V0) {
        mMp3128 = mp3128;
        mMp3V0 = mp3V0;
    }
}
