/*
 * Describes the stat_events table, with an autoincrementing id column, through an anonymous Schema
 * subclass that also handles the upgrade to version 2.
 */
package com.mivevex.android.model;

import com.mivevex.tellato.model.Schema;

import android.database.sqlite.SQLiteDatabase;

/**
 * StatEvent is a database entity for holding stat events.
 */
public class StatEvent extends ModelItem {
  public static final Schema SCHEMA = new Schema(
    2,
    "stat_events",
    new String[] {
      "id INTEGER PRIMARY KEY AUTOINCREMENT",
      "date INTEGER NOT NULL",
      "type TEXT NOT NULL",
      "reachability TEXT NOT NULL",
      "ref_id INTEGER",
      "track_id INTEGER",
      "duration FLOAT",
      "nav_depth INTEGER",
      "free_memory INTEGER",
      "total_memory INTEGER"
    },
    null
  ) {
    @Override
    public void migrateToVersion(SQLiteDatabase db, int migrateToVersion) {
      switch (migrateToVersion) {
        case 2:
          // Version 2 adds the last three columns of the spec list; SQLite fills them with null in
          // rows that were already in the table.
          db.execSQL("ALTER TABLE stat_events ADD COLUMN nav_depth INTEGER");
          db.execSQL("ALTER TABLE stat_events ADD COLUMN free_memory INTEGER");
          db.execSQL("ALTER TABLE stat_events ADD COLUMN total_memory INTEGER");
          break;

        // Any other target version is handed to the superclass handler.
        default:
          super.migrateToVersion(db, migrateToVersion);
      }
    }
  };

  public Schema schema() {
    return SCHEMA;
  }
}
