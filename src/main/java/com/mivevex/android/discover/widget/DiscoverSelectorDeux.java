/*
 * Lays out selector items in two rows after DiscoverSelector.importXml has loaded them. onMeasure
 * measures each child at its natural size and splits the DiscoverSelectorItems into two groups:
 * primary items (the child at index 0 and every striped item) and secondary items. It then finds
 * splitIndex, where the primary items pass half their total width, and sizes the view to the wider
 * row and two item heights. onLayout sorts the children again with the same rule, relies on
 * splitIndex from the last measure pass, and places primary then secondary items left to right on
 * each row. selectValueAndScroll checks matching items as DiscoverSelector does.
 */
package com.mivevex.android.discover.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.discover.model.DiscoverCustomItem;

import app.resources.StyleableIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DiscoverSelectorDeux extends ViewGroup {

	public DiscoverSelectorDeux(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	/**
	 * Stores the custom item list and delegates to importXml, which clears this view and rebuilds
	 * its children.
	 */
	public void loadXml(int resource, String key, LayoutInflater inflater, View.OnClickListener listener,
			String customKey, List<DiscoverCustomItem> customItems) {
		// cache custom items
		this.customItems = customItems;
		// load xml
		DiscoverSelector.importXml(this, resource, key, inflater, listener, customKey, customItems);
	}

	public final void readAttributes(AttributeSet attrs) {
		TypedArray arr = getContext().obtainStyledAttributes(attrs, StyleableIds.discoverSelectorDeux, 0, 0);
		eventName = arr.getString(0);
		arr.recycle();
	}

	public void selectValue(CharSequence val) {
		selectValueAndScroll(val, false);
	}

	public void selectValueAndScroll(CharSequence val, boolean scroll) {
		int count = getChildCount();
		for(int i=0; i<count; i++) {
			View child = getChildAt(i);
			if (child instanceof DiscoverSelectorItem) {
				DiscoverSelectorItem item = (DiscoverSelectorItem) child;
				boolean check = TextUtils.equals(val, item.getValue());
				item.setChecked(check);
				// Unlike DiscoverSelector, the scroll request runs immediately rather than being
				// posted, so it uses the item's current size; the negative inset widens the
				// rectangle 8 px on each side.
				if (check && scroll) {
					Rect r = new Rect(0, 0, item.getWidth(), item.getHeight());
					int inset = -8;
					r.inset(inset, 0);
					item.requestRectangleOnScreen(r);
				}
			}
		}
	}

	@Override
	public void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
		super.measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Both lists are rebuilt on every layout pass with the same primary/secondary rule as
		// onMeasure, so list positions line up with the splitIndex computed there.
		primaryLayout.clear();
		secondaryLayout.clear();

		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			View child = getChildAt(i);
			if (child instanceof DiscoverSelectorItem) {
				DiscoverSelectorItem selectorItem = (DiscoverSelectorItem) child;
				if (!selectorItem.striped && i != 0) {
					secondaryLayout.add(selectorItem);
				} else {
					int childWidth = selectorItem.getMeasuredWidth();
					primaryLayout.add(selectorItem);
				}
			}
		}

		// With no children there is nothing to place, and getChildAt(0) below would return null.
		if (getChildCount() == 0) {
			return;
		}

		// Starting positions of the top and bottom rows
		int leftBottom = getPaddingLeft();
		int leftTop = getPaddingTop();
		int rightBottom = getPaddingLeft();
		// leftBottom/leftTop are the x and y of the top row,
		// rightBottom/rightTop those of the bottom row, which starts one child-0 height down.
		int rightTop = getChildAt(0).getMeasuredHeight() + getPaddingTop();

		// Layout primary items
		final int primaryLayoutSize = primaryLayout.size();
		// Primary items up to and including splitIndex go on the top row and the rest on the
		// bottom row; each row advances its own x by the item's measured width.
		for (int i = 0; i < primaryLayoutSize; i++) {
			DiscoverSelectorItem item = primaryLayout.get(i);
			if (i <= splitIndex) {
				item.layout(leftBottom, leftTop, leftBottom + item.getMeasuredWidth(),
						leftTop + item.getMeasuredHeight());
				leftBottom += item.getMeasuredWidth();
			} else {
				item.layout(rightBottom, rightTop, rightBottom + item.getMeasuredWidth(),
						rightTop + item.getMeasuredHeight());
				rightBottom += item.getMeasuredWidth();
			}
		}

		// Layout secondary items
		final int secondaryLayoutSize = secondaryLayout.size();
		// Secondary items continue each row where the primary items ended: the first size/2 go on
		// the top row and the rest on the bottom, so with 5 secondary items 2 go up and 3 go down.
		for (int i = 0; i < secondaryLayoutSize; i++) {
			DiscoverSelectorItem item = secondaryLayout.get(i);
			if (i < secondaryLayoutSize / 2) {
				item.layout(leftBottom, leftTop, leftBottom + item.getMeasuredWidth(),
						leftTop + item.getMeasuredHeight());
				leftBottom += item.getMeasuredWidth();
			} else {
				item.layout(rightBottom, rightTop, rightBottom + item.getMeasuredWidth(),
						rightTop + item.getMeasuredHeight());
				rightBottom += item.getMeasuredWidth();
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure only sets a provisional size; setMeasuredDimension at the end replaces
		// it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		primaryItems.clear();
		secondaryItems.clear();
		itemWidths.clear();
		itemHeights.clear();

		int n = getChildCount();
		int w = 0; // total width of primary items
		int w2 = 0; // width of the second row
		int h = 0;
		// measure all children
		for (int i = 0; i < n; i++) {
			View child = getChildAt(i);
			// UNSPECIFIED specs let each child take its natural size regardless of the width this
			// view was offered.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// extract key items into arrays for direct access
			if (child instanceof DiscoverSelectorItem) {
				DiscoverSelectorItem selectorItem = (DiscoverSelectorItem) child;
				int childWidth = child.getMeasuredWidth();
				if (!selectorItem.striped && i != 0) {
					secondaryItems.add(selectorItem);
				} else {
					primaryItems.add(selectorItem);
					w += childWidth;
				}
				itemWidths.put(selectorItem, childWidth);
				itemHeights.put(selectorItem, child.getMeasuredHeight());
				// Height comes from the last item measured, doubled for two rows; with no items it
				// stays 0.
				h = child.getMeasuredHeight() * 2;
			}
		}
		// Determine primary list wrap point
		int tempW = 0;
		int n2 = 0;
		splitIndex = 0;
		boolean splitFound = false;

		// Primary widths are added to the top row until one item would pass half the total. That
		// item becomes splitIndex and still goes on the top row, and every later one is counted in
		// w2 for the bottom row. For widths 40, 30, 50 and 20, w is 140 and half is 70. The 40 and
		// 30 reach 70 without passing it, and the 50 passes it, so splitIndex is 2, the top row is
		// 120 wide and the bottom row 20.
		for (DiscoverSelectorItem selectorItem : primaryItems) {
			if (tempW + itemWidths.get(selectorItem) > w / 2 && !splitFound) {
				splitIndex = n2;
				splitFound = true;
				tempW += itemWidths.get(selectorItem);
			} else if (tempW + itemWidths.get(selectorItem) > w / 2) {
				w2 += itemWidths.get(selectorItem);
			} else {
				tempW += itemWidths.get(selectorItem);
			}

			n2++;
		}

		// Determine secondary list wrap point
		n2 = 0;

		// Secondary widths go to the row they will be laid out on, the first size/2 to tempW and
		// the rest to w2, matching onLayout.
		for (DiscoverSelectorItem selectorItem : secondaryItems) {
			if (n2 < secondaryItems.size() / 2) {
				tempW += itemWidths.get(selectorItem);
			} else {
				w2 += itemWidths.get(selectorItem);
			}

			n2++;
		}

		// The measured width is the wider of the two rows; in the example above with no secondary
		// items it is 120 plus padding.
		w = Math.max(tempW, w2);

		// Bookkeeping
		setMeasuredDimension(w + getPaddingLeft() + getPaddingRight(), h
				+ getPaddingTop() + getPaddingBottom());
		// The lists and maps are scratch space for this pass only, so they are emptied before
		// returning.
		primaryItems.clear();
		secondaryItems.clear();
		itemWidths.clear();
		itemHeights.clear();
	}

	public ArrayList<DiscoverSelectorItem> primaryItems = new ArrayList<DiscoverSelectorItem>();
	public ArrayList<DiscoverSelectorItem> secondaryItems = new ArrayList<DiscoverSelectorItem>();
	public HashMap<DiscoverSelectorItem, Integer> itemWidths = new HashMap<DiscoverSelectorItem, Integer>();
	public HashMap<DiscoverSelectorItem, Integer> itemHeights = new HashMap<DiscoverSelectorItem, Integer>();
	public ArrayList<DiscoverSelectorItem> primaryLayout = new ArrayList<DiscoverSelectorItem>();
	public ArrayList<DiscoverSelectorItem> secondaryLayout = new ArrayList<DiscoverSelectorItem>();
	public int splitIndex; // deliniates primary items that appear on first
	// line
	public String eventName;
	public List<DiscoverCustomItem> customItems;
}
