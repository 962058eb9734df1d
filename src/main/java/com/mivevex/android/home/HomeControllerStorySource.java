/*
 * Adapts the home controller to StorySource for a single StoryGroup. It subscribes to the
 * controller's observable in its constructor. It rebroadcasts on its own WeakObservable only
 * events that concern its group: stories-updated events after a precache pass, older-stories
 * events, and empty and no-longer-empty events for exactly this group. Every
 * SupportersManager.ShowAllEvent is rebroadcast as well. Reads go to the controller each time, and
 * getStories wraps the current list in an already-resolved promise.
 */
package com.mivevex.android.home;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.home.event.FeedBecameEmptyEvent;
import com.mivevex.android.home.event.FeedNoLongerEmptyEvent;
import com.mivevex.android.home.event.OlderStoriesReceivedEvent;
import com.mivevex.android.home.event.RequestAppBarExpansionEvent;
import com.mivevex.android.home.event.StoriesUpdatedEvent;
import com.mivevex.android.home.model.StorySource;
import com.mivevex.android.home.util.PrecacheUtil;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.InboxMessageStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.WeakObservable;

import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

class HomeControllerStorySource implements StorySource, Observer {
    private final StoryGroup mCategory;
    /**
     * Listeners such as the adapter observe this object rather than the controller, so they see
     * only this group's events.
     */
    private final WeakObservable mObservable;

    HomeControllerStorySource(@NonNull StoryGroup category) {
        mCategory = category;
        mObservable = new WeakObservable("story-source-" + category.toString());

        Controllers.home().observable.addObserver(this);
    }

    @Override
    public StoryGroup getCategory() {
        return mCategory;
    }

    @Override
    public boolean isActive() {
        // True when the home controller's current tab category contains this group.
        return Controllers.home().getCurrentTabCategory().contains(mCategory);
    }

    @Override
    public Observable getEventTarget() {
        return mObservable;
    }

    @Override
    public Promise<List<Story>> getStories() {
        return new Promise<List<Story>>().resolve(Controllers.home().getStories(mCategory));
    }

    @Override
    public void storyHasBeenSeen(Story story) {
        // Inbox message stories are never reported to the controller as seen.
        if(!(story instanceof InboxMessageStory)) Controllers.home().storyHasBeenSeen(story);
    }

    @Override
    public Promise<Void> updateStories() {
        // Asks for the app bar to expand before starting the controller's update of this group;
        // the caller gets the controller's promise.
        Controllers.home().observable.notifyObservers(new RequestAppBarExpansionEvent(true));
        return Controllers.home().updateStoryGroups(mCategory);
    }

    @Override
    public Promise<Integer> fetchOlderStories() {
        return Controllers.home().fetchOlderStories(mCategory);
    }

    @Override
    public Promise<List<Story>> removeStory(Token storyToken) {
        // The story is filtered in the controller first, so the returned list already excludes it.
        Controllers.home().filterStories(storyToken);
        return getStories();
    }

    @Override
    public void update(Observable o, final Object data) {
        if (data instanceof StoriesUpdatedEvent) {
            StoriesUpdatedEvent evt = (StoriesUpdatedEvent) data;
            // A null group collection counts as a match, so such events reach every source.
            if (containsOurGroups(evt.groups())) {
                // Notification waits until a precache pass over this group's stories completes
                // (PrecacheUtil built with 1, start index -1). The original event is then
                // forwarded on the main thread.
                final PrecacheUtil precacher = new PrecacheUtil(PlayerApplication.getInstance(), 1);
                precacher.precache(Controllers.home().getStories(mCategory), -1)
                        .addCompletionListener(new Promise.MainThreadCompletionListener() {
                            @Override
                            public void runOnMainThread() {
                                HomeControllerStorySource.this.mObservable.notifyObservers(data);
                            }
                        });
            }
        }

        if (data instanceof OlderStoriesReceivedEvent) {
            OlderStoriesReceivedEvent evt = (OlderStoriesReceivedEvent) data;
            if (containsOurGroups(evt.groups())) {
                mObservable.notifyObservers(data);
            }
        }

        if (data instanceof SupportersManager.ShowAllEvent) {
            mObservable.notifyObservers(data);
        }

        if (data instanceof FeedNoLongerEmptyEvent) {
            // Empty-state events use exact equality with this group, not the collection test used
            // for story updates.
            if (((FeedNoLongerEmptyEvent) data).getStoryGroup().equals(mCategory))
            {
                mObservable.notifyObservers(data);
            }
        }

        if (data instanceof FeedBecameEmptyEvent) {
            if (((FeedBecameEmptyEvent) data).getStoryGroup().equals(mCategory))
            {
                mObservable.notifyObservers(data);
            }
        }
    }

    /**
     * A null collection is treated as affecting every group.
     */
    private boolean containsOurGroups(@Nullable Collection<StoryGroup> groups) {
        return groups == null || groups.contains(mCategory);
    }
}
