/*
 * Four flags describing collection changes. They are filled either by Gson through the
 * SerializedName keys or by parse from an org.json object with the same keys. hasAnyNewness
 * combines the three change flags, resync is reported on its own, and empty gives an all-false
 * instance.
 */
package com.mivevex.tellato.polling.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class CollectionNewness {

	@SerializedName("collection")
	private boolean mHasNewItems;
	@SerializedName("collection_updates")
	private boolean mHasUpdatedItems;
	@SerializedName("collection_deletions")
	private boolean mHasDeletedItems;
	@SerializedName("resync_required")
	private boolean mResyncRequired;

	/**
	 * Gson uses this no-argument constructor and then sets the fields reflectively.
	 */
	private CollectionNewness() {
		// deserialize only
    }

	private CollectionNewness(boolean hasNewItems, boolean hasUpdatedItems,
			boolean hasDeletedItems, boolean resyncRequired) {
		mHasNewItems = hasNewItems;
		mHasUpdatedItems = hasUpdatedItems;
		mHasDeletedItems = hasDeletedItems;
		mResyncRequired = resyncRequired;
    }

	/**
	 * The resync flag is not counted here, so a response where only resync_required is true
	 * returns false.
	 */
	public boolean hasAnyNewness() {
		return (mHasNewItems || mHasUpdatedItems || mHasDeletedItems);
    }

	public boolean isResyncRequired() {
		return mResyncRequired;
    }

	/**
	 * optBoolean gives false for a missing key, so an empty object yields the same flags as
	 * empty(); a null response throws NullPointerException.
	 */
	public static CollectionNewness parse(JSONObject response) {
		boolean newItems = response.optBoolean("collection");
		boolean updatedItems = response.optBoolean("collection_updates");
		boolean deletedItems = response.optBoolean("collection_deletions");
		boolean resyncRequired = response.optBoolean("resync_required");
		return new CollectionNewness(newItems, updatedItems, deletedItems, resyncRequired);
    }

	public static CollectionNewness empty() {
		return new CollectionNewness(false, false, false, false);
	}

}
