/*
 * Keeps a story unless it is a DeprecatedMessageStory whose token the provider reports as
 * dismissed; a true result from filter means the story stays, and every other story kind passes.
 */
package com.mivevex.android.messaging.model;

import com.mivevex.tellato.home.data.StoryFilter;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.data.MessageToken;

/**
 * Filter stories that have been dismissed from view
 */
public class DismissedStoriesFilter implements StoryFilter {

    private final DismissedMessagesProvider mProvider;

    public DismissedStoriesFilter(DismissedMessagesProvider provider) {
        mProvider = provider;
    }

    @Override
    public boolean filter(Story story) {
        if (story instanceof DeprecatedMessageStory) {
            DeprecatedMessageStory messageStory = (DeprecatedMessageStory) story;
            // The story token is cast to MessageToken, so a message story carrying another token
            // type throws ClassCastException here.
            return !mProvider.isDismissed((MessageToken) messageStory.getStoryToken());
        }
        return true;
    }

}
