/*
 * Holds a feed story about a followee's subscription, carrying band location and URL, service name
 * and URL fragment, and the fan's id. Either constructor fills the fields from a DTO or a
 * FeedStory. Only the FeedStory path sets fan info at construction. The DTO path relies on
 * postProcess to look the fan up by id in the shared fan map, and that step fails when the id is
 * absent.
 */
package com.mivevex.tellato.home.data.story;

import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.home.data.DeprecatedFeedFanInfo;
import com.mivevex.tellato.home.exception.FeedDataMissingException;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

import java.util.Map;

@StoryType(Story.TYPE_FOLLOWEE_SUBSCRIPTION)
public class FolloweeSubscriptionStory extends BaseTalreviaStory implements FanStory {

    private String mBandLocation;
    private String mBandUrl;
    private long mFanId;
    private String mServiceName;
    private String mServiceUrlFragment;

    /**
     * Transient, so Gson's default rules leave it out of the serialized form; postProcess fills it
     * again from the fan map.
     */
    private transient DeprecatedFeedFanInfo mFanInfo;

    public FolloweeSubscriptionStory(StoryDTO dto) {
        super(dto);

        mFanId = dto.fanId;
        mBandLocation = dto.bandLocation;
        mBandUrl = dto.bandUrl;
        mServiceName = dto.serviceName;
        mServiceUrlFragment = dto.serviceUrlFragment;
    }

    public FolloweeSubscriptionStory(FeedStory story) {
        super(story);
        mBandLocation = story.getBandLocation();
        mBandUrl = story.getBandURL();
        mServiceName = story.getServiceName();
        mServiceUrlFragment = story.getServiceURLFragment();
        mFanId = story.getFanID();
        mFanInfo = new DeprecatedFeedFanInfo(story.getFanInfo());
    }

    /**
     * Returns null, so no referrer source is reported for this story type.
     */
    @Override
    public String getFromValue() {
        return null;
    }

    /**
     * Returns null, so no play statistic name is supplied.
     */
    @Override
    public String getPlayStatName() {
        return null;
    }

    public String getBandLocation() { return mBandLocation; }
    public String getBandUrl() { return mBandUrl; }
    @Override
    public long getFanId() { return mFanId; }
    @Override
    public DeprecatedFeedFanInfo getFanInfo() { return mFanInfo; }
    public String getServiceName() { return mServiceName; }
    public String getServiceUrlFragment() { return mServiceUrlFragment; }

    @Override
    public void postProcess(Map<Long, DeprecatedFeedBandInfo> bandInfoMap, Map<Long, DeprecatedFeedFanInfo> fanInfoMap, CollectedByMap collectedByMap, Map<Long, UnownedTalreviaTrack> unownedTrackMap) {
        // The superclass post-processing runs first, so any failure there surfaces before the fan
        // lookup is attempted.
        super.postProcess(bandInfoMap, fanInfoMap, collectedByMap, unownedTrackMap);
        mFanInfo = fanInfoMap.get(mFanId);
        // A missing entry throws, so callers of getFanInfo never receive an unresolved null after
        // a successful postProcess.
        if(mFanInfo == null) {
            throw new FeedDataMissingException("No fan info with fan id: " + mFanId + " found for story:" + getStoryToken());
        }
    }

}
