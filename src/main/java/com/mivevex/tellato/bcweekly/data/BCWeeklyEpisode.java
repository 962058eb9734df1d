/*
 * Holds one episode entry that Gson parses from a list response, exposing its id, title, subtitle,
 * screen image id and date through getters.
 */
package com.mivevex.tellato.bcweekly.data;

import com.mivevex.shared.network.NetworkModel;
import com.mivevex.shared.util.BCGson;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class BCWeeklyEpisode extends NetworkModel {
    @SerializedName("id")
    private long showId;
    private String title;
    private String subtitle;
    @SerializedName("screen_image_id")
    private long imageId;
    /**
     * Converted by JsonDateTypeAdapter; null when the date is absent.
     */
    @SerializedName("date")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    private Long dateSeconds;

    /**
     * Only Gson reflection creates instances. Fields absent from the JSON keep their defaults: 0
     * for the long ids, null for the strings and the date.
     */
    private BCWeeklyEpisode() {
        // blank for gson
    }

    public long getShowId() {
        return this.showId;
    }

    public String getTitle() {
        return this.title;
    }

    public long getImageId() {
        return this.imageId;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public Long getDateSeconds() {
        return this.dateSeconds;
    }
}
