/*
 * Base for stories that keeps the type, token, optional id and date in seconds, built from a
 * FeedStory, a StoryDTO or another BaseStory. Equality and hashing rest on the story token alone.
 * The seen flag is the only mutable state. It starts false on every constructor path, since none
 * of them copies it, and markAsSeen sets it to true.
 */
package com.mivevex.tellato.home.data.story;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.shared.data.Token;

import util.ObjectUtils;

public abstract class BaseStory implements Story {

    /*
     * Fields
     */

    private final String mStoryType;
    /**
     * Gson reads and writes the token through FeedToken.TokenTypeAdapter, and the date under the
     * name story_date.
     */
    @JsonAdapter(FeedToken.TokenTypeAdapter.class)
    private final FeedToken mStoryToken;
    private final Long mStoryId;
    @SerializedName("story_date")
    private final long mStoryDateSeconds;
    private boolean hasBeenSeen;

    /*
     * Instantiation
     */

    public BaseStory(FeedStory source) {
        super();
        mStoryType = source.getStoryType();
        // The raw token string from the feed is parsed into a FeedToken here.
        mStoryToken = FeedToken.parse(source.getStoryToken());
        mStoryId = source.getStoryID();
        mStoryDateSeconds = source.getDate();
    }

    public BaseStory(BaseStory source) {
        super();
        mStoryType = source.mStoryType;
        mStoryToken = source.mStoryToken;
        mStoryId = source.mStoryId;
        mStoryDateSeconds = source.mStoryDateSeconds;
    }

    public BaseStory(StoryDTO dto) {
        mStoryType = dto.storyType;
        mStoryToken = dto.storyToken;
        // An id of 0 in the DTO means no id and is stored as null.
        mStoryId = dto.storyId == 0 ? null : dto.storyId;
        mStoryDateSeconds = dto.storyDateSeconds;
    }

    /*
     * Story
     */

    @Override
    public boolean equals(Object o) {
        if (o instanceof Story) {
            Story other = (Story) o;
            // Compares tokens only, so two stories with the same token are equal whatever their
            // other fields hold.
            return other.getStoryToken().equals(getStoryToken());
        }
        return false;
    }

    @Override
    public boolean hasAckWhenSeenFlag() {
        return false;
    }

    @Override
    public long getStoryDateMillis() {
        // Seconds become milliseconds in long arithmetic; for example, 90 gives 90000.
        return mStoryDateSeconds * 1000;
    }

    @Override
    public Token getStoryToken() {
        return mStoryToken;
    }

    @Override
    public String getStoryType() {
        return mStoryType;
    }

    @Override
    public boolean hasBeenSeen() {
        return hasBeenSeen;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashAll(null, getStoryToken());
    }

    @Override
    public void markAsSeen() {
        hasBeenSeen = true;
    }
}
