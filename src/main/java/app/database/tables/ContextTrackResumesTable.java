/*
 * Keeps one resume point per playback context, keyed by context type and id, with helpers to save
 * and remove it. saveResume overwrites any earlier row for the same context and stamps mod_date
 * with the current seconds from the inherited nowSeconds().
 */
package app.database.tables;

import android.util.Pair;

import com.mivevex.tellato.model.Schema;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import app.collection.model.Clock;
import app.database.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores where to resume the most recently played track of a given context.
 */
public class ContextTrackResumesTable extends Clock
{
	public static final Schema schema = new Schema(
		2,
		"context_track_resumes",
		new String[]{
			/* 0 */ "context_type TEXT NOT NULL",
			/* 1 */ "context_id INTEGER NOT NULL",
			/* 2 */ "track_id INTEGER NOT NULL",
			/* 3 */ "resume_at INTEGER NOT NULL",
			/* 4 */ "mod_date INTEGER NOT NULL DEFAULT 0"
		},
		new String[] { "context_type", "context_id" })
	{
		@Override
		public void failIncompatible(Database.Connection db, int version)
		{
			// Version 2 rebuilds the table on Android only, copying each camel-case column into
			// its snake_case schema column, e.g. resumeAt into resume_at.
			if (version == 2) {
				if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.Android) {
					List<Pair<String, String>> columnNames = new ArrayList<>(5);
					columnNames.add(new Pair<>("contextType", "context_type"));
					columnNames.add(new Pair<>("contextId", "context_id"));
					columnNames.add(new Pair<>("trackId", "track_id"));
					columnNames.add(new Pair<>("resumeAt", "resume_at"));
					columnNames.add(new Pair<>("modDate", "mod_date"));

					runCopyMigration(db, columnNames);
				}
			} else {
				super.failIncompatible(db, version);
			}
		}
	};

	/**
	 * Matches on both key columns, so a resume of another context type that shares this id is
	 * kept.
	 */
	static public boolean deleteResume(Database.Connection db, String contextType, long contextID)
	{
		final String sql = "DELETE FROM context_track_resumes WHERE context_type = ? AND context_id = ?";
		return db.execute(sql, contextType, contextID);
	}

	/**
	 * duration is stored unchanged in resume_at.
	 */
	static public boolean saveResume(Database.Connection db, String contextType, long contextID, long trackID, int duration)
	{
		final String sql = "" +
			"INSERT OR REPLACE" +
			" INTO context_track_resumes (context_type, context_id, track_id, resume_at, mod_date)" +
			" VALUES (?, ?, ?, ?, ?)";

		return db.execute(sql,
			contextType,
			contextID,
			trackID,
			duration,
			nowSeconds());
	}
}
