/*
 * Holds collected-by data for talrevia items. Review lists, fan info, track names and expanded
 * state live in reviewDeets, while collectedByDetails separately absorbs CollectedByMap data.
 * getCollectedByDeetsAsync answers from reviewDeets when it already holds reviews for an item.
 * Otherwise it asks CollectorsCache for the item's collectors, rebuilds them into the JSON shape
 * CollectedByDeets is constructed from, absorbs that, and reads the reviews back. Results reach
 * callers both through a CollectedByCallback and through the returned Promise.
 */
package app.data;

import api.Apis;

import app.services.ApiClient;

import app.collectors.CollectorsCache;

import com.mivevex.android.model.feed.CollectedByDeets;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.tellato.talrevia.data.DeprecatedCollectedByDeets;
import com.mivevex.shared.util.BCLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CollectedByStore {
    public static BCLog log = BCLog.DATA_LOG;
    public DeprecatedCollectedByDeets collectedByDetails = new DeprecatedCollectedByDeets();
    public ApiClient apiClient = Apis.getSessionApi();

    public void absorbCollectedBy(CollectedByMap collectedByMap) {
        this.collectedByDetails.absorb(collectedByMap);
    }

    /**
     * The older collected-by views' reviews, fans and expanded states, filled from the collectors
     * that CollectorsCache loads.
     */
    public final CollectedByDeets reviewDeets = new CollectedByDeets();

    public boolean isExpanded(Character talreviaType, Long talreviaId) {
        return reviewDeets.isExpanded(talreviaType, talreviaId);
    }

    public void setExpanded(Character talreviaType, Long talreviaId, boolean isExpanded) {
        reviewDeets.setExpanded(talreviaType, talreviaId, isExpanded);
    }

    public CollectedByDeets.FanInfo getFanInfo(long fanId) {
        return reviewDeets.getFanInfo(fanId);
    }

    public String getTrackName(long featuredTrackId) {
        return reviewDeets.getTrackName(featuredTrackId);
    }

    /**
     * Answers a talrevia's reviews from the ones held; otherwise, when it may be remote, loads its
     * collectors (reviews and thumbs) and keeps them. Held or not remote, only onSuccess runs.
     */
    public Promise<CollectedByDeets.ReviewData[]> getCollectedByDeetsAsync(final char talreviaType, final long talreviaId, boolean mayBeRemote, final CollectedByCallback callback) {
        final Promise<CollectedByDeets.ReviewData[]> promise = new Promise<>();
        CollectedByDeets.ReviewData[] held = reviewDeets.getReviewsByTalrevia(talreviaType, talreviaId);
        // When mayBeRemote is false and nothing is held, the caller gets an empty array rather
        // than null. This path calls neither onBegin nor onFinish, and returns an already resolved
        // promise.
        if (held != null || !mayBeRemote) {
            held = held != null ? held : new CollectedByDeets.ReviewData[0];
            callback.onSuccess(held);
            return promise.resolve(held);
        }
        callback.onBegin();
        // The leading empty string makes this string concatenation instead of char-plus-long
        // arithmetic, so type 'a' with id 42 gives "a42". The same key names the review list
        // inside the JSON absorbed below.
        final String key = "" + talreviaType + talreviaId;
        CollectorsCache.getInstance().loadCollectors(key, new CollectorsCache.CollectorsCallback() {
            public void onResult(TalreviaCollectors collectors, Throwable throwable) {
                try {
                    if (throwable != null) {
                        // Rethrowing sends a load error through the same catch as JSON failures,
                        // so onFailure and promise.fail handle both.
                        throw throwable;
                    }
                    // Reviews come first, then thumbs. A null collectors object gives an empty
                    // list, so an empty review list is absorbed under the key.
                    List<TalreviaCollector> all = new ArrayList<>(collectors == null ? new ArrayList<TalreviaCollector>() : collectors.getReviews());
                    all.addAll(collectors == null ? new ArrayList<TalreviaCollector>() : collectors.getThumbs());
                    JSONObject fans = new JSONObject();
                    JSONArray reviews = new JSONArray();
                    for (TalreviaCollector c : all) {
                        // Fans are keyed by their id as a string, so a fan seen twice keeps only
                        // the last entry, while reviews get one entry per collector. A null why is
                        // written as JSONObject.NULL because org.json's put with a null value
                        // removes the key instead of storing it.
                        fans.put(String.valueOf(c.getFanId()), new JSONObject().put("name", c.getName()).put("image_id", c.getImageId()));
                        reviews.put(new JSONObject().put("fan_id", c.getFanId()).put("why", c.getWhy() == null ? JSONObject.NULL : c.getWhy()));
                    }
                    reviewDeets.absorb(new CollectedByDeets(new JSONObject().put("fan_info", fans).put("review_data", new JSONObject().put(key, reviews))));
                    CollectedByDeets.ReviewData[] result = reviewDeets.getReviewsByTalrevia(talreviaType, talreviaId);
                    callback.onSuccess(result);
                    promise.resolve(result);
                } catch (Throwable e) {
                    log.errorException(e, "HTTP failure for CollectedByDeets");
                    callback.onFailure(e.getMessage());
                    promise.fail(e.getMessage(), e);
                }
                // Runs after both success and failure, but only on the remote path.
                callback.onFinish();
            }
        });
        return promise;
    }

    /**
     * Every callback method defaults to a no-op, so subclasses override only what they need.
     */
    public static abstract class CollectedByCallback {
        public void onBegin() {}

        public void onSuccess(CollectedByDeets.ReviewData[] deets) {}

        public void onFailure(String message) {}

        public void onFinish() {}
    }
}
