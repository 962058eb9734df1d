/*
 * Holds one entry of a package's options list, with its title, id and stock count parsed from
 * JSON; parseJSON turns a JSON array into options in the same order.
 */
package com.mivevex.android.model.tralbuminfo;

import com.mivevex.android.util.JSONUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageOption implements Serializable {
    private final String mTitle;
    private final int mQuantityAvailable;
    private final long mId;

    public PackageOption(JSONObject raw) {
        mTitle = JSONUtils.getString(raw, "title");
        // Defaults to -1 when the count is absent, and isInStock treats -1 as in stock.
        mQuantityAvailable = raw.optInt("quantity_available", -1);
        mId = raw.optLong("id");
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getQuantityAvailable() {
        return mQuantityAvailable;
    }

    /**
     * Only an exact 0 counts as out of stock.
     */
    public boolean isInStock() {
        return mQuantityAvailable != 0;
    }

    public static PackageOption[] parseJSON(JSONArray raw) {
        PackageOption[] result = new PackageOption[raw.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new PackageOption(raw.optJSONObject(i));
        }
        return result;
    }
}
