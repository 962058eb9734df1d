/*
 * Keeps images in an LRU cache keyed by ImageSpec, measuring each entry as width times height, so
 * the constructor's total budget is a pixel count.
 */
package com.mivevex.shared.image;

import android.util.LruCache;
import android.util.Pair;

import com.mivevex.shared.platform.Platform;

/**
 * Cache images in memory keyed by ImageSpec, limiting to some maximum 'pixel-count' size.
 */
class MemoryCache extends LruCache<ImageSpec, Object> {

    private int mMaxImageSize;

    public MemoryCache(int maxImageSize, int maxTotalPixels) {
        super(maxTotalPixels);
        mMaxImageSize = maxImageSize;
    }

    @Override
    protected int sizeOf(ImageSpec key, Object value) {
        Pair<Integer, Integer> dimensions = Platform.getImageProcessor().getDimensions(value);
        return dimensions.first * dimensions.second;
    }

    /**
     * Applies the same pixel measure as the cache; the null key is unused by sizeOf.
     */
    public boolean isImageCacheable(Object image) {
        return sizeOf(null, image) <= mMaxImageSize;
    }
}
