/*
 * Declares the site search operations as promise-returning calls, implemented by
 * NetworkedSearchApi; locationLookup alone yields a String instead of the JSON response.
 */
package com.mivevex.android.sitesearch.network;

import com.mivevex.android.util.Promise;

import org.json.JSONObject;

/**
 * Interface for the site search API.
 */
public interface SearchApi {
    Promise<JSONObject> tagAutocomplete(String query);
    Promise<JSONObject> locationSearch(String query);
    Promise<JSONObject> locationSearch(String query, boolean geocoderFallback);
    Promise<String> locationLookup(String locationString);
    Promise<JSONObject> autocompleteSearch(String queryText);
}
