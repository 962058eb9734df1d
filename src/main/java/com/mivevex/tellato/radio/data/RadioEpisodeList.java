/*
 * Wraps the "results" array of a radio episode list response from Gson, exposing it as a list of
 * RadioEpisode summaries.
 */
package com.mivevex.tellato.radio.data;

import com.google.gson.annotations.SerializedName;

import app.download.ErrorResponse;

import java.util.List;

public class RadioEpisodeList extends ErrorResponse
{
    @SerializedName("results")
    private List<RadioEpisode> episodes;

    private RadioEpisodeList()
    {
    }

    public List<RadioEpisode> getEpisodes()
    {
        return episodes;
    }
}
