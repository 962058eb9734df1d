/*
 * Reply listing deleted collection items as strings, with the sync time read from "sync_date".
 */
package com.mivevex.tellato.collection.data;

import com.google.gson.annotations.SerializedName;

import app.download.ErrorResponse;

import java.util.LinkedList;
import java.util.List;

public class DeletedCollectionItemsResponse extends ErrorResponse {

    @SerializedName("sync_date")
    private long mSyncDateSeconds;
    private List<String> mItems;

    /**
     * Starts with an empty list so getDeletedItems is not null when the reply has no items.
     */
    private DeletedCollectionItemsResponse() {
        mItems = new LinkedList<>();
    }

    public List<String> getDeletedItems() {
        return mItems;
    }

    public long getSyncDate() {
        // Returns the raw value with no unit conversion, unlike the deprecated replies'
        // millisecond getters.
        return mSyncDateSeconds;
    }
}
