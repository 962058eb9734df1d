package util;

import org.json.JSONObject;

public class JsonUtils {
    public static String optStringOrNull(JSONObject obj, String key) {
        // org.json isNull is also true for a missing key, so absent and JSON null both give null.
        if (obj.isNull(key)) return null;
        return obj.optString(key);
    }

    public static boolean optBooleanValue(JSONObject obj, String key) {
        // Numbers count as true when non-zero after intValue, so 0.5 is false; any other value,
        // even the string "false", is true.
        if (obj.isNull(key) || !obj.has(key)) return false;
        Object objValue = obj.opt(key);
        if (objValue == null) {
            return false;
        } else if (objValue instanceof Boolean) {
            return (boolean)objValue;
        }
        else if (objValue instanceof Number) {
            return ((Number) objValue).intValue() != 0;
        }
        return true; // any other non-null value counts as true
    }

    public static Long optLongOrNull(JSONObject obj, String key) {
        if (obj.isNull(key)) return null;
        // A present value that is not numeric gives 0, not null.
        return obj.optLong(key);
    }

    public static String getStringOrNull(JSONObject obj, String key) {
        return optStringOrNull(obj, key);
    }

    /**
     * Same as optStringOrNull: a missing key or JSON null gives null, never the text "null".
     */
    public static String getString(JSONObject obj, String key) {
        return optStringOrNull(obj, key);
    }

    /**
     * A missing key or JSON null gives null rather than the text "null".
     */
    public static String optString(JSONObject obj, String key) {
        if (obj.isNull(key)) return null;
        return obj.optString(key);
    }

    public static boolean optBoolean(JSONObject obj, String key) {
        return optBooleanValue(obj, key);
    }

    public static boolean getBoolean(JSONObject obj, String key) {
        return optBooleanValue(obj, key);
    }

    public static boolean readBoolean(JSONObject obj, String key) {
        return optBooleanValue(obj, key);
    }
}
