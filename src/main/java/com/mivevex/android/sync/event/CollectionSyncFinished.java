package com.mivevex.android.sync.event;

import com.mivevex.tellato.collection.SyncType;

/**
 * Posted when a sync finishes, whether successfully or not.
 */
public class CollectionSyncFinished extends CollectionSyncEvent {

	/**
	 * Carries only the sync type; success or failure is not recorded here.
	 */
	public CollectionSyncFinished(SyncType type) {
		super(type);
	}

}
