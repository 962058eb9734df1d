/*
 * Collection sync event recording the failed sync's type (held by the CollectionSyncEvent base),
 * the CollectionSyncError, and the page number that was current when the failure was built.
 */
package com.mivevex.android.sync.event;

import com.mivevex.tellato.collection.SyncType;
import com.mivevex.tellato.collection.exception.CollectionSyncError;

public class CollectionSyncErrored extends CollectionSyncEvent {

	private final CollectionSyncError mError;
	private final int mPageAtError;

	public CollectionSyncErrored(SyncType type, CollectionSyncError error, int currentPage) {
		super(type);
		mError = error;
		mPageAtError = currentPage;
	}

	public CollectionSyncError getError() {
		return mError;
	}

	public int getPageAtError() {
		return mPageAtError;
	}

}
