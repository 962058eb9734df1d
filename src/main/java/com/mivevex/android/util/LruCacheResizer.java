/*
 * Evicts least recently used entries at construction until the cache fits maxSize; the object
 * keeps no state.
 */
package com.mivevex.android.util;

import android.annotation.SuppressLint;
import android.util.LruCache;

public class LruCacheResizer {
    @SuppressLint("NewApi")
    public LruCacheResizer(LruCache cache, int maxSize) {
        cache.trimToSize(maxSize);
    }
}
