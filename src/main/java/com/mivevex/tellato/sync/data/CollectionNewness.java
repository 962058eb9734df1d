/*
 * Four flags telling whether the collection has new, updated or deleted items and whether a full
 * resync is required. GSON fills them through the SerializedName keys, and parse reads the same
 * keys from a JSONObject. empty gives all false.
 */
package com.mivevex.tellato.sync.data;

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

	@SuppressWarnings("unused")
	private CollectionNewness() {
		// used by gson deserializer
	}

	/**
	 * Builds the all-false state without any JSON.
	 */
	public static CollectionNewness empty() {
		return new CollectionNewness(false, false, false, false);
	}

	public static CollectionNewness parse(JSONObject jsonObject) {
		// Each missing key reads as false, so an empty object gives the same result as empty.
		boolean hasNewItems = jsonObject.optBoolean("collection", false);
		boolean hasUpdatedItems = jsonObject.optBoolean("collection_updates", false);
		boolean hasDeletedItems = jsonObject.optBoolean("collection_deletions", false);
		boolean resyncRequired = jsonObject.optBoolean("resync_required", false);

		return new CollectionNewness(hasNewItems, hasUpdatedItems, hasDeletedItems, resyncRequired);
	}

	private CollectionNewness(boolean hasNew, boolean hasUpdated, boolean hasDeleted, boolean resync) {
		mHasNewItems = hasNew;
		mHasUpdatedItems = hasUpdated;
		mHasDeletedItems = hasDeleted;
		mResyncRequired = resync;
	}

	public boolean hasNewItems() {
		return mHasNewItems;
	}

	public boolean hasUpdatedItems() {
		return mHasUpdatedItems;
	}

	public boolean hasDeletedItems() {
		return mHasDeletedItems;
	}

	/**
	 * Ignores the resync flag, so a resync-only object reports no newness.
	 */
	public boolean hasAnyNewness() {
		return mHasNewItems || mHasUpdatedItems || mHasDeletedItems;
	}

	public boolean isResyncRequired() {
		return mResyncRequired;
	}

	@Override
	public String toString() {
		return "<CollectionNewNess hasNew: "
				+ hasNewItems()
				+ " hasUpdated: "
				+ hasUpdatedItems()
				+ " hasDeleted: "
				+ hasDeletedItems()
				+ " resyncRequired: "
				+ isResyncRequired()
				+ ">";
	}
}
