package com.mivevex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mivevex.android.controller.CollectionController;
import com.mivevex.android.view.BCActivity;

import java.util.List;

/**
 * Displays a small preview of the wishlist contents in a single row.
 */
public class MiniWishlist extends MiniCollection {

	public MiniWishlist(Context context) {
		// Mode is set before onFinishInflate runs init, so the first update already lays out as
		// SMALL_ROW.
		super(context);
		setDisplayMode(DisplayMode.SMALL_ROW);
	}

	public MiniWishlist(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDisplayMode(DisplayMode.SMALL_ROW);
	}

	public MiniWishlist(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDisplayMode(DisplayMode.SMALL_ROW);
	}
	
	@Override
	protected void onItemClicked(View item) {
		// The referrer is tracked only under a BCActivity; the item is always opened as a wishlist
		// entry.
		if (getContext() instanceof BCActivity) {
			((BCActivity) getContext()).startTrackingReferrer("aawl");
		}
		app.views().openWishlistTalreviaViaTag(getContext(), item);
	}
	
	@Override
	public List<CollectionController.CollectionEntry> getCollectionItems() {
		return app.wishlist().getWishlist(0, CollectionController.CollectionSort.DATE_MODIFIED);
	}
}
