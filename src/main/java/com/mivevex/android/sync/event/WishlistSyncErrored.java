/*
 * Wishlist sync event holding the WishlistSyncError and the page number current when it was built;
 * unlike the collection events, it carries no sync type.
 */
package com.mivevex.android.sync.event;

import com.mivevex.tellato.wishlist.exception.WishlistSyncError;

public class WishlistSyncErrored extends WishlistSyncEvent {

	private final WishlistSyncError mError;
	private final int mPageAtError;

	public WishlistSyncErrored(WishlistSyncError error, int currentPage) {
		mError = error;
		mPageAtError = currentPage;
	}

	public WishlistSyncError getError() {
		return mError;
	}

	public int getPageAtError() {
		return mPageAtError;
	}

}
