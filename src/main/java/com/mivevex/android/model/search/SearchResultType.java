/*
 * Kinds of search result, used to pick rendering and navigation.
 */
package com.mivevex.android.model.search;

public enum SearchResultType {
    FAN,
    BAND,
    ALBUM,
    TRACK,
}
