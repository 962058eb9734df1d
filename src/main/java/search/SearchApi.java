/*
 * Declares search and location queries, each returning a Promise of the server's JSON reply, or a
 * string for geoname lookup.
 */
package search;

import com.mivevex.android.util.Promise;

import org.json.JSONObject;

public interface SearchApi {
    Promise<JSONObject> searchTags(String prefix);

    Promise<JSONObject> searchGeonames(String q);

    Promise<JSONObject> searchGeonamesWithFallback(String q, boolean fallback);

    Promise<String> lookupGeoName(String id);

    Promise<JSONObject> autocompleteSearch(String queryText);
}
