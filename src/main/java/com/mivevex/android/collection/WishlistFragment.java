/*
 * Shows the wishlist as a collection tab, reusing CollectionFragment and routing sorting, syncing,
 * cursor loading and clicks to the wishlist controllers. Sorting, syncing and the non-empty state
 * apply only while the user is logged in.
 */
package com.mivevex.android.collection;

import android.content.Context;
import android.database.Cursor;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.collection.model.CollectionGridItem;
import com.mivevex.android.sync.event.WishlistSyncPageReceived;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Controllers;

public class WishlistFragment extends CollectionFragment {

    @Override
    public int getLayoutResource() {
        return R.layout.wishlist_fragment;
    }

    /**
     * Signed-out users see no sort control, since they have no wishlist to sort.
     */
    @Override public boolean isSortable() {
        return LoginController.loggedIn();
    }

    /**
     * Only wishlist sync pages trigger a refresh, so sync events from other collections do not
     * reload this tab.
     */
    @Override protected boolean shouldRefreshOnPageEvent(Object event) {
        return event instanceof WishlistSyncPageReceived;
    }

    @Override
    protected CollectionController.CollectionSort getSortPref() {
        return Controllers.wishlist().sortPref();
    }

    @Override
    public void saveSortPref(CollectionController.CollectionSort order) {
        Controllers.wishlist().setSortPref(order);
    }

    /**
     * Shown when hasItems is false, which covers both the signed-out state and an empty wishlist.
     */
    @Override RecyclerView.Adapter getEmptyAdapter() {
        return new EmptyCollectionAdapter(1);
    }

    @Override
    boolean hasItems() {
        // The login check comes first, so when signed out the size is never queried and no
        // database read happens.
        return LoginController.loggedIn() && Controllers.wishlist().getWishlistSize() > 0;
    }

    @Override public void sync() {
        // A sync runs only for a signed-in user; otherwise the call does nothing.
        if (LoginController.loggedIn()) {
            Controllers.wishlistSync().performSync();
        }
    }

    @Override public void onCollectionItemClicked(Context context, View view) {
        Controllers.views().openWishlistTalreviaViaTag(context, view);
    }

    @Override
    protected int getTabId() {
        return R.id.collection_wishlist_tab;
    }

    @Override
    protected Promise<Cursor> getSortedCursor(CollectionController.CollectionSort order) {
        // The cursor is loaded asynchronously and sorted in SQL by the chosen order.
        return Controllers.wishlist().getCollectionGridCursor(order);
    }

    @Override public CollectionGridItem buildCollectionGridItem(Cursor cursor) {
        return CollectionGridItem.fromWishlistCursor(cursor);
    }

    /**
     * Smooth-scrolls the grid back to the first item.
     */
    public void scrollToTop() {
        gridView.smoothScrollToPosition(0);
    }
}
