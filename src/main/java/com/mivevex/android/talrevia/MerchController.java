/*
 * Fetches package details for a band and keeps each result in an in-memory cache for 15 minutes.
 * getPackageDetails first evicts expired ids, then splits the requested ids under the lock into
 * cached and missing ones. Only the missing ids are sent to the merch API, and the response is
 * merged with the cached entries and returned in the caller's order. mCache and mCacheTimes are
 * always written and removed together under the same lock.
 */
package com.mivevex.android.talrevia;

import api.Apis;

import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.PackageDetailsLite;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides package details lookups and caching
 */
public class MerchController {
    /**
     * 1000 * 60 * 15 = 900000 ms.
     */
    private static final long CACHE_TIMEOUT = 1000 * 60 * 15; // 15 minutes
    /**
     * Guards both maps, which can be read here and written from the API success callback.
     */
    private final Object lock = new Object();
    private final HashMap<Long, PackageDetails> mCache = new HashMap<>();
    private final HashMap<Long, Long> mCacheTimes = new HashMap<>();

    /**
     * Returns details about the requested package IDs
     */
    public Promise<PackageDetails[]> getPackageDetails(long bandId, final PackageDetailsLite[] packages) {
        // Copies out the ids and delegates, keeping the input order.
        long[] ids = new long[packages.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = packages[i].getId();
        }
        return getPackageDetails(bandId, ids);
    }

    public Promise<PackageDetails[]> getPackageDetails(long bandId, final long[] packageIds) {
        final Promise<PackageDetails[]> result = new Promise<>();
        final HashMap<Long, PackageDetails> map = new HashMap<>();

        // Eviction is strict: an entry stored at time t and requested at t + 900001 ms is removed
        // and refetched, while at exactly t + 900000 ms it is kept.
        invalidateCache(packageIds);

        final ArrayList<Long> packagesWeNeed = new ArrayList<>();
        synchronized (lock) {
            for (long packageId : packageIds) {
                if (mCache.containsKey(packageId)) {
                    map.put(packageId, mCache.get(packageId));
                } else {
                    packagesWeNeed.add(packageId);
                }
            }
        }

        // When every id is cached, the promise resolves before this method returns and no request
        // is made.
        if (packagesWeNeed.isEmpty()) {
            PackageDetails[] deetses = new PackageDetails[packageIds.length];
            for (int i = 0; i < packageIds.length; i++) {
                deetses[i] = map.get(packageIds[i]);
            }
            result.resolve(deetses);
        } else {
            final long[] packagesWeNeedArr = new long[packagesWeNeed.size()];
            for (int i = 0; i < packagesWeNeedArr.length; i++) {
                packagesWeNeedArr[i] = packagesWeNeed.get(i);
            }
            Apis.getMerchApi().fetchMerchDetails(bandId, packagesWeNeedArr).addSuccessListener(new Promise.SuccessListener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    JSONArray rawDeetses = data.optJSONArray("merch");
                    long timestamp = System.currentTimeMillis();

                    int len = rawDeetses.length();
                    // The server must return one entry for each id sent. Any other count fails the
                    // whole promise and caches nothing from that response.
                    if (len != packagesWeNeedArr.length) {
                        BCLog.DATA_LOG.error("Data mismatch from server. Server returned", len, "results, but", packagesWeNeedArr.length, "were asked for.");
                        result.fail("Data mismatch from server", null);
                    } else {
                        for (int i = 0; i < len; i++) {
                            PackageDetails deets = new PackageDetails(rawDeetses.optJSONObject(i));
                            // Results are keyed by the id each entry reports, not by position, so
                            // the response order does not matter.
                            map.put(deets.getId(), deets);

                            synchronized (lock) {
                                mCache.put(deets.getId(), deets);
                                mCacheTimes.put(deets.getId(), timestamp);
                            }
                        }

                        // The result follows packageIds order and mixes fresh and cached entries
                        // through the shared map.
                        PackageDetails[] deetses = new PackageDetails[packageIds.length];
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
        long currentTime = System.currentTimeMillis();
        synchronized (lock) {
            for (long packageId : packageIds) {
                // An id with no recorded time is left alone, so only entries this class stored can
                // expire.
                if (mCacheTimes.containsKey(packageId) && currentTime - mCacheTimes.get(packageId) > CACHE_TIMEOUT) {
                    mCacheTimes.remove(packageId);
                    mCache.remove(packageId);
                }
            }
        }
    }
}
