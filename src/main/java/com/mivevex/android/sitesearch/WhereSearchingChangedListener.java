/*
 * Callback that receives the new search scope string whenever it changes.
 */
package com.mivevex.android.sitesearch;

public interface WhereSearchingChangedListener {
	void onWhereSearchingChanged(String whereSearching);
}
