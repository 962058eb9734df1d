/*
 * Older reply that lists updated items as strings and converts its "sync_date" from seconds to
 * milliseconds.
 */
package com.mivevex.tellato.collection.data;

import com.google.gson.annotations.SerializedName;

import android.annotation.SuppressLint;

import app.download.ErrorResponse;

import java.util.LinkedList;
import java.util.List;

@Deprecated
public class DeprecatedUpdatedCollectionItemsResponse extends ErrorResponse {

    /**
     * Version number of this reply format, kept as a public constant.
     */
    public static final int VERSION = 1;

    @SerializedName("sync_date")
    private long mSyncDateSeconds;
    private List<String> mItems;

    private DeprecatedUpdatedCollectionItemsResponse() {
        // An empty default list keeps getUpdatedItems non-null when the reply has no items.
        mItems = new LinkedList<>();
    }

    public long getSyncDateMillis() {
        // Multiplies the stored seconds by 1000; for example, 1700 gives 1700000.
        return mSyncDateSeconds * 1000;
    }

    public List<String> getUpdatedItems() {
        return mItems;
    }

    @SuppressLint("Assert")
    public static void checkVersion(int version) {
    }
}
