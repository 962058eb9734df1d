/*
 * Computes ARGB colours for music genres and memoises every result. Each genre has a base HSL
 * colour and a set of darker variants picked by a one-character key. setup must run before lookup,
 * because lookup reads the base colours that setup fills in. lookup finds or creates the per-genre
 * cache, falls back to the "all" entry for unknown genres, applies saturation and lightness
 * offsets chosen by the key, and converts the result through HSLtoColor. All state is static and
 * lookup is synchronized, so every caller shares one cache.
 */
package com.mivevex.android.discover;

import android.graphics.Color;
import android.os.Looper;

import java.util.HashMap;

// cache!
public class GenreColors {
    /**
     * Maps each genre to a map from key to colour. Unknown genres are cached under "all" rather
     * than their own name, so each lookup for one repeats the fallback check.
     */
    protected static HashMap<CharSequence, HashMap<Character, Integer>> colorCache = new HashMap<CharSequence, HashMap<Character, Integer>>(27);
    /**
     * Base colours as {hue in degrees, saturation, lightness}. lookup copies each one before
     * conversion and never writes to it.
     */
    protected static HashMap<CharSequence, float[]> genreColors = new HashMap<CharSequence, float[]>(25);

    private static float[] tempColor = new float[3];

    // darker variants of the genre's base color, selected by a one-character key
    public static synchronized int lookup(CharSequence genre, Character colorSet) {
        HashMap<Character, Integer> colors = colorCache.get(genre);
        float[] baseColors = null;
        if (colors == null) {
            // The base colour is read only on a cache miss. On a hit, baseColors stays null and is
            // fetched again below if a new key needs it.
            baseColors = genreColors.get(genre);
            // if no color exists for that genre, fall back to the "all" variants
            if (baseColors == null) {
                genre = "all";
                colors = colorCache.get(genre);
            }
            // Also creates the "all" map the first time an unknown genre falls back to it.
            if (colors == null) {
                colors = new HashMap<Character, Integer>(5);
                colorCache.put(genre, colors);
            }

        }
        Integer color = colors.get(colorSet);
        int colorInt;
        if (color != null) {
            colorInt = color.intValue();
        } else {
            float saturation = 0;
            float lightness = 0;
            float alpha = 1.0f;
            // smaller saturation and lightness offsets for the "all" color
            if (genre.equals("all") || genre.equals("")) {
                // A null key passes the map lookup above, but unboxing it for this switch throws
                // NullPointerException.
                switch (colorSet) {
                    case 'g':
                    case 'o':
                        saturation = 0.00f;
                        lightness = 0.00f;
                        break;

                    case 't':
                        saturation = -0.02f;
                        lightness = -0.02f;
                        break;

                    case 'u':
                        saturation = -0.02f;
                        lightness = -0.02f;
                        break;

                    case 'l':
                        saturation = -0.04f;
                        lightness = -0.04f;
                        break;

                    case 'f':
                        saturation = -0.06f;
                        lightness = -0.06f;
                        break;

                    default:
                        break;
                }
            } else {
                // Example: rock is {358, .74, .48}, so key 'l' gives {358, .64, .38}.
                switch (colorSet) {
                    case 'g':
                    case 'o':
                        saturation = 0.00f;
                        lightness = 0.00f;
                        break;

                    case 't':
                        saturation = -0.05f;
                        lightness = -0.05f;
                        break;

                    case 'u':
                        saturation = -0.05f;
                        lightness = -0.05f;
                        break;

                    case 'l':
                        saturation = -0.10f;
                        lightness = -0.10f;
                        break;

                    case 'f':
                        saturation = -0.15f;
                        lightness = -0.15f;
                        break;

                    default:
                        break;
                }
            }

            float[] hsvColor = baseColors;
            if (baseColors == null) {
                // This is null if setup has not run, and the reads below then throw
                // NullPointerException.
                hsvColor = genreColors.get(genre);
            }

            float[] tempColor;
            // HSLtoColor overwrites its argument, so the base colour is copied into a scratch
            // array instead of being passed directly. The static array is reused only on the main
            // thread; any other thread allocates a fresh one.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                tempColor = GenreColors.tempColor;
            } else {
                tempColor = new float[3];
            }

            tempColor[0] = hsvColor[0];
            tempColor[1] = hsvColor[1] + saturation;
            tempColor[2] = hsvColor[2] + lightness;

            color = HSLtoColor(tempColor, alpha);
            colors.put(colorSet, color);
            colorInt = color.intValue();
        }


        return colorInt;
    }

    // Convert HSL to HSV and then to an ARGB color
    public static int HSLtoColor(float[] color, float alpha) {
        float H = color[0];
        float S = color[1];
        float L = color[2];

        // HSL to HSV conversion formulas
        float L2 = 2 * L;
        // S2/2 equals S·min(L, 1−L), so V = L + S·min(L, 1−L) and the HSV saturation is 2(1 −
        // L/V). Continuing rock 'l' {358, .64, .38}: S2 = .4864, V = .6232, S ≈ .78.
        float S2 = S * (1 - Math.abs(L2 - 1));
        float V = (L2 + S2) / 2f;
        // L = 0 makes V zero, and this division then yields NaN.
        S = (V - L) * 2f / V;

        // The HSV result is written back into the caller's array, replacing its HSL values.
        color[0] = H;
        color[1] = S;
        color[2] = V;
        // The alpha byte from HSVToColor is masked off and replaced; alpha 1.0 gives (int) 255
        // shifted into the top byte.
        return (Color.HSVToColor(color) & 0x00FFFFFF)
                | ((int) (alpha * 0xFF) << 24);
    }

    /**
     * Must be called before lookup. Calling it again puts a new array in place of each base colour
     * but leaves colours already cached unchanged.
     */
    public static void setup() {
        setupColors();
    }

    static void setupColors() {
        // "all" and "" share this one array instance.
        float[] color = new float[]{194, .085f, .3f};
        genreColors.put("all", color);
        genreColors.put("", color);

        // Each entry is {hue in degrees, saturation, lightness}, with saturation and lightness
        // between 0 and 1.
        color = new float[]{358, .74f, .48f};
        genreColors.put("rock", color);
        color = new float[]{ 18, .80f, .50f};
        genreColors.put("alternative", color);
        color = new float[]{214, .50f, .42f};
        genreColors.put("hip-hop-rap", color);
        color = new float[]{115, .70f, .46f};
        genreColors.put("electronic", color);
        color = new float[]{325, .90f, .50f};
        genreColors.put("pop", color);
        color = new float[]{360, .78f, .60f};
        genreColors.put("acoustic", color);
        color = new float[]{284, .42f, .50f};
        genreColors.put("folk", color);
        color = new float[]{ 20, .98f, .48f};
        genreColors.put("punk", color);
        color = new float[]{  0, 1.0f, .30f};
        genreColors.put("metal", color);

        color = new float[]{260, .80f, .50f};
        genreColors.put("experimental", color);
        color = new float[]{170, .20f, .70f};
        genreColors.put("ambient", color);
        color = new float[]{258, .35f, .35f};
        genreColors.put("r-b-soul", color);
        color = new float[]{172, 1.0f, .36f};
        genreColors.put("jazz", color);
        color = new float[]{200, 1.0f, .35f};
        genreColors.put("blues", color);
        color = new float[]{124, .38f, .42f};
        genreColors.put("country", color);
        color = new float[]{338, 1.0f, .34f};
        genreColors.put("funk", color);

        color = new float[]{120, 1.0f, .30f};
        genreColors.put("reggae", color);
        color = new float[]{188, .96f, .45f};
        genreColors.put("devotional", color);
        color = new float[]{204, .50f, .58f};
        genreColors.put("soundtrack", color);
        color = new float[]{168, 1.0f, .40f};
        genreColors.put("classical", color);
        color = new float[]{ 36, 1.0f, .52f};
        genreColors.put("latin", color);
        color = new float[]{338, .80f, .50f};
        genreColors.put("world", color);
        color = new float[]{124, .90f, .44f};
        genreColors.put("kids", color);
        color = new float[]{230, 1.0f, .58f};
        genreColors.put("comedy", color);

        color = new float[]{ 30, .80f, .50f};
        genreColors.put("spoken-word", color);
        color = new float[]{282, .90f, .64f};
        genreColors.put("podcasts", color);
        color = new float[]{ 41, .88f, .48f};
        genreColors.put("audiobooks", color);
    }
}
