/*
 * A feed story for a purchase made by a fan the user does not follow. TalreviaFeedStory does all
 * the parsing, from the JSON and the fan. This class adds fan-side follow and unfollow event
 * names, a collection play event, and per-story view state for an expandable collection. It builds
 * an id from the talrevia id, the type, the fan id and the date. Stories of this type carry no
 * story id.
 */
package com.mivevex.android.model.feed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents purchase on user not currently following story in feed list
 */
public class NonFolloweePurchaseFeedStory extends TalreviaFeedStory implements IFanStory {

    public static final String STORY_TYPE = "np";

    /**
     * Mutable view state kept per story and set and read only through the IFanStory collection
     * methods; it starts as false and 0.
     */
    private boolean expanded;
    private int snapIndex;

    public NonFolloweePurchaseFeedStory(JSONObject rawStory, FeedFan fan, FeedBand band) throws JSONException {
        super(rawStory, fan);
    }

    @Override
    public String getViewedEvent() {
        return "feed_np_view";
    }

    @Override
    public String getFollowFanEvent() {
        return "feed_np_follow";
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
        return "feed_np_play";
    }

    @Override
    public String getFromValue() {
        // With a fan, the attribution carries the username, so fan "sam" gives "aafeednp-sam";
        // without a fan it falls back to the bare prefix.
        return fan != null ? "aafeednp-" + fan.username : "aafeednp";
    }

    @Override
    public Long getStoryId() {
        // no story ids for nps.
        return null;
    }

    @Override
    public String getType() {
        return STORY_TYPE;
    }

    @Override
    public String getId() {
        // Needs a non-null fan. The parts are joined as text: talrevia id, "np", fan id, then story
        // date.
        return talreviaId + STORY_TYPE + fan.fanId + storyDate;
    }

}
