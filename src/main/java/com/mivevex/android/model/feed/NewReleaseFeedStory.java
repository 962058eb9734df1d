/*
 * A feed story for a new item from a band, built on TalreviaFeedStory's parsing of the item
 * fields. It adds a story id and a comment count and, when Constants.SUBSCRIPTIONS is on,
 * subscription details read from the same JSON. The subscription flag then steers getLeadingQuote
 * and getType. The event getters return fixed analytics names, or null where following or
 * unfollowing a fan does not apply. The comment count starts from the JSON and can be replaced
 * later through setCommentsCount.
 */
package com.mivevex.android.model.feed;

import com.mivevex.android.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents new item on bands followed by user story in feed list
 */
public class NewReleaseFeedStory extends TalreviaFeedStory implements IMainPlaylistStory, ICommentWorthyFeedStory {

    public static final String STORY_TYPE = "nr";
    public static final String STORY_TYPE_SUBSCRIPTION_FAUX = "snr";

    /**
     * Holds -1 when the JSON has no story_id, and getStoryId turns that into null.
     */
    private final long mStoryId;

    public final boolean mSubscriptionItem;
    public final boolean mSubscriptionOnly;
    public final String mSubscriptionMessage;
    private final long mServiceId;
    private final String mServiceName;

    private int mCommentCount;

    public NewReleaseFeedStory(JSONObject rawStory, FeedBand band) throws JSONException {
        super(rawStory, band);
        mStoryId = rawStory.optLong("story_id", -1);
        mCommentCount = rawStory.optInt("comment_count", 0);

        // Both branches assign every subscription field, so the final fields always get a value;
        // with subscriptions off they take fixed defaults.
        if (Constants.SUBSCRIPTIONS) {
            mServiceId = rawStory.optLong("service_id", -1);
            mServiceName = rawStory.optString("service_name", null);
            // These flags arrive as integers and only the value 1 counts as true, so a missing key
            // or 0 gives false.
            mSubscriptionItem = rawStory.optInt("is_subscription_item", 0) == 1;
            mSubscriptionOnly = rawStory.optInt("is_subscription_only", 0) == 1;
            // The artist message is kept only for subscription items, and isNull is checked first
            // so a JSON null stays a Java null.
            mSubscriptionMessage = mSubscriptionItem ? (rawStory.isNull("artist_message") ? null : rawStory.optString("artist_message")) : null;
        }
        else {
            mSubscriptionItem = false;
            mSubscriptionOnly = false;
            mSubscriptionMessage = null;
            mServiceId = -1;
            mServiceName = null;
        }
    }

    @Override
    public String getViewedEvent() {
        return "feed_nr_view";
    }

    @Override
    public String getFollowFanEvent() {
        return null;
    }

    @Override
    public String getFollowBandEvent() {
        return "feed_nr_follow";
    }

    @Override
    public String getUnfollowFanEvent() {
        return null;
    }

    @Override
    public String getUnfollowBandEvent() {
        return "feed_unfollow_band";
    }

    @Override
    public String getPlayEvent() {
        return "feed_nr_play";
    }

    @Override
    public String getFromValue() {
        return "aafeednr";
    }

    @Override
    public String getLeadingQuote() {
        // Subscription items show their artist message, even when it is null, in place of the
        // inherited why text.
        if (mSubscriptionItem) {
            return mSubscriptionMessage;
        }
        else {
            return super.getLeadingQuote();
        }
    }

    @Override
    public Long getStoryId() {
        // Boxes the id and maps the -1 default to null, so callers can tell that no id was sent.
        return mStoryId == -1 ? null : mStoryId;
    }


    public boolean isSubscriptionItem() {
        return mSubscriptionItem;
    }
    public boolean isSubscriptionOnly() {
        return mSubscriptionOnly;
    }

    public String getSubscriptionMessage() {
        return mSubscriptionMessage;
    }

    @Override
    public long getServiceId() {
        return mServiceId;
    }

    @Override
    public long getBandImageId() {
        return band.imageId;
    }

    @Override
    public String getType() {
        // Subscription items report "snr" here, while getStoryType and getId keep using "nr".
        return isSubscriptionItem() ? STORY_TYPE_SUBSCRIPTION_FAUX : STORY_TYPE;
    }

    @Override
    public String getId() {
        // Joins the story date, "nr" and the talrevia id as text, so talrevia id 42 gives a string
        // ending in "nr42".
        return storyDate + STORY_TYPE + talreviaId;
    }

    @Override
    public String getStoryCommentsKey() {
        // Builds keys such as "nr|123"; without a story id the boxed null is appended as text,
        // giving "nr|null".
        return getStoryType() + '|' + getStoryId();
    }

    @Override
    public int getCommentsCount() {
        return mCommentCount;
    }
    @Override
    public void setCommentsCount(int totalComments) {
        // Replaces the count parsed from JSON with a newer total supplied by the caller.
        mCommentCount = totalComments;
    }

    @Override
    public String getStoryType() {
        return STORY_TYPE;
    }

    public String getServiceName() {
        return mServiceName;
    }

}
