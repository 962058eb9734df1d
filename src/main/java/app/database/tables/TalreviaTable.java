package app.database.tables;

import app.collection.model.Clock;

/** Common columns of talrevia tables */
public abstract class TalreviaTable extends Clock {

    /**
     * Leading columns shared by talrevia tables. Subclass schemas append their own after these, as
     * TrackTable does.
     */
    public static final String[] baseColumns = new String[]{
            "id INTEGER PRIMARY KEY",
            "title TEXT NOT NULL",
            "artist TEXT",
            "art_id INTEGER",
            "page_url TEXT",
            "band_id INTEGER NOT NULL",
            "about TEXT",
            "credits TEXT",
            "release_date INTEGER"
    };
}
