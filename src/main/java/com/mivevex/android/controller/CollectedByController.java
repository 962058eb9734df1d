/*
 * Serves the collectors of a talrevia, identified by a type char and an id, from a shared
 * CollectedByDeets cache, and fetches from the network only on a miss. On a hit the promise
 * resolves at once; on a miss the whole response is absorbed into the cache before the requested
 * entry is read from it. mergeDeets lets data obtained elsewhere fill the same cache, and the
 * expanded flags live in it too. The callback runs onBegin, then onSuccess or onFailure, then
 * onFinish only on the fetching path; a cache hit gets onSuccess alone.
 */
package com.mivevex.android.controller;

import com.mivevex.android.network.API;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.FanApi;
import com.mivevex.tellato.talrevia.data.CollectedByDeets;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.generated.Apis;
import com.mivevex.shared.util.BCLog;

import java.util.Locale;
import java.util.concurrent.Callable;

public class CollectedByController {
    private static final BCLog log = BCLog.dataLog;

    protected API mApi;
    /**
     * Holds both the collectors and the per-talrevia expanded state; every lookup and merge in
     * this class goes through it.
     */
    protected CollectedByDeets mData;

    public CollectedByController() {
        mData = new CollectedByDeets();

        mApi = Apis.root();
    }

    public void mergeDeets(CollectedByDeets newData) {
        mData.absorb(newData);
    }

    public void mergeDeets(CollectedByMap newData) {
        mData.absorb(newData);
    }

    public Promise<TalreviaCollectors> getCollectedByDeetsAsync(final char talreviaType, final long talreviaId, final CollectedByCallback callback) {
        // Delegates with needToCheckRemote true, so a cache miss always leads to a fetch.
        return getCollectedByDeetsAsync(talreviaType, talreviaId, true, callback);
    }

    public Promise<TalreviaCollectors> getCollectedByDeetsAsync(final char talreviaType, final long talreviaId, final boolean needToCheckRemote, CollectedByCallback callback) {
        TalreviaCollectors cachedDeets = mData.getCollectorsByTalrevia(talreviaType, talreviaId);

        if (callback == null) {
            // A no-op callback stands in for null, so the code below can call it without checks.
            callback = new CollectedByCallback() {
            };
        }

        // With remote checks off, a miss resolves with empty collectors instead of starting a
        // fetch.
        if (cachedDeets == null && !needToCheckRemote) {
            cachedDeets = TalreviaCollectors.empty();
        }

        Promise<TalreviaCollectors> promise;

        if (cachedDeets != null) {
            // data already available, so we can resolve here without starting an async op
            promise = new Promise<>();
            callback.onSuccess(cachedDeets);
            promise.resolve(cachedDeets);
        } else {
            // This copy is needed because callback is reassigned above, so the anonymous classes
            // below can't capture it directly.
            final CollectedByCallback finalCallback = callback;
            callback.onBegin();

            promise = Promise.runAsync(new Callable<CollectedByDeets>() {
                @Override
                public CollectedByDeets call() throws Exception {
                    // The request key joins type and id, so 'a' and 42 give "a42"; Locale.ENGLISH
                    // keeps the digits ASCII.
                    return (CollectedByDeets) FanApi.talrevia()
                            .collectedBy(String.format(Locale.ENGLISH, "%s%d", talreviaType, talreviaId))
                            .call();
                }
            }).map(new Promise.Transformer<CollectedByDeets, TalreviaCollectors>() {
                @Override
                public TalreviaCollectors transform(CollectedByDeets data) {
                    // The whole response is merged into the cache before the lookup, so later
                    // calls for any talrevia it contains skip the network.
                    mData.absorb(data);

                    TalreviaCollectors result = data.getCollectorsByTalrevia(talreviaType, talreviaId);

                    // A response without this talrevia still resolves with empty collectors, but
                    // the callback gets onFailure rather than onSuccess.
                    if (result == null) {
                        result = TalreviaCollectors.empty();

                        finalCallback.onFailure("Could not find review data for talrevia: " + talreviaType + talreviaId);
                    } else {
                        finalCallback.onSuccess(result);
                    }

                    return result;
                }
            }).addFailureListener(new Promise.FailureListener() {
                @Override
                public void onFailure(String message, Throwable err) {
                    // Passes the throwable's message to the callback, then logs the error.
                    finalCallback.onFailure(err.getMessage());

                    log.e(err, "HTTP failure for CollectedByDeets");
                }
            }).addCompletionListener(new Promise.CompletionListener() {
                @Override
                public void onComplete() {
                    finalCallback.onFinish();
                }
            });
        }

        return promise;
    }

    public boolean isExpanded(Character talreviaType, Long talreviaId) {
        return mData.isExpanded(talreviaType, talreviaId);
    }

    public void setExpanded(Character talreviaType, Long talreviaId, boolean isExpanded) {
        mData.setExpanded(talreviaType, talreviaId, isExpanded);
    }

    /**
     * Every method is an empty default, so callers override only the stages they need.
     */
    public static abstract class CollectedByCallback {
        public void onBegin() {}

        public void onSuccess(TalreviaCollectors deets) {}

        public void onFailure(String message) {}

        public void onFinish() {}
    }
}
