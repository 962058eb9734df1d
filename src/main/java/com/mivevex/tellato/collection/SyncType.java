package com.mivevex.tellato.collection;

/**
 * Every store callback of a sync carries its type. With DELETIONS, onItems receives empty stubs
 * built from deleted tokens rather than full items.
 */
public enum SyncType {

    /**
     * An initial sync. Assumes a fresh collection and no new tracking of item updates,
     * incremental syncing or token storage. Namely, the sync operation simply seeks to aggressively
     * populate the local collection store with as many items as possible per request.
     */
    INITIAL,

    /**
     * Sync the collection for any new items. This requires that a collection has already been
     * set up and a newest item token is available for comparison.
     */
    NEW,

    /**
     * Sync the collection for any updated items. This requires that a collection has already been
     * set up and a newest item token is available for comparison.
     */
    UPDATES,

    /**
     * Sync the collection for any deleted items. This requires that a collection has already been
     * set up and a newest item token is available for comparison.
     */
    DELETIONS,

    /**
     * Sync an individual item.
     */
    INDIVIDUAL_UPDATE
}
