package com.mivevex.tellato.discover.data;

import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pages of one discover query collected into a single list.
 */
public class DiscoverResults {

    public static int RESULTS_PER_PAGE = 48;  // Number of results per page.
    public static int COMPLETE_LIMIT = 10;  // Return less than this number and there are no more pages.
    public static int MAX_RESULTS = 1500;  // Maximum total number of results that'll be paged through.

    private long specID;  // Used to check that appended results belong to the same set.
    private DiscoverArgs args;
    private List<DiscoverItem> items;
    private int pageCount;
    private long fetchTime;
    private boolean complete;

    public DiscoverResults(long specID, DiscoverArgs args, List<DiscoverItem> items, long fetchTime) {
        this.specID = specID;
        this.args = args;
        this.items = items;
        pageCount = 1;
        this.fetchTime = fetchTime;
        // A first page with fewer than 10 items is complete. Nine items means complete; ten does
        // not.
        complete = (items.size() < COMPLETE_LIMIT);
    }

    // Adds more results to this one. Returns false if these results were already complete.
    public boolean append(DiscoverResults results) {
        // Returns false and leaves the items unchanged; no exception is thrown.
        if (complete) {
            return false;
        }
        if (results.getSpecID() != getSpecID()) {
            throw new IllegalArgumentException("Discover: incompatible results with id " + results.getSpecID() + " being added to results with id " + getSpecID());
        }
        // The list must be modifiable. The constructor keeps the list as given, while setItems
        // copies it into an ArrayList.
        items.addAll(results.items);
        BCLog.UI_LOG.debug("discover: adding items to result set:", results.items.size(), "new size:", items.size());
        // Complete if api returned no results. Or if combined results is already a maximum size, which may not fill the final page.
        if (results.items.isEmpty() || items.size() >= MAX_RESULTS) {
            complete = true;
        }
        // Counts every page held, including the first.
        pageCount++;
        return true;
    }

    public DiscoverArgs getArgs() {
        return args;
    }

    public int getCount() {
        return items.size();
    }

    public long getFetchTime() {
        return fetchTime;
    }

    public DiscoverItem getItem(int index) {
        // An index past the end returns null. A negative index still reaches List.get, which
        // throws.
        if (index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    public List<DiscoverItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    // Returns arguments for requesting next page of results.
    public DiscoverArgs getNextPageArgs() {
        // After the first page this asks for page 2.
        return new DiscoverArgs(args).setPage(pageCount + 1);
    }

    public int getPageCount() {
        return pageCount;
    }

    // Returns the identifier of this set of results; appended results must have the same one.
    public long getSpecID() {
        return specID;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setItems(List<DiscoverItem> items) {
        this.items = new ArrayList<>(items);
    }

}
