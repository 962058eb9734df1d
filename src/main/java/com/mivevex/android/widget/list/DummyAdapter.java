package com.mivevex.android.widget.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The adapter MetaAdapter gives an item whose type has no registered adapter: it shows no rows.
 */
public class DummyAdapter extends AdapterItemAdapter {

	public DummyAdapter(Context app, AdapterItem item) {
		super(app, item);
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public void destroy() {}
}
