/*
 * Story filter that returns false for fan stories from the given fan id, and true for all other
 * stories.
 */
package com.mivevex.android.home.model;

import com.mivevex.tellato.home.data.StoryFilter;
import com.mivevex.tellato.home.data.story.FanStory;
import com.mivevex.tellato.home.data.story.Story;

public class RemoveFanStoriesFilter implements StoryFilter {

    private final long mFanIdToFilterOut;

    public RemoveFanStoriesFilter(long fanId) {
        mFanIdToFilterOut = fanId;
    }

    @Override
    public boolean filter(Story story) {
        if (story instanceof FanStory) {
            FanStory fanStory = (FanStory) story;
            // A story of type "np" passes even from that fan: with fan id 5, an "np" story from
            // fan 5 gives true.
            return fanStory.getStoryType().equals("np") || fanStory.getFanId() != mFanIdToFilterOut;
        }
        return true;
    }
}
