/*
 * Gson-filled holder for discover customizations and a map from string keys to lists of long ids;
 * a getter returns null when its key was absent.
 */
package com.mivevex.tellato.sync.data;

import com.mivevex.tellato.discover.data.DiscoverCustomizations;

import java.util.List;
import java.util.Map;

public class SearchDiscoverData {
    private SearchDiscoverData() {}
    private Map<String,List<Long>> discoverArts;
    private DiscoverCustomizations discoverCustom;

    public DiscoverCustomizations getCustomizations() { return discoverCustom; }
    public Map<String,List<Long>> getDiscoverArtIDs() { return discoverArts; }
}
