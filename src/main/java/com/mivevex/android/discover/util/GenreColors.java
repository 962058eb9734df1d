package com.mivevex.android.discover.util;

import android.graphics.Color;
import android.os.Looper;
import android.support.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import java.util.HashMap;

/**
 * A class to help compute genre colors for discover.
 */
public class GenreColors {

  // Color values.
  private static final int CUSTOM_GENRE_COLOR = 0xFF1DA0C3;
  /**
   * Indexed by each genre's position in setupColors, wrapping with modulo. There are 13 colors for
   * 28 genres, so "funk" (index 13) gets the same base color as "all" (index 0).
   */
  @ColorInt
  public static final int[] GENRE_COLORS = {
      -547486, -691628, -2218444, -2870421, -4112477, -6726466, -8293968, -7892532,
      -7821116, -7880772, -8073144, -5191608, -2769335};

  // We used a cache to hold the various color permutations.  The first level cache is keyed on genre.
  // Each entry in that cache points to a sub cache that is keyed on transaction type.
  protected static HashMap<CharSequence, HashMap<Character, Integer>> colorCache = new HashMap<>(27);

  // This map has the base genre colors.  The key is the genre and the value is HSL color.
  protected static HashMap<CharSequence, float[]> genreColors = new HashMap<>(25);

  /**
   * Shared scratch array, only touched on the main thread. Other threads allocate their own, so
   * concurrent lookups don't overwrite each other's values.
   */
  private static float[] tempColor = new float[3];

  /**
   * Set up some color maps and caches based on the known genres.
   */
  public static void setup() {
    // Set up color map based on Genre Colors
    setupColors();
  }

  /**
   * Convenience method to look up and calculate color based on genre and transaction type.
   *
   * @param genre the genre to look up color in
   * @param transType the transaction type ('g' = Selection Color, 'f' = Dark Muted (Focus color), 'l' = Muted Saturation,
   * 't' = Dominant Color, 'u' = Light Muted, 'o' = Dominant Color with 100% opacity)
   * @return The color in ARGB format.
   */
  public static synchronized int lookup(CharSequence genre, Character transType) {
    HashMap<Character, Integer> subCache = colorCache.get(genre);
    float[] genreHsl = null;

    // Cache keys are matched with equals/hashCode. A genre passed as a non-String CharSequence
    // never matches the String keys and falls back to "custom".
    if (subCache == null) {
      // colorCache currently does not contain this genre.  Get the base color.
      genreHsl = genreColors.get(genre);

      // Every unknown genre, null included, shares the "custom" sub cache. In that case genreHsl
      // stays null and is fetched again at the end.
      if (genreHsl == null) {
        // The color for this genre was not found.  Use the "custom" color.
        genre = "custom";
        subCache = colorCache.get(genre);
      }

      // Reached on the first lookup of a known genre, or on the first fallback to "custom".
      if (subCache == null) {
        // Looks like we need to create the subCache for the specified genre
        subCache = new HashMap<>(5);
        colorCache.put(genre, subCache);
      }
    }

    // Look up the color for the specified transType
    Integer color = subCache.get(transType);
    if (color != null) {
      // This color is in the cache.  Return it.
      return color.intValue();
    }

    float saturation = 0;
    float lightness = 0;
    // Opacity is always 1, so 'o' and 'g' produce identical colors. An unrecognised transType
    // keeps both offsets at 0 and behaves the same way.
    float opacity = 1;

    // Create a color based on the base (Dominant Color) with the specified transaction type.  We use the
    // following schema.  The primary input is the base genre.
    //   'g' = Selection Color
    //   'f' = Dark Muted (Focus color)
    //   'l' - Muted color
    //   't' - Dominant Color
    //   'u' - Light Muted
    //   'o' - Dominant Color with 100% opacity

    if (genre.equals("all") || genre.equals("")) {
      // "all" and the empty genre are darkened less than named genres. For example, 'f' subtracts
      // 0.06 here versus 0.15 below. A null transType throws when the switch unboxes it.
      switch (transType) {
        case 'g':
        case 'o':
          saturation = 0;
          lightness = 0;
          break;
        case 'f':
          saturation = -.06f;
          lightness = -.06f;
          break;
        case 'l':
          saturation = -.04f;
          lightness = -.04f;
          break;
        case 't':
          saturation = -.02f;
          lightness = -.02f;
          break;
        case 'u':
          saturation = -.02f;
          lightness = -.02f;
          break;
      }
    } else {
      switch (transType) {
        case 'g':
        case 'o':
          saturation = 0;
          lightness = 0;
          break;
        case 'f':
          saturation = -.15f;
          lightness = -.15f;
          break;
        case 'l':
          saturation = -.1f;
          lightness = -.1f;
          break;
        case 't':
          saturation = -.05f;
          lightness = -.05f;
          break;
        case 'u':
          saturation = -.05f;
          lightness = -.05f;
          break;
      }
    }

    if (genreHsl == null) {
      genreHsl = genreColors.get(genre);
    }

    float[] buffer;
    if (Looper.getMainLooper() == Looper.myLooper()) {
      // Reuse temporary buffers if we're on the main thread.
      buffer = tempColor;
    } else {
      buffer = new float[3];
    }

    buffer[0] = genreHsl[0];
    buffer[1] = genreHsl[1] + saturation;
    buffer[2] = genreHsl[2] + lightness;

    // HSLtoColor overwrites its array. Copying into a buffer first keeps the base color in
    // genreColors unchanged.
    color = HSLtoColor(buffer, opacity);

    subCache.put(transType, color);
    return color.intValue();
  }

  /**
   * Converts the specified HSL color to ARGB format.
   * @param color The color to be converted.
   * @param alpha The alpha amount (stored in the range of 0 - 1)
   * @return The color in ARGB format.
   */
  public static int HSLtoColor(float[] color, float alpha) {
    float s = color[1];
    float v = color[2];

    // Convert the HSL (HSV) to RGB
    float l = (2 * v) + (1 - Math.abs((2 * v) - 1)) * s;
    l = l / 2;
    s = ((l - v) * 2) / l;
    v = l;

    // The caller's array is modified in place and ends up holding HSV values.
    color[1] = s;
    color[2] = v;
    int ret = Color.HSVToColor(color);

    // Alpha in the range 0–1 is scaled to 0–255 and placed in the top byte, so 1 gives 0xFF000000.
    int ialpha = ((int)(255 * alpha) << 24);
    ret = ret & 0x00FFFFFF;

    ret |= ialpha;

    return ret;
  }

  /**
   * Converts an RGB color into HSL.
   * @param rgbColor The RGB color in ARGB format.
   * @return An HSL color.
   */
  public static float[] rgbToHSL(@ColorInt int rgbColor) {
    final float[] hsl = new float[3];
    ColorUtils.colorToHSL(rgbColor, hsl);
    return hsl;
  }

  // Convert all of the genre colors to HSL format and put in a map keyed on genre.
  static void setupColors() {
    // The empty genre uses the first palette color, the same as "all".
    genreColors.put("", rgbToHSL(GENRE_COLORS[0]));

    genreColors.put("custom", rgbToHSL(CUSTOM_GENRE_COLOR));

    String[] genres = {"all","rock","hip-hop-rap","alternative","electronic","metal","experimental","pop","jazz"
      ,"blues","punk","r-b-soul","folk","funk","acoustic","ambient","soundtrack","country","classical","reggae","devotional"
      ,"kids","latin","comedy","world","audiobooks","podcasts","spoken-word" };

    for (int i=0; i<genres.length; i++) {
      genreColors.put(genres[i], rgbToHSL(GENRE_COLORS[i % GENRE_COLORS.length]));
    }
  }
}
