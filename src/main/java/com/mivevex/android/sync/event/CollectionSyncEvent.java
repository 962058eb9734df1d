/*
 * Abstract base that stores the SyncType each collection sync event is built with and returns it
 * from getType.
 */
package com.mivevex.android.sync.event;

import com.mivevex.tellato.collection.SyncType;

public abstract class CollectionSyncEvent {

	private final SyncType mType;

	public CollectionSyncEvent(SyncType type) {
		mType = type;
	}

	public SyncType getType() {
		return mType;
	}

}
