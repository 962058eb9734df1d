/*
 * Gson response for one page of discover results, turned into a DiscoverResults by getResults.
 */
package com.mivevex.tellato.discover.data;

import com.google.gson.annotations.SerializedName;

import app.download.ErrorResponse;

import java.util.List;

public class DiscoverResultsResponse extends ErrorResponse {

    public static int COMPLETE_LIMIT = 10;
    public static int MAX_RESULTS = 1500;
    public static int RESULTS_PER_PAGE = 48;  // Number of results per page.

    @SerializedName("spec_id")
    private long id;

    @SerializedName("args")
    private DiscoverArgs args;

    private List<DiscoverItem> items;

    /**
     * Each call builds a new DiscoverResults stamped with the current time in seconds; items must
     * be non-null because that constructor reads its size.
     */
    public DiscoverResults getResults() {
        return new DiscoverResults(id, args, items, (System.currentTimeMillis() / 1000));
    }
}
