/*
 * Keeps fan-profile data for the app in one shared instance: it fetches bios, followers and
 * suggested fans through FanApi on a thread pool and reports each result, with any error, to the
 * caller's callback. Bios are held in a ten-entry LRU cache, the logged-in fan's followers are
 * kept in a field, and suggested fans collect in a map that each fetch extends and each pick draws
 * from at random. Construction starts a suggested-fan fetch at once, so the pool begins filling
 * before any caller asks. clear drops the bio cache and follower data but keeps the suggestions.
 */
package com.mivevex.tellato.fan;

import android.util.LruCache;

import app.fan.FanApi;
import app.user.FanSession;

import com.mivevex.android.util.Promise;
import com.mivevex.tellato.fan.data.FanBio;
import com.mivevex.tellato.fan.data.FanFollowers;
import com.mivevex.tellato.fan.data.FanFollows;
import com.mivevex.tellato.fan.data.SuggestedFan;
import com.mivevex.tellato.fan.data.SuggestedFansResponse;
import com.mivevex.tellato.settings.data.PrecannedBanner;
import com.mivevex.tellato.user.data.FanInfo;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.AsyncRequestTask;

public class FanController {

    public interface FanBioCallback {
        public void onFanBio(FanBio data, Throwable error);
    }

    public interface FanFollowersCallback {
        public void onFollowers(FanFollowers data, Throwable error);
    }

    public interface SuggestedFansCallback {
        public void onSuggestedFans(List<SuggestedFan> data, Throwable error);
    }

    /**
     * Each tab carries a fixed int value from 0 to 4 that fromValue maps back to the tab.
     */
    public enum FanProfileTab {
        COLLECTION(0),
        WISHLIST(1),
        PLAYLISTS(2),
        FOLLOWERS(3),
        FOLLOWING(4);

        /**
         * Any value outside 0 to 4 throws a RuntimeException rather than returning null.
         */
        public static FanProfileTab fromValue(int tabValue) {
            switch (tabValue) {
                case 0:
                    return COLLECTION;
                case 1:
                    return WISHLIST;
                case 2:
                    return PLAYLISTS;
                case 3:
                    return FOLLOWERS;
                case 4:
                    return FOLLOWING;
                default:
                    throw new RuntimeException("Unknown fan profile tab value: " + tabValue);
            }
        }

        private FanProfileTab(int tabValue) {
            value = tabValue;
        }

        /**
         * This overloads rather than overrides Object.equals, so it applies only where the
         * argument's static type is FanProfileTab.
         */
        public boolean equals(FanProfileTab other) {
            return value == other.value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    public static FanController getInstance() {
        return INSTANCE;
    }

    /**
     * Instance fields are initialized before this body runs, so the first pickSuggestedFans sees
     * an empty map, not null.
     */
    public FanController() {
        loadSuggestedFans(25, null);
    }

    public void clear() {
        bioCache.evictAll();
        follows = null;
        followers = null;
    }

    // Same as fetchFanBio without forcing a reload.
    public void loadFanBio(long fanId,  FanBioCallback callback) {
        fetchFanBio(fanId, false, callback);
    }

    public void fetchFanBio(final long fanId, boolean force, final FanBioCallback callback) {
        final FanBio cached = bioCache.get(fanId);
        // A cached bio reaches the callback before this method returns, while a fetched one
        // arrives later through onPostExecute.
        if (cached != null && !force) {
            if (callback != null) {
                callback.onFanBio(cached, null);
            }
            return;
        }

        new AsyncRequestTask<FanBio>() {
            @Override
            public FanBio doInBackground() throws MalformedResponseException, NotLoggedInException,
                    ResponseCodeException, InterruptedIOException, ProtocolException {
                return api.getFanBio(fanId).call();
            }

            @Override
            public void onPostExecute(FanBio bio) {
                // Only successful results are cached, so a failed fetch is tried again on the next
                // call.
                if (mThrowable == null) {
                    bioCache.put(fanId, bio);
                }
                if (callback != null) {
                    callback.onFanBio(bio, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadFollowers(final long fanId, final FanFollowersCallback callback) {
        new AsyncRequestTask<FanFollowers>() {
            @Override
            public FanFollowers doInBackground() throws MalformedResponseException, NotLoggedInException,
                    ResponseCodeException, InterruptedIOException, ProtocolException {
                return api.getFanFollowers(fanId).call();
            }

            @Override
            public void onPostExecute(FanFollowers followers) {
                FanInfo loggedInFan = FanSession.getLoggedInFan();
                // Followers are stored and the watermark moved only when the list belongs to the
                // logged-in fan; lists for other fans go only to the callback.
                if (loggedInFan != null && loggedInFan.getID() == fanId && followers != null) {
                    FanController.this.followers = followers;

                    boolean hasFollowers = !FanController.this.followers.getFollowedByFans().isEmpty();
                    if (hasFollowers) {
                        // The first entry's follow date becomes the session watermark; an empty
                        // list leaves the watermark unchanged.
                        FanSession.setFollowersWatermark(followers.getFollowedByFans().get(0).getDateFollowed());
                    }
                }
                if (callback != null) {
                    callback.onFollowers(followers, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * count must not be negative, or subList throws; the logged-in fan is removed from the pool
     * itself, not just from this result, and the rest are shuffled in a copy so each call returns
     * a random subset of at most count fans.
     */
    public final List<SuggestedFan> pickSuggestedFans(int count) {
        FanInfo loggedInFan = FanSession.getLoggedInFan();
        if (loggedInFan != null) {
            suggestedFans.remove(Long.valueOf(loggedInFan.getID()));
        }

        List<SuggestedFan> fansList = new ArrayList<>(suggestedFans.values());
        Collections.shuffle(fansList);
        return fansList.subList(0, Math.min(count, fansList.size()));
    }

    public void setBanners(List<PrecannedBanner> banners) {
        BCLog.DATA_LOG.warn("FanController:", banners.size(), "banners installed");
        this.banners = banners;
    }

    public void loadSuggestedFans(int count, final SuggestedFansCallback callback) {
        List<SuggestedFan> suggested = pickSuggestedFans(count);
        // For example, asking for 25 with 12 cached answers with those 12. With fewer than 10, the
        // callback is called once the fetch below completes.
        final boolean answered = suggested.size() == count || suggested.size() >= 10;
        // With count 0 the empty pick matches count, so the callback gets an empty list at once.
        if (answered) {
            // Answer from the locally cached fans when there are enough of them.
            if (callback != null) {
                callback.onSuggestedFans(suggested, null);
            }
        }

        // This always runs, even when answered from the cache; it refills the pool for later
        // calls, and answers the callback if the cache could not.
        new AsyncRequestTask<SuggestedFansResponse>() {
            @Override
            public SuggestedFansResponse doInBackground() throws MalformedResponseException, NotLoggedInException,
                    ResponseCodeException, InterruptedIOException, ProtocolException {
                return api.getSuggestedFans().call();
            }

            @Override
            public void onPostExecute(SuggestedFansResponse suggestions) {
                // Server values replace the defaults of 20 and 5; a fan already in the pool is
                // replaced by the incoming fan with the same ID, and the rest are kept.
                if (suggestions != null) {
                    suggestionInterval = suggestions.getSuggestionInterval();
                    suggestionChunkSize = suggestions.getSuggestionChunkSize();

                    for (final SuggestedFan fan : suggestions.getSuggestedFans()) {
                        suggestedFans.put(fan.getFanID(), fan);
                    }
                }
                // Without a cached answer the callback gets a fresh pick from the now larger pool
                // together with any error, so it can still receive earlier pooled fans when the
                // fetch failed.
                if (!answered && callback != null) {
                    callback.onSuggestedFans(pickSuggestedFans(count), mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final FanApi api = FanApi.getInstance();
    public final WeakObservable followObservable = new WeakObservable("Fan.follow");
    /**
     * Holds at most 10 bios keyed by fan ID, evicting the least recently used.
     */
    public final LruCache<Long, FanBio> bioCache = new LruCache<>(10);
    public final Map<Long, SuggestedFan> suggestedFans = new HashMap<>();  // Long is fanid

    public List<PrecannedBanner> banners;
    /**
     * These defaults hold until a suggested-fan response supplies the server's values.
     */
    public int suggestionInterval = 20;
    public int suggestionChunkSize = 5;

    public FanFollows follows;
    public FanFollowers followers;

    /**
     * Created during class initialization, so the constructor's suggested-fan fetch starts when
     * FanController is first used.
     */
    public static final FanController INSTANCE = new FanController();

    /**
     * The fans who follow fanId, as loadFollowers loads them; the promise fails with its error.
     */
    public Promise<FanFollowers> getFollowers(long fanId) {
        final Promise<FanFollowers> promise = new Promise<>();
        loadFollowers(fanId, (followers, error) -> {
            // The outcome depends only on whether a list arrived; the error is passed along only
            // when none did.
            if (followers != null) {
                promise.resolve(followers);
            } else {
                promise.fail("Could not load the followers", error);
            }
        });
        return promise;
    }
}
