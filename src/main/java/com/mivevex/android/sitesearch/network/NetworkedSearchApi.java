/*
 * Sends site search queries (tag autocomplete, location search and lookup, general autocomplete)
 * to the server through the shared root API object, always putting the query text in the "q"
 * parameter. Every method builds a fresh parameter set, appends an endpoint name to one of two
 * path prefixes and returns the request's promise. Only autocompleteSearch varies the endpoint and
 * the second request argument with the login state, and only locationLookup reshapes the response.
 */
package com.mivevex.android.sitesearch.network;

import com.mivevex.android.network.API;
import com.mivevex.android.network.RequestParams;
import com.mivevex.android.util.JSONUtils;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;
import com.mivevex.shared.network.Login;

import org.json.JSONObject;

/**
 * Networked implementation of a SearchApi.
 */
public class NetworkedSearchApi implements SearchApi {
    /**
     * Request helper taken from Apis.root() once at construction; all five methods send through
     * it.
     */
    private final API mParent;

    private static final String FUZZYSEARCH_API_PATH = "/api/fuzzysearch/1/";
    private static final String LOCATION_API_PATH = "/api/location/1/";

    public NetworkedSearchApi() {
        super();
        mParent = Apis.root();
    }

    @Override
    public Promise<JSONObject> tagAutocomplete(String query) {
        final RequestParams params = new RequestParams();
        params.put("q", query);

        final String path = FUZZYSEARCH_API_PATH + "tag_autocomplete";
        return mParent.makeStandardRequest(path, false, params);
    }

    @Override
    public Promise<JSONObject> locationSearch(String query) {
        final RequestParams params = new RequestParams();
        params.put("q", query);

        // Same endpoint as the two-argument overload, but the geocoder_fallback parameter is left
        // out entirely rather than sent as false.
        return mParent.makeStandardRequest(LOCATION_API_PATH + "geoname_search", false, params);
    }

    @Override
    public Promise<JSONObject> locationSearch(String query, boolean geocoderFallback) {
        final RequestParams params = new RequestParams();
        params.put("q", query);
        params.put("geocoder_fallback", geocoderFallback);

        return mParent.makeStandardRequest(LOCATION_API_PATH + "geoname_search", false, params);
    }

    @Override
    public Promise<String> locationLookup(String locationString) {
        RequestParams params = new RequestParams();
        params.put("q", locationString);

        // The JSON response is reduced to the string under "result" before the returned promise
        // resolves.
        return mParent.makeStandardRequest(LOCATION_API_PATH + "geoname_lookup", false, params)
                .map(new Promise.Transformer<JSONObject, String>() {
                    @Override
                    public String transform(JSONObject data) {
                        return JSONUtils.getString(data, "result");
                    }
                });
    }

    @Override
    public Promise<JSONObject> autocompleteSearch(String queryText) {
        RequestParams params = new RequestParams();
        params.put("q", queryText);
        params.put("param_with_locations", "true");

        mParent.maybeIncludeImpersonation(params);

        // Read on each call, so a login change takes effect on the next query; logged in gives
        // path "/api/fuzzysearch/1/app_authed_autocomplete" and passes true, logged out gives
        // "app_autocomplete" and false.
        final boolean isLoggedIn = Login.getInstance().isLoggedIn();
        String endpoint = FUZZYSEARCH_API_PATH + (isLoggedIn ? "app_authed_autocomplete" : "app_autocomplete");

        return mParent.makeStandardRequest(endpoint, isLoggedIn, params);
    }
}
