/*
 * Feed entry built in the app rather than decoded from json, holding a list of suggested fans
 * shown at a given feed position. The response constructor marks the story open-ended and the list
 * constructor does not; both stamp the creation time, which serves as the story date and as the
 * basis of its token. The seen flag starts false and only markAsSeen changes it.
 */
package com.mivevex.tellato.home.data.story;

import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.home.data.DeprecatedFeedFanInfo;
import com.mivevex.tellato.home.data.DeprecatedSuggestedFan;
import com.mivevex.tellato.home.data.DeprecatedSuggestedFansResponse;
import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.Token;

import java.util.List;
import java.util.Map;

public class SuggestedFansStory implements PseudoStory {

    private final boolean mOpenEnded;
    private final int mIndex;
    private final List<DeprecatedSuggestedFan> mSuggestedFans;
    private final long mCreateTimeMillis;
    private boolean hasBeenSeen = false;

    public SuggestedFansStory(int index, DeprecatedSuggestedFansResponse feedResponse) {
        mOpenEnded = true;
        mIndex = index;
        mSuggestedFans = feedResponse.getSuggestions();
        mCreateTimeMillis = System.currentTimeMillis();
    }

    public SuggestedFansStory(int indexWithinFeed, List<DeprecatedSuggestedFan> targetTalreviaSpecificSuggestions) {
        mOpenEnded = false;
        mIndex = indexWithinFeed;
        mSuggestedFans = targetTalreviaSpecificSuggestions;
        mCreateTimeMillis = System.currentTimeMillis();
    }

    @Override
    public void postProcess(
        Map<Long, DeprecatedFeedBandInfo> bandInfo,
        Map<Long, DeprecatedFeedFanInfo> fanInfo,
        CollectedByMap collectedByMap,
        Map<Long, UnownedTalreviaTrack> unownedTrackInfo) {
      // Intentionally blank.
    }

    @Override
    public String getFromValue() {
        return null;
    }

    @Override
    public long getStoryDateMillis() {
        return mCreateTimeMillis;
    }

    @Override
    public Token getStoryToken() {
        // The token time is in whole seconds through integer division, so 12345678 ms becomes
        // 12345, and it is paired with the feed index.
        return FeedToken.emptyAtTimeWithIndex(mCreateTimeMillis / 1000, mIndex);
    }

    @Override
    public String getStoryType() {
        // A fixed type code, unlike decoded stories, whose type comes from StoryDTO.storyType.
        return "sf";
    }

    @Override
    public boolean hasAckWhenSeenFlag() {
        return false;
    }

    public List<DeprecatedSuggestedFan> getSuggestedFans() {
        return mSuggestedFans;
    }

    @Override
    public boolean hasBeenSeen() {
        return hasBeenSeen;
    }

    public boolean isOpenEnded() {
        return mOpenEnded;
    }

    @Override
    public void markAsSeen() {
        hasBeenSeen = true;
    }
}
