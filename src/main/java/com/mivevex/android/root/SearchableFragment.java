/*
 * Implemented by fragments that accept a search query delivered by an intent.
 */
package com.mivevex.android.root;

public interface SearchableFragment {
    void onSearchQueryFromIntent(String query);
}
