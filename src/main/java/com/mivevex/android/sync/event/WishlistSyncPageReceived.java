/*
 * Wishlist sync event carrying the page number given to its constructor, returned unchanged by
 * getPageNumber.
 */
package com.mivevex.android.sync.event;

public class WishlistSyncPageReceived extends WishlistSyncEvent {

	private final int mPageNumber;

	public WishlistSyncPageReceived(int currentPage) {
		mPageNumber = currentPage;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

}
