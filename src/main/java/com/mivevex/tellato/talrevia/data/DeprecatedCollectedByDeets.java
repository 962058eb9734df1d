/*
 * Keeps collectors per release key together with an expanded flag for each key. The two absorb
 * methods merge incoming collectors into the map and give each new key a flag of false, empty
 * clears both maps together, and the lookups by type and id read from them. Keys have the same
 * shape as in CollectedByMap, e.g. type "a" and id 42 give "a42".
 */
package com.mivevex.tellato.talrevia.data;

import android.annotation.SuppressLint;

import app.download.ErrorResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class DeprecatedCollectedByDeets extends ErrorResponse {
    private CollectedByMap mCollectedBy;

    /**
     * Held apart from the collector map and marked transient, so it is left out of the serialized
     * form. A key with no entry reads as not expanded.
     */
    private final transient Map<String, Boolean> mExpandedState;

    /**
     * When a key is in both instances, the incoming collectors replace the current ones, but the
     * existing expanded flag for that key is kept.
     */
    public void absorb(DeprecatedCollectedByDeets deets) {
        mCollectedBy.putAll(deets.mCollectedBy);
        for (String key : deets.mCollectedBy.keySet()) {
            if (!mExpandedState.containsKey(key)) {
                mExpandedState.put(key, false);
            }
        }
    }

    public void absorb(CollectedByMap details) {
        mCollectedBy.putAll(details);
        for (String key : details.keySet()) {
            if (!mExpandedState.containsKey(key)) {
                mExpandedState.put(key, false);
            }
        }
    }

    public void empty() {
        mCollectedBy.clear();
        mExpandedState.clear();
    }

    public TalreviaCollectors getCollectorsByTalrevia(String type, long id) {
        return mCollectedBy.getCollectors(type, id);
    }

    /**
     * Falls back to an immutable empty list when the talrevia has no collectors, so callers must
     * not add to the result.
     */
    public List<TalreviaCollector> getReviewsByTalrevia(String type, long id) {
        List result;
        TalreviaCollectors collectors = mCollectedBy.getCollectors(type, id);
        if (collectors != null) {
            result = collectors.getReviews();
        } else {
            result = Collections.emptyList();
        }
        return result;
    }

    public List<TalreviaCollector> getThumbsByTalrevia(String type, long id) {
        List<TalreviaCollector> result;
        TalreviaCollectors collectors = mCollectedBy.getCollectors(type, id);
        if (collectors != null) {
            result = collectors.getThumbs();
        } else {
            // With no collectors for the key, an immutable empty list is returned; otherwise the
            // stored thumbs list itself.
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * Any key that was never absorbed or set reads as false.
     */
    public boolean isExpanded(String type, long id) {
        boolean result = false;

        String key = type + id;

        if (mExpandedState.containsKey(key)) {
            result = mExpandedState.get(key);
        }
        return result;
    }

    public void setExpanded(String type, long id, boolean expand) {
        String key = type + id;

        if (mExpandedState.containsKey(key)) {
            mExpandedState.remove(key);
        }
        mExpandedState.put(key, expand);
    }

    @SuppressLint("UseSparseArrays")
    public DeprecatedCollectedByDeets() {
        this(new CollectedByMap());
    }

    public DeprecatedCollectedByDeets(CollectedByMap collectedBy) {
        // Stores the given map itself, so later absorb and empty calls also change the caller's
        // map. Keys already in that map start with no expanded entry, so they read as not
        // expanded.
        mCollectedBy = collectedBy;
        mExpandedState = new HashMap<>();
    }
}
