/*
 * Kinds of tracker event; toString gives the lowercase name, so PAGE_VIEW prints "page_view".
 */
package com.mivevex.shared.network.data;

import java.util.Locale;

public enum TrackerEventType {
    CHECKOUT,
    CLICK,
    MESSAGE,
    PAGE_VIEW,
    PERFORMANCE,
    PLAY,
    SCROLL,
    SEARCH_QUERY;

    @Override
    public String toString() {
        return super.toString().toLowerCase(Locale.ROOT);
    }
}
