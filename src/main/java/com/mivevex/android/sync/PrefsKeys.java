/*
 * Preference key names shared by the collection and wishlist sync classes.
 */
package com.mivevex.android.sync;

interface PrefsKeys {

    String COLLECTION_TOKEN = "collection_token";
    String WISHLIST_LAST_SYNC_DATE = "wishlist_last_sync_date";
    String COLLECTION_LAST_SYNC_DATE = "collection_last_sync_date";
}
