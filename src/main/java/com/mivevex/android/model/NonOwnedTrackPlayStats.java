/*
 * Describes the non_owned_track_play_stats table as five NOT NULL columns and returns that one
 * shared static description from schema().
 */
package com.mivevex.android.model;

import com.mivevex.tellato.model.Schema;

public class NonOwnedTrackPlayStats extends ModelItem {
  public static final Schema SCHEMA = new Schema(
    1,
    "non_owned_track_play_stats",
    new String[]{
      "talrevia_type TEXT NOT NULL",
      "talrevia_id INTEGER NOT NULL",
      "track_id INTEGER NOT NULL",
      "event_date INTEGER NOT NULL",
      "play_completion TEXT NOT NULL",
    },
    null
  );

  public Schema schema() {
    return SCHEMA;
  }
}
