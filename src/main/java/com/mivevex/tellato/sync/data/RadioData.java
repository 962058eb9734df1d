/*
 * Holds the radio show details read from the JSON key bc_weekly; getShow returns null when that
 * key is absent.
 */
package com.mivevex.tellato.sync.data;

import com.mivevex.tellato.radio.data.RadioEpisodeDetails;

import com.google.gson.annotations.SerializedName;

public class RadioData {
    private RadioData(){}
    @SerializedName("bc_weekly") private RadioEpisodeDetails show;

    public RadioEpisodeDetails getShow() { return show; }
}
