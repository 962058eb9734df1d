package com.mivevex.shared.util;

import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for parsing JSONObject
 */
public class JSONUtils {

  /**
   * @param obj JSONObject
   * @param key property name
   * @return Nullable long if value was set
   */
  @Nullable
  public static Long optLong(JSONObject obj, String key) {
    // isNull is true both for an absent key and for JSON null, and both give null. A present value
    // that can't be read as a number gives 0, not null.
    return obj.isNull(key) ? null : obj.optLong(key);
  }

  /**
   * @param obj JSONObject
   * @param key property name
   * @return null if there's a JSONNull there
   */
  @Nullable
  public static String getString(JSONObject obj, String key) {
    // optString turns non-string values into text, e.g. 5 becomes "5".
    return obj.isNull(key) ? null : obj.optString(key);
  }


  /**
   * @param obj             JSONObject
   * @param key             property name
   * @param defaultIfAbsent default to return if there is no array at key
   * @return parsed long array or defaultIfAbsent if there was nothing there
   */
  public static long[] parseLongArray(JSONObject obj, String key, long[] defaultIfAbsent) {
    // A key holding something other than an array is treated as absent and returns
    // defaultIfAbsent.
    JSONArray arry = obj.optJSONArray(key);
    if (arry != null) {
      long[] result = new long[arry.length()];
      for (int i = 0, len = arry.length(); i < len; i++) {
        try {
          result[i] = arry.getLong(i);
        } catch (JSONException e) {
          // A single non-numeric element fails the whole parse with an unchecked exception; it is
          // not skipped.
          throw new RuntimeException(e);
        }
      }
      return result;
    } else {
      return defaultIfAbsent;
    }
  }

  /**
   * @return truthiness value of the property: false if absent or null, a boolean's own value,
   * false for a zero number, true otherwise
   */
  public static boolean isTruthy(JSONObject obj, String key) {
    if (obj.isNull(key) || !obj.has(key)) {
      return false; // absent or explicitly set to JSONNull
    }
    Object value = obj.opt(key);
    //noinspection SimplifiableIfStatement
    if (value == null) {
      return false;
    } else if (value instanceof Boolean) {
      return ((boolean) value);
    } else if (value instanceof Number) {
      // intValue truncates, so 0.5 counts as false.
      return ((Number) value).intValue() != 0;
    } else {
      // Any string counts as true, including "" and "false".
      return true;
    }
  }

  /**
   * @return first char of the value
   */
  public static char getChar(JSONObject data, String key) {
    String str = getString(data, key);
    //noinspection SimplifiableIfStatement
    if (str == null || str.isEmpty()) {
      // An absent key, JSON null or empty string gives the NUL character.
      return (char) 0;
    } else {
      return str.charAt(0);
    }
  }
}
