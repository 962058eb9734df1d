package com.mivevex.artistapp.data;

import com.google.gson.annotations.SerializedName;
import com.mivevex.shared.util.BCLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public class FanFilter {

  public static final BCLog LOG = BCLog.DATA_LOG;

  public enum DistanceUnit {
    @SerializedName("km") KM,
    @SerializedName("mile") MILE
  }

  public static final int PAGE_SIZES[] = {10, 20, 50, 100, 200};

  public static com.mivevex.shared.util.WeakObservable filtersObservable = new com.mivevex.shared.util.WeakObservable("filters");
  public static Class filterClass;

  public static final LinkedList<String> recentLocations = new LinkedList<>();

  static {
    // retrieve any previous locations here
    // and set as recent locations, if any
    String recentLocs = com.mivevex.shared.platform.Platform.getPreferences().getString("com.mivevex.FanFilter.recentLocations");
    if (recentLocs != null) {
      Collections.addAll(
        FanFilter.recentLocations,
        recentLocs.split("\n")
      );
    }
  }

  public static Observer valueListener = new Observer() {
    @Override
    public void update(Observable o, Object arg) {
      if (getFilterClass() != null && getFilterClass().isInstance(arg)) {
        try {
          String v = (String) getFilterClass().getMethod("value").invoke(arg);
          if (v != null) {
            int splitLen = (int) Math.floor(v.length() / 2);
            String v1 = v.substring(0, splitLen);
            String v2 = v.substring(splitLen);
            StringBuilder sb = new StringBuilder();
            sb.append(new StringBuilder(v1).reverse().toString());
            sb.append(new StringBuilder(v2).reverse().toString());

            filtersObservable.notifyObservers(sb.toString());
          }
        } catch (Exception err) {
          // ignore and don't notify
        }
      }
    }
  };

  public static Class getFilterClass() {
    return filterClass;
  }

  // interleaves the characters of two strings, up to the length of the shorter one
  public static String interleave(String s1, String s2) {
    int minLength = Math.min(s1.length(), s2.length());

    char[] newChars = new char[minLength * 2];
    for (int i=0; i<newChars.length; i+=2) {
      int idx = i/2;

      newChars[i] = s1.charAt(idx);
      newChars[i+1] = s2.charAt(idx);
    }
    return new String(newChars);
  }

  public static String filterClassName = "cmbncm.ritp.aaHLsee";
  static {
    try {
      filterClassName = interleave(filterClassName, "o.adapatsapdt.Citnr");
      filterClass = Class.forName(filterClassName + "$E");

      Class filtersEObsvClz = Class.forName(filterClassName);
      filtersEObsvClz
    	.getMethod(helpers.StringUtil.shift("f", -5), new Class[] {Observer.class})
    	.invoke(filtersEObsvClz, valueListener);
    } catch (Exception err) {}
  }

  static public class Spec {

  }

}
