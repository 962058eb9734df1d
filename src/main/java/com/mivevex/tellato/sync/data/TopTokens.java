/*
 * Holds the newest wishlist and collection tokens reported by the server, created by Gson, by
 * parse from an org.json object, or by empty().
 */
package com.mivevex.tellato.sync.data;

import app.download.ErrorResponse;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class TopTokens extends ErrorResponse {
    private TopTokens() {}
    private TopTokens(String wishlist, String collection) {
        mTopWishlistToken = wishlist;
        mTopCollectionToken = collection;
    }
    @SerializedName("top_wishlist_token")
    private String mTopWishlistToken;
    @SerializedName("top_collection_token")
    private String mTopCollectionToken;

    public static TopTokens empty() {
        return new TopTokens("", "");
    }

    /**
     * optString returns an empty string for a missing key, so parse, like empty(), never yields
     * null tokens. An instance built by Gson keeps null for any absent key.
     */
    public static TopTokens parse(JSONObject jsonObj) {
        String topWishlist = jsonObj.optString("top_wishlist_token");
        String topCollection = jsonObj.optString("top_collection_token");
        return new TopTokens(topWishlist, topCollection);
    }

    public String getTopCollectionToken() {
        return mTopCollectionToken;
    }

    public String getTopWishlistToken() {
        return mTopWishlistToken;
    }

    /**
     * Prints the collection token first, then the wishlist token.
     */
    public String toString() {
        return "<TopTokens collectionToken: "
                + mTopCollectionToken
                + " topWishlistToken: "
                + mTopWishlistToken
                + ">";
    }
}
