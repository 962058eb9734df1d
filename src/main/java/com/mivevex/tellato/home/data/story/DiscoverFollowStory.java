/*
 * Talrevia story that also keeps the DiscoverSpec it came from, copied from either a FeedStory or
 * a StoryDTO. It reports its own referrer source and play stat name.
 */
package com.mivevex.tellato.home.data.story;

import com.mivevex.tellato.discover.data.DiscoverSpec;
import com.mivevex.tellato.feed.data.FeedStory;

import app.stats.ReferrerSources;

/**
 * Talrevia story keyed "df" that also carries the discover spec it came from.
 */
@StoryType("df")
public class DiscoverFollowStory extends BaseTalreviaStory {

    /*
     * Fields
     */

    private DiscoverSpec mDiscoverSpec;

    /*
     * Instantiation
     */

    public DiscoverFollowStory(FeedStory source) {
        super(source);

        // The spec is stored as given; neither this class nor the base postProcess touches it
        // afterwards.
        mDiscoverSpec = source.getDiscoverSpec();
    }

    /*
     * Special
     */

    public DiscoverFollowStory(StoryDTO dto) {
        super(dto);
        mDiscoverSpec = dto.discoverSpec;
    }

    public DiscoverSpec getDiscoverSpec() {
        return mDiscoverSpec;
    }

    @Override
    public String getFromValue() {
        return ReferrerSources.getFeedDiscoverFollowSource();
    }

    @Override
    public String getPlayStatName() {
        return "feed_df_play";
    }
}
