/*
 * Wraps the episode list that Gson reads from the response's "results" key; getEpisodes returns
 * that list as it is, or null when the key is absent.
 */
package com.mivevex.tellato.bcweekly.data;

import com.mivevex.shared.network.NetworkModel;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class BCWeeklyEpisodeList extends NetworkModel {
    private BCWeeklyEpisodeList() { // blank for gson
    }

    @SerializedName("results")
    private List<BCWeeklyEpisode> episodes;

    public List<BCWeeklyEpisode> getEpisodes() {
        return this.episodes;
    }
}
