/*
 * Holds the Discover results for one spec: the constructor parses a server page of items, and
 * addFrom appends later pages until the set is complete. mSpec is not set by the constructor, so
 * callers must assign it before addFrom is given a page that has a spec. Lookups scan the items
 * linearly and return the first match or null.
 */
package com.mivevex.android.model.discover;

import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverResults {
  
  public final static boolean DEBUG_RESULTS = false;
  
  /**
   * These limits are static and not final, so changing them affects every result set.
   */
  public static int RESULTS_PER_PAGE = 48;
  public static int COMPLETE_LIMIT = 10;
  public static int MAX_RESULTS = 1500;
  
  public DiscoverSpec mSpec;
  
  public final long mTimestamp;
  public final long id;
  
  public final List<DiscoverItem> mItems;
  
  public boolean mComplete;

  public long mUpdateTime; // Time the result set was last extended
  public long mFetchTime; // Fetch time in app (this phone)
  
  public DiscoverResults(JSONObject json, Long fetchTime) throws JSONException {
    final JSONArray items = json.getJSONArray("items");
    
    // With no fetch time supplied, the current time on this device is used.
    mFetchTime = (fetchTime == null ? System.currentTimeMillis() : fetchTime);
    mTimestamp = Utils.parseJSONDate(json.getString("timestamp"));
    id = json.getLong("spec_id");

    final int count = items.length();
    mItems = new ArrayList<DiscoverItem>(count);
    
    for (int i = 0; i < count; i++) {
      mItems.add(new DiscoverItem(id, items.getJSONObject(i)));
    }
    
    // Too few items means the server has nothing more to give.
    if (mItems.size() < COMPLETE_LIMIT) { mComplete = true; }
    
  }
  
  /**
   * Matches on the featured track id, the same as itemForTalrevia(long).
   */
  public DiscoverItem item(long resultID) {
    for (DiscoverItem item : mItems) {
      if (item.featuredTrackID == resultID) {  return item; }
    }
    return null;
  }
  
  public DiscoverItem itemForTalrevia(char type, long id) {
    for (DiscoverItem item : mItems) {
      if ((item.itemType == type) && (item.itemID == id)) {  return item; }
    }
    return null;
  }
  
  public DiscoverItem itemForTalrevia(long id) {
    for (DiscoverItem item : mItems) {
      if (item.featuredTrackID == id) {  return item; }
    }
    return null;
  }
  
  /** Returns {@code false} if the result set was already complete and nothing was added. */
  public boolean addFrom(DiscoverResults resultsPage) {
    if (mComplete) {
      return false;
    }
    if (resultsPage.mSpec != null) {
      // Dereferences this set's mSpec, so it throws NullPointerException if mSpec was never
      // assigned.
      if (resultsPage.mSpec.getId() != mSpec.getId()) {
        throw new IllegalArgumentException(
            "Discover: incompatible results with id " + resultsPage.mSpec.getId() + " being added to results with id " + mSpec.getId());
      }
    }
    // concatenate
    mItems.addAll(resultsPage.mItems);
    if (BCLog.on()) { BCLog.d("discover: adding items to result set: " + resultsPage.mItems.size() + " new size: " + mItems.size()); }
    // The cap is checked only after adding, so a set of 1488 items plus a 48-item page reaches
    // 1536. Once the set is complete, later calls return false.
    if ((resultsPage.mItems.size() == 0) || (mItems.size() >= MAX_RESULTS)) {
      // An empty page or reaching the size cap ends the result set.
      mComplete = true;
    }
    // Updated only when a page was actually added.
    mUpdateTime = System.currentTimeMillis();
    return true;
  }

}
