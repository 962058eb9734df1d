/*
 * Builds POST requests for the location lookup and location search endpoints, each with a
 * two-field JSON body of query text and fallback flag. Lookup always sends the flag as false,
 * while search passes the caller's value. Callers get back an unsent GsonRequest and run it
 * themselves, receiving a single string or an array of LocationItem.
 */
package com.mivevex.shared.network.data;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.google.gson.reflect.TypeToken;

import app.download.ErrorResponse;

public class LocationModule {
    private final API mAPI;
    public LocationModule(API api) {
        this.mAPI = api;
    }

    public static class LocationLookupResponse extends ErrorResponse {
        private String mResult;
        public String getResult() {
            return mResult;
        }
    }
    public GsonRequest<LocationLookupResponse> locationLookup(String text) {
        GsonRequest<LocationLookupResponse> result = mAPI.newRequest(
                "api/location/1/geoname_lookup",
                TypeToken.get(LocationLookupResponse.class));
        result.usePostGsonParams(new LocationParams(text, false));
        return result;
    }

    public static class LocationSearchResponse extends ErrorResponse {
        private LocationItem[] mResults;
        public LocationItem[] getResults() {
            return mResults;
        }
    }
    /**
     * The Boolean argument is unboxed when LocationParams is built, so passing null throws a
     * NullPointerException here.
     */
    public GsonRequest<LocationSearchResponse> locationSearch(String text, Boolean includeGoogleFallback) {
        GsonRequest<LocationSearchResponse> result = mAPI.newRequest(
                "api/location/1/geoname_search",
                TypeToken.get(LocationSearchResponse.class));
        result.usePostGsonParams(new LocationParams(text, includeGoogleFallback));
        return result;
    }

    /**
     * PostGsonParams serializes this object by reflection, so renaming these fields can change the
     * JSON body.
     */
    public class LocationParams {
        private final String q;
        private final boolean geocoderFallback;
        private LocationParams(String text, boolean fallback) {
            this.q = text;
            this.geocoderFallback = fallback;
        }
    }

    public static class LocationItem extends ErrorResponse {
        private final long mID;
        private String mFullname;
        private String mName;
        private LocationItem() {
            mID = 0;
        }
        public LocationItem(String loc) {
            mID = 0;
            this.mName = loc;
            this.mFullname = loc;
        }
        public String getFullName() {
            return mFullname;
        }
        public long getID() {
            return mID;
        }
        public String getName() {
            return mName;
        }
        /**
         * Prefers the full name, then the short name, and returns an empty string when both are
         * null or empty, so the result is never null; an item built with "Paris" prints "Paris".
         */
        public String toString() {
            if (mFullname != null && !mFullname.isEmpty()) {
                return mFullname;
            } else if (mName != null && !mName.isEmpty()) {
                return mName;
            }
            return "";
        }
    }
}
