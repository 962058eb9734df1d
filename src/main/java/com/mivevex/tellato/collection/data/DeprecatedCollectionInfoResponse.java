/*
 * Older reply that lists collection items along with a "sync_date" given in seconds.
 */
package com.mivevex.tellato.collection.data;

import com.google.gson.annotations.SerializedName;

import app.download.ErrorResponse;

import java.util.LinkedList;
import java.util.List;

@Deprecated
public class DeprecatedCollectionInfoResponse extends ErrorResponse {

    public static final int VERSION = 1;

    @SerializedName("sync_date")
    private long mSyncDateSeconds;
    private List<CollectionItem> mItems;

    private DeprecatedCollectionInfoResponse() {
        // An empty default list keeps getItems non-null when the reply has no items.
        mItems = new LinkedList<>();
    }

    public List<CollectionItem> getItems() { return mItems; }

    /**
     * Seconds to milliseconds; for example, 1700 gives 1700000.
     */
    public long getSyncDateMillis() { return mSyncDateSeconds * 1000; }
}
