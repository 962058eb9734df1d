/*
 * Feed story for a purchase by a fan the user does not follow. It adds a fan id and fan info to
 * the talrevia story and resolves that info in postProcess after the superclass has run. It
 * reports itself as not playable and as not needing track info in posts. A full-discography
 * purchase is recognised by its item type.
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

@StoryType(Story.TYPE_NONFOLLOWEE_PURCHASE)
public class NonFolloweePurchaseStory extends BaseTalreviaStory implements FanStory {

    /**
     * Item type code that marks a full-discography purchase.
     */
    private static final String ITEM_TYPE_DISCOG = "b";

    private long mFanId;

    private DeprecatedFeedFanInfo mFanInfo;

    public NonFolloweePurchaseStory(StoryDTO dto) {
        super(dto);
        mFanId = dto.fanId;
    }

    @Override
    public String getFromValue() {
        // Returns null until fan info exists; otherwise the referrer source is built from the
        // fan's username.
        final DeprecatedFeedFanInfo fanInfo = mFanInfo;
        return fanInfo != null ? ReferrerSources.getFeedNonfolloweePurchaseSource(fanInfo.getUsername()) : null;
    }

    @Override
    public long getFanId() { return mFanId; }
    @Override
    public DeprecatedFeedFanInfo getFanInfo() { return mFanInfo; }

    @Override
    public String getPlayStatName() {
        return "feed_np_play";
    }

    @Override
    public boolean isPlayable() {
        return false;
    }

    @Override
    public boolean isTrackInfoRequiredInPost() {
        return false;
    }

    /**
     * Calling equals on the constant gives false, rather than throwing, when the item type is
     * null.
     */
    public boolean isFullDiscography() {
        return ITEM_TYPE_DISCOG.equals(getItemType());
    }

    @Override
    public void postProcess(Map<Long, DeprecatedFeedBandInfo> bandInfoMap, Map<Long, DeprecatedFeedFanInfo> fanInfoMap, CollectedByMap collectedByMap, Map<Long, UnownedTalreviaTrack> unownedTrackMap) {
        // Superclass post-processing runs before the fan lookup, so its failures surface first.
        super.postProcess(bandInfoMap, fanInfoMap, collectedByMap, unownedTrackMap);
        mFanInfo = fanInfoMap.get(mFanId);
        // Throws rather than leave the fan unresolved after post-processing.
        if(mFanInfo == null) {
            throw new FeedDataMissingException("No fan info with fan id: " + mFanId + " found for story:" + getStoryToken());
        }
    }

    public NonFolloweePurchaseStory(FeedStory story) {
        super(story);
        mFanId = story.getFanID();
        mFanInfo = new DeprecatedFeedFanInfo(story.getFanInfo());
    }

}
