/*
 * Story filter that returns false only for band stories whose band id equals the id given at
 * construction, and true for every other story.
 */
package com.mivevex.android.home.model;

import com.mivevex.tellato.home.data.StoryFilter;
import com.mivevex.tellato.home.data.story.BandStory;
import com.mivevex.tellato.home.data.story.Story;

public class RemoveBandStoriesFilter implements StoryFilter {

    private final long mBandIdToFilterOut;

    public RemoveBandStoriesFilter(long bandId) {
        mBandIdToFilterOut = bandId;
    }

    @Override
    public boolean filter(Story story) {
        if (story instanceof BandStory) {
            return ((BandStory) story).getBandId() != mBandIdToFilterOut;
        }
        // Stories that are not band stories are never matched by this filter.
        return true;
    }
}
