/*
 * Collection sync event for a sync's start, adding nothing beyond the SyncType stored by its base.
 */
package com.mivevex.android.sync.event;

import com.mivevex.tellato.collection.SyncType;

public class CollectionSyncStarted extends CollectionSyncEvent {

	public CollectionSyncStarted(SyncType type) {
		super(type);
	}

}
