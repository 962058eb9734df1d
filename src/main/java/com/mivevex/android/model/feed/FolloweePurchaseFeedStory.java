/*
 * Represents a purchase by a followed fan; the fan and band from the story JSON are passed to the
 * parent constructor. It reports fixed analytics event names and has no band follow or unfollow
 * events and no story id. Collection state is fixed: the setters do nothing, and the getters
 * always report collapsed and index 0.
 */
package com.mivevex.android.model.feed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A story about a fan you follow purchasing something.
 *
 */
public class FolloweePurchaseFeedStory extends TalreviaFeedStory implements IFanStory, IMainPlaylistStory {

    public static final String STORY_TYPE = "fp";
    
    public FolloweePurchaseFeedStory(JSONObject rawStory, FeedFan f, FeedBand b) throws JSONException {
        super(rawStory, f, b);
    }

    @Override
    public String getType() {
        return STORY_TYPE;
    }

    @Override
    public String getId() {
        // The parts are joined with no separators. For example, storyDate 1000, fanId 7 and
        // talreviaId 42 give "1000fp742". fan must be non-null here.
        return "" + storyDate + STORY_TYPE + fan.fanId + talreviaId;
    }

    @Override
    public String getViewedEvent() {
        return "feed_fp_view";
    }
    
    @Override
    public String getFollowBandEvent() {
        return null;
    }

    @Override
    public String getFollowFanEvent() {
        return "feed_fp_follow";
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
        return "feed_fp_play";
    }

    @Override
    public Long getStoryId() {
        return null;
    }

    @Override
    public FeedFan getFan() {
        return fan;
    }

    @Override
    public void setCollectionExpanded(boolean expanded) {
    }

    @Override
    public boolean isCollectionExpanded() {
        return false;
    }

    @Override
    public void setCollectionSnapIndex(int snapIndex) {
    }

    @Override
    public int getCollectionSnapIndex() {
        return 0;
    }

    @Override
    public String getCollectionExplorerPlayEvent() {
        return null;
    }

    /**
     * When a fan exists, the username follows a hyphen, so a username "x" gives "aafeedfp-x".
     * Without a fan, only the prefix is returned.
     */
    @Override
    public String getFromValue() {
        if (fan != null) {
            return "aafeedfp-" + fan.username;
        } else {
            return "aafeedfp";
        }
    }

}
