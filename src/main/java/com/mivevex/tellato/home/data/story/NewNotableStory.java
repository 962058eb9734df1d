/*
 * Feed story for a notable featured item. It adds an id, a publish date in seconds, title,
 * description and genre to the base talrevia story. Values come from a DTO or a FeedStory. The
 * artist shown is the inherited band name, and plays are recorded under a fixed stat name.
 */
package com.mivevex.tellato.home.data.story;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.shared.util.BCGson;

import app.stats.ReferrerSources;

@StoryType(Story.TYPE_NEW_NOTABLE)
public class NewNotableStory extends BaseTalreviaStory implements FeaturedStory {

    private long mNtid;
    /**
     * Gson maps this field to published_date through the shared date adapter.
     */
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class) @SerializedName("published_date") private long mPublishedDateSeconds;
    private String mTitle;
    /**
     * Gson writes the key desc, and when reading it also accepts description.
     */
    @SerializedName(alternate="description", value = "desc") private String mDescription;
    private int mGenreId;

    public NewNotableStory(StoryDTO dto) {
        super(dto);

        mNtid = dto.ntid;
        mPublishedDateSeconds = dto.publishedDateSeconds;
        mTitle = dto.title;
        mDescription = dto.description;
        mGenreId = dto.genreId;
    }

    /**
     * Returns the band name from the superclass, so artist and band name are the same value for
     * this story.
     */
    public String getArtist() {
        return super.getBandName();
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getFromValue() {
        return ReferrerSources.getFeedNewNotableSource();
    }

    @Override
    public int getGenreId() { return mGenreId; }

    public long getNtid() {
        return mNtid;
    }

    @Override
    public String getPlayStatName() {
        return "feed_nn_play";
    }

    /**
     * For example, 1600000000 seconds becomes 1600000000000 milliseconds; the multiplication
     * happens in long arithmetic.
     */
    public long getPublishedDateMillis() {
        return mPublishedDateSeconds * 1000;
    }

    public long getPublishedDateSeconds() { return mPublishedDateSeconds; }
    public String getTitle() {
        return mTitle;
    }

    public NewNotableStory(FeedStory story) {
        super(story);
        mNtid = story.getNotableTalreviaID();
        mPublishedDateSeconds = story.getPublishedDate();
        mTitle = story.getTitle();
        mDescription = story.getDescription();
        mGenreId = story.getGenreID();
    }

}
