/*
 * Builds the player queue for one StoryGroup from the home feed controller's stories. It keeps
 * only playable stories that yield a track and numbers them 0, 1, 2 as playlist indices. It also
 * observes the controller's event bus. When a StoryGroupList naming this group arrives and every
 * queued track is a HomeTrack of exactly this group, it appends the category tracks beyond the
 * current queue length. getQueueIndex gives a story's position among the playable stories.
 */
package com.mivevex.android.home;

import com.mivevex.android.home.model.HomeTrack;
import com.mivevex.android.shared.player.PlaybackController;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.PlayableStory;
import com.mivevex.tellato.home.data.story.Story;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import api.Controllers;
import app.feed.HomeFeedController;
import story.StoryGroupList;

public class HomeQueuePreparer implements PlayerView.QueuePreparer, Observer {
    private final HomeFeedController mController;
    private final StoryGroup mCategory;

    private PlaybackController mPlayerService;

    /** This package-scope method scans all stories of the category, so it is not particularly
     * efficient.  It shouldn't be called during timecritical operations.
     **/
    int getQueueIndex(PlayableStory story) {
        // Counts only playable stories. For stories [A playable, B not playable, C playable], A
        // gives 0 and C gives 1, and B gives -1 because it is never compared.
        List<Story> stories = mController.getStories(mCategory);
        int queueIndex = 0;
        for (int i = 0, len = stories.size(); i < len; i++) {
            Story s = stories.get(i);
            if (s instanceof PlayableStory && ((PlayableStory) s).isPlayable()) {
                PlayableStory ps = (PlayableStory) s;
                if (ps.equals(story)) {
                    return queueIndex;
                }
                queueIndex++;
            }
        }

        return -1;
    }

    public HomeQueuePreparer(StoryGroup category) {
        mController = Controllers.getHomeFeedController();
        mCategory = category;

        // The playback controller is captured once here; maybeEnqueueMoreTracks does nothing if it
        // was null.
        mPlayerService = PlaybackController.getInstance();

        mController.eventBus.addObserver(this);
    }

    @Override
    public void prepareQueue(Queue queue) {
        List<Track> toEnqueue = getTrackList();
        queue.appendAll(toEnqueue);
    }

    public int getAnticipatedPreparedQueueLength() {
        return getTrackList().size();
    }

    @Override
    public List<Track> getTrackList() {
        List<Track> result = new ArrayList<>();
        List<Story> stories = mController.getStories(mCategory);
        int index = 0;
        for (Story story : stories) {
            if (story instanceof PlayableStory && ((PlayableStory) story).isPlayable()) {
                // The index advances only when a track is built, so indices stay contiguous. For
                // playable P, Q, R where Q yields no track, P gets 0 and R gets 1.
                HomeTrack track = mController.buildPlayerTrack(mCategory, (PlayableStory) story);
                if (track != null) {
                    track.setStoryGroupPlaylistIndex(index);
                    result.add(track);
                    index++;
                }
            }
        }
        return result;
    }

    @Override
    public void update(Observable o, Object data) {
        // Only StoryGroupList events are handled, and only when their group collection is non-null
        // and contains this category.
        if (data instanceof StoryGroupList) {
            StoryGroupList evt = (StoryGroupList) data;
            boolean foundMe = false;
            Collection<StoryGroup> updatedGroups = evt.getGroups();
            if (updatedGroups != null) {
                for (StoryGroup updatedGroup : updatedGroups) {
                    if (updatedGroup.equals(mCategory)) {

                        foundMe = true;
                    }
                }
                if (foundMe) {
                    maybeEnqueueMoreTracks();
                }
            }
        }
    }

    private void maybeEnqueueMoreTracks() {
        if (mPlayerService == null) {
            return;
        }

        Queue queue = mPlayerService.getQueue();
        List<Track> queueTracks = queue.getTracks();
        List<Track> categoryTracks = getTrackList();

        // The check passes vacuously for an empty queue, in which case all category tracks are
        // added.
        if (allAreFromMyCategory(queueTracks)) {
            List<Track> toEnqueue = new ArrayList<>(categoryTracks.size());
            // Treats the queue as the first N category tracks and adds the rest. With 3 queued and
            // 5 category tracks, indices 3 and 4 are added; if the queue is as long or longer,
            // nothing is added.
            for (int i = queueTracks.size(), len = categoryTracks.size(); i < len; i++) {
                toEnqueue.add(categoryTracks.get(i));
            }
            queue.addTracks(toEnqueue);
        }
    }

    private boolean allAreFromMyCategory(List<Track> tracks) {
        for (int i = 0, len = tracks.size(); i < len; i++) {
            Track t = tracks.get(i);
            if (!(t instanceof HomeTrack)) {
                return false;
            }
            HomeTrack ht = (HomeTrack) t;
            // Each track's category must equal exactly the single-element set holding this group,
            // not merely contain it.
            if (!StoryGroup.contentsEqual(Collections.singleton(mCategory), ht.getStoryCategory())) {
                return false;
            }
        }
        return true;
    }
}
