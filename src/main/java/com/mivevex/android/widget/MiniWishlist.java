package com.mivevex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.ui.common.TrackingActivity;
import com.mivevex.android.collection.model.CollectionEntry;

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
		// The referrer is tracked only under a TrackingActivity; the item is always opened as a wishlist
		// entry.
		if (getContext() instanceof TrackingActivity) {
			((TrackingActivity) getContext()).startTrackingReferrer("aawl");
		}
		openTalreviaViaTag(item, true);
	}
	
	@Override
	public List<CollectionEntry> getCollectionItems() {
		return wishlist.getWishlistEntries();
	}
}
