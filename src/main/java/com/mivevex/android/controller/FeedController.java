/*
 * Keeps three models in memory: the main story feed, a feed of suggested fans and a mini feed. It
 * syncs them from the app API and serves their tracks to the player and audio cache as playlists
 * and stream URLs. Server JSON is parsed into Feed objects on AsyncTask background threads, then
 * merged on the main thread. The main Feed reports prepends and appends back to update(), which
 * adds the new tracks to the player when the feed playlist is playing. A singleton FeedPoller
 * thread periodically asks the server how many stories are new and notifies its observers. The
 * isSyncing and isLoadingOlderStories flags and the retry counters limit overlapping requests, and
 * the persisted mark-read date is sent with every feed request.
 */
package com.mivevex.android.controller;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.mivevex.android.Constants;
import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.PlayerMetadataSource;
import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.model.discover.DiscoverSpec;
import com.mivevex.android.model.feed.DiscoverFollowFeedStory;
import com.mivevex.android.model.feed.Feed;
import com.mivevex.android.model.feed.FeedBand;
import com.mivevex.android.model.feed.FeedFan;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.MiniFeed;
import com.mivevex.android.network.AudioCache;
import com.mivevex.android.network.TrackURL;
import com.mivevex.android.nufeed.FeedActivity;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.BCObservable;
import com.mivevex.android.util.Promise;
import com.mivevex.common.functional.FilterCallback;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as metadata source for both the player and the audio cache, and observes its own main
 * Feed so that prepended and appended stories reach update().
 */
public class FeedController implements PlayerMetadataSource, AudioCache.MetadataSource, Observer {

    /**
     * Identifies the feed playlist; update() passes the same literal values when adding tracks to
     * the player, so both places must change together.
     */
    public static final long PLAYLIST_ID_DEFAULT = -17989624;
    public static final char PLAYLIST_TYPE_DEFAULT = 'f';
    public static final String PLAYLIST_NAME = "Music Feed";
    public static final String PLAYLIST_CREDIT = "Bandcamp";

    /**
     * Collection-explorer playlists are built fresh on each playlistInfo() call, unlike the shared
     * default playlist.
     */
    public static final long PLAYLIST_ID_COLLECTION_EXPLORER = -17973231;
    public static final char PLAYLIST_TYPE_COLLECTION_EXPLORER = 'e';

    private static final boolean DEBUG_POLLING = false;

    /**
     * Payload delivered to poller observers: newCount counts either new stories or, when
     * isComments is true, new comments; since carries the server's "newness" value.
     */
    public static class FeedPollEvent {
        public int newCount;
        public long since;
        public boolean isComments;

        public FeedPollEvent(int newCount, long since) {
            this(newCount, since, false);
        }

        public FeedPollEvent(int newCount, long since, boolean isComments) {
            this.newCount = newCount;
            this.since = since;
            this.isComments = isComments;
        }
    }

    /**
     * Source of the API client, settings, player, stats and other controllers used throughout.
     */
    PlayerApplication app;

    private final CollectedByController mCollectedByController;

    /**
     * Seconds since the epoch of the last successful newest-stories sync; -1 until one happens,
     * and 0 after a reset sync.
     */
    long lastSyncTime;
    /**
     * Seconds since the epoch of the last mini feed fetch; syncMiniFeed skips the network while
     * this is under 300 seconds old, and -1 forces a fetch.
     */
    long lastMiniFeedSyncTime;

    /**
     * True while a newest-stories request is outstanding; it blocks another syncFeed and any
     * older-stories load.
     */
    boolean isSyncing;
    /**
     * True from the moment an older-stories load passes its checks until its request succeeds or
     * gives up.
     */
    boolean isLoadingOlderStories;

    /**
     * Main feed; this controller is registered as its observer in the constructor.
     */
    Feed feed;
    Feed suggestedFanFeed;
    MiniFeed miniFeed;

    /**
     * Shared playlist returned for PLAYLIST_TYPE_DEFAULT; its tracks are rebuilt in place when
     * mPlaylistDirty is set.
     */
    private Player.Playlist playlist;

    /**
     * Scroll state kept here so the feed screen can restore its position when it is recreated.
     */
    private int resumeScrollPosition = 0;
    private int resumeScrollItemIndex = 0;

    /**
     * Set when new stories are merged into the feed; playlistInfo() then rebuilds the default
     * playlist's tracks and clears it.
     */
    private boolean mPlaylistDirty = false;

    /**
     * Newest story date marked read, persisted under "markFeedDate" and sent with each feed
     * request; 0 means nothing has been marked.
     */
    private long mFeedMarkedDate = 0;
    /**
     * Set when a page of older stories comes back empty; only clear() resets it.
     */
    private boolean mReachedEndOfFeed;

    /**
     * Intent and bundle keys used by showPlaylist and notificationIntentExtras; both store their
     * values as strings.
     */
    public static String FEED_INTENT_TRACKID = "start_feed_at_track";
    public static String FEED_INTENT_PLAYLIST_TYPE = "playlist_type";

    SharedPreferences mPrefs;

    // singleton feed poller
    private static class FeedPoller extends BCObservable {

        public final static long POLL_DELAY; // millisecond delay

        static {
            // set the appropriate poll delay for development or production
            POLL_DELAY = Constants.PRODUCTION ?
                         300000 : // 5 minutes for production
                         15000; // 15 seconds for development
        }

        /**
         * Created on the first two-argument getInstance call and kept for the process; later calls
         * ignore their app and feed arguments.
         */
        private static FeedPoller instance;

        /**
         * Feed whose newest story date is sent with each poll.
         */
        private Feed mFeed;

        private PlayerApplication mApp;
        /**
         * Guarded by the poller's monitor: start() sets it, pause() clears it, and the poll loop
         * exits once it is false.
         */
        private boolean mRunning;
        private Handler mDelayHandler;
        private Handler mResultsHandler;
        private Runnable mDelayRunnable;
        /**
         * Current poll thread; a loop whose thread is no longer this one exits, which retires the
         * thread replaced by start().
         */
        private Thread mThread;
        /**
         * Largest "newness" reported by the server that was newer than the feed's newest story.
         */
        private long mLatestPollDate = 0;

        private FeedPoller(final PlayerApplication app, final Feed feed) {
            mApp = app;
            mFeed = feed;

            // Delivers a FeedPollEvent carried in a Message's obj to observers on the main looper.
            mResultsHandler = new Handler(Looper.getMainLooper()) {
                @Override
                        public void handleMessage(Message msg) {
                    FeedPollEvent evt = (FeedPollEvent)msg.obj;
                    notifyObservers(evt);
                }
            };

            mDelayHandler = new Handler(Looper.getMainLooper());
            // Poll loop body run on the poller thread; it waits, checks that it is still the live
            // thread, then issues one poll request per pass.
            mDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    // The monitor is held only while checking state and issuing the request;
                    // wait() releases it, so pause() and start() can get in during the delay.
                    while (true) {
                        synchronized(FeedPoller.this) {
                            try {
                                // Sleeps up to POLL_DELAY; pause()'s notify() wakes it early so
                                // the mRunning check below ends the loop at once.
                                FeedPoller.this.wait(POLL_DELAY);
                            }
                            catch (InterruptedException exc) {
                                // was paused.
                                if (!mRunning) {
                                    break;
                                }
                            }

                            // start() sets mThread to the new thread before the interrupted old
                            // thread can reacquire the monitor, so the old thread fails this check
                            // and exits.
                            if (!mRunning || mThread != Thread.currentThread()) {
                                break;
                            }

                            // While logged out the loop only sleeps again.
                            if (mApp.api().loggedIn()) {
                                final long newestStoryDate = mFeed.getNewestStoryDate();

                                // Also refreshes the mini feed; syncMiniFeed itself skips the
                                // fetch if the last one was under 300 seconds ago.
                                app.feed().syncMiniFeed(null);
                                if (0 < mLatestPollDate) {
                                    long latestPollDate = mLatestPollDate;
                                }
                                // The response arrives asynchronously, so the loop goes straight
                                // back to waiting without holding the monitor for the round trip.
                                app.api().feedPoll(newestStoryDate, feed.timestamp, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, final JSONObject jsonObject) {
                                        // A body without "ok" true is logged and dropped, and no
                                        // event is sent.
                                        if (! jsonObject.optBoolean("ok")) {
                                            BCLog.e("There was an error processing the feed poll request: " + jsonObject.toString());
                                            return;
                                        }
                                        // Any successful poll ends the anticipating-new-stories
                                        // state.
                                        app.feed().unsetAnticipateNewStories();
                                        // Records newness only when it is later than the newest
                                        // story already in the feed.
                                        if (newestStoryDate < jsonObject.optLong("newness")) {
                                            mLatestPollDate = jsonObject.optLong("newness");
                                        }

                                        final int newCount = jsonObject.optInt("new_count");
                                        final int newCommentCount = jsonObject.optInt("new_comment_count");
                                        if (BCLog.on()) {
                                            BCLog.d(String.format("FeedPoller.mDelayRunnable found newCount = %d, newComments = %d",
                                                    newCount, newCommentCount));
                                        }
                                        // New stories take precedence: with new_count 2 and
                                        // new_comment_count 5, one event is sent with newCount 2
                                        // and isComments false; comment counts are reported only
                                        // when there are no new stories.
                                        if (newCount > 0) {
                                            // Posts to the main looper so observers run on the UI
                                            // thread.
                                            Handler mainloopHandler = new Handler(Looper.getMainLooper());
                                            mainloopHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    FeedPollEvent event = new FeedPollEvent(newCount, jsonObject.optLong("newness"));
                                                    if (BCLog.on()) {
                                                    }
                                                    notifyObservers(event);
                                                }
                                            });
                                        } else if (newCommentCount > 0) {
                                            Handler mainloopHandler = new Handler(Looper.getMainLooper());
                                            mainloopHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    FeedPollEvent event = new FeedPollEvent(newCommentCount, jsonObject.optLong("newness"), true);
                                                    if (BCLog.on()) {
                                                    }
                                                    notifyObservers(event);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            };
        }

        /**
         * Synchronized on the poller, so it runs between the poll thread's request steps rather
         * than during one.
         */
        public synchronized long newestStoryDate() {
            return mFeed.getNewestStoryDate();
        }

        /**
         * notify() wakes the sleeping poll thread so it stops now rather than after the remaining
         * delay.
         */
        public synchronized void pause() {
            mRunning = false;
            this.notify();
        }

        /**
         * Does nothing when already running; otherwise interrupts any live old thread and starts a
         * new one, and the old one exits because mThread no longer points to it.
         */
        public synchronized void start() {
            if (!mRunning) {
                mRunning = true;

                if (mThread != null && mThread.isAlive()) {
                    mThread.interrupt();
                }

                mThread = new Thread(mDelayRunnable, "FeedPoller");
                mThread.start();
            }
        }

        /**
         * Lazily creates the singleton; the app and feed passed on this first call stay bound to
         * it.
         */
        public static FeedPoller getInstance(PlayerApplication app, Feed feed) {
            if (instance == null) {
                instance = new FeedPoller(app, feed);
            }
            return instance;
        }

        /**
         * Returns null until the two-argument form has been called once.
         */
        public static FeedPoller getInstance() {
            return instance;
        }
    }

    /**
     * Starts with empty feeds and no sync times, restores the persisted mark-read date, and builds
     * the default playlist from the feed's player tracks.
     */
    public FeedController(PlayerApplication app, CollectedByController cbc) {
        this.app = app;
        mCollectedByController = cbc;
        this.lastSyncTime = -1;
        this.isSyncing = false;
        this.isLoadingOlderStories = false;
        this.feed = new Feed();
        // Registers for Feed events so merged stories reach update() and the player.
        this.feed.addObserver(this);
        this.suggestedFanFeed = new Feed();
        this.miniFeed = new MiniFeed();
        this.lastMiniFeedSyncTime = -1;
        mPrefs = this.app.getSharedPreferences("bandcamp_feed", Context.MODE_PRIVATE);
        mFeedMarkedDate = mPrefs.getLong("markFeedDate", 0);
        if (BCLog.on()) {
            BCLog.w("reading mark read date "+mFeedMarkedDate);
        }
        playlist = new Player.Playlist(PLAYLIST_TYPE_DEFAULT, PLAYLIST_ID_DEFAULT, PLAYLIST_NAME, PLAYLIST_CREDIT);
        playlist.tracks = feed.getPlayerPlaylist();
    }

    /**
     * Resets everything tied to the signed-in feed: models, sync times, end-of-feed flag, scroll
     * state, the stored mini feed JSON and the persisted mark-read date.
     */
    public void clear() {
        feed.empty();
        suggestedFanFeed.empty();
        lastMiniFeedSyncTime = -1;
        lastSyncTime = -1;
        // A new playlist object replaces the old one, so any reference to the previous playlist
        // keeps its old tracks.
        playlist = new Player.Playlist(PLAYLIST_TYPE_DEFAULT, PLAYLIST_ID_DEFAULT, PLAYLIST_NAME, PLAYLIST_CREDIT);
        playlist.tracks = feed.getPlayerPlaylist();
        mReachedEndOfFeed = false;
        resumeScrollItemIndex = 0;
        resumeScrollPosition = 0;
        app.settings().setMiniFeedJSON(null);
        mFeedMarkedDate = 0;
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong("markFeedDate", 0);
            editor.commit();
        }
    }

    public Feed getFeedModel() {
        return feed;
    }

    /**
     * When the in-memory mini feed is null or has no stories, falls back to the copy rebuilt from
     * the JSON stored in settings.
     */
    public MiniFeed getMiniFeedModel() {
        MiniFeed mini = miniFeed;
        if (mini == null || mini.stories.size() <= 0) {
            mini = getStoredMiniFeed();
            if (mini == null) {
                mini = miniFeed;
            }
        }
        return mini;
    }

    public boolean isEndOfFeed() {
        return mReachedEndOfFeed;
    }

    public Feed getSuggestedFanModel() {
        return suggestedFanFeed;
    }

    /**
     * Requests the newest stories (feedInfo with zero for its first two arguments, plus the
     * mark-read date and the feed's timestamp). When a sync is already running the call does
     * nothing and the callable is not run. On success the JSON is parsed off the main thread and
     * prepended to the feed on the main thread; the callable runs right after the parse starts, so
     * it does not wait for the prepend.
     */
    public void syncFeed(final Callable<Boolean> onSuccessCallable, final boolean fromAction) {
        if (!this.isSyncing) {
            // Marks the default playlist as continuous.
            playlist.continuous = true;
            JsonHttpResponseHandler feedStorySyncHandler = new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                    FeedController.this.isSyncing = false;
                    // Any success restores the full retry budget, which is shared with
                    // loadOlderStories.
                    FeedController.this.feedRetriesLeft = 4;

                    AsyncTask<JSONObject, Void, Feed> task = new AsyncTask<JSONObject, Void, Feed>() {

                        @Override
                        protected void onPostExecute(Feed resultFeed) {
                            if (resultFeed != null) {
                                mPlaylistDirty = true;
                                app.feed().unsetAnticipateNewStories();
                                // Passes whether the first-time experience is still unfinished as
                                // the second argument of the merge.
                                FeedController.this.feed.prependFeed(resultFeed, !FeedController.this.isFirstTimeFinished());
                                // Collected-by details from the new page are merged into the
                                // shared CollectedByController on the main thread, after the
                                // prepend.
                                mCollectedByController.mergeDeets(resultFeed.collectedByDeets);
                            }
                        }

                        @Override
                        protected Feed doInBackground(JSONObject ... params) {
                            Feed feed = null;
                            try {
                                feed = new Feed(params[0]);
                            }
                            catch (JSONException je) {
                                BCLog.e("Error occurred parsing feed.", je);
                            }
                            return feed;
                        }
                    };

                    task.execute(result);

                    // While the first-time experience is unfinished, each feed sync also refreshes
                    // the suggested fans.
                    if (FeedController.this.isFirstTimeFinished() == false) {
                        syncSuggestedFanFeed(null, false);
                    }
                    // Stored in seconds, like lastMiniFeedSyncTime.
                    FeedController.this.lastSyncTime = System.currentTimeMillis()/1000;
                    try {
                        if (onSuccessCallable != null) {
                            onSuccessCallable.call();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject result) {
                    // isSyncing is cleared before retrying so the recursive syncFeed call is not
                    // blocked by its own guard.
                    FeedController.this.isSyncing = false;
                    if (BCLog.on()) {
                        String errorMsg = "Failure during Feed Story Request: Error: " + throwable.getMessage() + ", Data: " + (result == null ? null : result.toString());
                        BCLog.e(errorMsg, throwable);
                    }

                    // With the counter at 4, a request that keeps failing is sent five times: the
                    // first four failures count down 4 to 0 and retry, the fifth gives up. The
                    // toast appears only for user-initiated syncs, and the counter is reset to 4
                    // for the next sync.
                    if (FeedController.this.feedRetriesLeft == 0) {
                        if (fromAction) {
                            Toast.makeText(FeedController.this.app.getBaseContext(), "An error occurred while syncing your feed. " +
                                    "Check your network connection and try again.", Toast.LENGTH_LONG).show();
                        }
                        FeedController.this.feedRetriesLeft = 4;
                    }
                    else {
                        FeedController.this.feedRetriesLeft--;
                        if (BCLog.on()) {
                            BCLog.d("Feed sync failed, retrying. " + feedRetriesLeft + " retries left.");
                        }
                        syncFeed(onSuccessCallable, fromAction);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                    FeedController.this.isSyncing = false;
                    if (BCLog.on()) {
                        String errorMsg = "Failure during Feed Story Request: Error: " + throwable.getMessage() + ", Content: " + content;
                        BCLog.e(errorMsg, throwable);
                    }

                    if (FeedController.this.feedRetriesLeft == 0) {
                        if (fromAction) {
                            Toast.makeText(FeedController.this.app.getBaseContext(), "An error occurred while syncing your feed. " +
                                    "Check your network connection and try again.", Toast.LENGTH_LONG).show();
                        }
                        FeedController.this.feedRetriesLeft = 4;
                    }
                    else {
                        FeedController.this.feedRetriesLeft--;
                        if (BCLog.on()) {
                            BCLog.d("Feed sync failed, retrying. " + feedRetriesLeft + " retries left.");
                        }
                        syncFeed(onSuccessCallable, fromAction);
                    }
                }
            };
            // Set before the request is sent, so a second call made before the response is
            // ignored.
            isSyncing = true;
            app.api().feedInfo(0, 0, mFeedMarkedDate, feed.timestamp, feedStorySyncHandler);
        }
    }

    /**
     * Marks the feed read up to the poller's newest story date, creating the poller if needed. The
     * date only moves forward and is applied in memory at once, so later feed requests use it; it
     * is persisted only after the server confirms. On error the request is retried once, and if
     * that also fails the previous value is restored. Example: marked 100, newest 150 sends 150
     * and sets 150; two failures bring it back to 100.
     */
    public void markFeedRead() {
        final long markDate = FeedPoller.getInstance(app, feed).newestStoryDate();
        if (BCLog.on()) {
            BCLog.w("request to mark read date "+markDate);
        }
        if (markDate > mFeedMarkedDate) {
            final long oldMarkedDate = mFeedMarkedDate;
            mFeedMarkedDate = markDate;
            final PlayerApplication application = app;
            app.api().markFeedRead(markDate).done(new Promise.DoneListener<JSONObject>() {
                @Override
                public void onPromiseDone(JSONObject data) {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putLong("markFeedDate", markDate);
                    editor.commit();
                    if (BCLog.on()) {
                        BCLog.w("saving read date "+mFeedMarkedDate);
                    }
                }
            }).error(new Promise.ErrorListener() {
                @Override
                public void onPromiseError(String message, Throwable err) {
                    application.api().markFeedRead(markDate).done(new Promise.DoneListener<JSONObject>() {
                        @Override
                        public void onPromiseDone(JSONObject data) {
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putLong("markFeedDate", markDate);
                            editor.commit();
                            if (BCLog.on()) {
                                BCLog.w("saving read date "+mFeedMarkedDate);
                            }
                        }
                    }).error(new Promise.ErrorListener() {
                        @Override
                        public void onPromiseError(String message, Throwable err) {
                            BCLog.w("couldn't mark stories read, restoring marked date with old value "+oldMarkedDate);
                            mFeedMarkedDate = oldMarkedDate;
                        }
                    });
                }
            });
        } else {
            if (BCLog.on()) {
                BCLog.w("skipping mark read date, not newer: "+markDate);
            }
        }
    }

    /**
     * Requests suggested fans with the argument 6 and prepends the parsed result to
     * suggestedFanFeed on the main thread. Unlike syncFeed there is no in-progress guard. Only the
     * string-content onFailure overload is overridden here, so only that failure path retries,
     * with its own counter of 4.
     */
    public void syncSuggestedFanFeed(final Callable<Boolean> onSuccessCallable, boolean fromAction) {
        JsonHttpResponseHandler suggestedFanSyncHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                suggestedFeedRetriesLeft = 4;

                final JSONObject res = result;
                AsyncTask<JSONObject, Void, Feed> task = new AsyncTask<JSONObject, Void, Feed>() {
                    @Override
                    protected void onPostExecute(Feed resultFeed) {
                        suggestedFanFeed.carefulPrependSuggestedFanFeed(resultFeed, false);
                    }

                    @Override
                    protected Feed doInBackground(JSONObject ... params) {
                        Feed feed = null;
                        try {
                            feed = new Feed(params[0]);
                        }
                        catch (JSONException e) {
                            // TODO handle properly
                        }
                        return feed;
                    }
                };
                task.execute(res);

                try {
                    if (onSuccessCallable != null) {
                        onSuccessCallable.call();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                if (BCLog.on()) {
                    String errorMsg = "Failure during Feed Story Request: Error: " + throwable.getMessage() + ", Content: " + content;
                    BCLog.e(errorMsg, throwable);
                }

                if (suggestedFeedRetriesLeft == 0) {
                    if (fromAction) {
                        Toast.makeText(app.getBaseContext(), "An error occurred while getting your suggested fans.", Toast.LENGTH_LONG).show();
                    }
                    suggestedFeedRetriesLeft = 4;
                } else {
                    suggestedFeedRetriesLeft--;
                    if (BCLog.on()) {
                        BCLog.d("Suggested Fan Feed failed, retrying. " + FeedController.this.suggestedFeedRetriesLeft + " retries left.");
                    }
                    syncSuggestedFanFeed(onSuccessCallable, fromAction);
                }
            }
        };

        app.api().suggestedFanFeedInfo(6, suggestedFanSyncHandler);

    }

    // returns the mini feed stored in the settings
    public MiniFeed getStoredMiniFeed() {
        // Each call parses the settings JSON into a new MiniFeed, so callers get a separate object
        // from miniFeed.
        String cachedMini = app.settings().getMiniFeedJSON();
        return new MiniFeed(cachedMini);
    }

    /**
     * Replaces the in-memory mini feed, persists its JSON for getStoredMiniFeed, and stamps the
     * sync time, which throttles syncMiniFeed for the next 300 seconds.
     */
    public void setMiniFeed(JSONObject mini) {
        miniFeed = new MiniFeed(mini);
        app.settings().setMiniFeedJSON(mini);

        lastMiniFeedSyncTime = System.currentTimeMillis()/1000;
    }

    /**
     * Returns a promise of the mini feed. A fetch within 300 seconds of the last one resolves
     * right away with the cached model, and the callable is not run; for example, last sync at
     * 1000 and now 1200 gives 200 < 300. After the throttle window the mini feed is fetched,
     * stored through setMiniFeed, the callable is run, and the promise resolves.
     */
    public Promise<MiniFeed> syncMiniFeed(final Callable<Boolean> onSuccessCallable) {
        final Promise<MiniFeed> resultPromise = new Promise<MiniFeed>();
        long currentTime = System.currentTimeMillis()/1000;
        if (currentTime - lastMiniFeedSyncTime < 300) {
            resultPromise.resolve(miniFeed);
        }
        else {
            JsonHttpResponseHandler miniFeedHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                    setMiniFeed(result);

                    miniFeedRetriesLeft = 4;

                    try {
                        if (onSuccessCallable != null) {
                            onSuccessCallable.call();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    resultPromise.resolve(miniFeed);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                    BCLog.e("Failure during Mini Feed Request: Error: " + throwable.getMessage() + ", Data: " + content, throwable);
                    // Retries by reusing this same handler until the counter reaches 0, then
                    // rejects; only a success restores the counter to 4.
                    if (miniFeedRetriesLeft > 0) {
                        miniFeedRetriesLeft--;
                        app.api().miniFeedInfo(this);
                    }
                    else {
                        resultPromise.reject("Failure loading mini feed.", throwable);
                    }
                }
            };
            app.api().miniFeedInfo(miniFeedHandler);
        }
        return resultPromise;
    }

    /**
     * Retry budgets per request kind; feedRetriesLeft is shared by newest-stories syncs and
     * older-stories loads.
     */
    int suggestedFeedRetriesLeft = 4;
    int miniFeedRetriesLeft = 4;
    int feedRetriesLeft = 4;

    /**
     * Fetches the newest stories without a success callback.
     */
    public void syncFeed(boolean fromAction) {
        syncFeed(null, fromAction); // load newest stories
    }

    /**
     * With reset the feed is emptied and lastSyncTime zeroed before fetching. A call with a single
     * boolean binds to the fromAction overload above, not to this one.
     */
    public void syncFeed(boolean reset, boolean fromAction) {
        if (reset) {
            lastSyncTime = 0L;
            feed.empty();
        }
        syncFeed(null, fromAction); // load newest stories
    }

    /**
     * Created on the first older-stories failure and reused for later ones.
     */
    private Toast mOldStoriesErrorToast;

    public Promise<Void> loadOlderStories() {
        return loadOlderStories(false);
    }

    /**
     * The returned promise resolves once an older page is appended (or parsing failed), and
     * rejects when a guard blocks the load or when retries run out.
     */
    public Promise<Void> loadOlderStories(boolean force) {
        Promise<Void> result = new Promise<Void>();
        loadOlderStoriesInner(result, force);
        return result;
    }

    /**
     * Outstanding older-stories request; non-null means one is in flight, and only a forced load
     * may cancel and replace it.
     */
    private Promise<JSONObject> oldStoriesPromise;

    /**
     * The checks run under the controller's lock: no newest-stories sync in progress, no load in
     * progress unless forced, and a non-empty feed. The request asks for stories older than the
     * feed's oldest story date. Failures retry through a forced recursive call until
     * feedRetriesLeft runs out.
     */
    private void loadOlderStoriesInner(final Promise<Void> promiseToResolve, boolean force) {
        synchronized(this) {
            if (this.isSyncing) {
                promiseToResolve.reject("Already syncing", null);
                return; // don't load older stories if we're already syncing
            }

            if (isLoadingOlderStories && !force) {
                if (BCLog.on()) {
                    BCLog.d("FeedController.loadOlderStories(). Controller was already loading older stories.");
                }
                promiseToResolve.reject("Already loading older stories.", null);
                return; // don't load older stories if we're already loading older stories.
            }

            // An empty feed has no oldest story date to page back from.
            if (feed.stories.size() == 0) {
                promiseToResolve.reject("Current feed is empty.", null);
                return; // don't load older stories if our current set is empty.
            }

            this.isLoadingOlderStories = true;
        }

        if (oldStoriesPromise != null && ! force) {
            promiseToResolve.reject("Already syncing.", null);
            return;
        }

        // A forced load cancels the listeners of the request it replaces, so only the new
        // request's results are applied.
        if (oldStoriesPromise != null) {
            oldStoriesPromise.cancelAll();
        }

        if (BCLog.on()) {
            BCLog.d("FeedController.loadOlderStories() making request.");
        }
        // With a null handler feedInfo returns a promise, which carries both outcomes below.
        oldStoriesPromise = app.api().feedInfo(feed.getOldestStoryDate(), 0, mFeedMarkedDate, feed.timestamp, null); // load older stories
        oldStoriesPromise.done(new Promise.DoneListener<JSONObject>() {
            @Override
            public void onPromiseDone(final JSONObject data) {
                // Cleared before parsing starts so another load can begin as soon as this response
                // has arrived.
                oldStoriesPromise = null;
                isLoadingOlderStories = false;
                feedRetriesLeft = 4;

                AsyncTask<Void, Void, Feed> stateTask = new AsyncTask<Void, Void, Feed>() {
                    @Override
                    protected Feed doInBackground(Void ... params) {
                        Feed feed = null;
                        try {
                            // The collected-by merge here runs on the background thread and before
                            // the append, unlike the syncFeed path.
                            feed = new Feed(data);
                            // Unlike syncFeed, the collected-by merge is done here on the
                            // background thread, before appending.
                            mCollectedByController.mergeDeets(feed.collectedByDeets);
                        }
                        catch (JSONException je) {
                            BCLog.e("Error parsing Feed.", je);
                        }
                        return feed;
                    }

                    @Override
                    protected void onPostExecute(Feed newFeed) {
                        if (newFeed != null) {
                            mPlaylistDirty = true;
                            feed.appendFeed(newFeed); // append the older stories
                            // An empty older page means the end of the feed; isEndOfFeed() then
                            // stays true until clear().
                            if (newFeed.stories.size() == 0) {
                                // no older stories left, we reached the end of the feed.
                                mReachedEndOfFeed = true;
                            }
                        }
                        // Resolves even when parsing failed and nothing was appended.
                        promiseToResolve.resolve(null);
                    }
                };
                // Uses the thread-pool executor so the parse does not wait behind other AsyncTasks
                // on the default serial executor.
                stateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }).error(new Promise.MainThreadErrorListener() {
            @Override
            public void onPromiseErrorMain(String errorMessage, Throwable error) {
                if (BCLog.on()) {
                    BCLog.e("FeedController: Failure during Feed Story Request: Error: " + error.getMessage() + ", " + errorMessage, error);
                }

                // Same budget as syncFeed: with the counter at 4 the request is sent five times
                // before giving up.
                if (feedRetriesLeft <= 0) {
                    synchronized(FeedController.this) {
                        isLoadingOlderStories = false;
                        if (mOldStoriesErrorToast == null) {
                            mOldStoriesErrorToast = Toast.makeText(FeedController.this.app.getBaseContext(), "An error occurred while getting older stories. " +
                                    "Check your connection and try again.", Toast.LENGTH_LONG);
                        }
                        mOldStoriesErrorToast.show();
                        feedRetriesLeft = 4;
                    }
                    oldStoriesPromise = null;
                    // Reports the failure through the feed model as well as through the promise.
                    feed.triggerLoadMoreError("Error occurred while getting older stories.");
                    promiseToResolve.reject("Error occurred while getting older stories." , error);
                } else {
                    feedRetriesLeft--;
                    if (BCLog.on()) {
                        BCLog.d("Feed sync failed, retrying. " + FeedController.this.feedRetriesLeft + " retries left.");
                    }
                    // Forced, because isLoadingOlderStories and oldStoriesPromise are still set
                    // from the failed attempt; the forced call passes both guards and cancels that
                    // old promise.
                    loadOlderStoriesInner(promiseToResolve, true);
                }
            }
        });
    }

    /**
     * Applies the same older-stories retry policy for string-body failures, retrying through the
     * public forced loadOlderStories.
     */
    private JsonHttpResponseHandler oldStoriesHandler = new JsonHttpResponseHandler() {
        public void onSuccess(JSONObject data) {
            // override handle data async
        };

        public void onFailure(final Throwable e, JSONObject errorResponse) {
            // override handle error async
        };

        public void onFailure(Throwable e, String content) {
            if (BCLog.on()) {
                BCLog.d("Failure during Feed Story Request: Error: "+e.getMessage()+", Content: " + content);
            }
            e.printStackTrace();
            if (feedRetriesLeft <= 0) {
                synchronized(FeedController.this) {
                    isLoadingOlderStories = false;
                    Toast.makeText(FeedController.this.app.getBaseContext(), "An error occurred while getting older stories. " +
                            "Check your connection and try again.", Toast.LENGTH_LONG).show();
                    feedRetriesLeft = 4;
                }
                feed.triggerLoadMoreError("Error occurred while getting older stories.");
            } else {
                feedRetriesLeft--;
                if (BCLog.on()) {
                    BCLog.d("Feed sync failed, retrying. " + feedRetriesLeft + " retries left.");
                }
                loadOlderStories(true);
            }
        }
    };

    /**
     * Updates only the local fan records in both feeds, without a request; fanInfo is keyed by
     * int, so the id is cast.
     */
    public void simpleSetFanFollowed(long fanId, boolean followed) {
        if (feed.fanInfo.containsKey((int) fanId)) {
            feed.fanInfo.get((int)fanId).setIsFollowed(followed);
        }

        if (suggestedFanFeed.fanInfo.containsKey((int) fanId)) {
            suggestedFanFeed.fanInfo.get((int)fanId).setIsFollowed(followed);
        }
    }

    /**
     * Only the main feed keeps band records; suggestedFanFeed is not touched.
     */
    public void simpleSetBandFollowed(long bandId, boolean followed) {
        if (feed.bandInfo.containsKey(bandId)) {
            feed.bandInfo.get(bandId).setIsFollowed(followed);
        }
    }

    // convenience wrapper for any feed stories' follow/unfollow button.
    public void followUnfollowFan(final FeedFan fan, final FeedStory story) {
        if (BCLog.on()) {
            BCLog.i("FeedController.followUnfollowFan("+fan.username+") - entered.");
        }
        // Decided by the passed fan object's flag, not by the copies held in the feeds.
        if (fan.isFollowed) {
            unfollowFan(fan, story);

        }
        else {
            followFan(fan, story);
        }
    }

    /**
     * Optimistically marks the copies of this fan in both feeds as followed, then sends the
     * request. The passed fan object itself is not changed here. Stats and the fans controller are
     * updated on any successful HTTP response; only a body with "ok" true increments the following
     * counts, and any other body goes through onFailure with status 400, which reverts the local
     * copies.
     */
    public void followFan(final FeedFan fan, final FeedStory story) {
        if (BCLog.on()) {
            BCLog.i("FeedController.followFan(" + fan.username + ") - starting request.");
        }

        FeedFan localFan = null;
        if (feed.fanInfo.containsKey(fan.fanId)) {
            localFan = feed.fanInfo.get(fan.fanId);
            localFan.setIsFollowed(true);
        }

        FeedFan localSuggestedFan = null;
        if (suggestedFanFeed.fanInfo.containsKey(fan.fanId)) {
            localSuggestedFan = suggestedFanFeed.fanInfo.get(fan.fanId);
            localSuggestedFan.setIsFollowed(true);
        }

        final FeedFan finalLocalFan = localFan;
        final FeedFan finalLocalSuggestedFan = localSuggestedFan;
        app.api().followFan(fan.fanId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                app.stats().recordEvent(story.getFollowFanEvent());
                app.fans().simpleSetFollowed(fan.fanId, true);
                if (response.has("ok") && response.optBoolean("ok", false)) {
                    if (BCLog.on()) {
                        BCLog.i("FeedController.followFan(" + fan.username + ") - successful.");
                    }
                    feed.incrementFollowingFansCount();
                    suggestedFanFeed.incrementFollowingFansCount();
                }
                else {
                    Throwable t = new Throwable("response not okay.");
                    // Routes a non-ok body through the same revert path as a transport failure.
                    onFailure(400, null, t, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                BCLog2.e(throwable, "FeedController.followFan(" + fan.username + ") - unsuccessful: " + errorResponse);
                if (finalLocalFan != null) {
                    finalLocalFan.setIsFollowed(false);
                }
                if (finalLocalSuggestedFan != null) {
                    finalLocalSuggestedFan.setIsFollowed(false);
                }
            }
        });
    }

    /**
     * Mirror of followFan, with two differences: on success, removing the last followed fan
     * refreshes suggestions and reopens the first-time experience, and on failure the passed fan
     * object is also restored to followed.
     */
    public void unfollowFan(final FeedFan fan, final FeedStory story) {
        if (BCLog.on()) {
            BCLog.i("FeedController.unfollowFan(" + fan.username + ") - starting request.");
        }

        FeedFan localFan = null;
        if (feed.fanInfo.containsKey(fan.fanId)) {
            localFan = feed.fanInfo.get(fan.fanId);
            localFan.setIsFollowed(false);
        }

        FeedFan localSuggestedFan = null;
        if (suggestedFanFeed.fanInfo.containsKey(fan.fanId)) {
            localSuggestedFan = suggestedFanFeed.fanInfo.get(fan.fanId);
            localSuggestedFan.setIsFollowed(false);
        }

        final FeedFan finalLocalFan = localFan;
        final FeedFan finalLocalSuggestedFan = localSuggestedFan;
        app.api().unfollowFan(fan.fanId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (BCLog.on()) {
                    BCLog.i("FeedController.unfollowFan(" + fan.username + ") - successful.");
                }
                app.stats().recordEvent(story.getUnfollowFanEvent());
                app.fans().simpleSetFollowed(fan.fanId, false);
                // If we're unfollowing the last followed fan, refresh the suggested fans now.
                if (feed.followingFansCount - 1 == 0) {
                    syncSuggestedFanFeed(null, false);
                    FeedController.this.setFirstTimeFinished(false);
                }
                feed.decrementFollowingFansCount();
                suggestedFanFeed.decrementFollowingFansCount();
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject result) {
                super.onFailure(statusCode, headers, throwable, result);
                BCLog2.e(throwable, "FeedController.unfollowFan("+fan.username+") - unsuccessful: " + result);
                fan.setIsFollowed(true);
                if (finalLocalFan != null) {
                    finalLocalFan.setIsFollowed(true);
                }
                if (finalLocalSuggestedFan != null) {
                    finalLocalSuggestedFan.setIsFollowed(true);
                }
            }
        });
    }

    public void followUnfollowBand(final FeedBand band, FeedStory story) {
        if (BCLog.on()) {
            BCLog.i("FeedController.followUnfollowBand(" + band.name + ") - entered.");
        }
        if (band.isFollowed) {
            unfollowBand(band, story);
        }
        else {
            followBand(band, story);
        }
    }

    /**
     * Marks the passed band as followed at once and sets it back to unfollowed if the request
     * fails; a success records the stats event.
     */
    public void followBand(final FeedBand band, final FeedStory story) {
        if (BCLog.on()) {
            BCLog.i("FeedController.followBand("+band.name+") - starting request.");
        }

        band.setIsFollowed(true);
        app.api().followBand(band.bandId, new JsonHttpResponseHandler() {
            public void onSuccess(JSONObject response) {
                app.stats().recordEvent(story.getFollowBandEvent());
                if (BCLog.on()) {
                    BCLog.i("FeedController.followBand(" + band.name + ") - successful.");
                }
            }

            public void onFailure(Throwable e, JSONObject errorResponse) {
                if (BCLog.on()) {
                    BCLog.e("FeedController.followBand(" + band.name + ") - unsuccessful: " + errorResponse.toString());
                }
                band.setIsFollowed(false);
                e.printStackTrace();
            }
        });
    }

    /**
     * Marks the passed band as unfollowed at once and restores it to followed if the request
     * fails.
     */
    public void unfollowBand(final FeedBand band, final FeedStory story) {
        if (BCLog.on()) {
            BCLog.i("FeedController.unfollowBand("+band.name+") - starting request.");
        }

        band.setIsFollowed(false);
        app.api().unfollowBand(band.bandId, new JsonHttpResponseHandler() {

            public void onSuccess(JSONObject response) {
                app.stats().recordEvent(story.getUnfollowBandEvent());
                if (BCLog.on()) {
                    BCLog.i("FeedController.unfollowFan(" + band.name + ") - successful.");
                }
            }

            public void onFailure(Throwable e, JSONObject errorResponse) {
                if (BCLog.on()) {
                    BCLog.e("FeedController.unfollowFan(" + band.name + ") - unsuccessful: " + errorResponse.toString());
                }
                band.setIsFollowed(true);
                e.printStackTrace();
            }
        });
    }

    /**
     * The first call creates the poller bound to this controller's feed; later calls restart it
     * only if it was paused.
     */
    public void startPolling() {
        if (BCLog.on()) {
            BCLog.i("FeedPoller: start polling");
        }
        FeedPoller poller = FeedPoller.getInstance(app, feed);

        poller.start();
    }

    /**
     * Pauses the poll thread; if no poller exists yet, one is created just to be paused.
     */
    public void stopPolling() {
        if (BCLog.on()) {
            BCLog.i("FeedPoller: stop polling");
        }
        FeedPoller poller = FeedPoller.getInstance(app, feed);

        poller.pause();
    }

    /**
     * Observers registered here receive FeedPollEvents on the main thread.
     */
    public Observable getFeedPollerInstance() {
        return (Observable)FeedPoller.getInstance(app, feed);
    }

    // main list is for single view playing, or mini feed playlists
    // collection explorer is used in TalreviaGridFragments for "Play all favorites"
    @Override
    public Player.Playlist playlistInfo(char playlistType, long playlistId) {
        // The default type returns the shared playlist, refreshing its tracks only when marked
        // dirty. The collection-explorer type builds a new non-continuous playlist from the main
        // feed's collection tracks followed by the suggested feed's. Any other type returns null.
        Player.Playlist playlist = null;

        switch (playlistType) {
            case PLAYLIST_TYPE_DEFAULT:
                if (mPlaylistDirty) {
                    // Refills the existing tracks list in place instead of replacing it, so any
                    // holder of that list sees the new tracks.
                    this.playlist.tracks.clear();
                    this.playlist.tracks.addAll(this.feed.getPlayerPlaylist());
                    mPlaylistDirty = false;
                }
                playlist = this.playlist;
                break;
            case PLAYLIST_TYPE_COLLECTION_EXPLORER:
                playlist = new Player.Playlist(playlistType, playlistId);
                playlist.continuous = false;
                playlist.tracks = new Vector<Player.Track>();
                playlist.tracks.addAll(feed.getCollectionExplorerPlaylist());
                playlist.tracks.addAll(suggestedFanFeed.getCollectionExplorerPlaylist());
                break;
        }

        return playlist;

    }

    @Override
    public Player.Playlist playlistInfo(char playlistType, long playlistId, char talreviaType, long talreviaId) {
        // The talrevia arguments play no part; the result depends only on the playlist type and
        // id.
        return playlistInfo(playlistType, playlistId);
    }

    @Override
    public void showPlaylist(Context context, char playlistType, long playlistId, long trackId, boolean autoplay) {

        // Opens FeedActivity with CLEAR_TOP, passing the track id and playlist type as strings;
        // autoplay is not passed on.
        HashMap<String, String> extraData = new HashMap<String, String>();
        // need to put track id and playlist_type
        extraData.put(FEED_INTENT_TRACKID, "" + trackId);
        extraData.put(FEED_INTENT_PLAYLIST_TYPE, "" + playlistType);

        BCLog.d("FeedController.showPlaylist() called.");
        app.views().startActivity(context, FeedActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP, extraData);
    }

    /**
     * The feed supplies no talrevia details.
     */
    @Override
    public OwnedTalreviaDeets talreviaDeets(char playlistType, long playlistId,
            char talreviaType, long talreviaId, long trackId, boolean isAutoplay) {
        return null;
    }

    @Override
    public void showTalrevia(Context context, char playlistType, long playlistId, char talreviaType, long talreviaId, long trackId, boolean autoplay) {
        // A talrevia in the feed opens the feed screen at the track, the same as showPlaylist.
        showPlaylist(context, playlistType, playlistId, trackId, autoplay);
    }

    @Override
    public void trackPlayed(char playlistType, long playlistId, long trackId) {
    }

    @Override
    public void trackCompleted(char playlistType, long playlistId, long trackId) {
    }

    /**
     * Looks the track up in the main feed's tracks, then the main feed's collection tracks, then
     * the suggested feed's collection tracks. A track missing from all three fails. A track in the
     * user's collection gets a fresh URL from the model, which is cached in streamingUrls under
     * "mp3-v0" when the URL is HQ and "mp3-128" otherwise. Any other track returns its stored
     * "mp3-128" URL right away as non-HQ.
     */
    @Override
    public void refreshTrackPlayerInfo(final long trackId, final Player.MetadataRefreshCallback callback) {

        if (BCLog.on()) {
            BCLog.i("FeedController: Refreshing Track Player Info for track: " + trackId);
        }

        ServerTrackInfo localInfo = null;
        if (feed.trackMap.containsKey(trackId)) {
            localInfo = feed.trackMap.get(trackId);
        }
        else if (feed.collectionTrackMap.containsKey(trackId)) {
            localInfo = feed.collectionTrackMap.get(trackId);
        }
        else {
            localInfo = suggestedFanFeed.collectionTrackMap.get(trackId);
        }

        if (localInfo == null) {
            callback.onFailure(trackId, new RuntimeException("Track not found."));
        }
        else if (app.collection().isAlbumTrackInCollection(trackId)) {

            final ServerTrackInfo finalLocalInfo = localInfo;

            app.model().refreshTrackPlayerInfo(trackId, new Player.MetadataRefreshCallback() {
                @Override
                public void onSuccess(long trackId, TrackURL trackDownloadUrl) {
                    finalLocalInfo.streamingUrls.put(trackDownloadUrl.isHQ ? "mp3-v0" : "mp3-128", trackDownloadUrl.url);
                    callback.onSuccess(trackId, trackDownloadUrl);
                }

                @Override
                public void onFailure(long trackId, Throwable error) {
                    callback.onFailure(trackId, error);
                }
            });
        }
        else {
            TrackURL trackURL = new TrackURL(localInfo.streamingUrls.get("mp3-128"), false);
            callback.onSuccess(trackId, trackURL);
        }
    }

    @Override
    public Class notificationIntentTarget(char playlistType, long playlistId) {
        return FeedActivity.class;
    }

    /**
     * Same keys and string values as showPlaylist, so notification taps open the feed at the same
     * track.
     */
    @Override
    public Bundle notificationIntentExtras(char playlistType, long playlistId, long trackId) {
        Bundle result = new Bundle();
        result.putString(FEED_INTENT_TRACKID, "" + trackId);
        result.putString(FEED_INTENT_PLAYLIST_TYPE, "" + playlistType);
        return result;
    }

    @Override
    public boolean trackCanPlay(char playlistType, long playlistId, long trackId) {
        // Every feed track is reported playable; no check is made here.
        return true;
    }

    @Override
    public void trackStarted(char playlistType, long playlistId, long trackId) {

    }

    @Override
    public void markCollectionTracks(List<Player.Track> tracks) {
        // don't care about this case for fan mode/feed controller
    }

    /**
     * Responds only to Feed events, and acts once the player is ready. Appended tracks are added
     * at the end and prepended tracks at index 0, but only when the player's current playlist has
     * the feed type 'f'. The literals match PLAYLIST_TYPE_DEFAULT and PLAYLIST_ID_DEFAULT.
     */
    @Override
    public void update(Observable observable, final Object data) {
        if (observable instanceof Feed) {
            final Feed changedFeed = (Feed)observable;

            app.getPlayer(new PlayerApplication.OnPlayerReady() {
                @Override
                public void onReady(Player player) {
                    if (data instanceof Feed.FeedAppendEvent) {
                        Feed.FeedAppendEvent event = (Feed.FeedAppendEvent)data;
                        if (player.getPlaylist() != null &&
                            player.getPlaylist().playlistType == 'f') {
                            player.addToPlaylist('f', -17989624L, ServerTrackInfo.toPlayerTracks(event.newTracks));
                        }
                    }
                    if (data instanceof Feed.FeedPrependEvent) {
                        Feed.FeedPrependEvent event = (Feed.FeedPrependEvent)data;
                        if (player.getPlaylist() != null &&
                            player.getPlaylist().playlistType == 'f') {
                            player.addToPlaylist('f', -17989624L, ServerTrackInfo.toPlayerTracks(event.newTracks), 0);
                        }
                    }
                }
            });
        }
    }

    public void setResumeScrollPosition(int resumeScrollPosition) {
        this.resumeScrollPosition = resumeScrollPosition;
    }

    public int getResumeScrollPosition() {
        return resumeScrollPosition;
    }

    public void setResumeScrollItemIndex(int resumeScrollItemIndex) {
        this.resumeScrollItemIndex = resumeScrollItemIndex;
    }

    public int getResumeScrollItemIndex() {
        return resumeScrollItemIndex;
    }

    @Override
    public Set<Long> allAudioCachedTracks() {
        // no audio cache is supported
        HashSet<Long> tracks = new HashSet<Long>();
        for (ServerTrackInfo track : feed.playlist) {

        }
        return tracks;
    }

    @Override
    public long audioCacheTotalSize() {
        // no audio cache is supported
        return 0l;
    }

    /**
     * Searches the main feed's playlist and then its collection tracks by id; the suggested feed
     * is not searched, and a track not found gives null. An HQ request with no "mp3-v0" entry
     * falls back to the "mp3-128" URL but still flags it HQ; for example, isHQ true with only
     * "mp3-128" returns that URL with isHQ true.
     */
    @Override
    public TrackURL trackDownloadURL(long trackId, boolean isHQ) {

        for (ServerTrackInfo track : feed.playlist) {
            if (track.trackId == trackId) {
                if (isHQ && track.streamingUrls.containsKey("mp3-v0")) {
                    return new TrackURL(track.streamingUrls.get("mp3-v0"), isHQ);
                }
                else {
                    return new TrackURL(track.streamingUrls.get("mp3-128"), isHQ);
                }
            }
        }
        for (ServerTrackInfo track : feed.collectionTracks) {
            if (track.trackId == trackId) {
                if (isHQ && track.streamingUrls.containsKey("mp3-v0")) {
                    return new TrackURL(track.streamingUrls.get("mp3-v0"), isHQ);
                }
                else {
                    return new TrackURL(track.streamingUrls.get("mp3-128"), isHQ);
                }
            }
        }

        return null;
    }

    @Override
    public Set<Long> audioPurgeCandidates() {
        // Returns a new empty set; nothing is ever a purge candidate.
        Set<Long> result = new HashSet<Long>();
        return result;
    }

    @Override
    public void markAudioCached(long trackId, long numBytes, int quality) {

    }

    @Override
    public boolean isAudioCached(char playlistType, long playlistID, long trackID) {
        // Reports no track as cached.
        return false;
    }

    @Override
    public void markAudioPurged(Set<Long> trackIds) {

    }

    /**
     * Same lookup order and collection check as refreshTrackPlayerInfo, but the refreshed URL is
     * cached under the key for the requested quality ("mp3-v0" for isHq, else "mp3-128") rather
     * than under the key for the returned URL's quality flag.
     */
    @Override
    public void refreshDownloadURL(final long trackId, final boolean isHq, final AudioCache.MetadataRefreshCallback callback) {
        BCLog2.i("Refreshing", isHq ? "hq" : "non-hq", "download URL for track:", trackId);

        ServerTrackInfo localInfo = null;
        if (feed.trackMap.containsKey(trackId)) {
            localInfo = feed.trackMap.get(trackId);
        }
        else if (feed.collectionTrackMap.containsKey(trackId)) {
            localInfo = feed.collectionTrackMap.get(trackId);
        }
        else {
            localInfo = suggestedFanFeed.collectionTrackMap.get(trackId);
        }

        if (localInfo == null) {
            callback.onFailure(trackId, new RuntimeException("Track not found: " + trackId));
            BCLog2.d("exiting early: Track Not Found.");
        }
        else {
            if (app.collection().isAlbumTrackInCollection(trackId)) {
                BCLog2.d("Track", trackId, "is in collection.");
                final ServerTrackInfo finalLocalInfo = localInfo;
                app.model().refreshDownloadURL(trackId, isHq, new AudioCache.MetadataRefreshCallback() {
                    @Override
                    public void onSuccess(long trackId, TrackURL trackDownloadUrl) {
                        BCLog2.i("received, for track:", trackId, "new url:", trackDownloadUrl.url);
                        finalLocalInfo.streamingUrls.put(isHq ? "mp3-v0" : "mp3-128", trackDownloadUrl.url);
                        callback.onSuccess(trackId, trackDownloadUrl);
                    }

                    @Override
                    public void onFailure(long trackId, Throwable error) {
                        BCLog2.e(error, "error refreshing url for track:", trackId);
                        callback.onFailure(trackId, error);
                    }
                });
            }
            else {
                BCLog2.d("Track", trackId, "is not in collection.");
                TrackURL trackURL = new TrackURL(localInfo.streamingUrls.get("mp3-128"), false);
                callback.onSuccess(trackId, trackURL);
            }
            BCLog2.d("exiting");
        }
    }

    public boolean isFirstTimeFinished() {
        // True if the settings flag is set, the user has any subscription, or the user is a band
        // with a subscription; any one of these is enough.
        return app.settings().isFirstTimeExperienceFinished() || app.subscriptions().getSubscriptionInfo().size() > 0 || app.subscriptions().isBandWithSubscription();
    }

    /**
     * Writes only the settings flag, so isFirstTimeFinished can still be true through
     * subscriptions.
     */
    public void setFirstTimeFinished(boolean finished) {
        app.settings().setFirstTimeExperienceFinished(finished);
    }

    /**
     * Set by callers expecting new stories; cleared when a sync prepends a parsed page or a poll
     * returns ok.
     */
    private boolean mIsAnticipatingNewStories = false;

    public void anticipateNewStories() {
        mIsAnticipatingNewStories = true;
    }

    public void unsetAnticipateNewStories() {
        mIsAnticipatingNewStories = false;
    }

    public boolean isAnticipatingNewStories() {
        return mIsAnticipatingNewStories;
    }

    /**
     * Removes every DiscoverFollowFeedStory whose spec equals ds and keeps all other stories. If
     * the feed is the player's current playlist and the current track is a removed story's
     * featured track, the player is stopped. Whether the feed is current is checked once, before
     * filtering begins.
     */
    public void clearStoriesWithSpec(final DiscoverSpec ds) {

        final boolean isFeedCurrentPlaylist = app.player().isCurrentPlaylist(playlist.playlistType, playlist.playlistID);

        getFeedModel().removeStories(new FilterCallback<FeedStory>() {
            @Override
            public boolean shouldStay(FeedStory item) {
                if (item instanceof DiscoverFollowFeedStory) {
                    DiscoverFollowFeedStory dffs = (DiscoverFollowFeedStory) item;
                    if (ds.equals(dffs.getSpec())) {
                        // stop the player if the feed is the current playlist and its current track is this story's featured track
                        if (isFeedCurrentPlaylist) {
                            Player.Track currentTrack = app.player().currentTrack();
                            if (currentTrack != null) {
                                if (currentTrack.id == dffs.featuredTrack) {
                                    app.player().stop(true);
                                }
                            }
                        }
                        return false;
                    }
                }
                return true;
            }
        });
    }
}
