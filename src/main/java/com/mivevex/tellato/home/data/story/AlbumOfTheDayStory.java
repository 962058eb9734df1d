/*
 * Album-of-the-day talrevia story that adds a genre id, description, url and full text, copied
 * from either a FeedStory or a StoryDTO, and reports its own referrer source and play stat name.
 */
package com.mivevex.tellato.home.data.story;

import com.mivevex.tellato.feed.data.FeedStory;

import app.stats.ReferrerSources;

import util.StringUtils;

/**
 * Album-of-the-day story, keyed "ad"; adds genre, description, url and full text to the talrevia
 * fields.
 */
@StoryType("ad")
public class AlbumOfTheDayStory extends BaseTalreviaStory implements FeaturedStory {

    /*
     * Fields
     */

    private int mGenreId;
    private String mDescription;
    private String mUrl;
    private String mFullText;

    /*
     * Instantiation
     */

    public AlbumOfTheDayStory(FeedStory source) {
        super(source);
        mGenreId = source.getGenreID();
        mDescription = source.getDescription();
        mUrl = source.getUrl();
        mFullText = source.getFullText();
    }

    /*
     * Special
     */

    public AlbumOfTheDayStory(StoryDTO dto) {
        super(dto);
        mGenreId = dto.genreId;
        mDescription = dto.description;
        mUrl = dto.url;
        mFullText = dto.fullText;
    }

    public String getDescription() {
        // A null or empty description comes back as an empty string, so callers never receive
        // null; getFullText does the same.
        return StringUtils.isEmpty(mDescription) ? "" : mDescription;
    }

    public String getFullText() {
        return StringUtils.isEmpty(mFullText) ? "" : mFullText;
    }

    @Override
    public int getGenreId() {
        return mGenreId;
    }

    public String getUrl() {
        // Unlike the text getters, the url is returned as stored and may be null.
        return mUrl;
    }

    @Override
    public String getFromValue() {
        return ReferrerSources.getFeedAlbumOfTheDaySource();
    }

    @Override
    public String getPlayStatName() {
        return "feed_ad_play";
    }
}
