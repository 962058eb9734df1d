/*
 * Callbacks a host receives when a fragment's search starts and ends.
 */
package com.mivevex.android.sitesearch;

public interface SearchProgressListener {
	/**
	 * Also sent on errors and when the query is cleared.
	 */
	void onSearchFinished();

	void onSearchStarted();
}
