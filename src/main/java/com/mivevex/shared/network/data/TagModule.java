/*
 * Builds a POST request to the tag autocomplete endpoint with only the search text as its JSON
 * body, and maps the answer to an array of TagItem. The caller runs the returned request itself.
 */
package com.mivevex.shared.network.data;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.google.gson.reflect.TypeToken;

import app.download.ErrorResponse;

public class TagModule {
    private final API mAPI;
    public TagModule(API api) {
        this.mAPI = api;
    }

    public static class TagSearchParams {
        private final CharSequence q;
        private TagSearchParams(CharSequence text) {
            this.q = text;
        }
    }

    public static class TagSearchResponse extends ErrorResponse {
        /**
         * getResults returns this array itself, so it is null if the response held no such field,
         * and changes to it alter the response.
         */
        private TagItem[] mMatches;
        public TagItem[] getResults() {
            return mMatches;
        }
    }

    public GsonRequest<TagSearchResponse> tagSearch(CharSequence text) {
        GsonRequest<TagSearchResponse> result = mAPI.newRequest(
                "api/nusearch/2/tag_autocomplete",
                TypeToken.get(TagSearchResponse.class));
        result.usePostGsonParams(new TagSearchParams(text));
        return result;
    }

    public static class TagItem extends ErrorResponse {
        private final long mDisplayTagID;
        private String mNormName;
        private String mDisplayName;
        private TagItem() {
            mDisplayTagID = 0;
        }
        /**
         * Builds an item by hand with its id, normalized name and display name; getFullName
         * returns the display name and getName returns the normalized one.
         */
        public TagItem(long id, String name, String dispname) {
            this.mDisplayTagID = id;
            this.mNormName = name;
            this.mDisplayName = dispname;
        }
        public String getFullName() {
            return mDisplayName;
        }
        public long getID() {
            return mDisplayTagID;
        }
        public String getName() {
            return mNormName;
        }
    }
}
