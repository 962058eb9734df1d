/*
 * Story filter that returns false only for discover-follow stories whose discover spec id equals
 * the id given at construction, and true for all other stories.
 */
package com.mivevex.android.home.model;

import com.mivevex.tellato.home.data.StoryFilter;
import com.mivevex.tellato.home.data.story.DiscoverFollowStory;
import com.mivevex.tellato.home.data.story.Story;

public class RemoveDiscoverStoriesFilter implements StoryFilter {
    private final long mSpecIdToFilterOut;

    public RemoveDiscoverStoriesFilter(long mSpecId) {
        mSpecIdToFilterOut = mSpecId;
    }

    @Override
    public boolean filter(Story story) {
        if (story instanceof DiscoverFollowStory) {
            DiscoverFollowStory dfStory = (DiscoverFollowStory) story;
            // Only the spec's id is compared, so two distinct specs that share an id are both
            // matched.
            return dfStory.getDiscoverSpec().getID() != mSpecIdToFilterOut;
        }
        return true;
    }
}
