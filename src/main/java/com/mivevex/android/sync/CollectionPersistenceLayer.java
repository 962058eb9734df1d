package com.mivevex.android.sync;

import com.mivevex.tellato.collection.data.CollectionItem;

import java.util.List;

/**
 * Package-private API for interacting with the data store backing the local collection.
 */
interface CollectionPersistenceLayer {

	/**
	 * Removes all items in the collection data store.
	 */
	void clearCollection();

	/**
	 * Destroys any CollectedItems that have no references to them in any collection.
	 */
	void gcCollection();

	void storeCollectionItems(List<CollectionItem> items);

	void deleteCollectionItems(List<CollectionItem> items);

	/**
	 * Single-item counterpart to storeCollectionItems, for one changed item.
	 */
	void updateIndividualItem(CollectionItem item);
}
