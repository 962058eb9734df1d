/*
 * Serves the stories of one story group to the feed and relays the home feed controller's events
 * that concern that group. The constructor subscribes to the controller's event bus. update
 * filters each incoming event by type and group, then re-posts it on this source's own observable,
 * which views reach through getEventTarget. Reads, paging, refresh, removal and seen-marking are
 * handed to the home feed controller. Refresh and paging also record a stats event for each of the
 * three named groups.
 */
package app.feed;

import api.Controllers;
import app.collectors.CollectorPager;
import app.feed2.StoryPrecacher;
import app.stats.StatsController;
import com.mivevex.android.TellaTo;
import com.mivevex.android.home.model.StorySource;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.WeakObservable;
import story.FlagValue;
import story.StoryGroupCollection;
import story.StoryGroupItem;
import story.StoryGroupList;
import story.StoryGroupSource;

import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class StoryFeedSource implements StorySource, Observer
{
    public final StoryGroup storyGroup;
    /**
     * Created for each instance and named after its group; every event that update forwards is
     * posted here.
     */
    public final WeakObservable eventSource;

    public StoryFeedSource(StoryGroup forGroup)
    {
        this.storyGroup = forGroup;
        eventSource = new WeakObservable("story-source-" + forGroup.toString());

        Controllers.getHomeFeedController().eventBus.addObserver(this);
    }

    public final boolean isForGroups(Collection<StoryGroup> groups)
    {
        // A null collection counts as covering every group; otherwise membership decides. For
        // example, groups {FEED, MESSAGES} match a FEED source but not a FEATURED one.
        return groups == null || groups.contains(storyGroup);
    }

    @Override
    public Promise<Integer> fetchOlderStories()
    {
        // Groups other than featured, feed and messages record no stats event but still load older
        // stories.
        if (storyGroup.equals(StoryGroup.FEATURED)) {
            StatsController.getInstance().recordEvent("feed_featured_more");
        } else if (storyGroup.equals(StoryGroup.FEED)) {
            StatsController.getInstance().recordEvent("feed_music_feed_more");
        } else if (storyGroup.equals(StoryGroup.MESSAGES)) {
            StatsController.getInstance().recordEvent("feed_messages_more");
        }

        return Controllers.getHomeFeedController().loadOlderStories(storyGroup);
    }

    @Override
    public StoryGroup getCategory()
    {
        return storyGroup;
    }

    @Override
    public Observable getEventTarget()
    {
        return eventSource;
    }

    @Override
    public Promise<List<Story>> getStories()
    {
        List<Story> result = Controllers.getHomeFeedController().getStories(storyGroup);
        // The controller returns the list synchronously, so it is wrapped in a promise that is
        // already resolved.
        return (new Promise<List<Story>>()).resolve(result);
    }

    @Override
    public boolean isActive()
    {
        return Controllers.getHomeFeedController().getVisibleGroups().contains(storyGroup);
    }

    @Override
    public Promise<List<Story>> removeStory(Token token)
    {
        Controllers.getHomeFeedController().removeStoriesByToken(token);
        // The list is read after the removal call, so it reflects the controller's state after
        // that removal.
        return getStories();
    }

    @Override
    public void storyHasBeenSeen(final Story story)
    {
        Controllers.getHomeFeedController().markStorySeen(story);
    }

    @Override
    public void update(Observable observable, Object event)
    {
        // The type checks below are independent rather than chained, so each one is tested for
        // every event.
        if (event instanceof StoryGroupCollection) {
            StoryGroupCollection trackEvent = (StoryGroupCollection)event;
            if (isForGroups(trackEvent.getGroups())) {
                TellaTo app = TellaTo.getInstance();
                StoryPrecacher precacher = new StoryPrecacher(app, 1);
                // Captured by the listener below so that the original event is re-posted
                // unchanged.
                final Object eventCopy = event;

                // The group's current stories are precached first. Observers hear of the
                // collection change only once that finishes, and the notice is posted on the main
                // thread.
                precacher.precacheStories(Controllers.getHomeFeedController().getStories(storyGroup), -1)
                        .addCompletionListener(new Promise.MainThreadCompletionListener() {
                    @Override
                    public void runOnMainThread()
                    {
                        // Notify observers after precaching.
                        eventSource.notifyObservers(eventCopy);
                    }
                });
            }
        }
        if (event instanceof StoryGroupList) {
            StoryGroupList trackEvent = (StoryGroupList)event;
            if (isForGroups(trackEvent.getGroups())) {
                eventSource.notifyObservers(event);
            }
        }
        if (event instanceof CollectorPager.ChangeEvent) {
            // just pass along
            eventSource.notifyObservers(event);
        }
        if (event instanceof StoryGroupItem) {
            StoryGroupItem trackEvent = (StoryGroupItem)event;
            // Single-group events are forwarded only when their group equals this source's group.
            if (trackEvent.getGroup().equals(storyGroup)) {
                eventSource.notifyObservers(event);
            }
        }
        if (event instanceof StoryGroupSource) {
            StoryGroupSource trackEvent = (StoryGroupSource)event;
            if (trackEvent.getStoryGroup().equals(storyGroup)) {
                eventSource.notifyObservers(event);
            }
        }
    }

    @Override
    public Promise<Void> updateStories()
    {
        if (storyGroup.equals(StoryGroup.FEATURED)) {
            StatsController.getInstance().recordEvent("feed_featured_refresh");
        } else if (storyGroup.equals(StoryGroup.FEED)) {
            StatsController.getInstance().recordEvent("feed_music_feed_refresh");
        } else if (storyGroup.equals(StoryGroup.MESSAGES)) {
            StatsController.getInstance().recordEvent("feed_messages_refresh");
        }

        // Observers of the controller's bus are told before loading begins, and the promise
        // returned to the caller is the one from loadGroup.
        Controllers.getHomeFeedController().eventBus.notifyObservers(new FlagValue(true));
        return Controllers.getHomeFeedController().loadGroup(storyGroup);
    }
}
