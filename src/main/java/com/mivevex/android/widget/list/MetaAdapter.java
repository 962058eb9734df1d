package com.mivevex.android.widget.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mivevex.android.R;
import com.mivevex.android.widget.DisableableScroller;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * MetaAdapter extends BaseAdapter, where the list is comprised of all of the {@link AdapterItemAdapter} items' views.
 * <p>The items that this list expects must implement {@link AdapterItem}, of which can either use the default {@link DummyAdapter}, or implement their own {@link AdapterItemAdapter}.</p>
 * <p>A list position is mapped onto the child adapters in order: with item 0 having a count of 5,
 * position 4 goes to item 0 position 4, position 5 goes to item 1 position 0 and so forth.</p>
 * <p>That is not to say the items will be chained; they are simply dumped on each other.</p>
 * <p>The items must implement {@link AdapterItem} so that we can create the appropriate {@link AdapterItemAdapter} subclass for them.  Subclasses are registered per item type with registerChildAdapterClass.
 * <p>The constructor of the AdapterItemAdapter subclasses MUST take both a Context and an AdapterItem.  no more, no less, no different.</p>
 *
 *
 */
public class MetaAdapter extends BaseAdapter {

	private static final boolean VERBOSE_LOGGING = false;

	private final Context mApp;
	private java.util.Map<String, Class<? extends AdapterItemAdapter>> mRegisteredAdapterClasses;

	private List<AdapterItem> mItems;

	private Map<String, AdapterItemAdapter> mAdaptersByItemId;
	private Set<Integer> mViewTypes;

    private DisableableScroller mDisableScroller;

	public MetaAdapter(Context app, DisableableScroller disableScroller) {
		mApp = app;
		mRegisteredAdapterClasses = new HashMap<String, Class<? extends AdapterItemAdapter>>();
		mItems = new ArrayList<AdapterItem>();
		mAdaptersByItemId = new HashMap<String, AdapterItemAdapter>();
		mViewTypes = new HashSet<Integer>();
		mDisableScroller = disableScroller;

	}

	public void setDisableableScroller(DisableableScroller disableableScroller) {
		mDisableScroller = disableableScroller;
	}

	public void registerChildAdapterClass(String adapterItemType, Class<? extends AdapterItemAdapter> adapterClass) {

		mRegisteredAdapterClasses.put(adapterItemType, adapterClass);
		try {
			// Invoked with a null receiver, so getViewTypes must be public and static on the class
			// or a superclass.
			Method m = adapterClass.getMethod("getViewTypes");
			Collection<Integer> vTypes = (Collection<Integer>) m.invoke(null);
			mViewTypes.addAll(vTypes);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Child adapter class " + adapterClass.getName() + " does not implement a static method: getViewTypes");
		}
	}

	public void setItems(Collection<? extends AdapterItem> items) {
		// Copies into a new list, so later changes to the caller's collection are not seen.
		mItems = new ArrayList<AdapterItem>();
		mItems.addAll(items);
		// Clearing first means every item gets a freshly constructed adapter.
		clearItemAdapters();
		generateItemAdapters(mItems);
		notifyDataSetChanged();
	}

	public void addItems(List<? extends AdapterItem> items) {
		mItems.addAll(items);
		generateItemAdapters(items);
		notifyDataSetChanged();
	}

	public void addItems(int position, List<? extends AdapterItem> items) {
		mItems.addAll(position, items);
		generateItemAdapters(items);
		notifyDataSetChanged();
	}

	private void clearItemAdapters() {

		mAdaptersByItemId.clear();
	}

	private void generateItemAdapters(List<? extends AdapterItem> items) {

		for (AdapterItem i : items) {
			// One adapter per item id. Ids already present keep their adapter and state, so
			// addItems only creates adapters for new ids.
			if (!mAdaptersByItemId.containsKey(i.getId())) {
				Class<? extends AdapterItemAdapter> adCls;
				if (!mRegisteredAdapterClasses.containsKey(i.getType())) {
					adCls = getDefaultAdapterClass();
				} else {
					adCls = mRegisteredAdapterClasses.get(i.getType());
				}
				try {
					Constructor<? extends AdapterItemAdapter> contructor = adCls.getConstructor(new Class[] { Context.class, AdapterItem.class });
					AdapterItemAdapter instance = contructor.newInstance(mApp, i);
					// Child data changes are forwarded, so the whole list refreshes.
					instance.registerDataSetObserver(mMetaObserver);
                    instance.setDisableVerticalScrollParent(mDisableScroller);
					mAdaptersByItemId.put(i.getId(), instance);
					mViewTypes.addAll(AdapterItemAdapter.getViewTypes());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	private DataSetObserver mMetaObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void destroy() {

		for (AdapterItemAdapter adapter : mAdaptersByItemId.values()) {
			adapter.destroy();
		}
	}

	private Class<? extends AdapterItemAdapter> getDefaultAdapterClass() {
		return DummyAdapter.class;
	}

	// maps a list position to the owning item's index and the position within that item's adapter
	private int[] getItemIndexAndPosition(int position) {
		int itemIndex = 0;
		int itemOffset = 0;
		while (mItems != null && itemIndex < mItems.size()) {
			AdapterItem item = mItems.get(itemIndex);
			AdapterItemAdapter thisAdapter = mAdaptersByItemId.get(item.getId());
			int itemCount = thisAdapter.getCount();
			if ((position - itemOffset) < itemCount) {
				return new int[] { itemIndex, position - itemOffset };
			} else {
				itemOffset += itemCount;
			}
			itemIndex++;
		}

		return null;
	}

	@Override
	public int getItemViewType(int position) {

		int[] idxAndPos = getItemIndexAndPosition(position);
		String id = mItems.get(idxAndPos[0]).getId();
		AdapterItemAdapter thisAdapter = mAdaptersByItemId.get(id);
		int result = thisAdapter.getItemViewType(idxAndPos[1]);
		log("getItemViewType(" + position + "): " + id + "["+idxAndPos[0]+", "+idxAndPos[1]+"]: " + result);
		return result;
	}

	@Override
	public int getViewTypeCount() {

		// Count is the largest collected type plus one, e.g. types {0, 3} give 4. Types must be
		// non-negative. With none collected (only default-adapter items, which show no rows) it is 1.
		int count = mViewTypes.isEmpty() ? 1 : Collections.max(mViewTypes) + 1;
		log("getViewTypeCount() = " + count);
		return count;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (AdapterItem item : mItems) {

			AdapterItemAdapter thisAdapter = mAdaptersByItemId.get(item.getId());
			count += thisAdapter.getCount();
		}
		return count;
	}

	public AdapterItemAdapter getAdapterForItemAtIndex(int index) {
		AdapterItem i = mItems.get(index);
		return mAdaptersByItemId.get(i.getId());
	}

	/**
	 * First list position of the item at index: the sum of counts of all earlier items. An index
	 * past the end gives the total count.
	 */
	public int getItemPositionAtIndex(int index) {
		int position = 0;
		int occurrences = 0;
		while (occurrences < index && occurrences < mItems.size()) {
			AdapterItem i = mItems.get(occurrences);
			AdapterItemAdapter thisAdapter = mAdaptersByItemId.get(i.getId());
			position += thisAdapter.getCount();
			occurrences++;
		}
		return position;
	}

	@Override
	public AdapterItem getItem(int position) {
		int[] idxAndPos = getItemIndexAndPosition(position);
		AdapterItem result = idxAndPos == null ? null : mItems.get(idxAndPos[0]);
		log("getItem(" + position + ") = " + result);
		return result;
	}

	public int getItemIndexAtPosition(int position) {
		int[] idxAndPos = getItemIndexAndPosition(position);
		// Out-of-range positions report index 0, not an error.
		return idxAndPos != null ? idxAndPos[0] : 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int[] idxAndPos = getItemIndexAndPosition(position);

		View result;
		if (idxAndPos == null) {
			result = null;
		} else {
			AdapterItem item = mItems.get(idxAndPos[0]);
			AdapterItemAdapter thisAdapter = mAdaptersByItemId.get(item.getId());
			int itemViewType = getItemViewType(position);
			// Reuse a recycled view only if the tag from the last getView shows the same view
			// type. Otherwise the child gets null and inflates a fresh view.
			if (convertView != null && (Integer)convertView.getTag(R.id.meta_adapter_view_type_tag) != itemViewType) {
				convertView = null;
			}
			result = thisAdapter.getView(idxAndPos[1], convertView, parent);
			// The child must return a non-null view. The tag lets the next recycle check its type.
			result.setTag(R.id.meta_adapter_view_type_tag, itemViewType);
		}

		return result;
	}

	private void log(String s) {}

	public void setItems(Vector<? extends AdapterItem> items) {

		ArrayList<AdapterItem> arrayItems = new ArrayList<AdapterItem>();
		for (AdapterItem item : items) {
			arrayItems.add(item);
		}
		setItems(arrayItems);
	}

	public int getItemCount() {
		// Number of items, not list rows; getCount sums child rows.
		return mItems == null ? 0 : mItems.size();
	}

}
