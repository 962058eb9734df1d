/*
 * Reports the sizes of a track's normal and HQ audio, read by Gson from "audio_size" and
 * "hq_audio_size", and picks the one a user download would use.
 */
package com.mivevex.tellato.collection.data;

import com.google.gson.annotations.SerializedName;

public class CollectionTrackAudioSizes {
    @SerializedName("audio_size")
    private Long audioSize;
    @SerializedName("hq_audio_size")
    private Long hqAudioSize;

    private CollectionTrackAudioSizes() {
    }

    public Long getAudioSize() {
        return audioSize;
    }

    public Long getHqAudioSize() {
        return hqAudioSize;
    }

    public long getUserDownloadSize() {
        // HQ wins unless it is null or 0; for example, HQ 0 and audio 500 give 500, and both null
        // give 0.
        return ((hqAudioSize != null) && (hqAudioSize != 0)) ? hqAudioSize : (audioSize != null) ? audioSize : 0;
    }
}
