/*
 * Wraps a CollectedByMap for lookups by type character and id, and merges further maps into it
 * while keeping an expanded flag for each merged key.
 */
package com.mivevex.tellato.talrevia.data;

import android.annotation.SuppressLint;

import com.mivevex.shared.network.GsonResponse;

import java.util.HashMap;
import java.util.Map;

public class CollectedByDeets extends GsonResponse {
    private CollectedByMap mCollectedBy;
    /**
     * Marked transient so GSON skips it; it starts empty and only absorb adds entries.
     */
    private transient final Map<String, Boolean> mExpandedState;

    @SuppressLint("UseSparseArrays")
    public CollectedByDeets() {
        this(new CollectedByMap());
    }

    public CollectedByDeets(CollectedByMap map) {
        mCollectedBy = map;
        mExpandedState = new HashMap<>();
    }

    public TalreviaCollectors getCollectorsByTalrevia(char type, long id) {
        // The type character becomes a one-character string key for the map lookup.
        return mCollectedBy.getCollectors(String.valueOf(type), id);
    }

    public void absorb(final CollectedByDeets absorbThis) {
        mCollectedBy.putAll(absorbThis.mCollectedBy);

        for(String key : absorbThis.mCollectedBy.keySet()) {
            // Keys seen before keep their current flag; only new keys are added, collapsed.
            if(!mExpandedState.containsKey(key)) {
                mExpandedState.put(key, false);
            }
        }
    }

    public void absorb(final CollectedByMap collectedByMap) {
        mCollectedBy.putAll(collectedByMap);

        for(String key : collectedByMap.keySet()) {
            if(!mExpandedState.containsKey(key)) {
                mExpandedState.put(key, false);
            }
        }
    }
}
