/*
 * LRU cache keyed by ImageSpec where each image counts as width times height pixels. LruCache
 * measures capacity in sizeOf units, so itemsCapacity bounds total pixels: two 100x100 images use
 * 20000.
 */
package app.image;

import android.util.LruCache;
import android.util.Pair;

import com.mivevex.shared.platform.Platform;

/**
 * LRU cache of images, sized by pixel count.
 */
public class PixelCache extends LruCache<ImageSpec, Object> {
    private int maxPixels;

    public PixelCache(int maxPixels, int itemsCapacity) {
        super(itemsCapacity);
        this.maxPixels = maxPixels;
    }

    public boolean fits(Object image) {
        // sizeOf ignores its key, so null is passed.
        return sizeOf(null, image) <= maxPixels;
    }

    @Override
    protected int sizeOf(ImageSpec imageSpec, Object value) {
        Pair<Integer, Integer> dims = Platform.getImageProcessor().getDimensions(value);
        return dims.first * dims.second;
    }
}
