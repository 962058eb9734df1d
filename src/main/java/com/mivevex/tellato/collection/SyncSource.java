package com.mivevex.tellato.collection;

import android.support.annotation.IntRange;

import com.mivevex.tellato.collection.data.CollectionInfoResponse;
import com.mivevex.tellato.collection.data.CollectionToken;
import com.mivevex.tellato.collection.data.DeletedCollectionItemsResponse;
import com.mivevex.tellato.collection.data.UpdatedCollectionItemsResponse;

import java.util.Collection;

/**
 * Support for a sync operation.
 */
public interface SyncSource {

    /**
     * Fetch the first page of items.
     *
     * @param count Number of items to fetch
     * @return Page of items and meta data.
     * @throws Exception an error happened during fetch
     */
    CollectionInfoResponse fetchItems(@IntRange(from = 1) int count) throws Exception;

    /**
     * Fetch subsequent pages of items.
     *
     * @param count Number of items to fetch
     * @param lastPageToken Token for fetching.
     * @return Page of items and meta data.
     * @throws Exception an error happened during fetch
     */
    CollectionInfoResponse fetchItems(@IntRange(from = 1) int count,
                                      CollectionToken lastPageToken) throws Exception;

    /**
     * Looks up one item by type and id. Callers read the first element of the returned items and
     * the response's sync date. Any thrown exception becomes a fetch error.
     */
    CollectionInfoResponse fetchItem(char talreviaType, long talreviaId) throws Exception;

    /**
     * Fetch a specific set of items.
     *
     * @param tokens Tokens of the items to fetch.
     * @return A page of items and meta data.
     * @throws Exception an error happened during fetch
     */
    CollectionInfoResponse fetchItems(Collection<CollectionToken> tokens) throws Exception;

    /**
     * Fetch only the tokens of updated items.
     *
     * @param lastSyncDateMillis Base sync time for changes.
     * @param newestItemToken Newest locally known item.
     * @param count Number of items to fetch in the page.
     * @return Page of updated item tokens and meta data.
     * @throws Exception an error happened during fetch
     */
    UpdatedCollectionItemsResponse fetchUpdatedItems(long lastSyncDateMillis,
                                                     CollectionToken newestItemToken,
                                                     @IntRange(from = 1) int count)
            throws Exception;

    /**
     * Continuation page. previousPageLastToken is the token of the last item stored from the
     * previous page. SyncOperations repeats the same base date and newest token on every page.
     */
    UpdatedCollectionItemsResponse fetchUpdatedItems(long lastSyncDateMillis,
                                                     CollectionToken newestItemToken,
                                                     @IntRange(from = 1) int count,
                                                     CollectionToken previousPageLastToken)
            throws Exception;

    /**
     * Fetch only the tokens of deleted items.
     *
     * @param lastSyncDateMillis Base sync time for deletions.
     * @param newestItemToken Newest locally known item.
     * @param count Number of items to fetch in the page.
     * @return Page of deleted item tokens and meta data.
     * @throws Exception an error happened during fetch
     */
    DeletedCollectionItemsResponse fetchDeletedItems(long lastSyncDateMillis,
                                                     CollectionToken newestItemToken,
                                                     @IntRange(from = 1) int count)
            throws Exception;

    /**
     * Continuation page keyed by the last deleted token of the previous page. SyncOperations
     * repeats the same base date and newest token. An empty list ends paging.
     */
    DeletedCollectionItemsResponse fetchDeletedItems(long lastSyncDateMillis,
                                                     CollectionToken newestItemToken,
                                                     @IntRange(from = 1) int count,
                                                     CollectionToken previousPageLastToken)
            throws Exception;
}
