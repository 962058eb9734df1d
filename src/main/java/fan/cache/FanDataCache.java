/*
 * Wraps another FanDataSource with in-memory LRU caches of ten entries each, keyed by fan id. A
 * hit is returned as an already-resolved Promise; a miss goes to the delegate and the result is
 * stored. Only the first page of a collection or wishlist is cached, and the logged-in user's own
 * follows are refetched once five minutes old. Following or unfollowing drops the user's own
 * follows entry. The instance registers as an observer of follow events, and a FlagHolder or
 * FollowTarget event clears every cache.
 */
package fan.cache;

import android.text.format.DateUtils;

import androidx.annotation.Nullable;

import com.mivevex.android.controller.FollowController;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.fan.data.FanFollowers;
import com.mivevex.tellato.fan.data.FanFollows;
import com.mivevex.tellato.fan.data.FanItems;

import api.Controllers;

import app.auth.LoginController;
import app.model.FlagHolder;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import androidx.collection.LruCache;
import androidx.core.util.Pair;

public class FanDataCache implements FanDataSource, Observer {
    /**
     * Each cache keeps at most ten fans; the least recently used entry is evicted first.
     */
    public final LruCache<Long, FanBio> bioCache = new LruCache<>(10);
    public final LruCache<Long, FanItems> collectionCache = new LruCache<>(10);
    public final LruCache<Long, FanItems> wishlistCache = new LruCache<>(10);
    public final LruCache<Long, FanFollows> followsCache = new LruCache<>(10);
    public final LruCache<Long, FanFollowers> followersCache = new LruCache<>(10);

    /**
     * Time in ms of the last fetch of the logged-in user's own follows; 0 until the first one, so
     * the first own lookup counts as stale.
     */
    public volatile long lastFollowsRefresh = 0;

    public final FanDataSource delegate;

    public FanDataCache(FanDataSource delegate) {
        this(delegate, FollowController.FOLLOW_EVENTS);
    }

    public FanDataCache(FanDataSource delegate, Observable followEvents) {
        this.delegate = delegate;

        // Registers itself on the given Observable, so this cache's lifetime is tied to that
        // observable.
        followEvents.addObserver(this);
    }

    @Override
    public Promise<FanItems> fetchCollection(long fanId, @Nullable String token) {
        // A null token means the first page; pages requested with a token are never read from or
        // written to the cache.
        if (token == null) {
            // only memory cache if retrieving collection from top
            FanItems cached = collectionCache.get(fanId);
            if (cached != null) {
                Promise<FanItems> promise = new Promise<>();
                promise.resolve(cached);
                return promise;
            }
        }

        // The result is stored from a main-thread listener, while the delegate's promise is
        // returned to the caller.
        return delegate.fetchCollection(fanId, token).addSuccessListener(new Promise.MainThreadSuccessListener<FanItems>() {
            @Override
            public void onSuccessOnMainThread(FanItems result) {
                if (token == null) {
                    collectionCache.put(fanId, result);
                }
            }
        });
    }

    @Override
    public Promise<FanItems> fetchWishlist(long fanId, @Nullable String token) {
        // Same first-page-only caching rule as fetchCollection.
        if (token == null) {
            FanItems cached = wishlistCache.get(fanId);
            if (cached != null) {
                Promise<FanItems> promise = new Promise<>();
                promise.resolve(cached);
                return promise;
            }
        }

        return delegate.fetchWishlist(fanId, token).addSuccessListener(new Promise.MainThreadSuccessListener<FanItems>() {
            @Override
            public void onSuccessOnMainThread(FanItems result) {
                if (token == null) {
                    wishlistCache.put(fanId, result);
                }
            }
        });
    }

    @Override
    public Pair<Promise<FanFollows>, Boolean> fetchFollows(long fanId) {
        FanFollows followsResponse = followsCache.get(fanId);

        // the logged in user's own follows are refetched once they are five minutes old
        boolean loggedIn = LoginController.isLoggedIn();
        // -1 when logged out, so the staleness check below applies only to a logged-in user's own
        // id.
        long userFanId = loggedIn ? Controllers.getBioController().getId() : -1;
        // E.g. with a refresh at t = 0, a request at 299999 ms is served from cache and one at
        // 300000 ms is refetched.
        boolean staleFollows = loggedIn && userFanId == fanId
                && (System.currentTimeMillis() - lastFollowsRefresh) >= DateUtils.MINUTE_IN_MILLIS * 5;

        if (followsResponse != null && !staleFollows) {
            Promise<FanFollows> promise = new Promise<>();
            promise.resolve(followsResponse);
            // True marks the result as coming from the cache.
            return new Pair<>(promise, true);
        }

        Promise<FanFollows> delegatePromise = delegate.fetchFollows(fanId).first.map(new Promise.Transformer<FanFollows, FanFollows>() {
            @Override
            public FanFollows transform(FanFollows from) {
                // Every fetched result is cached. The refresh time is stamped only when it is the
                // user's own follows and the user is still logged in when the result arrives.
                followsCache.put(fanId, from);
                if (fanId == userFanId && LoginController.isLoggedIn()) {
                    lastFollowsRefresh = System.currentTimeMillis();
                }

                return from;
            }
        });

        // False marks a fresh fetch.
        return new Pair<>(delegatePromise, false);
    }

    @Override
    public Promise<FanBio> fetchBio(long fanId) {
        FanBio bio = bioCache.get(fanId);

        if (bio != null) {
            Promise<FanBio> bioPromise = new Promise<>();
            bioPromise.resolve(bio);
            return bioPromise;
        }

        // Unlike the item lists, the bio is stored from a plain success listener, with no
        // main-thread delivery.
        return delegate.fetchBio(fanId).addSuccessListener(new Promise.SuccessListener<FanBio>() {
            @Override
            public void onSuccess(FanBio bio) {
                bioCache.put(fanId, bio);
            }
        });
    }

    @Override
    public Promise<JSONObject> follow(int fanId) {
        if (LoginController.isLoggedIn()) {
            // The user's own follows change, so their cached copy is dropped before the request is
            // sent.
            followsCache.remove(Controllers.getBioController().getId());
        }

        return delegate.follow(fanId);
    }

    @Override
    public Promise<JSONObject> unfollow(int fanId) {
        if (LoginController.isLoggedIn()) {
            followsCache.remove(Controllers.getBioController().getId());
        }

        return delegate.unfollow(fanId);
    }

    /**
     * Empties all five caches at once.
     */
    public final void clearCaches() {
        followersCache.evictAll();
        bioCache.evictAll();
        collectionCache.evictAll();
        followsCache.evictAll();
        wishlistCache.evictAll();
    }

    @Override
    public void update(Observable observable, Object event) {
        // The two event types are checked separately and each clears all caches.
        if (event instanceof FlagHolder) {
            clearCaches();
        }

        if (event instanceof FollowController.FollowTarget) {
            clearCaches();
        }
    }
}
