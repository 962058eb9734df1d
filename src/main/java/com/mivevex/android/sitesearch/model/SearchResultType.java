/*
 * Kinds of site search result. toJSON writes them as 'f', 'b', 'a' and 't'.
 */
package com.mivevex.android.sitesearch.model;

public enum SearchResultType {
    FAN, BAND, ALBUM, TRACK;
}
