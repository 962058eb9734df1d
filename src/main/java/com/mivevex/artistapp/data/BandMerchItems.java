/*
 * Holds one band's merch list and a search string, and gives back filtered, read-only views of
 * that list. setMerchItems notifies the observable only when the list really changes.
 * setSearchTerms reports a change by its return value but does not notify anyone. A search metric
 * is recorded once for each run of non-null search terms.
 */
package com.mivevex.artistapp.data;

import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

import util.ObjectUtils;
import com.mivevex.shared.util.TextUtils;
import com.mivevex.shared.util.WeakObservable;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@MainThread
public class BandMerchItems {

    private final long mBandID;
    private final WeakObservable mObservable = new WeakObservable("band merch items");
    @Nullable private List<MerchItem> mMerchItems;
    @Nullable private String mSearchTerms;
    /**
     * Makes sure the search metric is recorded once per search session; it is reset when the terms
     * are cleared.
     */
    private boolean mDidRecordMetricsEvent = false;

    BandMerchItems(long bandID) {
        mBandID = bandID;
    }

    public WeakObservable getObservable() {
        return mObservable;
    }

    @Nullable
    public List<MerchItem> getItems() {
        // The wrapper is read-only, but it shares the stored list rather than copying it.
        return mMerchItems == null ? null : Collections.unmodifiableList(mMerchItems);
    }

    boolean setMerchItems(List<MerchItem> merchItems) {
        boolean didChange;
        // Observers hear of a change only when the new list differs from the old, using a
        // comparison that handles nulls.
        if (ObjectUtils.equalsSafe(mMerchItems, merchItems)) {
            didChange = false;
        } else {
            mMerchItems = merchItems;
            mObservable.notifyObservers();
            didChange = true;
        }
        return didChange;
    }

    @Nullable
    public String getSearchTerms() {
        return mSearchTerms;
    }

    @ObjectiveCName("setSearchTerms:")
    public boolean setSearchTerms(@Nullable String searchTerms) {
        boolean didChange = false;
        // An empty string is treated like null, so both mean that no search is active.
        if ("".equals(searchTerms)) {
            searchTerms = null;
        }
        if (!TextUtils.nullSafeEqualsIgnoreCase(searchTerms, mSearchTerms)) {
            // Clearing the search resets the flag; the first non-null terms after that record
            // MERCH_LIST_SEARCH. Typing "a" and then "ab" records it once, because the comparison
            // ignores case and the flag is already set.
            if (searchTerms == null) {
                mDidRecordMetricsEvent = false;
            } else if (!mDidRecordMetricsEvent) {
                mDidRecordMetricsEvent = true;
                Metrics.record(Metrics.EventType.MERCH_LIST_SEARCH);
            }
            mSearchTerms = searchTerms;
            didChange = true;
        }
        return didChange;
    }

    @Nullable
    public List<MerchItem> getFilteredItems() {
        List<MerchItem> results;
        if (mMerchItems == null) {
            results = null;
        } else if (mSearchTerms == null) {
            results = Collections.unmodifiableList(mMerchItems);
        } else {
            results = new ArrayList<>(mMerchItems.size());
            // The terms are lowercased before each item is checked with matchesSearchString.
            String searchTerms = mSearchTerms.toLowerCase();
            for (MerchItem merchItem : mMerchItems) {
                if (merchItem.matchesSearchString(searchTerms)) {
                    results.add(merchItem);
                }
            }
            results = Collections.unmodifiableList(results);
        }
        return results;
    }

    public int countItemsWithoutArt() {
        int count;
        if (mMerchItems == null) {
            count = 0;
        } else {
            count = 0;
            for (MerchItem merchItem : mMerchItems) {
                if (merchItem.getImageID() == null) {
                    count++;
                }
            }
        }
        return count;
    }
}
