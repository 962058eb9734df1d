/*
 * Represents someone newly following the user and attaches only a fan. Unlike the purchase story,
 * it keeps real collection state: expansion and snap index are stored in fields that the IFanStory
 * setters write and the getters read back. It has no band events, no play event, no leading quote
 * and no story id.
 */
package com.mivevex.android.model.feed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feed story for when someone new follows you.
 *
 */
public class NewFollowerFeedStory extends FeedStory implements IFanStory {

    public static final String STORY_TYPE = "nf";
    
    public NewFollowerFeedStory(JSONObject rawData, FeedFan f) throws JSONException {
        super(rawData, f);
    }

    @Override
    public String getType() {
        return STORY_TYPE;
    }

    @Override
    public String getId() {
        // The id order is fan, then type, then date, with no separators. For example, fanId 7 and
        // storyDate 1000 give "7nf1000". Without a fan, the fan part is omitted.
        return (fan != null ? fan.fanId + STORY_TYPE : STORY_TYPE) + storyDate;
    }

    @Override
    public String getViewedEvent() {
        return "feed_nf_view";
    }
    
    @Override
    public String getFollowBandEvent() {
        return null;
    }

    @Override
    public String getFollowFanEvent() {
        return "feed_nf_follow";
    }

    @Override
    public String getUnfollowBandEvent() {
        return null;
    }

    @Override
    public String getUnfollowFanEvent() {
        return "feed_unfollow_fan";
    }

    @Override
    public String getPlayEvent() {
        return null;
    }

    @Override
    public String getLeadingQuote() {
        return null;
    }

    @Override
    public Long getStoryId() {
        return null;
    }

    @Override
    public FeedFan getFan() {
        return fan;
    }

    /**
     * This view state is per instance and not read from JSON, so each new instance starts
     * collapsed at index 0.
     */
    private boolean expanded;
    private int snapIndex;

    @Override
    public void setCollectionExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public boolean isCollectionExpanded() {
        return expanded;
    }

    @Override
    public void setCollectionSnapIndex(int snapIndex) {
        this.snapIndex = snapIndex;
    }

    @Override
    public int getCollectionSnapIndex() {
        return snapIndex;
    }

    @Override
    public String getCollectionExplorerPlayEvent() {
        return "feed_nf_play";
    }

    /**
     * With a fan, the username follows a hyphen, so a username "x" gives "aafeednf-x". Without a
     * fan, only the prefix is returned.
     */
    @Override
    public String getFromValue() {
        if (fan != null) {
            return "aafeednf-" + fan.username;
        } else {
            return "aafeednf";
        }
    }
}
