/*
 * Shows collection art as a single strip of CachedImageView tiles that stays current by observing
 * the sync, wishlist and login observables. When the view is inflated, it registers those
 * observers; from then on, each event calls update, which takes entries from the overridable
 * getCollectionItems and passes them to setCollectionEntries. That method trims the count, reuses
 * or creates tiles and appends a blank overscroll spacer view when more than five tiles are shown.
 * onMeasure and onLayout size and place the tiles according to the display mode, and the spacer's
 * width feeds the bounce-back methods used by BCHorizontalScrollView. Each tile carries its
 * talrevia key, band id and wishlist flag as view tags, which the click handlers read.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import api.Controllers;
import app.auth.LoginController;
import app.collection.CollectionController;
import app.collection.CollectionController.CollectionSort;
import app.collection.state.CollectionSyncController;
import app.collection.state.CollectionSyncController.SyncStateEvent;
import app.model.FlagHolder;
import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.collection.WishlistController;
import com.mivevex.android.collection.model.CollectionEntry;
import com.mivevex.android.util.BCLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Displays a small preview of the collection contents in a single-row
 * "flow" layout, using responsive CSS-esque collapsing column layout.
 */
public class MiniCollection extends ViewGroup implements Observer,
		BCHorizontalScrollView.OverscrollBouncer {
	
	/**
	 * RESPONSIVE uses one large tile followed by a two-row grid of half-size tiles once there are
	 * five or more; SMALL_ROW uses a row of square tiles as tall as the view.
	 */
	public enum DisplayMode {
		RESPONSIVE, SMALL_ROW
	}
	
	/**
	 * Change it through setDisplayMode so a new layout pass is requested.
	 */
	private DisplayMode mode = DisplayMode.RESPONSIVE;

	protected CollectionController collection;
	protected WishlistController wishlist;
	private OnClickListener onItemClickListener = new OnClickListener() {
		public void onClick(View v) {
			MiniCollection.this.onItemClicked(v);
		}
	};
	/**
	 * The spacer is attached only when more than five tiles are shown, and then it is always the
	 * last child. Because tile counts are 0 to 4 or odd from 5 to 13, a child count above 5 occurs
	 * exactly when the spacer is attached.
	 */
	private View overscrollView;

	public MiniCollection(Context context) {
		super(context);
	}

	public MiniCollection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MiniCollection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * init runs only here, so the controllers and the observers exist only for inflated
	 * instances.
	 */
	@Override
	protected void onFinishInflate() {
		// init runs only from here, so controllers and observers exist only for instances inflated
		// from XML.
		init();
	}

	private void init() {
		collection = Controllers.getCollectionController();
		wishlist = Controllers.getWishlistController();
		// These three registrations are undone by destroy.
		CollectionSyncController.getInstance().observable.addObserver(this);
		wishlist.observable.addObserver(this);
		LoginController.observable.addObserver(this);
		update();
	}
	
	public void update() {
		List<CollectionEntry> items = getCollectionItems();
		BCLog.d("MiniCollection update with size " + (items != null ? items.size() : 0) + 
				((this instanceof MiniWishlist) ? " (wishlist)" : " (collection)"));
		setCollectionEntries(items);
	}

	/**
	 * Returns the list of items to display in this widget.
	 * Subclasses can override this method to change what's shown.
	 */
	public List<CollectionEntry> getCollectionItems() {
		List<CollectionEntry> ownedItems = collection.getCollection(
				0, CollectionSort.DATE_ADDED);
		List<CollectionEntry> wishlistItems = wishlist.getWishlistEntries();
		ArrayList<CollectionEntry> mergedItems = new ArrayList<CollectionEntry>(ownedItems.size()+wishlistItems.size());
		mergedItems.addAll(ownedItems);
		mergedItems.addAll(wishlistItems);
		Collections.sort(mergedItems, new Comparator<CollectionEntry>() {
			public int compare(CollectionEntry lhs, CollectionEntry rhs) {
				// Wishlist entries sort by modDate and owned entries by purchaseDate, newest
				// first: with dates 100 and 200, the entry dated 200 comes first.
				long lhsDate = ((lhs.isWishlist) ? lhs.modDate : lhs.purchaseDate);
				long rhsDate = ((rhs.isWishlist) ? rhs.modDate : rhs.purchaseDate);
				return (rhsDate > lhsDate) ? 1 : ((rhsDate < lhsDate) ? -1 : 0);
			}
		});
		return mergedItems;
	}
	
	public void setDisplayMode(DisplayMode newMode) {
		this.mode = newMode;
		requestLayout();
	}

@Override
public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);
	// java.util.Observable ignores duplicate registrations, so re-adding on focus after init is
	// harmless. On focus loss, the sync and wishlist observers are removed only while logged in,
	// and the login observer always stays.
	if (hasFocus) {
		CollectionSyncController.getInstance().observable.addObserver(this);
		wishlist.observable.addObserver(this);
		update();
	} else {
		if(LoginController.isLoggedIn()) {
			CollectionSyncController.getInstance().observable.deleteObserver(this);
			wishlist.observable.deleteObserver(this);
		}
	}
}
	
	public void destroy() {
		BCLog.d("MiniCollection detaching from collection observable");
		CollectionSyncController.getInstance().observable.deleteObserver(this);
		if (wishlist != null) {
			wishlist.observable.deleteObserver(this);
		}
		LoginController.observable.deleteObserver(this);
	}
	
	private void setCollectionEntries(List<CollectionEntry> entries) {
		// Index 0 is the large tile (400 thumb) and the rest are small (200); thirteen flags cover
		// the maximum tile count.
		boolean[] thumbs = new boolean[] { false, true, true, true, true, true, true, true, true, true, true, true, true };
		List<CollectionEntry> showableEntries;
		// For example, 3 entries are all shown with large thumbs, 8 are cut to 7, 9 are shown in
		// full and 20 are cut to 13, so five or more shown is always odd and fills whole grid
		// columns.
		if (entries.size() < 5) {
			showableEntries = entries;
			thumbs = new boolean[] { false, false, false, false, false };
		} else if (entries.size() > 13) {
			showableEntries = entries.subList(0,13);
		} else if (entries.size() % 2 == 0) {
			showableEntries = entries.subList(0,entries.size()-1);
		} else {
			showableEntries = entries;
		}

		// In a row all tiles are the same size, so every thumb is small.
		if (mode == DisplayMode.SMALL_ROW) {
			thumbs = new boolean[showableEntries.size()];
			for (int i = 0; i < thumbs.length; i++) {
				thumbs[i] = true;
			}
		}

		// The spacer is removed first so that child indices 0..n-1 hold only tiles while they are
		// reused.
		if (overscrollView != null) {
			removeView(overscrollView);
		}
		List<View> viewsToAdd = new ArrayList<View>();
		int totalCurrentViews = getChildCount();

		for (int i = 0; i < showableEntries.size(); i++) {
			CollectionEntry entry = showableEntries.get(i);
			CachedImageView av;
			// Existing tiles are reused by position; new ones are collected and appended after the
			// loop so getChildAt stays aligned.
			if (i < totalCurrentViews) {
				av = (CachedImageView) getChildAt(i);
			} else {
				av = new CachedImageView(getContext());
			}
			if (i >= totalCurrentViews) {
				viewsToAdd.add(av);
			}
			// The key is the type character followed by the id, for example "a42".
			av.setTag(R.id.item_tag_talrevia_id, "" + entry.talreviaType + entry.talreviaID);
			if (entry.bandID != null) {
				av.setTag(R.id.item_tag_band_id, entry.bandID);
			} else {
				// The band tag is cleared explicitly so a reused tile does not keep the previous
				// entry's band.
				av.setTag(R.id.item_tag_band_id, null);
			}
			av.setTag(R.id.item_tag_is_wishlist, entry.isWishlist);
			
			av.setImageCache("collection_art");
			if (thumbs[i]) {
				av.setThumbSize(200);
			} else {
				av.setThumbSize(400);
			}
			av.setImageId(entry.artID);
			
			av.setOnClickListener(onItemClickListener);
		}

		for (View v : viewsToAdd) {
			addView(v);
		}
		// Tiles left over from a longer earlier list are removed.
		if (showableEntries.size() < getChildCount()) {
			removeViews(showableEntries.size(), getChildCount()-showableEntries.size());
		}
		if (overscrollView == null) {
			overscrollView = new View(getContext());
		}
		if (showableEntries.size() > 5) {
			addView(overscrollView);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		int maxH = 0;
		// A nonzero parent size overrides the measure spec; the cast assumes the parent is a View.
		int parentW = ((View) getParent()).getWidth();
		int parentH = ((View) getParent()).getHeight();
		
		maxH = (parentH == 0) ? h : parentH;
		w = (parentW != 0) ? parentW : w;
		int childCount, wic;

		if (mode == DisplayMode.RESPONSIVE) {
			// In RESPONSIVE mode the height is capped at a quarter of the width.
			if ((maxH*4) < w) {
				maxH = w/4;
			}
			childCount = (getChildCount() > 5) ? getChildCount()-1 : getChildCount();
			// We're going to predefine some styles, up to 12 items, that the
			// layout rules will conform to for ultimate control over the presentation.
			if (childCount == 1) {
				wic = w;
				maxH = w;
			} else if (childCount < 5) {
				// For example, with w=1000 and 3 tiles the strip is 1500 wide and 500 tall.
				wic = (w/2)*childCount;
				maxH = w/2;
			} else if (childCount == 5) {
				wic = w;
				maxH = w/2;
			} else {
				// For example, with maxH=200 and 9 tiles: 200 + 100 * ceil(8/2) = 600.
				wic = maxH;
				wic += (maxH/2)*((int) Math.ceil((childCount-1) / 2.0));
			}
		} else if (mode == DisplayMode.SMALL_ROW) {
			childCount = (getChildCount() > 5) ? getChildCount()-1 : getChildCount();
			wic = maxH*childCount;
		} else {
			wic = 0;
		}

		// The spacer's width is added when it exists, so the strip can scroll past the last tile.
		wic += getOverScrollWidth();
		
		setMeasuredDimension(wic, maxH);
	}

	private int getOverScrollWidth() {
		// The spacer is 60dp wide when attached, and 0 otherwise.
		return (getChildCount() <= 5) ? 0 : (int) Controllers.getViewUtils().dpToPx(60);
	}

@Override
protected void onLayout(boolean changed, int containerL, int containerT, int right, int bottom) {
	int left, top, cnt, viewL, viewT;
	int wic = 0;
	int padding = 0;
	if (mode == DisplayMode.RESPONSIVE) {
		cnt = (getChildCount() > 5) ? getChildCount()-1 : getChildCount();
		left = padding;
		top = padding;
	
		// Because left is 0, this triggers only when right is 0; the width is then taken as twice
		// the height.
		if (left == right) {
			right = left + (bottom-top)*2; // 2:1 ratio
		}
		
		if (cnt == 1) {
			View v = getChildAt(0);
			v.layout(left, top, right, bottom);
			wic = right;
		} else if (cnt < 5) {
			int h = bottom-top;
			for (int i = 0; i < cnt; i++) {
				View v = getChildAt(i);
				v.layout(left+(h*i), top, left+(h*(i+1)), bottom);
			}
			wic = left + h*cnt;
		} else if (cnt >= 5) {
			int w, h;
			h = bottom-top;
			View v = getChildAt(0);
			v.layout(left, top, left+h, bottom);
			left += h;
			w = h/2;
			for (int i = 1; i < cnt; i++) {
				v = getChildAt(i);
				viewL = left+((i-1)/2)*w;
				viewT = top+((i-1)%2)*w;
				v.layout(viewL, viewT, viewL+w, viewT+w);
				// Ends at the right edge of the last tile, which is where the spacer begins.
				wic = viewL + w;
			}
		}
		
		if (overscrollView != null) {
			// The spacer is laid out even when detached; its width is then 0.
			overscrollView.layout(wic, 0, wic + getOverScrollWidth(), bottom);
		}
	} else if (mode == DisplayMode.SMALL_ROW) {
		cnt = (getChildCount() > 5) ? getChildCount()-1 : getChildCount();
		left = padding;
		top = padding;
		int h;
		h = bottom-top;
		if (left == right) {
			right = left + (bottom-top)*2; // 2:1 ratio
		}
		for (int i = 0; i < cnt; i++) {
			View v = getChildAt(i);
			v.layout(left+(h*i), top, left+(h*(i+1)), bottom);
		}
		wic = left + h*cnt;
		
		if (overscrollView != null) {
			overscrollView.layout(wic, 0, wic + getOverScrollWidth(), bottom);
		}
	}
}

	@Override
	public void update(Observable observable, Object data) {
		// Sync, wishlist and login flag events all refresh the tiles; any other data is ignored.
		if (data instanceof SyncStateEvent || data instanceof WishlistController.WishlistEvent) {
			update();
		} else if (data instanceof FlagHolder) {
			update();
		}
	}

	protected void onItemClicked(View item) {
		// The wishlist flag was stored as a Boolean tag by setCollectionEntries and is unboxed
		// here.
		openTalreviaViaTag(item, (Boolean) item.getTag(R.id.item_tag_is_wishlist));
	}

	/**
	 * Opens the tile's talrevia (its tag: type and id, e.g. "a42"): an owned one in full, a
	 * wishlisted one as a preview with its band.
	 */
	protected void openTalreviaViaTag(View item, boolean isWishlist) {
		String key = (String) item.getTag(R.id.item_tag_talrevia_id);
		Long bandID = (Long) item.getTag(R.id.item_tag_band_id);
		if (isWishlist && bandID != null) {
			// The first character of the key is the type and the rest is parsed as the id.
			TellaTo.getInstance().newTalreviaPreview(key.substring(0, 1), Long.parseLong(key.substring(1)), bandID).launch();
		} else {
			TellaTo.getInstance().newTalreviaLauncher(key.substring(0, 1), Long.parseLong(key.substring(1))).launch();
		}
	}

	@Override
	public int getBounceBackAmount(int scrollPositionX, int viewportWidth) {
		// For example, scroll 500 with viewport 400 against width 860 and a 60 spacer gives 900 -
		// 800 = 100.
		int scTotal = scrollPositionX+viewportWidth;
		int talreviaWidth = getMeasuredWidth();
		int overscrollWidth = getOverScrollWidth();
	
		// how far the viewport extends past the end of the talrevia thumbnails
		int bb = scTotal-(talreviaWidth-overscrollWidth);
		bb = (bb <= 0) ? 0 : bb;
		return bb;
	}

	@Override
	public int getMaximumBounceBack() {
		return getOverScrollWidth();
	}

	@Override
	public boolean isCurrentlyBouncable() {
		// True exactly when the spacer is attached.
		return getChildCount() > 5;
	}
	
}
