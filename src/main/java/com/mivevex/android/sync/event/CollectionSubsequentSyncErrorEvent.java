package com.mivevex.android.sync.event;

import com.mivevex.tellato.collection.exception.CollectionSyncError;

/**
 * Posted when a subsequent collection sync request fails.
 */
public class CollectionSubsequentSyncErrorEvent {

	/**
	 * Holds the error as given; nothing here checks it for null or copies it.
	 */
	private final CollectionSyncError mError;

	public CollectionSubsequentSyncErrorEvent(CollectionSyncError error) {
		mError = error;
	}

	public CollectionSyncError getError() {
		return mError;
	}

}
