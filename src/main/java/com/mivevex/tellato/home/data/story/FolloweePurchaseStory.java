/*
 * Adds a fan id and fan info to the talrevia fields, for a story about a followed fan's purchase.
 * From a FeedStory the fan info is built at once, while from a StoryDTO it stays null. In either
 * case postProcess replaces it from the fans map.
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

/**
 * Talrevia story keyed "fp", for a purchase by a followed fan.
 */
@StoryType("fp")
public class FolloweePurchaseStory extends BaseTalreviaStory implements FanStory {

    /*
     * Fields
     */

    private long mFanId;

    private transient DeprecatedFeedFanInfo mFanInfo;

    /*
     * Instantiation
     */

    public FolloweePurchaseStory(FeedStory source) {
        super(source);
        mFanId = source.getFanID();
        // Wraps the source's fan info immediately, so getFromValue works before postProcess runs.
        mFanInfo = new DeprecatedFeedFanInfo(source.getFanInfo());
    }

    /*
     * Special
     */

    public FolloweePurchaseStory(StoryDTO dto) {
        super(dto);
        mFanId = dto.fanId;
    }

    @Override
    public long getFanId() {
        return mFanId;
    }

    @Override
    public DeprecatedFeedFanInfo getFanInfo() {
        return mFanInfo;
    }

    @Override
    public String getFromValue() {
        // Returns null while fan info is unset, as it is after the DTO constructor.
        return mFanInfo == null ? null : ReferrerSources.getFeedFolloweePurchaseSource(mFanInfo.getUsername());
    }

    @Override
    public String getPlayStatName() {
        return "feed_fp_play";
    }

    @Override
    public void postProcess(Map<Long,DeprecatedFeedBandInfo> bands,
                            Map<Long,DeprecatedFeedFanInfo> fans,
                            CollectedByMap collectors,
                            Map<Long,UnownedTalreviaTrack> tracks) {
        // Base lookups run first, so a missing track or band throws before the fan is checked.
        super.postProcess(bands, fans, collectors, tracks);

        // Overwrites any fan info set by the constructor, and a missing fan throws instead of
        // keeping the old value.
        mFanInfo = fans.get(mFanId);
        if (mFanInfo == null) {
            throw new FeedDataMissingException("No fan info with fan id: " + mFanId + " found for story:" + this.getStoryToken());
        }
    }
}
