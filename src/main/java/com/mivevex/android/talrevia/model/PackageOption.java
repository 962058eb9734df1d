/*
 * Reads one package option's id, title and stock from JSON; parseJSON turns a JSON array into an
 * option array in the same order.
 */
package com.mivevex.android.talrevia.model;

import java.io.Serializable;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains information about a package option.
 */
public class PackageOption implements Serializable {

    private final int mQuantityAvailable;
    private final String mTitle;
    private final long mId;
    
    public PackageOption(JSONObject obj) {
        mTitle = JsonUtils.optString(obj, "title");
        // -1 when the JSON has no quantity, which isInStock counts as in stock; only 0 means sold
        // out.
        mQuantityAvailable = obj.optInt("quantity_available", -1);
        mId = obj.optLong("id");
    }
    
    public int getQuantityAvailable() {
        return mQuantityAvailable;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public boolean isInStock() {
        return mQuantityAvailable != 0;
    }

    public long getId() {
        return mId;
    }

    public static PackageOption[] parseJSON(JSONArray array) {
        final int len = array.length();
        final PackageOption[] result = new PackageOption[len];
        for (int i = 0; i < len; i++) {
            result[i] = new PackageOption(array.optJSONObject(i));
        }
        return result;
    }
}
