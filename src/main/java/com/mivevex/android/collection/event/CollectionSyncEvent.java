package com.mivevex.android.collection.event;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;

import java.util.List;

/**
 * Simple event class to communicate the results of a collection sync.
 */
public class CollectionSyncEvent {

    /**
     * The time from which this sync pulled results.
     */
    public final long sinceTime;

    /**
     * Whether this was for lite items.
     */
    public final boolean lite;

    /**
     * The number of items returned by the sync call.
     */
    public final int itemCount;

    /**
     * An error caused during the sync if it failed.
     */
    public final Throwable error;

    /**
     * Keys for newly added items.
     */
    public List<String> newItems;

    /**
     * Keys for updated items.
     */
    public List<String> updatedItems;

    public List<String> releasedItems;

    /**
     * used for when we request update for a single item specifically
     */
    public OwnedTalreviaDeets requestItem;

    public final boolean forWishlist;


    /**
     * Success constructor; error is always null here, so a null error marks a successful sync.
     * totalItemsReturned is stored as itemCount.
     */
    public CollectionSyncEvent(long sinceTime, boolean lite, int totalItemsReturned, List<String> newItems, List<String> updatedItems, List<String> releasedItems, OwnedTalreviaDeets requestItem, boolean forWishlist) {
        this.sinceTime = sinceTime;
        this.lite = lite;
        this.itemCount = totalItemsReturned;
        this.error = null;

        this.newItems = newItems;
        this.updatedItems = updatedItems;
        this.releasedItems = releasedItems;
        this.requestItem = requestItem;
        this.forWishlist = forWishlist;
    }

    /**
     * Failure constructor: sinceTime and itemCount are -1, lite and forWishlist are false, and the
     * item lists and requestItem stay null.
     */
    public CollectionSyncEvent(Throwable e) {
        this.sinceTime = -1;
        this.lite = false;
        this.itemCount = -1;
        this.error = e;

        this.forWishlist = false;
    }
}
