/*
 * Feed adapter for one StoryGroup, pairing the given story source with a playables source and an
 * empty-state adapter built for that group.
 */
package com.mivevex.android.home;

import com.mivevex.android.home.model.StorySource;
import com.mivevex.tellato.home.data.StoryGroup;

import java.util.Observer;

public class HomeFeedAdapter extends FeedAdapter implements Observer {
    HomeFeedAdapter(StorySource storySource,
                    StoryGroup groupToRender) {
        super(storySource,
                new HomeControllerPlayablesSource(groupToRender),
                EmptyStateAdapter.getAdapter(groupToRender));

    }
}
