package com.mivevex.android.widget.list;

import android.content.Context;
import android.widget.BaseAdapter;

import com.mivevex.android.widget.DisableableScroller;

import java.util.ArrayList;
import java.util.Collection;

/**
 * if your adapter class implements this, DO NOT implement stable ids; we'll be using getItemId instead.
 *
 */
public abstract class AdapterItemAdapter extends BaseAdapter {

	private final AdapterItem mItem;

	/**
	 * MetaAdapter builds instances reflectively through this exact public (Context, AdapterItem)
	 * signature.
	 */
	public AdapterItemAdapter(Context app, AdapterItem item) {
		mItem = item;
	}

	public void setDisableVerticalScrollParent(DisableableScroller disableScroller) {}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public abstract int getItemViewType (int position);

	/**
	 * MetaAdapter calls this reflectively through getMethod, so an inherited call yields this
	 * empty list. The view type count becomes the largest type plus one.
	 */
	public static Collection<Integer> getViewTypes() {
		return new ArrayList<>();
	}

	public abstract void destroy();
}
