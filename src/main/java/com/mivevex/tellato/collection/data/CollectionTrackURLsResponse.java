/*
 * Reply that maps IDs to audio sizes and to audio URLs for several tracks at once. It also carries
 * the common error fields from ErrorResponse.
 */
package com.mivevex.tellato.collection.data;

import com.google.gson.annotations.SerializedName;

import app.download.ErrorResponse;

import java.util.Map;

public class CollectionTrackURLsResponse extends ErrorResponse {
    @SerializedName("track_audio_sizes")
    private Map<Long, CollectionTrackAudioSizes> trackAudioSizes;
    @SerializedName("track_url_infos")
    private Map<Long, CollectionTrackURLInfo> trackURLInfos;

    private CollectionTrackURLsResponse() {
    }

    /**
     * Returns the map as Gson filled it; null when the key was absent, since the constructor sets
     * nothing.
     */
    public Map<Long, CollectionTrackAudioSizes> getTrackAudioSizes() {
        return trackAudioSizes;
    }

    public Map<Long, CollectionTrackURLInfo> getTrackURLInfos() {
        return trackURLInfos;
    }
}
