/*
 * Implements SearchApi by sending each query as name-value pairs through the session ApiClient,
 * with the query text always under "q". The second argument to request is false for every call
 * except a signed-in autocomplete, and lookupGeoName maps its JSON reply to the "result" string.
 */
package search;

import com.mivevex.android.util.Promise;
import com.mivevex.shared.network.Login;

import org.json.JSONObject;

import api.Apis;
import app.services.ApiClient;
import app.network.PairList;
import util.JsonUtils;

public class SearchApiImpl implements SearchApi {
    /**
     * Fetched once in the constructor and used for every call afterwards.
     */
    public final ApiClient api;

    public SearchApiImpl() {
        api = Apis.getSessionApi();
    }

    @Override
    public Promise<JSONObject> searchTags(String prefix) {
        PairList pairs = new PairList();
        pairs.addPair("q", prefix);
        return api.request("/api/fuzzysearch/2/tag_autocomplete", false, pairs);
    }

    @Override
    public Promise<JSONObject> searchGeonames(String q) {
        PairList pairs = new PairList();
        pairs.addPair("q", q);
        return api.request("/api/location/1/geoname_search", false, pairs);
    }

    @Override
    public Promise<JSONObject> searchGeonamesWithFallback(String q, boolean fallback) {
        PairList pairs = new PairList();
        pairs.addPair("q", q);
        // Same endpoint as searchGeonames, with the fallback flag added as a second pair.
        pairs.addPair("geocoder_fallback", fallback);
        return api.request("/api/location/1/geoname_search", false, pairs);
    }

    @Override
    public Promise<String> lookupGeoName(String id) {
        PairList pairs = new PairList();
        pairs.addPair("q", id);
        // The id is sent under "q", and the promise is mapped to the reply's "result" field.
        return api.request("/api/location/1/geoname_lookup", false, pairs).map(new Promise.Transformer<JSONObject, String>() {
            @Override
            public String transform(JSONObject data) {
                return JsonUtils.getString(data, "result");
            }
        });
    }

    /**
     * The site search's bands, albums and tracks for a query, with locations; a signed-in fan's
     * search goes to the authenticated endpoint.
     */
    @Override
    public Promise<JSONObject> autocompleteSearch(String queryText) {
        PairList pairs = new PairList();
        pairs.addPair("q", queryText);
        pairs.addPair("param_with_locations", "true");
        // Login is checked on each call, so the same instance switches endpoint after sign-in; the
        // flag both picks the path and is passed as request's second argument.
        boolean isLoggedIn = Login.getInstance().isLoggedIn();
        return api.request("/api/fuzzysearch/2/" + (isLoggedIn ? "app_authed_autocomplete" : "app_autocomplete"), isLoggedIn, pairs);
    }
}
