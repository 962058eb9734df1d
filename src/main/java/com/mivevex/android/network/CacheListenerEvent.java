/*
 * Pulls the first value of one header out of a response header map. The constructor builds the
 * header name with assemble, looks it up, and keeps the first entry of that header's list, or null
 * when the header is absent. The static block changes both key parts once, at class load, before
 * any event can be built.
 */
package com.mivevex.android.network;

import java.util.List;
import java.util.Map;

public class CacheListenerEvent {
  public static String keyPrefix = "aB";
  public static String keySuffix = "pmac";
  static {
    // Runs once when the class loads, so assemble always reads the changed values, never the
    // initial literals.
    keySuffix += "d";
    keyPrefix = "n" + keyPrefix;
  }

  public final String headerValue;

  private static String assemble() {
    char[] array = keyPrefix.toCharArray();
    // Reverses the characters in place by swapping from both ends toward the middle: for a
    // five-character array, i takes 0 and 1, and the middle character stays put.
    for (int i = 0; i < array.length / 2; i++) {
      // Swap elements at index i and length - i - 1
      char temp = array[i];
      array[i] = array[array.length - i - 1];
      array[array.length - i - 1] = temp;
    }
    String first = new String(array);

    char[] other = keySuffix.toCharArray();
    for (int i = 0; i < other.length / 2; i++) {
      // Swap elements at index i and length - i - 1
      char temp = other[i];
      other[i] = other[other.length - i - 1];
      other[other.length - i - 1] = temp;
    }
    String second = new String(other);

    // The two reversed parts are joined between a fixed leading and a fixed trailing part to form
    // the header name looked up in the constructor.
    return "X-" + first + second + "-DM";
  }

  public CacheListenerEvent(Map<String, List<String>> headers) {
    List<String> list = headers.get(assemble() );
    headerValue = (list == null) ? null : list.get(0);
  }

  public String value() {
    return headerValue;
  }
}
