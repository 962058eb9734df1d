/*
 * Runs five kinds of collection sync by pulling data from a SyncSource and pushing it into a
 * SyncStore. Each perform method first reads page sizes, the stored sync date or the newest token
 * from the store. It then calls onSyncBegin and hands each non-empty page to onItems. On a normal
 * return it calls one of onSyncError or onSyncComplete and returns a SyncResult. Paging continues
 * from the token of the last item in the previous page, and the sync date is read only from the
 * first response. Exceptions thrown by source calls are caught and wrapped as a fetch error.
 */
package com.mivevex.tellato.collection;

import android.support.annotation.VisibleForTesting;

import com.mivevex.tellato.collection.data.CollectionInfoResponse;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionToken;
import com.mivevex.tellato.collection.data.DeletedCollectionItemsResponse;
import com.mivevex.tellato.collection.data.UpdatedCollectionItemsResponse;
import com.mivevex.tellato.collection.exception.CollectionSyncError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Operations for syncing part of a collection.
 */
@VisibleForTesting
class SyncOperations {

    /**
     * Supplies every page of items or tokens. It is shared by all perform methods, and no method
     * keeps paging state in fields.
     */
    private final SyncSource mSource;
    /**
     * Receives the lifecycle callbacks and each page of items. It also supplies page sizes, the
     * newest item token and the last sync date.
     */
    private final SyncStore mStore;

    /**
     * The fetch message is always paired with the caught exception. The other two are used without
     * a cause.
     */
    private static final String ERROR_MESSAGE_FETCH = "Error during fetch.";
    private static final String ERROR_MESSAGE_NO_SYNC_DATE = "No sync date received from server.";
    private static final String ERROR_NULL_ITEMS_LIST = "Response was 'null' for items.";

    SyncOperations(SyncSource source, SyncStore store) {
        mSource = source;
        mStore = store;
    }

    /**
     * Perform an initial sync. Assumes a fresh collection and no new tracking of item updates,
     * incremental syncing or token storage. Namely, this sync operation simply seeks to aggressively
     * populate the local collection store with as many items as possible per request.
     *
     * @return Result of the initial sync.
     */
    SyncResult performInitial() {
        // The first request may use a different size from later ones. The loop exit compares each
        // page with the size that was actually requested for it.
        final int firstPageSize = mStore.getFirstPageSize(SyncType.INITIAL);
        final int subsequentPageSize = mStore.getPageSize(SyncType.INITIAL);

        // A null lastToken means no non-empty page has arrived yet. That selects the untokened
        // first-page fetch.
        CollectionToken lastToken = null;
        CollectionToken firstToken = null;
        CollectionSyncError error = null;
        List<CollectionItem> items;
        CollectionInfoResponse response;
        int requestedPageSize;
        // Stays -1 if the first fetch throws, so the returned result then carries a non-positive
        // date.
        long syncDateMillis = -1;

        mStore.onSyncBegin(SyncType.INITIAL);

        // Keeps requesting while a page comes back full. For example, with sizes 50 then 100,
        // pages of 50, 100 and 37 items make three requests, and the short third page ends the
        // loop.
        do {
            requestedPageSize = lastToken == null ? firstPageSize : subsequentPageSize;
            try {
                if (lastToken == null) {
                    response = mSource.fetchItems(requestedPageSize);

                    // sync date comes only from the first response
                    syncDateMillis = response.getSyncDateMillis();
                } else {
                    response = mSource.fetchItems(requestedPageSize, lastToken);
                }
            } catch (Exception e) {
                response = null;
                error = new CollectionSyncError(ERROR_MESSAGE_FETCH, e);
            }

            // Runs on every pass, but the date only changes on the first pass. So a missing date
            // stops the run after the first fetch, before any items reach the store.
            if (error == null && syncDateMillis <= 0) {
                error = new CollectionSyncError(ERROR_MESSAGE_NO_SYNC_DATE);
            }

            if (error != null) {
                break;
            }

            // response is non-null here, because a failed fetch always sets error and breaks
            // above.
            items = response.getItems();

            if (items == null) {
                error = new CollectionSyncError(ERROR_NULL_ITEMS_LIST);
                break;
            }

            int itemsSize = items.size();

            // An empty page stores nothing and also ends the loop, since size 0 never equals a
            // requested size of at least 1.
            if (!items.isEmpty()) {
                // this will only be set the first time through
                if (firstToken == null) {
                    firstToken = items.get(0).getToken();
                }

                lastToken = items.get(itemsSize - 1).getToken();

                mStore.onItems(SyncType.INITIAL, items);
            }
        } while (items.size() == requestedPageSize);

        if (error != null) {
            mStore.onSyncError(SyncType.INITIAL, error);
        } else {
            mStore.onSyncComplete(SyncType.INITIAL);
        }

        // firstToken is the first item of the first non-empty page, matching what the store's
        // newest-token description expects. It is null if no items came back.
        return new SyncResult(syncDateMillis, firstToken, error);
    }

    /**
     * Sync the collection for any new items. This requires that a collection has already been
     * set up and a newest item token is available for comparison.
     *
     * @return Result of the new item sync.
     */
    SyncResult performNewItems() {

        final int firstPageSize = mStore.getFirstPageSize(SyncType.NEW);
        final int subsequentPageSize = mStore.getPageSize(SyncType.NEW);
        int requestedPageSize;
        long syncDateMillis = -1;

        // May be null when the store has none. No token then matches, and the walk only ends on an
        // empty page or an error.
        final CollectionToken cutOffToken = mStore.retrieveNewestItemToken();
        boolean sawCutOffToken = false;

        CollectionToken lastToken = null;
        CollectionToken firstToken = null;
        CollectionSyncError error = null;
        CollectionInfoResponse response;

        mStore.onSyncBegin(SyncType.NEW);

        do {
            try {
                if (lastToken == null) {
                    // Unlike performInitial, this loop has no page-size exit. It ends only on the
                    // cut-off token, an empty page or an error.
                    requestedPageSize = firstPageSize;
                    response = mSource.fetchItems(requestedPageSize);

                    // sync date comes only from the first response
                    syncDateMillis = response.getSyncDateMillis();
                } else {
                    requestedPageSize = subsequentPageSize;
                    response = mSource.fetchItems(requestedPageSize, lastToken);
                }
            } catch (Exception e) {
                response = null;
                error = new CollectionSyncError(ERROR_MESSAGE_FETCH, e);
            }

            if (error == null && syncDateMillis <= 0) {
                error = new CollectionSyncError(ERROR_MESSAGE_NO_SYNC_DATE);
            }

            if (error != null) {
                break;
            }

            if (response == null) {
                break;
            }

            List<CollectionItem> items = response.getItems();

            if (items == null) {
                error = new CollectionSyncError(ERROR_NULL_ITEMS_LIST);
                break;
            }

            // Keeps items up to but not including the cut-off token. For example, a page [t9, t8,
            // t7] with cut-off t7 stores [t9, t8] and stops paging.
            List<CollectionItem> filteredItems = new ArrayList<>(items.size());

            for (CollectionItem item : items) {
                if (item.getToken().equals(cutOffToken)) {
                    sawCutOffToken = true;
                    break;
                }

                filteredItems.add(item);
            }

            // An empty result means either the page was empty or its first item was the cut-off.
            // Either way nothing newer remains, so it counts as reaching the cut-off.
            if (filteredItems.isEmpty()) {
                sawCutOffToken = true;
            } else {
                if (firstToken == null) {
                    firstToken = filteredItems.get(0).getToken();
                }

                // The next request continues after the last kept item. This only matters when the
                // cut-off was not seen on this page.
                lastToken = filteredItems.get(filteredItems.size() - 1).getToken();

                mStore.onItems(SyncType.NEW, filteredItems);
            }

            if (sawCutOffToken) {
                break;
            }

        } while (true);

        if (error != null) {
            mStore.onSyncError(SyncType.NEW, error);
        } else {
            mStore.onSyncComplete(SyncType.NEW);
        }

        // firstToken is the first item that preceded the cut-off, or null when no new items were
        // found.
        return new SyncResult(syncDateMillis, firstToken, error);
    }

    /**
     * Sync the collection for any updated items. This requires that a collection has already been
     * set up and a newest item token is available for comparison.
     *
     * @return Result of the update item sync.
     */
    SyncResult performUpdates() {
        // Each round has two steps. It fetches a page of changed tokens since the stored sync
        // date, then fetches the full items for those tokens.
        final int updateRequestPageSize = mStore.getPageSize(SyncType.UPDATES);
        final long lastSyncDateMillis = mStore.retrieveSyncDateMillis();
        final CollectionToken newestItemToken = mStore.retrieveNewestItemToken();
        long syncDateMillis = -1;

        UpdatedCollectionItemsResponse itemTokensResponse;
        CollectionInfoResponse collectionInfoResponse;
        CollectionSyncError error = null;
        CollectionToken lastToken;
        List<CollectionToken> itemTokens;

        mStore.onSyncBegin(SyncType.UPDATES);

        try {
            // The first token page has no continuation token, and its sync date becomes the
            // result's date.
            itemTokensResponse = mSource.fetchUpdatedItems(lastSyncDateMillis,
                    newestItemToken, updateRequestPageSize);
        } catch (Exception e) {
            itemTokensResponse = null;
            error = new CollectionSyncError(ERROR_MESSAGE_FETCH, e);
        }

        if (error == null) {
            // fetch the updated items in pages

            itemTokens = itemTokensResponse.getUpdatedItems();
            syncDateMillis = itemTokensResponse.getSyncDateMillis();

            // A bad date sets error, which the loop's first check turns into an immediate exit
            // with nothing stored.
            if (syncDateMillis <= 0) {
                error = new CollectionSyncError(ERROR_MESSAGE_NO_SYNC_DATE);
            }

            try {
                while(true) {
                    if (error != null) {
                        break;
                    }

                    if (itemTokens.isEmpty()) {
                        break;
                    }

                    // Requests full items for exactly the tokens in the current page.
                    collectionInfoResponse = mSource.fetchItems(itemTokens);

                    List<CollectionItem> items = collectionInfoResponse.getItems();

                    if (items == null) {
                        error = new CollectionSyncError(ERROR_NULL_ITEMS_LIST);
                        // continue goes back to the top of the loop, where the error check ends
                        // it.
                        continue;
                    }

                    // The next token page continues from the last fetched item's token.
                    lastToken = items.get(items.size() - 1).getToken();

                    mStore.onItems(SyncType.UPDATES, items);

                    itemTokensResponse = mSource.fetchUpdatedItems(lastSyncDateMillis,
                            newestItemToken, updateRequestPageSize, lastToken);

                    // An empty token page ends the loop on the next pass.
                    itemTokens = itemTokensResponse.getUpdatedItems();
                }
            } catch (Exception e) {
                error = new CollectionSyncError(ERROR_MESSAGE_FETCH, e);
            }
        }

        if (error != null) {
            mStore.onSyncError(SyncType.UPDATES, error);
        } else {
            mStore.onSyncComplete(SyncType.UPDATES);
        }

        // Returns the stored newest token, not a token taken from this run's items.
        return new SyncResult(syncDateMillis, newestItemToken, error);
    }

    /**
     * Sync the collection for any deleted items. This requires that a collection has already been
     * set up and a newest item token is available for comparison.
     *
     * @return Result of the deletions sync.
     */
    SyncResult performDeletions() {
        final int requestPageSize = mStore.getPageSize(SyncType.DELETIONS);
        final long lastSyncDateMillis = mStore.retrieveSyncDateMillis();
        final CollectionToken newestItemToken = mStore.retrieveNewestItemToken();
        long syncDateMillis = -1;

        // Starts as null to satisfy definite assignment. Every pass that reaches its use has
        // reassigned it.
        DeletedCollectionItemsResponse deletedItemsResponse = null;
        CollectionToken lastToken = null;

        CollectionSyncError error = null;
        List<CollectionToken> deletedItemTokens;

        mStore.onSyncBegin(SyncType.DELETIONS);

        // Pages through deleted tokens until a page comes back empty. Unlike the initial sync, a
        // short non-empty page still triggers another request.
        do {
            try {
                if (lastToken == null) {
                    deletedItemsResponse = mSource.fetchDeletedItems(lastSyncDateMillis,
                            newestItemToken, requestPageSize);

                    // sync date comes only from the first response
                    syncDateMillis = deletedItemsResponse.getSyncDateMillis();
                } else {
                    deletedItemsResponse = mSource.fetchDeletedItems(lastSyncDateMillis,
                            newestItemToken, requestPageSize, lastToken);
                }
            } catch (Exception e) {
                error = new CollectionSyncError(ERROR_MESSAGE_FETCH, e);
            }

            if (error == null && syncDateMillis <= 0) {
                error = new CollectionSyncError(ERROR_MESSAGE_NO_SYNC_DATE);
            }

            if (error != null) {
                break;
            }

            deletedItemTokens = deletedItemsResponse.getDeletedItems();

            if (!deletedItemTokens.isEmpty()) {
                // Deletions arrive only as tokens, so stubs are built from them and passed through
                // the same onItems call as the other sync kinds.
                List<CollectionItem> itemStubs = CollectionItem.emptyStubs(deletedItemTokens);

                mStore.onItems(SyncType.DELETIONS, itemStubs);

                // The continuation token is the last deleted token itself.
                lastToken = deletedItemTokens.get(deletedItemTokens.size() - 1);
            }
        } while (!deletedItemTokens.isEmpty());

        if (error == null) {
            mStore.onSyncComplete(SyncType.DELETIONS);
        } else {
            mStore.onSyncError(SyncType.DELETIONS, error);
        }

        return new SyncResult(syncDateMillis, newestItemToken, error);
    }

    /**
     * Sync an individual item as indicated by the token.
     *
     * @param token Token of the item to sync.
     * @return Result of the individual item sync.
     */
    SyncResult performSingleUpdate(CollectionToken token) {
        long syncDateMillis = -1;

        CollectionSyncError error = null;
        CollectionInfoResponse response;
        CollectionItem updatedItem = null;

        mStore.onSyncBegin(SyncType.INDIVIDUAL_UPDATE);

        try {
            // Asks for one item by its token and uses the first item returned.
            response = mSource.fetchItems(Collections.singleton(token));

            syncDateMillis = response.getSyncDateMillis();

            List<CollectionItem> items = response.getItems();

            if (items == null) {
                error = new CollectionSyncError(ERROR_NULL_ITEMS_LIST);
            } else {
                updatedItem = response.getItems().get(0);

                mStore.onItems(SyncType.INDIVIDUAL_UPDATE, Collections.singletonList(updatedItem));
            }
        } catch (Exception e) {
            error = new CollectionSyncError(ERROR_MESSAGE_FETCH, e);
        }

        // Checked after the try, so a fetch or null-list error keeps its own message instead of
        // the date message.
        if (syncDateMillis <= 0 && error == null) {
            error = new CollectionSyncError(ERROR_MESSAGE_NO_SYNC_DATE);
        }

        SyncResult result;
        if (error != null) {
            mStore.onSyncError(SyncType.INDIVIDUAL_UPDATE, error);

            // On error, the result keeps the requested token so the caller can tell which item
            // failed. On success, it carries the fetched item.
            result = SyncResult.newUpdatedItemResultWithError(syncDateMillis, token, error);
        } else {
            mStore.onSyncComplete(SyncType.INDIVIDUAL_UPDATE);

            result = SyncResult.newUpdatedItemResult(syncDateMillis, updatedItem);
        }

        return result;
    }

    /**
     * Same flow as the token overload, but the item is looked up by talreviaType and talreviaId.
     * An error result carries those two values instead of a token.
     */
    SyncResult performSingleUpdate(char talreviaType, long talreviaId) {
        long syncDateMillis = -1;

        CollectionSyncError error = null;
        CollectionInfoResponse response;
        CollectionItem updatedItem = null;

        mStore.onSyncBegin(SyncType.INDIVIDUAL_UPDATE);

        try {
            response = mSource.fetchItem(talreviaType, talreviaId);

            syncDateMillis = response.getSyncDateMillis();

            List<CollectionItem> items = response.getItems();

            if (items == null) {
                error = new CollectionSyncError(ERROR_NULL_ITEMS_LIST);
            } else {
                updatedItem = items.get(0);

                mStore.onItems(SyncType.INDIVIDUAL_UPDATE, Collections.singletonList(updatedItem));
            }
        } catch (Exception e) {
            error = new CollectionSyncError(ERROR_MESSAGE_FETCH, e);
        }

        if (syncDateMillis <= 0 && error == null) {
            error = new CollectionSyncError(ERROR_MESSAGE_NO_SYNC_DATE);
        }

        SyncResult result;
        if (error != null) {
            mStore.onSyncError(SyncType.INDIVIDUAL_UPDATE, error);

            result = SyncResult.newUpdatedItemResultWithError(syncDateMillis, talreviaType, talreviaId, error);
        } else {
            mStore.onSyncComplete(SyncType.INDIVIDUAL_UPDATE);

            result = SyncResult.newUpdatedItemResult(syncDateMillis, updatedItem);
        }

        return result;
    }
}
