/*
 * Helpers that read typed values from org.json objects, mapping missing or JSON-null keys to null,
 * a caller default, false or 0.
 */
package com.mivevex.android.util;

import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    @Nullable
    public static String getString(JSONObject obj, String key) {
        // isNull is true for an absent key as well as for JSON null; optString turns other values,
        // such as numbers, into text.
        return obj.isNull(key) ? null : obj.optString(key);
    }

    public static long[] parseLongArray(JSONObject obj, String key, long[] defaultValue) {
        JSONArray arry = obj.optJSONArray(key);

        if (arry != null) {
            long[] result = new long[arry.length()];
            int i = 0;
            int len = arry.length();

            while (i < len) {
                try {
                    result[i] = arry.getLong(i);
                    ++i;
                } catch (JSONException e) {
                    // An element that can't be read as a long aborts the whole parse with an
                    // unchecked exception rather than returning a partial array.
                    throw new RuntimeException(e);
                }
            }

            return result;
        }

        return defaultValue;
    }

    public static boolean isTruthy(JSONObject obj, String key) {
        if (obj.isNull(key) || !obj.has(key)) {
            return false;
        }

        Object value = obj.opt(key);

        if (value == null) {
            return false;
        }

        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // intValue truncates, so 0.5 counts as false; any other non-null type, even the string
            // "false" or "", counts as true.
            return ((Number) value).intValue() != 0;
        }

        return true;
    }

    public static char getChar(JSONObject data, String key) {
        String strValue = getString(data, key);
        // An absent, null or empty value gives the char 0.
        return strValue != null && !strValue.isEmpty() ? strValue.charAt(0) : 0;
    }
}
