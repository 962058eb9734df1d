/*
 * Collection sync event for a received page, holding the page number exactly as passed, alongside
 * the SyncType kept by the base class.
 */
package com.mivevex.android.sync.event;

import com.mivevex.tellato.collection.SyncType;

public class CollectionSyncPageReceived extends CollectionSyncEvent {

	private final int mPageNumber;

	public CollectionSyncPageReceived(SyncType type, int pageNumber) {
		super(type);
		mPageNumber = pageNumber;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

}
