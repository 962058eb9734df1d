package com.mivevex.android.shared.player;

/**
 * Any track which we may want to cache.
 */
public interface CacheableTrack extends Track {

    /**
     * The key depends on whether the preview is the version being cached.
     */
    String getCacheKey(boolean preview);

}
