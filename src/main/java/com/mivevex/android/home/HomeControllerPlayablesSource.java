/*
 * Supplies playback data for one StoryGroup's feed. Tracks are built by the home feed controller,
 * and every story shares one queue preparer, obtained once in the constructor.
 */
package com.mivevex.android.home;

import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.PlayableStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;

import api.Controllers;

class HomeControllerPlayablesSource implements PlayablesSource {
    private final StoryGroup mCategory;
    private final HomeQueuePreparer mQueuePreparer;

    HomeControllerPlayablesSource(StoryGroup category) {
        mCategory = category;
        // Fetched once here, so getQueuePreparer returns this same instance for every story.
        mQueuePreparer = Controllers.getHomeFeedController().getQueuePreparer(mCategory);
    }

    @Override
    public Track getTrack(Story story) {
        // Only a story that is both a TalreviaStory and a PlayableStory gets a track; any other
        // story returns null.
        return story instanceof TalreviaStory && story instanceof PlayableStory ?
                Controllers.getHomeFeedController().buildPlayerTrack(mCategory, (PlayableStory) story) :
                null;
    }

    @Override
    public PlayerView.QueuePreparer getQueuePreparer(Story story) {
        return mQueuePreparer;
    }

    @Override
    public int getQueueIndex(Story story) {
        // Throws ClassCastException if the story is not a PlayableStory; the preparer returns -1
        // if the story is not among the playable stories.
        return mQueuePreparer.getQueueIndex((PlayableStory) story);
    }
}
