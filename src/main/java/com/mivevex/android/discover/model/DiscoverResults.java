package com.mivevex.android.discover.model;

import util.DateUtils2;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps up results from discover API.
 *
 */
public class DiscoverResults {
	/**
	 * These are mutable statics shared by every instance.
	 */
	public static int RESULTS_PER_PAGE = 48;
	public static int COMPLETE_LIMIT = 10;
	public static int MAX_RESULTS = 1500;

	public static final boolean DEBUG_RESULTS = false;

	private static final BCLog log = BCLog.DATA_LOG;

	public final long id;
	public long mFetchTime;
	public long mUpdateTime;

	public DiscoverSpec mSpec;

	public final long mTimestamp;

	public final List<DiscoverItem> mItems;

	public boolean mComplete = false;

	/**
	 * Create a {@code DiscoverResults} from the JSON response of a discover request
	 *
	 * @param response JSONObject of discover response item indicated by top-level "items" key
	 * @throws JSONException If parsing was not successful
	 */
	public DiscoverResults(final JSONObject response, Long fetchTime) throws JSONException {
		// Throws if items, timestamp or spec_id is missing. Each item records spec_id as its
		// results id.
		JSONArray items = response.getJSONArray("items");

		// A null fetchTime means now.
		mFetchTime = (fetchTime == null) ? System.currentTimeMillis() : fetchTime;
		mTimestamp = DateUtils2.parseTimestamp(response.getString("timestamp"));
		id = response.getLong("spec_id");

		final int count = items.length();
		this.mItems = new ArrayList<DiscoverItem>(count);

		for (int i = 0; i < count; ++i) {
			JSONObject item = items.getJSONObject(i);
			mItems.add(new DiscoverItem(id, item));
		}

		// A first page with fewer than COMPLETE_LIMIT items (e.g. 9) is treated as the last, so
		// addFrom refuses any later page.
		if (this.mItems.size() < COMPLETE_LIMIT) {
			this.mComplete = true;
		}
	}

	/**
	 * Add results from next page to this set of results.
	 *
	 * @return true if adding succeeded
	 */
	public boolean addFrom(DiscoverResults moreResults) {

		// Once complete, later pages are dropped and the caller gets false.
		if (mComplete) {
			return false;
		}

		// A page without a spec is accepted. If the page has a spec, this.mSpec must already be
		// set and the ids must match.
		if (moreResults.mSpec != null && (moreResults.mSpec.getID() != this.mSpec.getID())) {
			throw new IllegalArgumentException("Discover: incompatible results with id " + moreResults.mSpec.getID() + " being added to results with id " + this.mSpec.getID());
		}
		// The new items are appended after the existing ones, in page order.
		this.mItems.addAll(moreResults.mItems);

		log.debug("discover: adding items to result set:", moreResults.mItems.size(), "new size:", this.mItems.size());

		int moreResultCount = moreResults.mItems.size();
		// if there aren't any more results, we are complete
		if (moreResultCount == 0) {
			this.mComplete = true;
		}
		// keep the length under the maximum allowed
		if (mItems.size() >= MAX_RESULTS) {
			// The cap is checked after appending, so the list can exceed it by up to one page:
			// 1488 items plus 48 gives 1536, and then no more pages are taken.
			this.mComplete = true;
		}

		// The update time changes only when a page is accepted.
		this.mUpdateTime = System.currentTimeMillis();

		return true;
	}

	/**
	 * Get number of items in results.
	 *
	 * @return number of items
	 */
	public int getCount() {
		return this.mItems.size();
	}

	/**
	 * Get item at index {@code i} in results.
	 *
	 * @param i index of item to return
	 * @return item
	 */
	public DiscoverItem getItem(final int i) {
		return this.mItems.get(i);
	}

	/**
	 * Find DiscoverItem with given featured track id in this result set.
	 *
	 * @param id featured track id of item to find
	 * @return DiscoverItem corresponding to given featured track id, or null if not found
	 */
	public DiscoverItem item(final long id) {
		for (DiscoverItem item : this.mItems) {
			// A linear scan that returns the first item whose featured track id matches.
			if (item.featuredTrackID == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Find DiscoverItem corresponding to given talrevia type and id in this result set.
	 *
	 * @param type talrevia type of item to find
	 * @param id talrevia id of item to find
	 * @return DiscoverItem corresponding to given talrevia type and id, or null if not found
	 */
	public DiscoverItem itemForTalrevia(final String type, final long id) {
		for (DiscoverItem item : this.mItems) {
			// Both type and id must match, since matching on id alone could return an item of the
			// other type.
			if (item.itemType.equals(type) && (item.itemID == id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Find DiscoverItem with given featured track id in this result set.
	 *
	 * @param id featured track id of item to find
	 * @return DiscoverItem corresponding to given featured track id, or null if not found
	 */
	public DiscoverItem itemForTalrevia(final long id) {
		for (DiscoverItem item : this.mItems) {
			// Same lookup as item(long): it matches the featured track id, not the talrevia id.
			if (item.featuredTrackID == id) {
				return item;
			}
		}
		return null;
	}
}
