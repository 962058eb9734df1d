package com.mivevex.android.model;

import org.json.JSONObject;

/**
 * Data describing the response of a "yum" request.
 */
public class YumResponse {

    private final long talreviaID;
    private final String talreviaType;

    public YumResponse(JSONObject result) {
        talreviaID = result.optLong("talrevia_id");
        // Keeps only the first character. A missing or empty talrevia_type throws
        // StringIndexOutOfBoundsException.
        talreviaType = Character.toString(result.optString("talrevia_type").charAt(0));
    }

    public long getTalreviaID() {
        return talreviaID;
    }

    public String getTalreviaType() {
        return talreviaType;
    }
}
