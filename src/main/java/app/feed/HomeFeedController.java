/*
 * Keeps the home feed's state in memory: the loaded feed, an on-deck feed fetched ahead when
 * new-story counts arrive, per-group new counts, suggested fans and cached pagers. It listens to
 * sync, follow, app and its own bus events through update, and answers by applying counts,
 * filtering stories out of both feeds or reloading groups. Every change is announced on a shared
 * event bus with objects such as StoryGroupCollection and CountsChangedEvent. A group load uses
 * the on-deck stories when they line up with the counts and otherwise fetches through
 * FeedController; both paths end in replaceGroupStories, which strips and re-injects the
 * suggested-fan pseudo stories.
 */
package app.feed;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;

import api.Apis;
import api.Controllers;

import app.auth.LoginCheck;
import app.auth.LoginController;
import app.auth.LogoutCheck;
import app.collectors.CollectorPager;
import app.feed2.PurchasableStories;
import app.model.FlagHolder;
import app.model.LabelHolder;
import model.ReloadHomeEvent;
import model.LogoutCompleteEvent;
import com.mivevex.android.root.BootstrapController;
import app.stats.StatsController;
import app.sync.SyncController;

import com.mivevex.android.TellaTo;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.home.HomeQueuePreparer;
import com.mivevex.android.home.model.HomeTrack;
import com.mivevex.android.home.model.RemoveBandStoriesFilter;
import com.mivevex.android.home.model.RemoveDiscoverStoriesFilter;
import com.mivevex.android.home.model.RemoveFanStoriesFilter;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.feed.FeedController;
import com.mivevex.tellato.feed.data.FeedNewCounts;
import com.mivevex.tellato.feed.data.FeedResponse;
import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.DeprecatedFeedResponse;
import com.mivevex.tellato.home.data.DeprecatedSuggestedFansInjector;
import com.mivevex.tellato.home.data.DeprecatedSuggestedFansResponse;
import com.mivevex.tellato.home.data.FeedStories;
import com.mivevex.tellato.home.data.StoryFilter;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.StoryMutator;
import com.mivevex.tellato.home.data.story.AlbumOfTheDayStory;
import com.mivevex.tellato.home.data.story.FanStory;
import com.mivevex.tellato.home.data.story.NewNotableStory;
import com.mivevex.tellato.home.data.story.PlayableStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.tellato.sync.data.BootstrapResponse;
import com.mivevex.tellato.sync.data.DeprecatedFeedNewCounts;
import com.mivevex.tellato.sync.data.NewnessResponse;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import story.BooleanState;
import story.CountsChangedEvent;
import story.FansLoadedEvent;
import story.StoryGroupCollection;
import story.StoryGroupItem;
import story.StoryGroupList;
import story.StoryLoader;
import story.VisibilityState;

import androidx.core.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class HomeFeedController implements Observer, LoginCheck, LogoutCheck, FeedController.TokenSource {

    private static final BCLog LOG = BCLog.BANDCAMP_LOG;
    /**
     * The bus is static, so every instance shares it, and the constructor subscribes this instance
     * to it, so events this controller posts also come back into its own update.
     */
    private static final WeakObservable HOME_EVENT_BUS = new WeakObservable("home controller");

    public final WeakObservable eventBus;

    /**
     * Latest counts per group, or null before any arrive and after applyFeedNewCounts(null); every
     * read and write in this class happens under countsLock.
     */
    private DeprecatedFeedNewCounts newCounts;
    private final Object countsLock = new Object();

    /**
     * The suggested-fans fetch in flight. fetchSuggestedFans hands it to callers that overlap, and
     * its completion listener sets it back to null; it is guarded by promiseLock, not fansLock.
     */
    private Promise<Void> loadPromise;
    private final Object fansLock = new Object();

    /**
     * Set true by an enabled FlagHolder, and set false while a LabelHolder reload runs, then true
     * again when that reload completes.
     */
    private volatile boolean needsRefresh;
    /**
     * Set by a followed discover target in update; consumePendingFeedRefresh reads it and clears
     * it only on request.
     */
    private boolean pendingFeedRefresh;
    private boolean feedEnabled = true;
    private boolean fansLoaded;

    /**
     * FEATURED alone until setVisibleGroups replaces it; the collection passed in is stored as
     * given.
     */
    private Collection<StoryGroup> visibleGroups = Collections.singleton(StoryGroup.FEATURED);

    /**
     * These two event objects are reused: each setter changes their state and posts the same
     * instance again.
     */
    private VisibilityState enabledEvent = new VisibilityState(false);
    private BooleanState tabEvent = new BooleanState(false);

    private final Object promiseLock = new Object();
    /**
     * Group loads in flight, keyed by the group's string form, with the empty string standing for
     * a full-feed load of a null group, so a repeated loadGroup call gets the same promise.
     */
    private final ConcurrentHashMap<String, Promise<Void>> pendingLoads = new ConcurrentHashMap<>();
    private final BootstrapListener bootstrapListener;

    private final TellaTo app;

    /**
     * The feed the UI reads from. It starts empty rather than null, so hasFeed and getHeadGroups
     * work before any load.
     */
    private DeprecatedFeedResponse feedResponse;
    /**
     * Stories fetched ahead of time. loadGroup moves them into feedResponse when they match the
     * counts, and countNewItems measures how far they run ahead of the loaded feed.
     */
    private DeprecatedFeedResponse onDeckResponse;

    /**
     * Pagers built by getViewModel. replaceGroupStories and the bootstrap listener clear them, so
     * a pager never outlives the story list it was built for.
     */
    private final SimpleArrayMap<Story, CollectorPager> storyViewModels = new SimpleArrayMap<>();
    private DeprecatedSuggestedFansResponse suggestedFans;

    /**
     * Starts with empty responses and fans, then registers as an observer of the sync, follow, app
     * and home buses, as a bootstrap listener, as a login and logout check, and as
     * FeedController's token source through getTokens.
     */
    public HomeFeedController() {
        this.eventBus = HOME_EVENT_BUS;
        app = TellaTo.getInstance();

        feedResponse = DeprecatedFeedResponse.empty();
        onDeckResponse = DeprecatedFeedResponse.empty();
        suggestedFans = DeprecatedSuggestedFansResponse.empty();
        bootstrapListener = new BootstrapListener(this);

        SyncController.getInstance().getSyncObservable().addObserver(this);
        FollowController.FOLLOW_EVENTS.addObserver(this);
        TellaTo.appEvents.addObserver(this);
        eventBus.addObserver(this);

        Controllers.getBootstrapController().addBootstrapListener(bootstrapListener);

        Controllers.getTalreviaFragmentHost().addLoginCheck(this);
        Controllers.getTalreviaFragmentHost().addLogoutCheck(this);

        FeedController.getInstance().setTokenSource(this);
    }

    /**
     * Returns the heads of the loaded feed, or an empty set when that feed has no stories.
     */
    public Collection<StoryGroup> getHeadGroups() {
        if (hasFeed()) {
            return feedResponse.getStories().getHeads();
        }
        return Collections.emptySet();
    }

    /**
     * Reads the field under fansLock, so the caller sees the reference stored by
     * fetchSuggestedFans's success listener.
     */
    public DeprecatedSuggestedFansResponse getCurrentSuggestedFans() {
        DeprecatedSuggestedFansResponse fans = null;
        synchronized (fansLock) {
            fans = suggestedFans;
        }
        return fans;
    }

    @Nullable
    private TalreviaCollectors getSupportersForTalrevia(String key) {
        // Looks the key up in the loaded feed only; on-deck supporters are not consulted.
        return feedResponse.getSupporters(key);
    }

    /**
     * Pagers are cached per story until the feed is replaced. Non-talrevia stories get null.
     * Stories that are not FanStory get fan id 0.
     */
    public CollectorPager getViewModel(Story item) {
        if (storyViewModels.containsKey(item)) {
            // Should the get fail with an index error, as can happen when the map is cleared
            // between containsKey and get, the lookup yields null rather than throwing.
            try {
                return storyViewModels.get(item);
            } catch (ArrayIndexOutOfBoundsException e) {
                return null;
            }
        }
        if (!(item instanceof TalreviaStory)) {
            return null;
        }
        final TalreviaStory talreviaStory = (TalreviaStory)item;
        TalreviaCollectors supporters = getSupportersForTalrevia(talreviaStory.getTalreviaKey());
        long id = 0;
        if (item instanceof FanStory) {
            id = ((FanStory)item).getFanId();
        }
        // The pager takes the reviews and thumbs of the supporters stored under the story's
        // talrevia key, and posts to the same event bus.
        CollectorPager pager = new CollectorPager(eventBus, talreviaStory, supporters.getReviews(), supporters.getThumbs(), id);
        storyViewModels.put(item, pager);
        return pager;
    }

    /**
     * Zero when no counts have arrived or after they were cleared.
     */
    public int getNewStoryCount() {
        synchronized (countsLock) {
            if (newCounts != null) {
                return newCounts.getTotalNewStoryCount();
            }
        }
        return 0;
    }

    /** @return true if the fan has at least one item in their feed. */
    public boolean hasFeed() {
        return !feedResponse.isEmpty();
    }

    /**
     * Becomes true only after a successful suggested-fans fetch.
     */
    public boolean isFansLoaded() {
        synchronized (fansLock) {
            return fansLoaded;
        }
    }

    public boolean isFeedEnabled() {
        return feedEnabled;
    }

    /**
     * Applies the given mutator to the loaded and the on-deck stories.
     *
     * @param mutator the mutator applied to each story.
     */
    public void mutateStories(StoryMutator mutator) {
        // mutateStories returns a response that is assigned back, so both fields are replaced
        // rather than changed in place.
        feedResponse = feedResponse.mutateStories(mutator);
        onDeckResponse = onDeckResponse.mutateStories(mutator);
    }

    /**
     * Loads the groups that have new items into the on-deck response.
     * @param newCounts the received feed counts object
     */
    private void putNewStoriesOnDeck(DeprecatedFeedNewCounts newCounts) {
        // Zero new stories means there is nothing to prefetch, so no request is made.
        if (newCounts.getTotalNewStoryCount() == 0) {
            return;
        }

        LOG.info("Putting new stories on deck for new counts:", newCounts);

        // Only heads with new items are fetched: with heads FEATURED and FEED and counts of FEED 3
        // and FEATURED 0, groups becomes {FEED}.
        Collection<StoryGroup> heads = getHeadGroups();
        final Collection<StoryGroup> groups = new HashSet<>();
        for (StoryGroup cursor : heads) {
            if (newCounts.getNewItemCount(cursor) > 0) {
                groups.add(cursor);
            }
        }

        // The set's string form goes to fetchFeed as its group argument. On success the whole
        // on-deck response is replaced; on failure the previous on-deck stories stay and the error
        // is only logged.
        FeedController.getInstance().fetchFeed(groups.toString(), new FeedController.FeedCallback() {
            @Override
            public void onFeedLoaded(FeedResponse response, @Nullable Throwable throwable) {
                if (throwable == null) {
                    //queue feed response
                    onDeckResponse = new DeprecatedFeedResponse(response);
                } else {
                    LOG.warnException(throwable, "Could not load new stories into on-deck cache.");
                }
            }
        });
    }

    public void setVisibleGroups(Collection<StoryGroup> items) {
        visibleGroups = items;
    }

    /**
     * The same tabEvent instance is updated and posted each time.
     */
    public void setTabEnabled(boolean enabled) {
        tabEvent.setEnabled(enabled);
        eventBus.notifyObservers(tabEvent);
    }

    private void setPendingFeedRefresh(boolean pending) {
        pendingFeedRefresh = pending;
    }

    /**
     * Stores the flag, then posts the shared enabledEvent carrying the same value.
     */
    public void setFeedEnabled(boolean feedEnabled) {
        this.feedEnabled = feedEnabled;
        enabledEvent.setEnabled(feedEnabled);
        eventBus.notifyObservers(enabledEvent);
    }

    /**
     * Returns the flag as it stood. Passing false only peeks; passing true consumes it, so a
     * second call then returns false.
     */
    public boolean consumePendingFeedRefresh(boolean clearPendingFeedRefresh) {
        boolean pending = pendingFeedRefresh;
        if (clearPendingFeedRefresh) {
            pendingFeedRefresh = false;
        }
        return pending;
    }

    /**
     * Marking happens once per story. The view stat is recorded only on that first sighting, and
     * only when the story type has a view-stat tag.
     */
    public void markStorySeen(Story story) {
        if (!story.hasBeenSeen()) {
            story.markAsSeen();

            String statsTag = FeedStory.viewStatForType(story.getStoryType());
            if (statsTag != null) {
                StatsController.getInstance().recordEvent(statsTag);
            }
        }
    }

    /**
     * A tap on a story is recorded as a stat named for the story type, like feed_sf_tap.
     */
    public void recordStoryClick(Story story) {
        StatsController.getInstance().recordEvent("feed_" + story.getStoryType() + "_tap");
    }

    /**
     * Overlapping callers share one request. The first caller creates loadPromise under
     * promiseLock and starts the service call; later callers get that same promise until it
     * completes.
     */
    public Promise<Void> fetchSuggestedFans() {
        synchronized (promiseLock) {
            if (loadPromise != null) {
                return loadPromise;
            }

            loadPromise = new Promise<>();
        }
        Apis.getFanSuggestionService().getSuggestedFans()
                .addSuccessListener(new Promise.SuccessListener<DeprecatedSuggestedFansResponse>() {
                    @Override
                    public void onSuccess(DeprecatedSuggestedFansResponse response) {
                        synchronized (fansLock) {
                            // Fans and the loaded flag are set together under fansLock, so
                            // isFansLoaded never reports true before getCurrentSuggestedFans
                            // returns the new response.
                            suggestedFans = response;
                            fansLoaded = true;
                        }
                        Controllers.getFanFollowController().applySuggestions(suggestedFans);
                        // This event reaches this controller's own update too, which re-injects
                        // the new suggestions into the loaded feed.
                        eventBus.notifyObservers(new FansLoadedEvent());
                        synchronized (promiseLock) {
                            // The promise is resolved only after the suggestions are applied and
                            // the event is posted, so chained work sees the new fans.
                            loadPromise.resolve(null);
                        }
                    }
                })
                .addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String message, Throwable throwable) {
                        synchronized (promiseLock) {
                            loadPromise.fail(message, throwable);
                        }
                    }
                });

        // Clearing the field on success or failure lets the next call start a fresh request.
        return loadPromise.addCompletionListener(new Promise.CompletionListener() {
            @Override
            public void onComplete() {
                synchronized (promiseLock) {
                    loadPromise = null;
                }
            }
        });
    }

    /**
     * A null argument clears the counts. An on-deck fetch starts only when the new counts differ
     * from the stored ones and total more than zero: stored FEED 2 followed by FEED 2 gives no
     * fetch, while FEED 3 does. CountsChangedEvent is posted in every case.
     */
    public void applyFeedNewCounts(FeedNewCounts feedNewCounts) {
        LOG.debug(feedNewCounts);
        DeprecatedFeedNewCounts counts = null;
        boolean hasNew = false;
        synchronized (countsLock) {
            if (feedNewCounts != null) {
                counts = new DeprecatedFeedNewCounts(feedNewCounts);
            }
            if (counts != null && !counts.equals(newCounts)) {
                hasNew = counts.getTotalNewStoryCount() > 0;
            }
            newCounts = counts;
        }
        eventBus.notifyObservers(new CountsChangedEvent());
        if (hasNew) {
            // The fetch runs outside countsLock and uses the local counts rather than the shared
            // field.
            putNewStoriesOnDeck(counts);
        }
    }

    /**
     * The dedup key is the group's string form, or the empty string for a full-feed load of a null
     * group.
     */
    public Promise<Void> loadGroup(final StoryGroup group) {
        final String key = group == null? "": group.toString();
        LOG.debug(key);
        Promise<Void> promise = pendingLoads.get(key);
        if (promise != null) {
            return promise;
        }

        final Promise<Void> created = new Promise<>();
        pendingLoads.put(key, created);
        boolean applyOnDeck = false;

        if (group != null) {
            StoryGroup foundGroup = null;
            for (StoryGroup cursor: getHeadGroups()) {
                // The matching head is taken from the loaded feed, because it is that instance
                // whose stories are replaced.
                if (cursor.equals(group)) {
                    foundGroup = cursor;
                }
            }

            if (foundGroup != null) {
                FeedStories onDeckStories = onDeckResponse.getStories();

                // the on-deck stories can be used when they line up with the new counts
                int newStoryCount = countNewItems(Collections.singleton(foundGroup));
                int headIndex = PurchasableStories.indexOfStory(foundGroup, onDeckStories.getStories(foundGroup));
                // On-deck stories are used only when new items exist and
                // PurchasableStories.indexOfStory reports an index equal to that count. With
                // countNewItems at 3 and an index of 3 they are used; with 3 and 5, a fetch is
                // made.
                if (newStoryCount > 0 && headIndex == newStoryCount) {
                    applyOnDeck = true;
                }
            }

            if (applyOnDeck) {
                // load the data straight out of the on-deck response
                replaceGroupStories(Collections.singleton(foundGroup), onDeckResponse);
                created.resolve(null);
            }
        }

        // A promise already completed by the on-deck path skips the network fetch.
        if (!created.isCompleted()) {
            final Collection<StoryGroup> groupsToLoad;
            // A null group becomes null groups for replaceGroupStories, so a full load clears no
            // per-group counts and posts a StoryGroupCollection built from null.
            groupsToLoad = group != null ? Collections.singleton(group) : null;

            FeedController.getInstance().fetchFeed(group != null ? group.toString() : null, new FeedController.FeedCallback() {
                @Override
                public void onFeedLoaded(FeedResponse response, @Nullable Throwable throwable) {
                    if (throwable == null) {
                        replaceGroupStories(groupsToLoad, new DeprecatedFeedResponse(response));
                        created.resolve(null);
                    } else {
                        LOG.warnException(throwable, "message");
                        // A failed fetch leaves the loaded feed as it was and fails the shared
                        // promise for every caller.
                        created.fail(throwable.getMessage(), throwable);
                    }
                }
            });
        }

        return created.addCompletionListener(new Promise.CompletionListener() {
            @Override
            public void onComplete() {
                // Removing the key on completion, whether success or failure, lets a later call
                // for the same group load again.
                pendingLoads.remove(key);
            }
        });
    }

    /**
     * Pseudo stories are stripped before the replacement and injected again after it, so suggested
     * fans are not stacked, and they use the current suggestions. Pagers are cleared because they
     * refer to stories that may have been replaced.
     */
    private void replaceGroupStories(Collection<StoryGroup> groups, DeprecatedFeedResponse response) {
        DeprecatedSuggestedFansInjector injector = new DeprecatedSuggestedFansInjector(suggestedFans);
        feedResponse = feedResponse.stripPseudoStories().replaceStories(groups, response).injectPseudoStories(injector);
        storyViewModels.clear();
        final DeprecatedFeedNewCounts innerNewCounts;
        synchronized (countsLock) {
            // Counts are cleared only for the groups just loaded. The copy serves only to decide,
            // after the lock is released, whether CountsChangedEvent must be posted.
            if (newCounts != null && (groups != null && !groups.isEmpty())) {
                for (StoryGroup group: groups) {
                    newCounts.clearNewCounts(group);
                }
                innerNewCounts = new DeprecatedFeedNewCounts(newCounts);
            } else {
                innerNewCounts = null;
            }
        }
        // Observers are told which groups changed before the counts event follows.
        eventBus.notifyObservers(new StoryGroupCollection(groups));
        if (innerNewCounts != null) {
            eventBus.notifyObservers(new CountsChangedEvent());
        }
    }

    /**
     * Maps each head's name to its token string and skips heads without a token; an empty feed
     * gives an empty map.
     */
    @Override
    public Map<String, String> getTokens() {
        Collection<StoryGroup> heads = getHeadGroups();
        Map<String, String> tokens = new HashMap<>(3);
        for (StoryGroup group : heads) {
            Token t = group.getToken();
            if (t != null) {
                tokens.put(group.getName(), t.toString());
            }
        }
        return tokens;
    }

    /**
     * Login is never blocked by this controller.
     */
    @Override
    public boolean canProceed() {
        return true;
    }

    @Override
    public boolean canProceedWithLogout() {
        // Logout is never blocked by this controller.
        return true;
    }

    /**
     * With no stored counts, a counts object is built holding only this group; otherwise setCounts
     * returns the updated object, which is assigned back. CountsChangedEvent is posted either way.
     */
    public void setNewCounts(StoryGroup group, DeprecatedFeedNewCounts.Counts counts) {
        synchronized (countsLock) {
            if (newCounts == null) {
                Map<StoryGroup, DeprecatedFeedNewCounts.Counts> newStoryCounts = Collections.singletonMap(group, counts);
                newCounts = new DeprecatedFeedNewCounts(newStoryCounts);
            } else {
                newCounts = newCounts.setCounts(group, counts);
            }
        }
        eventBus.notifyObservers(new CountsChangedEvent());
    }

    public Promise<Integer> loadOlderStories(final StoryGroup group) {
        LOG.debug(group);
        // The tail token marks where the loaded stories of the group end; without one there is no
        // older page, so 0 is returned without a request.
        Token token = feedResponse.getStories().getTailToken(group);
        final Promise<Integer> result = new Promise<>();
        if (token == null) {
            return result.resolve(0);
        }
        FeedController.getInstance().fetchFeedPage(group.toString(), token.toString(), new FeedController.FeedCallback() {
            @Override
            public void onPageLoaded(FeedResponse response, @Nullable Throwable throwable) {
                int nStories = 0;
                if (throwable == null) {
                    // Only stories in the page under this group's name are counted, and that count
                    // is what the promise resolves with.
                    List<FeedStory> stories = response.getStories(group.toString());
                    if (stories != null) {
                        nStories = stories.size();
                    }
                    if (nStories > 0) {
                        DeprecatedSuggestedFansInjector injector = new DeprecatedSuggestedFansInjector(suggestedFans);
                        // The page is appended between a strip and a re-injection of pseudo
                        // stories, so suggestions keep their placement across pages, and
                        // StoryGroupList is posted only when the page added stories.
                        feedResponse = feedResponse.stripPseudoStories().append(new DeprecatedFeedResponse(response)).injectPseudoStories(injector);
                        List<StoryGroup> groups = new ArrayList<>(1);
                        groups.add(group);
                        eventBus.notifyObservers(new StoryGroupList(groups));
                    }
                } else {
                    // A failed page request resolves with 0 instead of failing, so callers treat
                    // it as the end of the list.
                    LOG.debug("Reached the end.");
                }
                result.resolve(nStories);
            }
        });
        return result;
    }

    /**
     * Each instanceof check runs in turn, so one argument could match more than one branch; only
     * an enabled FlagHolder returns early.
     */
    @Override
    public void update(Observable observable, Object arg) {
        if (arg instanceof NewnessResponse) {
            applyFeedNewCounts(((NewnessResponse)arg).getFeedNewCounts());
        }
        if (arg instanceof FlagHolder) {
            if (((FlagHolder)arg).isEnabled()) {
                needsRefresh = true;
                return;
            } else {
                // The filter returns true only for album-of-the-day and new-and-notable stories,
                // and it is applied to both the loaded and the on-deck feed.
                StoryFilter filter = new StoryFilter() {
                    @Override
                    public boolean filter(Story data) {
                        return (data instanceof AlbumOfTheDayStory || data instanceof NewNotableStory);
                    }
                };
                feedResponse = feedResponse.filterStories(filter);
                onDeckResponse = onDeckResponse.filterStories(filter);

                // After the filter, observers of all three groups are told to redraw, app
                // listeners get ReloadHomeEvent, and counts are cleared before a full reload.
                eventBus.notifyObservers(new StoryGroupCollection(Arrays.asList(StoryGroup.FEATURED, StoryGroup.FEED, StoryGroup.MESSAGES)));
                TellaTo.appEvents.notifyObservers(new ReloadHomeEvent());
                applyFeedNewCounts(null);
                // The suggested-fans fetch is chained so it starts only after the full-feed reload
                // resolves.
                loadGroup(null).then(new Promise.Chainer<Void, Void>() {
                    @Override
                    public Promise<Void> chain(Void c) {
                        return fetchSuggestedFans();
                    }
                });
            }
        }
        if (arg instanceof LabelHolder) {
            applyFeedNewCounts(null);
            // Counts and on-deck stories are dropped first, so nothing stale can be promoted while
            // the reload runs.
            onDeckResponse = DeprecatedFeedResponse.empty();
            needsRefresh = false;
            // The full-feed reload and the fans fetch run in parallel; LogoutCompleteEvent is
            // posted once both have completed, whether they succeeded or failed.
            Promise.AllPromise<Void> all = new Promise.AllPromise<>(loadGroup(null), fetchSuggestedFans());
            all.addCompletionListener(new Promise.CompletionListener() {
                @Override
                public void onComplete() {
                    needsRefresh = true;
                    TellaTo.appEvents.notifyObservers(new LogoutCompleteEvent());
                }
            });
        }
        if (arg instanceof FollowController.FollowTarget) {
            final FollowController.FollowTarget target = (FollowController.FollowTarget)arg;
            // For an unfollowed fan, that fan's stories are removed from both responses. For a
            // follow, FEED observers are told to reload, but only if still logged in when the
            // main-thread post runs.
            if (target.getName().equals("fans")) {

                 if (!target.isFollowing()) {
                     // remove this fan's stories from both responses
                     final RemoveFanStoriesFilter filter = new RemoveFanStoriesFilter(target.getId());
                     feedResponse = feedResponse.filterStories(filter);
                     onDeckResponse = onDeckResponse.filterStories(filter);
                     Platform.getDispatcher().post(new Runnable() {
                         public void run() {
                             // Posting through the dispatcher delivers the redraw later rather
                             // than inside this update call.
                             eventBus.notifyObservers(new StoryGroupCollection());
                         }
                     });
                 } else {
                     new Handler(Looper.getMainLooper()).post(new Runnable() {
                         public void run() {
                             if (LoginController.isLoggedIn()) {
                                 eventBus.notifyObservers(new StoryGroupItem(StoryGroup.FEED));
                             }
                         }
                     });
                 }
 
             } else if (target.getName().equals("discover")) {
                 // Unfollowing a discover target removes its stories from both feeds and restarts
                 // sync if it is idle, then asks observers to redraw through the dispatcher.
                 if (!target.isFollowing()) {
                     RemoveDiscoverStoriesFilter filter = new RemoveDiscoverStoriesFilter(target.getId());
                     feedResponse = feedResponse.filterStories(filter);
                     onDeckResponse = onDeckResponse.filterStories(filter);
                     SyncController.getInstance().restartSyncIfIdle();
 
                     Platform.getDispatcher().post(new Runnable() {
                         public void run() {
                             eventBus.notifyObservers(new StoryGroupCollection());
                         }
                     });
 
                 } else {
                     // This sits in the following branch, so the pending refresh is always set to true
                     // here.
                     setPendingFeedRefresh(target.isFollowing());
                     final Handler handler = new Handler(Looper.getMainLooper());
                     // One second after the follow, on the main thread, FEED gets fixed counts and
                     // an on-deck prefetch starts for whichever heads a separate counts object
                     // with the same values reports new items for.
                     handler.postDelayed(new Runnable() {
                         public void run() {
                             LOG.debug("Seeing a discover follow event, refreshing the discover feed.");
                             DeprecatedFeedNewCounts newCounts = new DeprecatedFeedNewCounts(
                                     Collections.singletonMap(
                                             StoryGroup.FEED,
                                             new DeprecatedFeedNewCounts.Counts(3, 0)));
                             setNewCounts(StoryGroup.FEED, new DeprecatedFeedNewCounts.Counts(3, 0));
                             putNewStoriesOnDeck(newCounts);
                         }
                     }, 1000);
                 }
 
             } else if (target.getName().equals("bands") && !target.isFollowing()) {
                 RemoveBandStoriesFilter filter = new RemoveBandStoriesFilter(target.getId());
                 feedResponse = feedResponse.filterStories(filter);
                 onDeckResponse = onDeckResponse.filterStories(filter);
                 Platform.getDispatcher().post(new Runnable() {
                     public void run() {
                         eventBus.notifyObservers(new StoryGroupCollection());
                     }
                 });
             }
        }

        // Suggestions that come after the feed join the stories already loaded, as a reload places them.
        if (arg instanceof FansLoadedEvent) {
            // Stripping first keeps earlier suggestions from being stacked under the new ones;
            // FEED alone is then redrawn.
            feedResponse = feedResponse.stripPseudoStories().injectPseudoStories(new DeprecatedSuggestedFansInjector(getCurrentSuggestedFans()));
            eventBus.notifyObservers(new StoryGroupCollection(Collections.singleton(StoryGroup.FEED)));
        }

        if (arg instanceof StoryLoader) {
            final StoryLoader loader = (StoryLoader)arg;
            final Handler handler = new Handler(Looper.getMainLooper());
            // The loader goes back on this same bus, so update sees it again and schedules another
            // check, which repeats every 300 ms until isLoaded returns true.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!loader.isLoaded()) {
                        LOG.debug("Trying RequestRefreshTabEvent again. it was not handled.");
                        eventBus.notifyObservers(loader);
                    }
                }
            }, 300);
        }
    }

    /**
     * Keeps every story whose token differs from the given one in both feeds; no event is posted,
     * so observers are not told of the change.
     */
    public void removeStoriesByToken(final Token token) {
        feedResponse = feedResponse.filterStories(new StoryFilter() {
            @Override
            public boolean filter(Story story) {
                return !story.getStoryToken().equals(token);
            }
        });
        onDeckResponse = onDeckResponse.filterStories(new StoryFilter() {
            @Override
            public boolean filter(Story story) {
                return !story.getStoryToken().equals(token);
            }
        });
    }

    public Collection<StoryGroup> getVisibleGroups() {
        return visibleGroups;
    }

    /**
     * Item and commented-story counts are summed separately: FEED at 2 and 1 plus FEATURED at 1
     * and 0 gives (3, 1). Without stored counts the result is (0, 0).
     */
    public Pair<Integer, Integer> getNewItemAndCommentCounts(Collection<StoryGroup> groups) {
        synchronized (countsLock) {
            if (newCounts != null) {
                int items = 0;
                int comments = 0;
                for (StoryGroup grp : groups) {
                    items += newCounts.getNewItemCount(grp);
                    comments += newCounts.getNewCommentedStoryCount(grp);
                }
                return new Pair<>(items, comments);
            }
        }
        return new Pair<>(0, 0);
    }

    /**
     * Sums item and commented-story counts over the groups. Only when that sum is zero does it
     * fall back to measuring how far the on-deck stories run ahead of the loaded ones.
     */
    public int countNewItems(Collection<StoryGroup> groups) {
        int result = 0;
        synchronized (countsLock) {
            if (newCounts != null) {
                for (StoryGroup grp : groups) {
                    result += newCounts.getNewItemCount(grp) + newCounts.getNewCommentedStoryCount(grp);
                }
            }
            if (result == 0) {
                // no new counts: count the on-deck stories ahead of the first loaded story
                StoryGroup key = StoryGroup.MESSAGES;
                // The fallback group is MESSAGES when the groups are exactly {MESSAGES}, FEATURED
                // when they are exactly {FEATURED}, and FEED for any other collection.
                if (!StoryGroup.contentsEqual(groups, Collections.singleton(key))) {
                    key = StoryGroup.FEATURED;
                    if (!StoryGroup.contentsEqual(groups, Collections.singleton(key))) {
                        key = StoryGroup.FEED;
                    }
                }
                List<Story> deck = onDeckResponse.getStories().getStories(key);
                List<Story> current = feedResponse.getStories().getStories(key);
                int i = 0;
                Iterator<Story> iter = deck.iterator();
                if (!current.isEmpty()) {
                    Story breakStory = current.get(0);
                    while (iter.hasNext()) {
                        Story deckStory = iter.next();
                        // Counts on-deck stories until one has the same token as the first loaded
                        // story: deck A, B, C, D and first loaded C give 2; with no match every
                        // deck story is counted.
                        if (deckStory.getStoryToken().equals(breakStory.getStoryToken())) {
                            break;
                        } else {
                            i++;
                        }
                    }
                } else {
                    // nothing loaded yet: every on-deck story counts
                    i = deck.size();
                }
                return i;
            }
        }
        return result;
    }

    /**
     * Reads from the loaded feed only, never the on-deck one.
     */
    public List<Story> getStories(StoryGroup group) {
        return feedResponse.getStories().getStories(group);
    }

    public static class BootstrapListener implements BootstrapController.BootstrapListener {
        /**
         * A weak reference, so this registration alone does not keep the controller reachable;
         * once it has been collected, onBootstrap resolves false.
         */
        private final WeakReference<HomeFeedController> parentRef;

        public BootstrapListener(HomeFeedController parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public Promise<Boolean> onBootstrap(BootstrapResponse response) {
            BCLog.DATA_LOG.debug("Feed bootstrap listener, received.");
            Promise<Boolean> result = new Promise<>();
            // A null response does nothing and resolves true.
            if (response != null) {
                HomeFeedController inner = parentRef.get();
                if (inner != null) {
                    FeedResponse feed = response.getFeed();
                    FeedNewCounts newCounts = feed.getNewCounts();
                    // with new counts the bootstrap feed goes on deck instead of into the feed
                    if (newCounts != null) {
                        inner.applyFeedNewCounts(newCounts);
                        //queue feed response
                        inner.onDeckResponse = new DeprecatedFeedResponse(feed);
                    } else {
                        inner.feedResponse = new DeprecatedFeedResponse(feed).injectPseudoStories(new DeprecatedSuggestedFansInjector(inner.getCurrentSuggestedFans()));
                        inner.onDeckResponse = DeprecatedFeedResponse.empty();
                        inner.storyViewModels.clear();
                        inner.eventBus.notifyObservers(new StoryGroupCollection(inner.feedResponse.getStories().getHeads()));
                    }
                    List<Story> featuredStories = inner.getStories(StoryGroup.FEATURED);
                    if (!featuredStories.isEmpty()) {
                        // The first featured story is cast to TalreviaStory for its art id. The
                        // precache result is mapped to true whether or not it succeeded, so
                        // bootstrap never reports a failure because of artwork.
                        Artwork.PrecacheRequest request = new Artwork.PrecacheRequest(((TalreviaStory)featuredStories.get(0)).getItemArtId(), 700);
                        return Controllers.getImager().precacheAll("featured", request).map(new Promise.Transformer<Boolean, Boolean>() {
                            @Override
                            public Boolean transform(Boolean successful) {
                                return true;
                            }
                        });
                    }
                } else {
                    BCLog.DATA_LOG.debug("Feed bootstrap listener, finished (no parent controller).");
                    return result.resolve(false);
                }
            }
            return result.resolve(true);
        }
    }

    /** The story of this token in the loaded feed, or null. */
    public Story findStory(Token token) {
        return feedResponse == null ? null : feedResponse.getStories().getStory(token);
    }

    public HomeTrack buildPlayerTrack(StoryGroup category, PlayableStory story) {
        // Unplayable stories yield null instead of a track.
        return !story.isPlayable() ? null : new HomeTrack(category, story);
    }

    /**
     * Keyed by group name rather than by group object, so groups with the same name share one
     * preparer; nothing is ever removed from the map.
     */
    private final Map<String, HomeQueuePreparer> queuePreparers = new HashMap<>();

    /** One preparer a group, by name, kept for the life of the controller. */
    public HomeQueuePreparer getQueuePreparer(StoryGroup category) {
        HomeQueuePreparer preparer = queuePreparers.get(category.getName());
        if (preparer == null) {
            preparer = new HomeQueuePreparer(category);
            queuePreparers.put(category.getName(), preparer);
        }
        return preparer;
    }
}
