package com.mivevex.android.widget.list;

/**
 * represents an item to be backed by a AdapterItemAdapter class.  your adapter class needs to implement their getItemId and getView method accordingly.
 */
public interface AdapterItem {

	/**
	 * Selects the registered child adapter class; unregistered types get DummyAdapter.
	 */
	String getType();

	/**
	 * Keys the child adapter map, so items with equal ids share one adapter.
	 */
	String getId();

}
