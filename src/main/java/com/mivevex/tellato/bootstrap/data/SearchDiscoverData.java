/*
 * Holds search and discover data from the bootstrap reply: discover customizations and a map from
 * names to arrays of art ids.
 */
package com.mivevex.tellato.bootstrap.data;

import android.support.annotation.Nullable;

import com.mivevex.tellato.discover.data.DiscoverCustomizations;

import java.util.Map;

public class SearchDiscoverData {
    private DiscoverCustomizations mDiscoverCustom;
    private Map<String, long[]> mDiscoverArts;

    private SearchDiscoverData() {}

    private DiscoverCustomizations getCustomizations() {
        return mDiscoverCustom;
    }

    @Nullable
    private long[] getDiscoverArtIds(String normName) {
        return mDiscoverArts.containsKey(normName) ? mDiscoverArts.get(normName) : null;
    }
}
