/*
 * Defines the stat_events table, where each row records one statistics event with its date, type
 * and reachability plus optional search, page, playback, fan and playlist fields. The schema
 * object upgrades older tables version by version, mostly by adding the columns that later
 * versions introduced.
 */
package app.database.tables;

import android.util.Pair;

import app.collection.model.Clock;
import app.database.Database;
import com.mivevex.tellato.model.Schema;

import java.util.ArrayList;
import java.util.List;

public class StatEventTable extends Clock {
	public static final Schema schema = new Schema(9, "stat_events", new String[] {
		"id INTEGER PRIMARY KEY AUTOINCREMENT",
		"date INTEGER NOT NULL",
		"type TEXT NOT NULL",
		"reachability TEXT NOT NULL",
		"ref_id INTEGER",
		"track_id INTEGER",
		"duration FLOAT",
		"checkout_method TEXT",
		"stream_duration FLOAT",
		"play_source TEXT",
		"search_n_results INTEGER",
		"search_query_text TEXT",
		"search_selected_index INTEGER",
		"search_genre_result TEXT",
		"search_target TEXT",
		"search_results TEXT",
		"page_url TEXT",
		"referrer_url TEXT",
		"fan_id INTEGER",
		"playlist_id INTEGER"
	}, null) {
		@Override public void failIncompatible(Database.Connection db, int olderVersion) {
			// Each case handles one older version, and all but case 3 add columns with ALTER
			// TABLE, so existing rows get NULL in them.
			switch (olderVersion) {
				case 2:
					db.execSQL("ALTER TABLE stat_events ADD COLUMN nav_depth INTEGER");
					db.execSQL("ALTER TABLE stat_events ADD COLUMN free_memory INTEGER");
					break;
				case 3:
					// Case 3 rebuilds the table and passes runCopyMigration only these seven
					// original columns.
					List<Pair<String, String>> copyFields = new ArrayList<>(7);
					copyFields.add(new Pair<>("id", "id"));
					copyFields.add(new Pair<>("date", "date"));
					copyFields.add(new Pair<>("type", "type"));
					copyFields.add(new Pair<>("reachability", "reachability"));
					copyFields.add(new Pair<>("ref_id", "ref_id"));
					copyFields.add(new Pair<>("track_id", "track_id"));
					copyFields.add(new Pair<>("duration", "duration"));
					runCopyMigration(db, copyFields);
					break;
				case 4:
					db.execSQL("ALTER TABLE stat_events ADD COLUMN checkout_method TEXT");
					break;
				case 5:
					db.execSQL("ALTER TABLE stat_events ADD COLUMN stream_duration FLOAT");
					db.execSQL("ALTER TABLE stat_events ADD COLUMN play_source TEXT");
					break;
				case 6:
					db.execSQL("ALTER TABLE stat_events ADD COLUMN search_n_results INTEGER");
					db.execSQL("ALTER TABLE stat_events ADD COLUMN search_query_text TEXT");
					db.execSQL("ALTER TABLE stat_events ADD COLUMN search_selected_index INTEGER");
					db.execSQL("ALTER TABLE stat_events ADD COLUMN search_genre_result TEXT");
					db.execSQL("ALTER TABLE stat_events ADD COLUMN search_target TEXT");
					db.execSQL("ALTER TABLE stat_events ADD COLUMN search_results TEXT");
					break;
				case 7:
					db.execSQL("ALTER TABLE stat_events ADD COLUMN page_url TEXT");
					db.execSQL("ALTER TABLE stat_events ADD COLUMN referrer_url TEXT");
					break;
				case 8:
					db.execSQL("ALTER TABLE stat_events ADD COLUMN fan_id INTEGER");
					break;
				case 9:
					db.execSQL("ALTER TABLE stat_events ADD COLUMN playlist_id INTEGER");
					break;
				default:
					// Any version without its own case goes to the Schema's default handling.
					super.failIncompatible(db, olderVersion);
			}
		}
	};
}
