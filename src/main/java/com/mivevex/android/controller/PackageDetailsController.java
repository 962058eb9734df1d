/*
 * Serves package details by id through an in-memory cache whose entries expire 15 minutes after
 * they were fetched. A request first drops expired ids, then splits the remaining ids into cached
 * hits and misses. Only the misses go to the server, all in one call. The server's answer is
 * stored with one shared timestamp before the promise resolves with details in the caller's id
 * order. Both maps are read and written only inside blocks synchronized on one lock object, so
 * callers and the network callback share the cache.
 */
package com.mivevex.android.controller;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.model.tralbuminfo.PackageDetails;
import com.mivevex.android.model.tralbuminfo.PackageDetailsLite;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.Promise;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageDetailsController {
    /**
     * Milliseconds: 1000 * 60 * 15 = 900,000, that is 15 minutes.
     */
    private static final long CACHE_TIMEOUT = 1000 * 60 * 15;

    /**
     * Guards both cache maps; every read or write of mCache and mCacheTimes takes it so the two
     * stay paired.
     */
    private final Object lock = new Object();

    private final PlayerApplication mApp;

    private final HashMap<Long, PackageDetails> mCache;
    private final HashMap<Long, Long> mCacheTimes; // the last time we saw a certain package. if it's beyond the cache timeout, remove that data and re-query it.

    public PackageDetailsController(PlayerApplication app) {
        mApp = app;
        mCache = new HashMap<>();
        mCacheTimes = new HashMap<>();
    }

    /**
     * Pulls the ids out of the lite objects in the same order, so the resolved array lines up
     * index by index with packageDetailsLite.
     */
    public Promise<PackageDetails[]> getPackageDetails(final long bandId, final PackageDetailsLite[] packageDetailsLite) {
        final long[] packageIds = new long[packageDetailsLite.length];
        for (int i = 0; i < packageIds.length; i++) packageIds[i] = packageDetailsLite[i].getId();

        return getPackageDetails(bandId, packageIds);
    }

    public Promise<PackageDetails[]> getPackageDetails(final long bandId, final long[] packageIds) {
        final Promise<PackageDetails[]> result = new Promise<>();

        // Per-call map from id to details; it collects both cache hits and fresh results so the
        // final array can be built in request order.
        final HashMap<Long, PackageDetails> map = new HashMap<>();

        // Must run before the lookup below, or an expired entry would be served as a hit.
        invalidateCache(packageIds); // dump the ones that need to be requeried

        // find data that we don't have, divide it out
        ArrayList<Long> packagesWeNeed = new ArrayList<>();
        synchronized (lock) {
            for (int i = 0; i < packageIds.length; i++) {
                if (mCache.containsKey(packageIds[i])) map.put(packageIds[i], mCache.get(packageIds[i]));
                else packagesWeNeed.add(packageIds[i]);
            }
        }

        // With every id cached, no request is made and the promise is already resolved when it is
        // returned.
        if (packagesWeNeed.size() == 0) {
            // exit early
            PackageDetails[] deets = new PackageDetails[packageIds.length];
            for (int i = 0; i < packageIds.length; i++) deets[i] = map.get(packageIds[i]);
            result.resolve(deets);
        } else {

            final long[] packagesWeNeedArr = new long[packagesWeNeed.size()];
            for (int i = 0; i < packagesWeNeedArr.length; i++) packagesWeNeedArr[i] = packagesWeNeed.get(i);

            mApp.api().getPackageDetails(bandId, packagesWeNeedArr).addSuccessListener(new Promise.SuccessListener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    final JSONArray rawDeetses = data.optJSONArray("merch");
                    if (rawDeetses == null) {
                        result.fail("Data mismatch from server", null);
                        return;
                    }
                    // One timestamp for the whole batch, so all results from this response expire
                    // together.
                    final long timestamp = System.currentTimeMillis();
                    final int len = rawDeetses.length();

                    // Results are checked against the request only by count here; any other count
                    // fails the whole request and nothing from this response is cached.
                    if (len != packagesWeNeedArr.length) {
                        BCLog2.e("Data mismatch from server. Server returned", len, "results, but", packagesWeNeedArr.length, "were asked for.");
                        result.fail("Data mismatch from server", null);
                    } else {
                        for (int i = 0; i < len; i++) {
                            final PackageDetails deets = new PackageDetails(rawDeetses.optJSONObject(i));
                            map.put(deets.getId(), deets);

                            synchronized (lock) {
                                mCache.put(deets.getId(), deets);
                                mCacheTimes.put(deets.getId(), timestamp);
                            }
                        }

                        // Built from packageIds, not from the server's order, so index i holds the
                        // details for the caller's i-th id.
                        final PackageDetails[] deetses = new PackageDetails[packageIds.length];
                        for (int i = 0; i < packageIds.length; i++) {
                            deetses[i] = map.get(packageIds[i]);
                        }

                        result.resolve(deetses);
                    }
                }
            }).addFailureListener(new Promise.FailureListener() {
                @Override
                public void onFailure(String message, Throwable err) {
                    result.fail(message, err);
                }
            });
        }

        return result;
    }

    private void invalidateCache(long[] packageIds) {
        synchronized (lock) {
            long currentTime = System.currentTimeMillis();

            for (int i = 0; i < packageIds.length; i++) {
                if (mCacheTimes.containsKey(packageIds[i])) {
                    // Expiry needs strictly more than the timeout: an entry stored at time 0
                    // survives a check at 900,000 and is removed at 900,001.
                    if (currentTime - mCacheTimes.get(packageIds[i]) > CACHE_TIMEOUT) {
                        mCacheTimes.remove(packageIds[i]);
                        mCache.remove(packageIds[i]);
                    }
                }
            }
        }
    }

}
