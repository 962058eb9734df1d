/*
 * Wraps another FanApi with per-fan LRU caches, ten entries each, for bios, first pages of
 * collection and wishlist, follows and followers. A cache hit returns an already-resolved promise;
 * a miss delegates upstream and stores the result when it succeeds. Follows for the logged-in user
 * expire after five minutes and are dropped on follow or unfollow, while other fans' follows stay
 * until evicted. A LoggedOutEvent from the observable given to the constructor clears every cache.
 */
package com.mivevex.android.fan.network;

import android.support.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.util.Pair;

import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanListResponse;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.fan.data.FollowedByResponse;
import com.mivevex.tellato.fan.data.FollowsResponse;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.Token;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CachedFanApi implements FanApi, Observer {

    public static final int MAX_FANS_IN_CACHE = 10;
    /**
     * Milliseconds: 5 × 60 × 1000 = 300000. It applies only to the logged-in user's own follows
     * entry.
     */
    private static final int USER_FOLLOWING_CACHE_TTL = 300000; // 5 minutes

    private final LruCache<Long, FanBio> mFanBioCache = new LruCache<>(MAX_FANS_IN_CACHE);
    private final LruCache<Long, FanListResponse> mFanCollectionCache = new LruCache<>(MAX_FANS_IN_CACHE);
    private final LruCache<Long, FanListResponse> mFanWishlistCache = new LruCache<>(MAX_FANS_IN_CACHE);
    private final LruCache<Long, FollowsResponse> mFanFollowingCache = new LruCache<>(MAX_FANS_IN_CACHE);
    private final LruCache<Long, FollowedByResponse> mFanFollowersCache = new LruCache<>(MAX_FANS_IN_CACHE);
    /**
     * When the logged-in user's follows were last stored. Starting at 0 makes the first lookup
     * stale, since now − 0 exceeds the TTL. Volatile because it is written from the map callback
     * and read from callers.
     */
    private volatile long mUserFollowingCacheTime = 0L;
    private final FanApi mUpstream;

    CachedFanApi(final FanApi upstream, Observable followObservable) {
        this.mUpstream = upstream;
        // Registers for events such as LoggedOutEvent, which update() turns into a full clear.
        followObservable.addObserver(this);
    }

    /**
     * @param upstream The api to delegate uncached requests to.
     */
    public CachedFanApi(FanApi upstream) {
        this(upstream, FollowController.observable);
    }

    @Override
    public Promise<JSONObject> follow(int fanId) {
        if (LoginController.loggedIn()) {
            // Follows change on the server when following, so the logged-in user's follows entry
            // is dropped and the next following() call fetches it again.
            mFanFollowingCache.remove(Controllers.bio().getId());
        }
        return mUpstream.follow(fanId);
    }

    @Override
    public Promise<JSONObject> unfollow(int fanId) {
        if (LoginController.loggedIn()) {
            mFanFollowingCache.remove(Controllers.bio().getId());
        }
        return mUpstream.unfollow(fanId);
    }

    @Override
    public Promise<JSONObject> details(int fanId, int start, int count) {
        return mUpstream.details(fanId, start, count);
    }

    @Override
    public Promise<FanBio> bio(final long fanId) {
        // A hit skips the network and returns a promise that is already resolved with the cached
        // bio.
        final FanBio cached = mFanBioCache.get(fanId);
        if (cached != null) {
            final Promise<FanBio> res = new Promise<>();
            res.resolve(cached);
            return res;
        } else {
            return mUpstream.bio(fanId).addSuccessListener(new Promise.SuccessListener<FanBio>() {
                @Override
                public void onSuccess(FanBio data) {
                    mFanBioCache.put(fanId, data);
                }
            });
        }
    }

    @Override
    public Promise<FanListResponse> collection(final long fanId, @Nullable final Token olderThan) {
        // Only the first page (olderThan null) is cached; later pages always go upstream and are
        // never stored.
        if (olderThan == null) {
            final FanListResponse cached = mFanCollectionCache.get(fanId);
            if (cached != null) {
                final Promise<FanListResponse> res = new Promise<>();
                res.resolve(cached);
                return res;
            }
        }
        return mUpstream.collection(fanId, olderThan)
                .addSuccessListener(new Promise.MainThreadSuccessListener<FanListResponse>() {
                    @Override
                    public void onSuccessOnMainThread(FanListResponse data) {
                        if (olderThan == null) {
                            // The cache is written on the main thread through
                            // MainThreadSuccessListener.
                            mFanCollectionCache.put(fanId, data);
                        }
                    }
                });
    }

    @Override
    public Promise<FanListResponse> wishlist(final long fanId, @Nullable final Token olderThan) {
        if (olderThan == null) {
            final FanListResponse cached = mFanWishlistCache.get(fanId);
            if (cached != null) {
                final Promise<FanListResponse> res = new Promise<>();
                res.resolve(cached);
                return res;
            }
        }
        return mUpstream.wishlist(fanId, olderThan)
                .addSuccessListener(new Promise.MainThreadSuccessListener<FanListResponse>() {
                    @Override
                    public void onSuccessOnMainThread(FanListResponse data) {
                        if (olderThan == null) {
                            mFanWishlistCache.put(fanId, data);
                        }
                    }
                });
    }

    @Override
    public Pair<Promise<FollowsResponse>, Boolean> following(final long fanId) {
        // The Boolean in the returned pair is true only when the answer came from the cache.
        final FollowsResponse res = mFanFollowingCache.get(fanId);

        // following can change server-side, so we cache but re-request,
        // but we don't cache long if fan is signed in so things don't fall too out of date.
        // following is modified client-side for signed in users when following a fan/artist
        boolean userFollowingIsCached = true;
        final long loggedInFanId = LoginController.loggedIn() ? Controllers.bio().getId() : -1;
        // Expired only for the logged-in user's own id. For example, if stored at 1,000,000 ms and
        // now is 1,300,000 ms, the difference 300000 meets the TTL and the entry is fetched again.
        if (LoginController.loggedIn() && loggedInFanId == fanId &&
                System.currentTimeMillis() - mUserFollowingCacheTime >= USER_FOLLOWING_CACHE_TTL) {
            userFollowingIsCached = false;
        }
        if (res != null && userFollowingIsCached) {
            final Promise<FollowsResponse> resPromise = new Promise<>();
            resPromise.resolve(res);
            return new Pair<>(resPromise, true);
        } else {
            // Only the upstream promise is kept; the pair's flag is reset to false because this
            // result did not come from the cache.
            return new Pair<>(mUpstream.following(fanId).first
                                       .map(new Promise.Transformer<FollowsResponse, FollowsResponse>() {
                                           @Override
                                           public FollowsResponse transform(FollowsResponse data) {
                                               mFanFollowingCache.put(fanId, data);
                                               // The timer restarts only for the logged-in user's
                                               // own entry, so other fans' entries never expire by
                                               // time.
                                               if (fanId == loggedInFanId && LoginController.loggedIn()) {
                                                   mUserFollowingCacheTime = System.currentTimeMillis();
                                               }
                                               return data;
                                           }
                                       }), false);
        }
    }

    @Override
    public Pair<Promise<FollowedByResponse>, Boolean> followers(final long fanId) {
        // Followers have no time limit; they leave the cache through LRU eviction,
        // invalidateFollowers, or logout.
        final FollowedByResponse res = mFanFollowersCache.get(fanId);
        if (res != null) {
            final Promise<FollowedByResponse> resPromise = new Promise<>();
            resPromise.resolve(res);
            return new Pair<>(resPromise, true);
        } else {
            return new Pair<>(mUpstream.followers(fanId).first
                                   .map(new Promise.Transformer<FollowedByResponse, FollowedByResponse>() {
                                       @Override
                                       public FollowedByResponse transform(FollowedByResponse data) {
                                           mFanFollowersCache.put(fanId, data);
                                           return data;
                                       }
                                   }), false);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof LoggedOutEvent) {
            clear();
        }
    }

    /**
     * Lets callers force the next followers() call for this fan to go upstream.
     */
    public void invalidateFollowers(long fanId) {
        mFanFollowersCache.remove(fanId);
    }

    /**
     * Runs on logout so that no data fetched under the old session is served afterward.
     */
    private void clear() {
        this.mFanFollowersCache.evictAll();
        this.mFanBioCache.evictAll();
        this.mFanCollectionCache.evictAll();
        this.mFanFollowingCache.evictAll();
        this.mFanWishlistCache.evictAll();
    }
}
