/*
 * Gives each genre name a color: a fixed table of HSL colors is assigned to genres in popularity
 * order, and lookup converts the chosen color to an opaque ARGB int, reduced in saturation and
 * lightness by a version letter. Results are memoized per name and version letter in the static
 * colorCache, which lookup fills lazily. Unknown or null names fall back to the "custom" color.
 */
package com.mivevex.tellato.discover.data;

import com.mivevex.shared.data.Genre;

import java.util.HashMap;

public class GenreColors {

    /**
     * Entry 0 is used for "all" and the empty name; the other entries cycle over the genres.
     */
    private static final float[][] BASE_COLORS = {
            // Hue, saturation, lightness as 3 floats in the range 0.0-1.0.
            {.075f, .9f, .68f},
            {.030555556f, .89f, .65f},
            {.9861111f, .74f, .51f},
            {.94166666f, .65f, .52f},
            {.87222224f, .51f, .50f},
            {.76944447f, .43f, .55f},
            {.7083333f, .29f, .57f},
            {.64166665f, .40f, .66f},
            {.5777778f, .34f, .65f},
            {.49166667f, .30f, .64f},
            {.2611111f, .59f, .55f},
            {.19722222f, .54f, .53f},
            {.1388889f, .63f, .56f},
    };

    /**
     * q and p are the upper and lower bounds of the channel values, and each channel samples the
     * hue shifted by a third; for example h .075, s .9, l .68 takes the else branch, giving q .968
     * and p .392.
     */
    public static int HSLtoRGB(float h, float s, float l) {
        // Convert an HSL color triplet to an opaque ARGB int.

        float q;
        if (l < .5) {
            q = l * (1 + s);
        } else {
            q = l + s - (l * s);
        }
        float p = 2 * l - q;

        // Red leads the hue by a third and blue trails it by a third; hueToComponent wraps the
        // shifted hue back into 0 to 1.
        float r = Math.max(0, hueToComponent(p, q, h + .33333334f));
        float g = Math.max(0, hueToComponent(p, q, h));
        float b = Math.max(0, hueToComponent(p, q, h - .33333334f));

        r = Math.min(r, 1f);
        g = Math.min(g, 1f);
        b = Math.min(b, 1f);

        // Each channel is multiplied by 256 and only its low byte is kept, and the alpha byte is
        // always 0xff.
        return (((int) (r * 256) & 0xff) << 16) | (((int) (g * 256) & 0xff) << 8) | (((int) (b * 256) & 0xff)) | (0xff << 24);
    }

    /**
     * genreColors maps a name to its HSL triple; colorCache maps a name to a map from version
     * letter to the computed ARGB int.
     */
    protected static HashMap<CharSequence, float[]> genreColors;
    protected static HashMap<CharSequence, HashMap<Character, Integer>> colorCache;

    public static final float[] CUSTOM_COLOR = {.5361111f, .53f, .44f};

    /**
     * The ARGB forms of BASE_COLORS, in the same order.
     */
    public static final int[] GENRE_COLORS = new int[BASE_COLORS.length];

    static {
        int numColors = BASE_COLORS.length;
        int index = 0;
        for (int i = 0; i < numColors; i++) {
            float[] baseColor = BASE_COLORS[i];
            GENRE_COLORS[index] = HSLtoRGB(baseColor[0], baseColor[1], baseColor[2]);
            index++;
        }
    }

    static {
        genreColors = new HashMap<>(25);
        genreColors.put("custom", CUSTOM_COLOR);

        genreColors.put("all", BASE_COLORS[0]);
        genreColors.put("", BASE_COLORS[0]);

        Genre[] genres = Genre.POPULARITY_ORDER;
        for (int i = 0; i < genres.length; i++) {
            // Genre i gets table entry i+1 wrapped at 13, so the first genre gets entry 1 and the
            // thirteenth (i = 12) wraps to entry 0, the same color as "all".
            genreColors.put(genres[i].normalizedName, BASE_COLORS[(i + 1) % BASE_COLORS.length]);
        }
        colorCache = new HashMap<>(27);
    }

    public static int lookup(String name) {
        return lookup(name, "g");
    }

    @Deprecated
    public static int lookup(String name, Character version) {
        return lookup(name, Character.toString(version));
    }

    public static int lookup(String name, String version) {
        // The cache is read before the null check; a null name never has a cache entry, because
        // null is replaced by "custom" before any put.
        HashMap<Character, Integer> vcache = colorCache.get(name);
        float[] rgb = null;
        if (name == null) {
            name = "custom";
        }
        if (version == null) {
            version = "g";
        }

        if (vcache == null) {
            rgb = genreColors.get(name);
            // Unknown names share the "custom" cache and never get an entry of their own, so every
            // such call repeats this miss.
            if (rgb == null) {
                name = "custom";
                vcache = colorCache.get(name);
            }
            if (vcache == null) {
                vcache = new HashMap<>(5);
                colorCache.put(name, vcache);
            }
        }

        // Only the first character of version matters, so "light" and "l" share a result; an empty
        // version throws StringIndexOutOfBoundsException.
        Integer cachedResult = vcache.get(version.charAt(0));
        if (cachedResult != null) {
            return cachedResult;
        }

        // The first letter of the version lowers saturation and lightness.
        float saturation = 0.0f;
        float lum = 0.0f;
        char versionChar = version.charAt(0);
        // Letters other than u, t, l and f leave the color unchanged, as o and g do; for example
        // "all" with "l" converts hue .075, saturation .8, lightness .58.
        switch (versionChar) {
            case 'u':
            case 't':
                lum -= 0.05f;
                saturation -= 0.05f;
                break;
            case 'o':
                break;
            case 'l':
                lum -= 0.10f;
                saturation -= 0.10f;
                break;
            case 'f':
                lum -= 0.15f;
                saturation -= 0.15f;
                break;
            case 'g':
                break;
        }

        // rgb is still null when the name's cache already existed but lacked this version letter.
        if (rgb == null) {
            rgb = genreColors.get(name);
        }

        int result = HSLtoRGB(rgb[0], rgb[1] + saturation, rgb[2] + lum);
        vcache.put(version.charAt(0), result);
        return result;
    }

    private static float hueToComponent(float p, float q, float h) {
        // Helper function for HSLtoRGB().
        if (h < 0) {
            h += 1;
        }
        if (h > 1) {
            h -= 1;
        }

        // The component rises from p to q over the first sixth of the hue, stays at q up to one
        // half, falls back to p by two thirds, and is p after that.
        if (6 * h < 1) {
            return p + ((q - p) * 6 * h);
        }
        else if (2 * h < 1) {
            return q;
        }
        else if (3 * h < 2) {
            return p + ((q - p) * 6 * (.6666667f - h));
        }
        else {
            return p;
        }
    }
}
