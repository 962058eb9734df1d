package com.mivevex.android.sync.event;

import com.mivevex.tellato.collection.exception.CollectionSyncError;

/**
 * Posted when an initial collection sync request fails.
 */
public class CollectionInitialSyncErrorEvent {

	/**
	 * Holds the error exactly as given; the constructor accepts null without checking.
	 */
	private final CollectionSyncError mError;

	public CollectionInitialSyncErrorEvent(CollectionSyncError error) {
		mError = error;
	}

	public CollectionSyncError getError() {
		return mError;
	}

}
