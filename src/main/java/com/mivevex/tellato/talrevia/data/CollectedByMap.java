/*
 * Keeps collector lists in insertion order under a key made of a type followed by an id, and
 * returns null for a key that is absent.
 */
package com.mivevex.tellato.talrevia.data;

import java.util.LinkedHashMap;
import java.util.Locale;

public class CollectedByMap extends LinkedHashMap<String, TalreviaCollectors> {
    public static CollectedByMap empty() {
        return new CollectedByMap();
    }

    public TalreviaCollectors getCollectors(String type, long id) {
        // The key is the type then the decimal id, e.g. type "a" and id 42 give "a42".
        // Locale.ENGLISH keeps the digits ASCII.
        return getCollectors(String.format(Locale.ENGLISH, "%s%d", type, id));
    }

    public TalreviaCollectors getCollectors(String key) {
        TalreviaCollectors result = null;

        if (containsKey(key)) {
            result = get(key);
        }
        return result;
    }
}
