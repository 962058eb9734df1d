/*
 * A feed story thanking the user for a subscription. It carries the artist's thanks text, which it
 * returns as the leading quote, plus the service name. Every event and attribution getter returns
 * null and there is no story id. The id joins the band id, "st" and the story date.
 */
package com.mivevex.android.model.feed;

import com.mivevex.android.util.BCLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionThanksFeedStory extends FeedStory {

    public static final String STORY_TYPE = "st";

    public String mThanksMessage;
    private final String mServiceName;

    public SubscriptionThanksFeedStory(JSONObject rawStory, FeedBand band) throws JSONException {
        super(rawStory, band);

        // isNull is checked first, so a missing or JSON-null message stays null, and
        // getLeadingQuote then returns null.
        mThanksMessage = rawStory.isNull("artist_message") ? null : rawStory.optString("artist_message");
        // optString gives an empty string, not null, when service_name is missing.
        mServiceName = rawStory.optString("service_name");

        BCLog.w("thanks quote init: " + mThanksMessage);
    }

    @Override
    public String getViewedEvent() {
        return "feed_st_view";
    }

    @Override
    public String getFollowFanEvent() {
        return null;
    }

    @Override
    public String getFollowBandEvent() {
        return null;
    }

    @Override
    public String getUnfollowFanEvent() {
        return null;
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
    public String getFromValue() {
        return null;
    }

    @Override
    public String getLeadingQuote() {
        return mThanksMessage;
    }

    @Override
    public Long getStoryId() {
        return null;
    }

    @Override
    public String getType() {
        return STORY_TYPE;
    }

    @Override
    public String getId() {
        // Reads band.bandId, so it needs a non-null band; band 5 gives "5st" followed by the story
        // date as text.
        return band.bandId + getType() + storyDate;
    }

    public String getServiceName() {
        return mServiceName;
    }
}
