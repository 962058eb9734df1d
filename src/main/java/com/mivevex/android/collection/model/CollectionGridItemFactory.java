/*
 * Builds one CollectionGridItem from the cursor's current row.
 */
package com.mivevex.android.collection.model;

import android.database.Cursor;

public interface CollectionGridItemFactory {
        CollectionGridItem buildCollectionGridItem(Cursor cursor);
    }
