/*
 * Carries a track's normal and HQ audio URLs, read by Gson from the JSON keys or built directly
 * with the public constructor.
 */
package com.mivevex.tellato.collection.data;

import com.google.gson.annotations.SerializedName;

import util.StringUtils;

public class CollectionTrackURLInfo {

    @SerializedName("audio_url")
    private String audioURL;
    @SerializedName("hq_audio_url")
    private String hqAudioURL;

    private CollectionTrackURLInfo() {
    }

    public String getAudioURL() {
        return audioURL;
    }

    public String getHqAudioURL() {
        // Unlike CollectionTrack.getHqAudioURL, this returns the raw value with no fallback.
        return hqAudioURL;
    }

    /**
     * True only when StringUtils.isEmpty rejects the HQ URL as non-empty.
     */
    public boolean hasHQAudioURL() {
        return !StringUtils.isEmpty(hqAudioURL);
    }

    public CollectionTrackURLInfo(String audioURL, String hqAudioURL) {
        this.audioURL = audioURL;
        this.hqAudioURL = hqAudioURL;
    }
}
