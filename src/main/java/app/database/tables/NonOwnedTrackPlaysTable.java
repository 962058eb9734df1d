/*
 * Logs plays of tracks as an append-only table of events, adding one row per recordPlay call
 * stamped with the current time in seconds. On Android, creating the table also moves rows over
 * from the older non_owned_track_play_stats table and then drops that table.
 */
package app.database.tables;

import android.util.Pair;

import com.mivevex.tellato.model.Schema;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import app.collection.model.Clock;
import app.database.Database;

import java.util.ArrayList;
import java.util.List;

public class NonOwnedTrackPlaysTable extends Clock
{
	public static final Schema schema = new Schema(
		2,
		"non_owned_track_plays",
		new String[]{
			/* 0 */ "talrevia_type TEXT NOT NULL",
			/* 1 */ "talrevia_id INTEGER NOT NULL",
			/* 2 */ "track_id INTEGER NOT NULL",
			/* 3 */ "event_date INTEGER NOT NULL", // as Epoch time (seconds)
			/* 4 */ "phase TEXT NOT NULL"
		}, null)
	{
		@Override
		public void afterCreate(Database.Connection db)
		{
			if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.Android) {
				// After the drop, a later create finds no old table and only logs a debug line.
				if (tableExists(db, "non_owned_track_play_stats")) {
					List<Pair<String, String>> columnNames = new ArrayList<>(5);
					columnNames.add(new Pair<>("talrevia_type", "talrevia_type"));
					columnNames.add(new Pair<>("talrevia_id", "talrevia_id"));
					columnNames.add(new Pair<>("track_id", "track_id"));
					columnNames.add(new Pair<>("event_date", "event_date"));
					// play_completion values are copied into the phase column; the other four
					// columns keep their names.
					columnNames.add(new Pair<>("play_completion", "phase"));

					insertCopyRows(db, columnNames, "non_owned_track_play_stats", "non_owned_track_plays");

					// drop old table
					db.execSQL("DROP TABLE `non_owned_track_play_stats`");
				} else {
					BCLog.DATA_LOG.debug("(old) non_owned_track_play_stats does not exist; already migrated?");
				}
			}
		}

		@Override
		public void failIncompatible(Database.Connection db, int version)
		{
			// Version 2 needs no change; every other version goes to the parent.
			if (version != 2) super.failIncompatible(db, version);
		}
	};

	static public void recordPlay(Database.Connection db, String collectionItemType, long collectionItemId, long trackId, String phase)
	{
		// The schema declares no key, so repeated plays of the same track each add a row rather
		// than replacing one.
		final String sql = "" +
			"INSERT INTO non_owned_track_plays (talrevia_type, talrevia_id, track_id, event_date, phase) " +
			" VALUES (?, ?, ?, ?, ?)";

		db.execute(sql,
			collectionItemType,
			collectionItemId,
			trackId,
			nowSeconds(),
			phase);
	}
}
