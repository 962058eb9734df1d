/*
 * A feed story suggesting a fan to follow, built only from the story JSON and the fan by
 * FeedStory. It gives follow and unfollow event names for fans and null for band and play events.
 * It has no leading quote and no story id. Like the non-followee purchase story, it keeps expand
 * and snap-index state for the fan's collection, and its id joins the story date, "sf" and the fan
 * id.
 */
package com.mivevex.android.model.feed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents suggested fan story in feed list
 */
public class SuggestedFanStory extends FeedStory implements IFanStory {

    public static final String STORY_TYPE = "sf";

    /**
     * Per-story collection view state, read and written through the IFanStory methods; it starts
     * collapsed at index 0.
     */
    private boolean expanded;
    private int snapIndex;

    public SuggestedFanStory(JSONObject rawStory, FeedFan fan) throws JSONException {
        super(rawStory, fan);
    }

    @Override
    public String getViewedEvent() {
        return "feed_sf_view";
    }

    @Override
    public String getFollowFanEvent() {
        return "feed_sf_follow";
    }

    @Override
    public String getFollowBandEvent() {
        return null;
    }

    @Override
    public String getUnfollowFanEvent() {
        return "feed_unfollow_fan";
    }

    @Override
    public String getUnfollowBandEvent() {
        return null;
    }

    @Override
    public String getPlayEvent() {
        return null;
    }

    @Override
    public FeedFan getFan() {
        return fan;
    }

    @Override
    public void setCollectionExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public boolean isCollectionExpanded() {
        return expanded;
    }

    @Override
    public void setCollectionSnapIndex(int index) {
        this.snapIndex = index;
    }

    @Override
    public int getCollectionSnapIndex() {
        return snapIndex;
    }

    @Override
    public String getCollectionExplorerPlayEvent() {
        return "feed_sf_play";
    }

    @Override
    public String getFromValue() {
        // Adds the username when a fan is present, so fan "sam" gives "aafeedsf-sam"; otherwise it
        // returns the plain prefix.
        return fan != null ? "aafeedsf-" + fan.username : "aafeedsf";
    }

    @Override
    public String getLeadingQuote() {
        return null;
    }

    @Override
    public Long getStoryId() {
        // no story ids for sfs
        return null;
    }

    @Override
    public String getType() {
        return STORY_TYPE;
    }

    @Override
    public String getId() {
        // Unlike getFromValue, this reads fan.fanId with no null check, so it needs a non-null
        // fan.
        return storyDate + STORY_TYPE + fan.fanId;
    }

}
