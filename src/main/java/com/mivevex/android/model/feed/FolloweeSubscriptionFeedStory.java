/*
 * Represents a followed fan subscribing to an artist's service. After the parent has parsed the
 * shared story fields, it reads the band URL, band location, service name and service URL fragment
 * from the same JSON. Its id joins the date, the type and whichever of fan id and band id are
 * present, and it logs each one that is missing. All event getters and getFromValue return null,
 * and the collection state is fixed at collapsed and index 0.
 */
package com.mivevex.android.model.feed;

import com.mivevex.android.util.BCLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A story about a fan you follow subscribing to an artist's service.
 *
 */
public class FolloweeSubscriptionFeedStory extends TalreviaFeedStory implements IFanStory {

    public static final String STORY_TYPE = "fs";

    private final String mBandUrl;
    private final String mBandLocation;
    private final String mServiceName;
    private final String mServiceUrlFragment;


    public FolloweeSubscriptionFeedStory(JSONObject rawStory, FeedFan f, FeedBand b) throws JSONException {
        super(rawStory, f, b);

        // An explicit JSON null becomes an empty string here instead of optString's text form of
        // null. A missing key also gives an empty string.
        mBandLocation = rawStory.isNull("band_location") ? "" : rawStory.optString("band_location", "");
        mBandUrl = rawStory.optString("band_url");
        mServiceName = rawStory.optString("service_name");
        mServiceUrlFragment = rawStory.optString("service_url_fragment");
    }

    @Override
    public String getType() {
        return STORY_TYPE;
    }

    /**
     * For example, storyDate 1000, fanId 7 and bandId 42 give "1000fs742". With no band the result
     * is "1000fs7", and with neither fan nor band it is "1000fs".
     */
    @Override
    public String getId() {
        String returnVal = "";
        if (fan == null) {
            BCLog.e("Fan is null.");
        } else {
            returnVal += fan.fanId;
        }

        if (band == null) {
            BCLog.e("Band is null");
        } else {
            returnVal += band.bandId;
        }

        return storyDate + STORY_TYPE + returnVal;
    }

    @Override
    public String getViewedEvent() {
        return "feed_fs_view";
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
    public Long getStoryId() {
        return null;
    }

    public String getBandLocation() {
        return mBandLocation;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getServiceUrlFragment() {
        return mServiceUrlFragment;
    }

    public String getBandUrl() {
        return mBandUrl;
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

    @Override
    public String getFromValue() {
        return null;
    }
}
