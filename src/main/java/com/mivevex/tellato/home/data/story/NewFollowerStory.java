/*
 * Feed story announcing a new follower, identified by fan id. A FeedStory-built story sets the
 * fan's info directly. A DTO-built story gets it in postProcess from the shared fan map, which
 * throws if the id is absent. The referrer source depends on that info being present.
 */
package com.mivevex.tellato.home.data.story;

import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.home.data.DeprecatedFeedFanInfo;
import com.mivevex.tellato.home.exception.FeedDataMissingException;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

import java.util.Map;

import app.stats.ReferrerSources;

@StoryType(Story.TYPE_NEW_FOLLOWER)
public class NewFollowerStory extends BaseStory implements FanStory {

    private long mFanId;

    private transient DeprecatedFeedFanInfo mFanInfo;

    public NewFollowerStory(StoryDTO dto) {
        super(dto);
        mFanId = dto.fanId;
    }

    @Override
    public String getFromValue() {
        // Reads the field once into a local before the null check. Until fan info is resolved, the
        // method returns null.
        final DeprecatedFeedFanInfo fanInfo = mFanInfo;
        return fanInfo != null ? ReferrerSources.getFeedNewFollowerSource(fanInfo.getUsername()) : null;
    }

    @Override
    public long getFanId() { return mFanId; }
    @Override
    public DeprecatedFeedFanInfo getFanInfo() { return mFanInfo; }

    @Override
    public void postProcess(Map<Long, DeprecatedFeedBandInfo> bandInfoMap, Map<Long, DeprecatedFeedFanInfo> fanInfoMap, CollectedByMap collectedByMap, Map<Long, UnownedTalreviaTrack> unownedTrackMap) {
        // No superclass post-processing is invoked here; only the fan lookup takes place.
        mFanInfo = fanInfoMap.get(mFanId);
        if (mFanInfo == null) {
            throw new FeedDataMissingException("No fan info with fan id: " + mFanId + " found for story:" + getStoryToken());
        }
    }

    public NewFollowerStory(FeedStory story) {
        super(story);
        mFanId = story.getFanID();
        mFanInfo = new DeprecatedFeedFanInfo(story.getFanInfo());
    }

}
