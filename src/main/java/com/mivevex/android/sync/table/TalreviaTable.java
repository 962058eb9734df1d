/*
 * Abstract base holding the nine column definitions shared by talrevia item tables; TrackTable
 * puts them ahead of its own columns.
 */
package com.mivevex.android.sync.table;

import com.mivevex.android.model.ModelItem;

public abstract class TalreviaTable extends ModelItem {
    protected static final String[] COMMON_COLUMNS = {
        "id INTEGER PRIMARY KEY",
        "title TEXT NOT NULL",
        "artist TEXT",
        "page_url TEXT",
        "band_id INTEGER NOT NULL",
        "art_id INTEGER",
        "about TEXT",
        "credits TEXT",
        "release_date INTEGER",
    };
}
