package com.mivevex.tellato.radio.data;

import aj.c_2;

import app.download.ErrorResponse;

import java.util.List;

/**
 * Episode list response. getEpisodes returns the stored list itself, which may be null.
 */
public class RadioEpisodeList extends ErrorResponse
{
    @c_2("results")
    private List<RadioEpisode> episodes;

    private RadioEpisodeList()
    {
    }

    public List<RadioEpisode> getEpisodes()
    {
        return episodes;
    }
}
