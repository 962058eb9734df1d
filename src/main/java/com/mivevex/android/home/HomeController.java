/*
 * Keeps the home screen's feed state in memory: a live FeedResponse that the UI reads, and an
 * on-deck FeedResponse that is prefetched when new counts report fresh stories. Data comes in from
 * bootstrap JSON, from feed-head and older-story API calls, and from a disk cache that is loaded
 * at construction. Replacements through updateStoryGroups, the cache load and the bootstrap path
 * clear the per-story supporter managers. Changes reach listeners through one static
 * WeakObservable. The class also reacts to login, logout, follow and tab-refresh events, filtering
 * or refetching stories, and it tells the login controller when its post-login sync has settled.
 * Separate locks guard the new counts, the suggestions and the cache file, while most story reads
 * and writes are marked for the main thread.
 */
package com.mivevex.android.home;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import androidx.core.util.Pair;
import androidx.collection.SimpleArrayMap;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.PostLoginSyncer;
import com.mivevex.android.auth.PostLogoutSyncer;
import com.mivevex.android.auth.event.LoggedInEvent;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.auth.event.LoginSyncFinishedEvent;
import com.mivevex.android.auth.event.LogoutSyncFinishedEvent;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.home.event.FanSuggestionsUpdatedEvent;
import com.mivevex.android.home.event.FeedNoLongerEmptyEvent;
import com.mivevex.android.home.event.NewButtonVisibilityEvent;
import com.mivevex.android.home.event.NewCountsUpdatedEvent;
import com.mivevex.android.home.event.OlderStoriesReceivedEvent;
import com.mivevex.android.home.event.RequestRefreshTabEvent;
import com.mivevex.android.home.event.StoriesUpdatedEvent;
import com.mivevex.android.home.event.SwipeRefreshEnablementEvent;
import com.mivevex.android.home.model.HomeTrack;
import com.mivevex.android.home.model.RemoveBandStoriesFilter;
import com.mivevex.android.home.model.RemoveDiscoverStoriesFilter;
import com.mivevex.android.home.model.RemoveFanStoriesFilter;
import com.mivevex.android.home.util.StoryUtils;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.playback.PlayerService;
import com.mivevex.android.playback.PlayerServiceProvider;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.HomeApiModule;
import com.mivevex.tellato.home.data.FeedResponse;
import com.mivevex.tellato.home.data.FeedStories;
import com.mivevex.tellato.home.data.StoryFilter;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.StoryMutator;
import com.mivevex.tellato.home.data.SuggestedFan;
import com.mivevex.tellato.home.data.SuggestedFansInjector;
import com.mivevex.tellato.home.data.SuggestedFansResponse;
import com.mivevex.tellato.home.data.story.AlbumOfTheDayStory;
import com.mivevex.tellato.home.data.story.FanStory;
import com.mivevex.tellato.home.data.story.NewNotableStory;
import com.mivevex.tellato.home.data.story.PlayableStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.tellato.polling.data.FeedNewCounts;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Observer lets update() receive events from its own observable, the follow controller and the
 * application. The two syncer interfaces let the login controller ask finishedSyncing() and
 * finishedSyncingOnLogout() whether this controller is done.
 */
public class HomeController implements Observer, PostLoginSyncer, PostLogoutSyncer {
    /**
     * Static fields are initialized before any instance, so this field always points at the one
     * shared WeakObservable. Every HomeController instance therefore notifies the same observer
     * list and registers on it.
     */
    public final WeakObservable observable = OBSERVABLE;
    private static final WeakObservable OBSERVABLE = new WeakObservable("home controller");

    private static final BCLog log = BCLog.defaultLog;

    /**
     * saveToCache and loadFromCache pass this name to FeedResponse, and deleteCache looks for it
     * in the app cache directory. A file saved under an earlier name is never read once the name
     * changes.
     */
    private static final String CACHE_FILE_NAME = "home_controller_cache_2.1.2";

    /**
     * Serializes the background cache save, load and delete so that none of them touch the file
     * while another is in progress.
     */
    private final Object mCacheLock = new Object();
    /**
     * Guards mNewCounts. Every method that notifies observers about counts does so after releasing
     * this lock.
     */
    private final Object mNewCountsLock = new Object();
    /**
     * Guards mFanSuggestions and mHasSuggestions together, so a reader never sees the flag set
     * while the response is still the old one.
     */
    private final Object mSuggestionsLock = new Object();

    /**
     * Starts true, but the reusable event below starts disabled until the first call to
     * setSwipeRefreshEnabled.
     */
    private boolean mSwipeRefreshEnabled = true;

    // The current tab (or tab category) is identified by the story groups it shows.
    private Collection<StoryGroup> mCurrentTabCategory = Collections.singleton(StoryGroup.FEATURED);
    /**
     * The same event objects are mutated and re-sent on every change. An observer that keeps a
     * reference will see the value change with later calls.
     */
    private SwipeRefreshEnablementEvent mSwipeRefreshEnablementEvent = new SwipeRefreshEnablementEvent(false);
    private NewButtonVisibilityEvent mNewButtonVisibilityEvent = new NewButtonVisibilityEvent(false);

    /**
     * Set to true after the first successful suggestion fetch. Nothing in this class sets it back
     * to false.
     */
    private boolean mHasSuggestions;

    // when we get the suggested fans, this will be null'd out
    private Promise<Void> mFanSuggestionUpdateRequest;
    /**
     * Guards mFanSuggestionUpdateRequest so that concurrent callers of updateFanSuggestions share
     * one in-flight request.
     */
    private final Object mFanSuggestionUpdateLock = new Object();

    /**
     * Keyed by the group's string form, or by an empty string for a whole-feed update.
     * isUpdating() reports true while any entry is present.
     */
    private ConcurrentHashMap<String, Promise<Void>> mActiveUpdateRequests = new ConcurrentHashMap<>();

    private final PlayerApplication mApp;
    private FeedResponse mLiveStoryData;
    /**
     * Filters and mutations are applied to this as well as to the live data, so swapping on-deck
     * stories in later cannot bring back a removed story.
     */
    private FeedResponse mOnDeckStoryData;
    /**
     * Keyed by category name. Two StoryGroup values with the same name share one preparer.
     */
    private final SimpleArrayMap<String, HomeQueuePreparer> mQueuePreparers;
    /**
     * Keyed by story object. Entries are dropped whenever the live data is replaced wholesale.
     */
    private final SimpleArrayMap<Story, SupportersManager> mSupporterManagers;

    /**
     * Null means no counts are known. Every reader treats null as zero new stories.
     */
    private FeedNewCounts mNewCounts;

    private SuggestedFansResponse mFanSuggestions;

    /**
     * Kept in a field so the listener lives as long as this controller. The listener itself holds
     * only a weak reference back to the controller.
     */
    private final BootstrapListener mBootstrapListener;

    /**
     * Volatile so that a value written in a promise listener is visible to whichever thread calls
     * finishedSyncing(). It stays false until a logout during initialization or the post-login
     * sync finishes.
     */
    private volatile boolean mLoginSyncComplete;
    private boolean mLogoutSyncComplete;

    public HomeController() {
        mApp = PlayerApplication.getInstance();
        FollowController.observable.addObserver(this);
        PlayerApplication.observable.addObserver(this);
        // Observing its own observable is what lets update() see a RequestRefreshTabEvent that it
        // posted and schedule the next retry.
        observable.addObserver(this);

        // Empty responses are used rather than null, so the SuggestedFansInjector and the story
        // readers always get an object.
        mFanSuggestions = SuggestedFansResponse.empty();

        mLiveStoryData = FeedResponse.empty();
        mOnDeckStoryData = FeedResponse.empty();
        mQueuePreparers = new SimpleArrayMap<>();
        mSupporterManagers = new SimpleArrayMap<>();

        mBootstrapListener = new BootstrapListener(this);
        // The listener handles the "feed_content" part of bootstrap data; see BootstrapListener.
        Controllers.bootstrap().registerListener(mBootstrapListener);

        // Registers as both syncers so the login controller waits on finishedSyncing() after login
        // and on finishedSyncingOnLogout() after logout.
        Controllers.login().registerPostLoginSyncer(this);
        Controllers.login().registerPostLogoutSyncer(this);

        // The cache is read off the main thread. loadFromCache checks for emptiness again on the
        // main thread, because bootstrap or network data can arrive between this check and the
        // load.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Load the cache only if no feed data has arrived yet.
                if (mLiveStoryData.isEmpty()) {
                    loadFromCache();
                }
            }
        });
    }

    //////////// "Vertical"-Specific Garbage (including plumbing to access Feed data without applying domain knowledge) ////////////

    void setSwipeRefreshEnabled(boolean enabled) {
        // Observers are notified on every call, even when the value has not changed.
        mSwipeRefreshEnabled = enabled;
        mSwipeRefreshEnablementEvent.setEnabled(enabled);
        observable.notifyObservers(mSwipeRefreshEnablementEvent);
    }

    boolean isSwipeRefreshEnabled() {
        return mSwipeRefreshEnabled;
    }

    /**
     * Visibility is held only in the reusable event; no field records it for later reads.
     */
    void setNewButtonVisible(boolean visible) {
        mNewButtonVisibilityEvent.setIsVisible(visible);
        observable.notifyObservers(mNewButtonVisibilityEvent);
    }

    boolean hasSuggestions() {
        synchronized (mSuggestionsLock) {
            return mHasSuggestions;
        }
    }

    void markSuggestionAsViewed(SuggestedFan suggestion) {
        // Logged-out users skip both the local viewed flag and the server call.
        if (LoginController.loggedIn()) {
            suggestion.setViewed(true);
            Apis.home().markSuggestionViewed(suggestion.getFanId());
        }
    }

    /**
     * Deduplicates fetches. The first call creates the shared promise; any call made while it is
     * pending gets that same promise back. The completion listener clears the field after success
     * or failure, so the next call starts a fresh request.
     */
    Promise<Void> updateFanSuggestions() {
        synchronized (mFanSuggestionUpdateLock) {
            if (mFanSuggestionUpdateRequest != null) {
                return mFanSuggestionUpdateRequest;
            }
            // Only the promise is created under the lock. The API call is made outside it.
            mFanSuggestionUpdateRequest = new Promise<>();
        }

        Apis.home().getSuggestedFans()
                .addSuccessListener(new Promise.SuccessListener<SuggestedFansResponse>() {
                    @Override
                    public void onSuccess(SuggestedFansResponse data) {
                        synchronized (mSuggestionsLock) {
                            mFanSuggestions = data;
                            mHasSuggestions = true;
                        }
                        // Marks every fan in the new response as unfollowed in the fan-follow
                        // controller before observers hear about the update.
                        Controllers.fanFollow().setAllUnfollowed(mFanSuggestions);
                        observable.notifyObservers(new FanSuggestionsUpdatedEvent());
                        synchronized (mFanSuggestionUpdateLock) {
                            mFanSuggestionUpdateRequest.resolve(null);
                        }
                    }
                })
                .addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String message, Throwable err) {
                        synchronized (mFanSuggestionUpdateLock) {
                            mFanSuggestionUpdateRequest.fail(message, err);
                        }
                    }
                });

        // The completion listener is attached to the shared promise, so clearing the field happens
        // however the request ends.
        return mFanSuggestionUpdateRequest.addCompletionListener(new Promise.CompletionListener() {
            @Override
            public void onComplete() {
                synchronized (mFanSuggestionUpdateLock) {
                    mFanSuggestionUpdateRequest = null;
                }
            }
        });
    }

    SuggestedFansResponse getSuggestedFansResponse() {
        synchronized (mSuggestionsLock) {
            return mFanSuggestions;
        }
    }



    //////////// Feed Access and Queries ////////////

    public boolean hasFeedData() {
        // Empty until the cache, bootstrap or an API response supplies data.
        return !mLiveStoryData.isEmpty();
    }

    @MainThread
    public @NonNull List<Story> getStories(StoryGroup group) {
        // Never null. A group with no stories yields an empty list from the feed data.
        return mLiveStoryData.getStories().getStories(group);
    }

    @MainThread
    public void mutateStories(StoryMutator mutator) {
        // Applied to both copies so that a later on-deck swap keeps the mutation.
        mLiveStoryData = mLiveStoryData.mutateStories(mutator);
        mOnDeckStoryData = mOnDeckStoryData.mutateStories(mutator);
    }

    @MainThread
    public @Nullable Story getStory(Token storyToken) {
        return mLiveStoryData.getStories().getStory(storyToken);
    }

    @MainThread
    private @NonNull TalreviaCollectors getSupporters(String talreviaKey) {
        return mLiveStoryData.getSupporters(talreviaKey);
    }

    @MainThread
    public @Nullable SupportersManager getSupportersManager(Story story) {
        // Example: for a FanStory the manager receives that story's fan id; for any other
        // TalreviaStory it receives 0.
        SupportersManager manager;
        // Managers are cached per story and rebuilt only after the live data is replaced, which
        // clears this map. Non-talrevia stories get null and are never cached.
        if (mSupporterManagers.containsKey(story)) {
            manager = mSupporterManagers.get(story);
        } else if (!(story instanceof TalreviaStory))  {
            manager = null;
        } else {
            String talreviaKey = ((TalreviaStory) story).getTalreviaKey();
            TalreviaCollectors tc = getSupporters(talreviaKey);
            manager = new SupportersManager(observable, (TalreviaStory) story, tc.getReviews(), tc.getThumbs(), (story instanceof FanStory) ? ((FanStory) story).getFanId() : 0);
            mSupporterManagers.put(story, manager);
        }

        return manager;
    }

    @Nullable HomeTrack buildPlayerTrack(@NonNull StoryGroup category, @NonNull PlayableStory story) {
        // Returns null for a story that reports it is not playable, so callers must check the
        // result before queueing it.
        return !story.isPlayable() ? null : new HomeTrack(category, story);
    }

    @MainThread
    public @NonNull Collection<StoryGroup> getStoryGroupHeads() {
        // Before any feed data exists this returns an empty set. updateStoryGroups(StoryGroup)
        // then finds no head, and putNewStoriesOnDeck requests no groups.
        return hasFeedData() ?
            mLiveStoryData.getStories().getHeads() :
            Collections.<StoryGroup>emptySet();
    }

    @MainThread
    public int getTotalNewStoryCount() {
        synchronized (mNewCountsLock) {
            // Returns 0 when no counts have been received.
            return mNewCounts == null ? 0 : mNewCounts.getTotalNewStoryCount();
        }
    }

    /**
     * Merges one group's counts into the stored counts, or builds a single-group set when none
     * exist yet. Observers are notified outside the lock.
     */
    public void augmentNewCounts(StoryGroup group, FeedNewCounts.Counts counts) {

        // Now, we can go ahead and forcibly update the new counts for the group, if we have any.
        synchronized (mNewCountsLock) {
            if (mNewCounts == null) {
                mNewCounts = new FeedNewCounts(Collections.singletonMap(group, counts));
            } else {
                mNewCounts = mNewCounts.setCounts(group, counts);
            }
        }
        observable.notifyObservers(new NewCountsUpdatedEvent());
    }

    @MainThread
    int getNewStoryCount(Collection<StoryGroup> groups) {
        synchronized (mNewCountsLock) {
            int ret = 0;
            if(mNewCounts != null) {
                for(StoryGroup group : groups) {
                    ret += mNewCounts.getNewItemCount(group) + mNewCounts.getNewCommentedStoryCount(group);
                }
            }
            return ret;
        }
    }


    /**
     * Same sources as getNewStoryCount, but keeps the two kinds separate. Example: 2 items and 1
     * commented story give the pair (2, 1); with no counts it gives (0, 0).
     */
    @MainThread
    public Pair<Integer, Integer> getNewCounts(Collection<StoryGroup> groups) {
        synchronized (mNewCountsLock) {
            if (mNewCounts == null) {
                return new Pair<>(0, 0);
            }

            int newStories = 0;
            int newCommentedStories = 0;
            for(StoryGroup group : groups) {
                newStories += mNewCounts.getNewItemCount(group);
                newCommentedStories += mNewCounts.getNewCommentedStoryCount(group);
            }

            return new Pair<>(newStories, newCommentedStories);
        }
    }

    @WorkerThread
    private void saveToCache() {
        // The data is captured in a local before locking, so a reassignment of mLiveStoryData
        // during the write does not affect this save. Write failures are only logged.
        FeedResponse response = mLiveStoryData.copy();
        try {
            synchronized (mCacheLock) {
                response.saveToFile(CACHE_FILE_NAME);
            }
        } catch (IOException e) {
            log.e(e);
        }
    }

    @WorkerThread
    private void loadFromCache() {
        try {
            FeedResponse response;
            synchronized (mCacheLock) {
                response = FeedResponse.loadFromFile(CACHE_FILE_NAME);
            }
            // A null result from the file is treated as an empty feed, so the main-thread step
            // below always has an object to assign.
            if (response == null) {
                response = FeedResponse.empty();
            }
            final FeedResponse loaded = response;
            Platform.getConcurrency().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Re-checked on the main thread, so bootstrap or network data that arrived
                    // while the file was being read wins over the cached copy. Any supporter
                    // managers built from older data are discarded.
                    if (mLiveStoryData.isEmpty()) {
                        mLiveStoryData = loaded;
                        mSupporterManagers.clear();
                    }
                }
            });
        } catch (IOException e) {
            log.e(e);
        } catch (RuntimeException re) {
            // An IOException is logged as an error, and any other runtime exception during the
            // load is logged as a warning instead of ending the background task.
            log.w(re);
        }
    }

    /**
     * Runs in the background under the cache lock, so a delete cannot interleave with a save or a
     * load.
     */
    private void deleteCache() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mCacheLock) {
                    File file = new File(mApp.getCacheDir(), CACHE_FILE_NAME);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        });
    }

    /**
     * Refreshes one group, or the whole feed when group is null. Requests are deduplicated by key.
     * For a known head it first tries to swap in on-deck stories without a network call; otherwise
     * it fetches the feed head. When the request completes, its key is removed and the player
     * queue is checked against the new data.
     */
    public Promise<Void> updateStoryGroups(@Nullable final StoryGroup group) {
        final String requestKey = group == null ? "" : group.toString();
        log.d(requestKey);

        // A caller that arrives while a request for the same key is pending gets the pending
        // promise back.
        Promise<Void> cachedRequest = mActiveUpdateRequests.get(requestKey);
        if (cachedRequest == null) {
            final Promise<Void> result = new Promise<>();
            // Stored before any work starts, so a call made during the fetch returns this promise
            // instead of starting another request.
            mActiveUpdateRequests.put(requestKey, result);

            // See if we have this story on-deck.
            if(group != null) {
                // The matching head object taken from the live data, not the argument itself, is
                // used for the count and newer-than lookups below.
                StoryGroup groupHead = null;
                for (StoryGroup head : getStoryGroupHeads()) {
                    if (head.equals(group)) {
                        groupHead = head;
                    }
                }

                if (groupHead != null) {
                    FeedStories onDeck = mOnDeckStoryData.getStories();
                    // Example: the counts report 3 new items and 0 commented stories for FEED, so
                    // 3 stories are expected.
                    int expectedStories = getNewStoryCount(Collections.singleton(groupHead));
                    // If the on-deck data holds exactly those 3 stories newer than the head, they
                    // replace the group with no request. If it holds 2 or 4, or none are expected,
                    // the code falls through to the fetch below.
                    int actualNewStories = StoryUtils.getNumStoriesNewerThan(groupHead, onDeck.getStories(groupHead));

                    // use the on-deck stories only when they hold exactly the expected new stories
                    if (expectedStories > 0 && actualNewStories == expectedStories) {
                        updateStoryGroups(Collections.singleton(groupHead), mOnDeckStoryData);
                        result.resolve(null);
                    }
                }
            }

            // Still pending when no group was given, when the group is not a current head, or when
            // the on-deck count does not match.
            if(!result.isCompleted()) {
                // Arguably, if we get here, we should at least validate our on-deck stories with the endpoint,
                // just to make sure we don't have updates (e.g. share counts) for the same-old same-old.
                final Collection<StoryGroup> finalGroups = group == null ? null : Collections.singleton(group);
                // Passing null groups asks for the whole feed head. The response replaces those
                // groups and then settles the shared promise.
                Apis.home().getNuFeedHead(finalGroups)
                        .addSuccessListener(new Promise.SuccessListener<FeedResponse>() {
                            @Override
                            public void onSuccess(FeedResponse data) {
                                updateStoryGroups(finalGroups, data);
                                result.resolve(null);
                            }
                        })
                        .addFailureListener(new Promise.FailureListener() {
                            @Override
                            public void onFailure(String message, Throwable err) {
                                log.w(err, "message");
                                result.fail(message, err);
                            }
                        });
            }

            cachedRequest = result.addCompletionListener(new Promise.CompletionListener() {
                @Override
                public void onComplete() {
                    // The key is removed first, so isUpdating() already reports false by the time
                    // the player service callback runs.
                    mActiveUpdateRequests.remove(requestKey);

                    PlayerApplication.getInstance().getPlayerService(new PlayerServiceProvider.Callback() {
                        @Override
                        public void onReady(PlayerService service) {
                            Queue q = service.getQueue();

                            Track currentTrack = q.getCurrentTrack();
                            // If the playing track is a home track whose story no longer exists in
                            // its group after the update, every other track is removed from the
                            // queue and the current one keeps playing.
                            if (currentTrack != null && currentTrack instanceof HomeTrack) {
                                HomeTrack currentHome = (HomeTrack) currentTrack;
                                if (mLiveStoryData.getStories().getStory(currentHome.getStoryGroup(), currentHome.getStory().getStoryToken()) == null) {
                                    q.removeOtherTracks(currentTrack);
                                }
                            }
                        }
                    });
                }
            });
        }

        return cachedRequest;
    }

    public boolean isUpdating() {
        return !mActiveUpdateRequests.isEmpty();
    }

    /**
     * Pseudo stories are stripped before the replacement and injected again afterwards from the
     * current mFanSuggestions. The supporter managers are rebuilt on demand, and the new data is
     * written to the cache.
     */
    private void updateStoryGroups(@Nullable Collection<StoryGroup> groups, FeedResponse replacement) {
        mLiveStoryData = mLiveStoryData.stripPseudoStories()
                .replaceStories(groups, replacement)
                .injectPseudoStories(new SuggestedFansInjector(mFanSuggestions));
        mSupporterManagers.clear();
        saveToCache();

        FeedNewCounts updatedNewCounts = null;
        synchronized (mNewCountsLock) {
            // New counts are cleared only for the named groups. A whole-feed update (null groups)
            // leaves the counts as they are and sends no count event.
            if (mNewCounts != null && groups != null && !groups.isEmpty()) {
                for (StoryGroup group : groups) {
                    mNewCounts.clearNewCounts(group);
                }
                updatedNewCounts = new FeedNewCounts(mNewCounts);
            }
        }
        observable.notifyObservers(new StoriesUpdatedEvent(groups));
        // Used only as a flag that counts were cleared, so the second event is sent only in that
        // case.
        if (updatedNewCounts != null) {
            observable.notifyObservers(new NewCountsUpdatedEvent());
        }
    }

    /**
     * Prefetches the feed head for groups that have new items. The response replaces the on-deck
     * data wholesale; if the request fails, the previous on-deck data stays.
     */
    private void putNewStoriesOnDeck(FeedNewCounts counts) {
        if (counts.getTotalNewStoryCount() == 0) {
            return;
        }

        log.i("Putting new stories on deck for new counts:", counts);
        Collection<StoryGroup> groups = new HashSet<>();
        // Only current heads with a positive new-item count are requested; commented-story counts
        // alone do not select a group. Example: FEED has 3 new items and FEATURED has 0, so only
        // FEED is fetched.
        Collection<StoryGroup> heads = getStoryGroupHeads();
        for (StoryGroup head : heads) {
            if(counts.getNewItemCount(head) > 0) {
                groups.add(head);
            }
        }
        Apis.home().getNuFeedHead(groups)
                .addSuccessListener(new Promise.SuccessListener<FeedResponse>() {
                    @Override
                    public void onSuccess(FeedResponse data) {
                        mOnDeckStoryData = data;
                    }
                })
                .addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String message, Throwable err) {
                        log.w(err, "Could not load new stories into on-deck cache.");
                    }
                });
    }

    /**
     * Loads the page of stories older than the group's tail token and appends it to the live data.
     * The promise yields how many stories arrived, and 0 means the end of the group.
     */
    Promise<Integer> fetchOlderStories(@NonNull StoryGroup group) {
        log.d(group);

        final List<StoryGroup> tails = new ArrayList<>(1);

        FeedStories stories = mLiveStoryData.getStories();
        Token tail = stories.getTailToken(group);

        // With no tail token, the method resolves to 0 straight away and sends no request.
        if (tail != null) {
            tails.add(group.setToken(tail));
        }

        // The group paired with its tail token is used both for the request and for counting the
        // returned stories.
        return tails.isEmpty() ?
                new Promise<Integer>().resolve(0) :
                Apis.home().getNuFeedOlder(tails)
                        .map(new Promise.Transformer<FeedResponse, Integer>() {
                            @Override
                            public Integer transform(FeedResponse data) {
                                int totalNumberOfStories = 0;

                                for (StoryGroup tail : tails) {
                                    totalNumberOfStories += data.getStories().getStories(tail).size();
                                }

                                // The live data is touched only when something arrived. Pseudo
                                // stories are stripped and re-injected around the append, as in
                                // updateStoryGroups, and the supporter managers are kept.
                                if (totalNumberOfStories > 0) {
                                    mLiveStoryData = mLiveStoryData.stripPseudoStories()
                                            .append(data)
                                            .injectPseudoStories(new SuggestedFansInjector(mFanSuggestions));
                                    observable.notifyObservers(new OlderStoriesReceivedEvent(tails));
                                } else {
                                    log.d("Reached the end.");
                                }

                                return totalNumberOfStories;
                            }
                        });
    }

    /**
     * Creates one preparer per category name the first time it is asked for, then returns the same
     * instance on later calls.
     */
    HomeQueuePreparer getQueuePreparer(StoryGroup category) {
        final String key = category.getName();
        final HomeQueuePreparer preparer;

        if(mQueuePreparers.containsKey(key)) {
            preparer = mQueuePreparers.get(key);
        } else {
            preparer = new HomeQueuePreparer(category);
            mQueuePreparers.put(key, preparer);
        }

        return preparer;
    }

    @MainThread
    public void storyHasBeenSeen(Story story) {
    }
    
    //////////// Story/Feed Updates ////////////

    public void updateNewCounts(FeedNewCounts data) {
        log.d(data);
        // The on-deck prefetch happens only for non-null counts with new stories that differ from
        // the stored ones. Repeated identical polls therefore do not refetch. Null clears the
        // stored counts.
        boolean putOnDeck = false;
        synchronized (mNewCountsLock) {
            if(data != null && !data.equals(mNewCounts) && data.getTotalNewStoryCount()>0) {
                putOnDeck = true;
            }
            mNewCounts = data == null ? null : new FeedNewCounts(data);
        }
        // Sent on every call, including when the counts have not changed or were cleared.
        observable.notifyObservers(new NewCountsUpdatedEvent());

        if(putOnDeck) {
            putNewStoriesOnDeck(data);
        }
    }

    //////////// Observers ////////////

    @Override
    public void update(Observable observable, Object data) {
        if(data instanceof LoggedOutEvent) {
            // A logout reported during initialization only marks the sync complete; stories,
            // counts and the cache are left untouched.
            if (((LoggedOutEvent) data).wasDuringInitialization()) {
                mLoginSyncComplete = true;
                return;
            }
            // Remove all user-specific stories.
            StoryFilter logoutFilter = new StoryFilter() {
                @Override
                public boolean filter(@NonNull Story story) {
                    // keep album of the day and new notables
                    return story instanceof AlbumOfTheDayStory || story instanceof NewNotableStory;
                }
            };

            // Both copies are filtered so that an on-deck swap cannot bring user-specific stories
            // back.
            mLiveStoryData = mLiveStoryData.filterStories(logoutFilter);
            mOnDeckStoryData = mOnDeckStoryData.filterStories(logoutFilter);

            // Observers refresh these three groups first. The application's logout-sync event
            // follows, and finishedSyncingOnLogout() already returns true.
            HomeController.this.observable.notifyObservers(new StoriesUpdatedEvent(Arrays.asList(StoryGroup.FEATURED, StoryGroup.FEED, StoryGroup.MESSAGES)));
            PlayerApplication.observable.notifyObservers(new LogoutSyncFinishedEvent());
            deleteCache();

            // Counts are cleared and the cache is deleted. Then a whole-feed refetch runs, with
            // the suggestion refresh chained after it.
            updateNewCounts(null);
            updateStoryGroups(null)
                .then(new Promise.Chainer<Void, Void>() {
                    @Override
                    public Promise<Void> chain(Void data) {
                        return updateFanSuggestions();
                    }
                });
        }

        if(data instanceof LoggedInEvent) {
            // Counts, cache and on-deck data from before the login are dropped, so nothing
            // prefetched for the previous user can be swapped in.
            updateNewCounts(null);
            deleteCache();
            mOnDeckStoryData = FeedResponse.empty();

            // finishedSyncing() reports false until both the feed and the suggestions have
            // settled. Because a completion listener is used, a failure still ends the sync.
            mLoginSyncComplete = false;
            new Promise.AllPromise<>(updateStoryGroups(null), updateFanSuggestions())
                    .addCompletionListener(new Promise.CompletionListener() {
                        @Override
                        public void onComplete() {
                            mLoginSyncComplete = true;
                            PlayerApplication.observable.notifyObservers(new LoginSyncFinishedEvent());
                        }
                    });
        }

        if (data instanceof FollowController.Event) {
            // remove stories from just-unfollowed fans, discover items or bands
            FollowController.Event evt = (FollowController.Event)data;
            // Unfollowing a fan removes that fan's stories from both copies. Following one posts a
            // main-thread check that tells the FEED tab it is no longer empty once any fan is
            // followed.
            if (evt.getType().equals("fans")) {
                if (!evt.isFollowed()) {
                    StoryFilter filter = new RemoveFanStoriesFilter(evt.getFollowableId());
                    mLiveStoryData = mLiveStoryData.filterStories(filter);
                    mOnDeckStoryData = mOnDeckStoryData.filterStories(filter);
                    Platform.getConcurrency().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            HomeController.this.observable.notifyObservers(new StoriesUpdatedEvent());
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (Controllers.fanFollow().anyFollowed()) {
                                HomeController.this.observable.notifyObservers(new FeedNoLongerEmptyEvent(StoryGroup.FEED));
                            }
                        }
                    });
                }
            } else if (evt.getType().equals("discover")) {
                if (!evt.isFollowed()) {
                    // As with fans, the filter runs on both copies before polling asks for
                    // replacement data.
                    StoryFilter filter = new RemoveDiscoverStoriesFilter(evt.getFollowableId());
                    mLiveStoryData = mLiveStoryData.filterStories(filter);
                    mOnDeckStoryData = mOnDeckStoryData.filterStories(filter);

                    // since we filtered out what exists, make a request for the new data when possible.
                    Controllers.polling().pollNow();

                    Platform.getConcurrency().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            HomeController.this.observable.notifyObservers(new StoriesUpdatedEvent());
                        }
                    });
                } else {
                    // Inside this branch evt.isFollowed() is true, so this sets the flag.
                    // shouldVisitDiscoverOnLaunch(boolean) reads it later.
                    setShouldVisitDiscoverOnLaunch(evt.isFollowed());

                    // after a delay, fake new counts for the feed, then fetch the new stories on deck.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs one second after the follow event, giving the feed time to
                            // reflect the new follow.
                            log.d("Seeing a discover follow event, refreshing the discover feed.");
                            // Synthetic counts of 3 new items and 0 commented stories for FEED.
                            // augmentNewCounts merges them and notifies observers, then
                            // putNewStoriesOnDeck fetches FEED if it is a current head.
                            FeedNewCounts counts = new FeedNewCounts(Collections.singletonMap(StoryGroup.FEED, new FeedNewCounts.Counts(3,0)));
                            augmentNewCounts(StoryGroup.FEED, new FeedNewCounts.Counts(3,0));
                            putNewStoriesOnDeck(counts);
                        }
                    }, 1000);
                }
            } else if (evt.getType().equals("bands")) {
                // Only unfollows are handled for bands; a band follow changes nothing here.
                if (!evt.isFollowed()) {
                    StoryFilter filter = new RemoveBandStoriesFilter(evt.getFollowableId());
                    mLiveStoryData = mLiveStoryData.filterStories(filter);
                    mOnDeckStoryData = mOnDeckStoryData.filterStories(filter);

                    Platform.getConcurrency().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            HomeController.this.observable.notifyObservers(new StoriesUpdatedEvent());
                        }
                    });
                }
            }
        }

        // Because this controller observes its own observable, re-posting the event brings it back
        // into this method. It is therefore retried every 300 ms until some observer marks it
        // handled.
        if (data instanceof RequestRefreshTabEvent) {
            final RequestRefreshTabEvent evt = (RequestRefreshTabEvent) data;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!evt.isHandled()) {
                        log.d("Trying RequestRefreshTabEvent again. it was not handled.");
                        HomeController.this.observable.notifyObservers(evt);
                    }
                }
            }, 300);
        }
    }

    /**
     * Holds the controller only weakly, so the bootstrap registration does not keep it alive; the
     * listener is bound to the "feed_content" key.
     */
    private static class BootstrapListener extends BootstrapController.Listener {
        private final WeakReference<HomeController> mController;

        BootstrapListener(HomeController controller) {
            super("feed_content");

            mController = new WeakReference<>(controller);
        }

        /**
         * Resolves false when the controller is gone. Otherwise it applies the bootstrap feed,
         * precaches the first featured story's artwork at size 700, and resolves true once that
         * finishes.
         */
        @Override
        public Promise<Boolean> onBootstrapDataReceived(JSONObject data) {
            BCLog.dataLog.d("Feed bootstrap listener, received.");
            HomeController controller = mController.get();
            if (controller == null) {
                BCLog.dataLog.d("Feed bootstrap listener, finished (no parent controller).");
                return new Promise<Boolean>().resolve(false);
            }

            // The home adapters are registered before parsing, so Gson can deserialize the feed
            // types.
            HomeApiModule.registerAdapterFactory();
            FeedResponse feedData = BCGson.getCustomGson().fromJson(data.toString(), FeedResponse.class);
            // Compares the bootstrap feed with the current live data. A non-null result carries
            // counts of newer stories.
            FeedNewCounts newCountsFromBootstrap = FeedResponse.findNewCounts(controller.mLiveStoryData, feedData);
            // When newer stories exist, the live feed stays as shown, the counts are updated, and
            // the bootstrap feed becomes the on-deck data for a later swap.
            if(newCountsFromBootstrap != null) {
                controller.updateNewCounts(newCountsFromBootstrap);
                controller.mOnDeckStoryData = feedData;
            } else {
                // Otherwise the bootstrap feed replaces the live data outright. The on-deck data
                // is emptied, the managers are cleared, and observers are told about every head.
                controller.mLiveStoryData = feedData;
                controller.mOnDeckStoryData = FeedResponse.empty();
                controller.mSupporterManagers.clear();
                controller.observable.notifyObservers(new StoriesUpdatedEvent(feedData.getStories().getHeads()));
            }

            List<Story> lst = Controllers.home().getStories(StoryGroup.FEATURED);
            if (!lst.isEmpty()) {
                // The first featured story is expected to be a TalreviaStory.
                TalreviaStory story = (TalreviaStory) lst.get(0);
                return Controllers.imager()
                        .precache("featured", new Artwork.PrecacheRequest(story.getItemArtId(), 700))
                        .map(new Promise.Transformer<Boolean, Boolean>() {
                            @Override
                            public Boolean transform(Boolean data) {
                                // The precache's own boolean is discarded; once it completes, the
                                // listener's result is true.
                                return true;
                            }
                        });
            } else {
                return new Promise<Boolean>().resolve(true);
            }
        }
    }

    private void setShouldVisitDiscoverOnLaunch(boolean shouldVisit) {
        mShouldVisitDiscoverOnLaunch = shouldVisit;
    }

    /**
     * Returns the flag, and clears it when withReset is true, so a resetting read reports true at
     * most once per follow.
     */
    boolean shouldVisitDiscoverOnLaunch(boolean withReset) {
        boolean value = mShouldVisitDiscoverOnLaunch;
        if (withReset) {
            mShouldVisitDiscoverOnLaunch = false;
        }
        return value;
    }

    /**
     * False from the start of a login until the feed and the suggestions have both settled. It is
     * also set to true by a logout reported during initialization.
     */
    @Override
    public boolean finishedSyncing() {
        return mLoginSyncComplete;
    }

    @Override
    public boolean finishedSyncingOnLogout() {
        // nothing to wait for on logout
        return true;
    }

    /**
     * Defaults to false until a discover follow sets it.
     */
    private boolean mShouldVisitDiscoverOnLaunch;

    /**
     * Removes every story with the given token from both copies. The supporter managers and the
     * cache are left as they are, and no event is sent here.
     */
    void filterStories(final Token storyToken) {
        mLiveStoryData = mLiveStoryData.filterStories(new StoryFilter() {
            @Override
            public boolean filter(@NonNull Story story) {
                return !story.getStoryToken().equals(storyToken);
            }
        });

        // Same filter on the on-deck copy, so a later swap does not bring the story back.
        mOnDeckStoryData = mOnDeckStoryData.filterStories(new StoryFilter() {
            @Override
            public boolean filter(@NonNull Story story) {
                return !story.getStoryToken().equals(storyToken);
            }
        });
    }

    /**
     * Stores whatever collection is given, with no copying or validation.
     */
    @MainThread
    public void setCurrentTabCategory(Collection<StoryGroup> category) {
        mCurrentTabCategory = category;
    }

    /**
     * Returns the last collection passed to setCurrentTabCategory, or the FEATURED singleton set
     * at construction.
     */
    @MainThread
    public Collection<StoryGroup> getCurrentTabCategory() {
        return mCurrentTabCategory;
    }
}
