/*
 * Sits in front of an upstream FollowApi and answers repeated band-detail requests from memory. A
 * logout event on TellaTo.appEvents empties the whole cache.
 */
package com.mivevex.android.band.network;

import androidx.collection.LruCache;

import com.mivevex.android.TellaTo;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.util.Promise;

import app.follow.FollowApi;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Wraps another BandApi and caches up to 10 detail results. Follow and unfollow go straight
 * upstream and drop the cached entry for that band.
 */
public class CachedBandApi implements FollowApi, Observer {

    private final FollowApi mUpstream;

    /**
     * Keyed by band id. This LruCache counts entries, so an eleventh distinct band pushes out the
     * least recently used one.
     */
    private final LruCache<Long, BandFull> mBandCache;

    public CachedBandApi(FollowApi upstream) {
        mUpstream = upstream;
        mBandCache = new LruCache<Long, BandFull>(10);
        TellaTo.appEvents.addObserver(this);
    }

    @Override
    public Promise<BandFull> getBandDetails(final long bandId) {
        final BandFull cached = mBandCache.get(bandId);
        if (cached != null) {
            return new Promise<BandFull>().resolve(cached);
        } else {
            // Only successful results are stored, keyed by the id inside the returned band rather
            // than the requested id.
            return mUpstream.getBandDetails(bandId)
                    .addSuccessListener(new Promise.SuccessListener<BandFull>() {
                        @Override
                        public void onSuccess(BandFull data) {
                            mBandCache.put(data.getID(), data);
                        }
                    });
        }
    }

    @Override
    public Promise<JSONObject> follow(long bandId) {
        // The cached copy carries the old follow state, so dropping it makes the next details call
        // fetch fresh data.
        mBandCache.remove(bandId);
        return mUpstream.follow(bandId);
    }

    @Override
    public Promise<JSONObject> unfollow(long bandId) {
        mBandCache.remove(bandId);
        return mUpstream.unfollow(bandId);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Clears the cache on logout, so details fetched for one account are not served to the
        // next.
        if (arg instanceof LoggedOutEvent) {
            mBandCache.evictAll();
        }
    }
}
