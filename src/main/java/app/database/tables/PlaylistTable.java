/*
 * Persists playlists in the playlists table, where id is the local row id and playlist_id is an
 * optional unique server id. The schema object creates the table with an index on playlist_id and
 * upgrades older layouts. savePlaylist writes from a Playlist keyed by its local id,
 * insertOrUpdatePlaylist writes from PlaylistData keyed by its server id, and the two find methods
 * convert between local and server ids. None of the write methods touches playlist items.
 */
package app.database.tables;

import android.util.Pair;

import app.collection.model.Clock;
import app.database.Database;
import com.mivevex.tellato.model.Schema;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.tellato.playlist.data.PlaylistData;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;

public class PlaylistTable extends Clock {
	public static final Schema schema = new Schema(4, "playlists", new String[] {
		"id INTEGER PRIMARY KEY AUTOINCREMENT",
		"playlist_id INTEGER UNIQUE",
		"title TEXT NOT NULL",
		"description TEXT",
		"image_id INTEGER",
		"new_date INTEGER NOT NULL",
		"mod_date INTEGER NOT NULL",
		"is_private INTEGER NOT NULL DEFAULT 1",
		"url TEXT"
	}, null) {
		@Override
		public void createTable(Database.Connection db) {
			super.createTable(db);
			// Supports the playlist_id lookups made by findLocalId and insertOrUpdatePlaylist.
			db.execSQL("CREATE INDEX IF NOT EXISTS playlist_id ON playlists (playlist_id)");
		}

		/** Explicitly handle older schema versions so they can be copied forward. */
		@Override public void failIncompatible(Database.Connection db, int olderVersion) {
			// Case 2 rebuilds the table, pairing older column names with current ones such as
			// user_image_id with image_id and create_date with new_date.
			switch (olderVersion) {
				case 2:
					List<Pair<String, String>> copyFields = new ArrayList<>(6);
					copyFields.add(new Pair<>("id", "id"));
					copyFields.add(new Pair<>("title", "title"));
					copyFields.add(new Pair<>("description", "description"));
					copyFields.add(new Pair<>("user_image_id", "image_id"));
					copyFields.add(new Pair<>("create_date", "new_date"));
					copyFields.add(new Pair<>("mod_date", "mod_date"));
					runCopyMigration(db, copyFields);

					db.execSQL("CREATE INDEX IF NOT EXISTS playlist_id ON playlists (playlist_id)");
					break;
				case 3:
					// The NOT NULL DEFAULT 1 marks every existing playlist as private.
					db.execSQL("ALTER TABLE playlists ADD COLUMN is_private INTEGER NOT NULL DEFAULT 1");
					break;
				case 4:
					// Existing rows get NULL for url.
					db.execSQL("ALTER TABLE playlists ADD COLUMN url TEXT");
					break;
				default:
					super.failIncompatible(db, olderVersion);
			}
		}
	};

	public static boolean savePlaylist(Database.Connection db, Playlist playlist) {
		Long playlistID = playlist.getPlaylistID();
		// Zero is stored as NULL because playlist_id is UNIQUE: several NULLs may coexist, but a
		// second 0 would conflict, and the REPLACE would delete the first playlist.
		if (playlistID != null && playlistID == 0L) {
			playlistID = null;
		}
		// A local id of 0 means the row does not exist yet, so id is left out and SQLite assigns
		// one.
		if (playlist.getLocalID() == 0L) {
			BCLog.DATA_LOG.debug("inserting new playlist w/o id");
			return db.execute("INSERT OR REPLACE INTO playlists (playlist_id, title, description, image_id, new_date, mod_date, is_private, url) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				playlistID,
				playlist.getTitle(),
				playlist.getDescription(),
				playlist.getUserImageID(),
				playlist.getCreateDate(),
				playlist.getModDate(),
				playlist.isPrivate() ? 1 : 0,
				playlist.getURL());
		}
		BCLog.DATA_LOG.debug("saving playlist with existing id", playlist.getID());
		// Passing the local id makes REPLACE overwrite that row in place, so the playlist keeps
		// its id.
		return db.execute("INSERT OR REPLACE INTO playlists (id, playlist_id, title, description, image_id, new_date, mod_date, is_private, url) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
			playlist.getID(),
			playlistID,
			playlist.getTitle(),
			playlist.getDescription(),
			playlist.getUserImageID(),
			playlist.getCreateDate(),
			playlist.getModDate(),
			playlist.isPrivate() ? 1 : 0,
			playlist.getURL());
	}

	/** Inserts or updates a playlist. Will always use existing local IDs for playlist_id, but overwrites other fields! <u>Items are NOT included in this operation.</u>
	 *<br><b>Warning!</b> Does not set local ID in given object. */
	public static boolean insertOrUpdatePlaylist(Database.Connection db, PlaylistData playlist) {
		long playlistID = playlist.getID();
		// Reusing the local id found for this server id keeps playlist_items rows, which use the
		// local id, attached to the playlist.
		Long localID = findLocalId(db, playlistID);
		if (localID != null) {
			BCLog.DATA_LOG.debug("insertOrUpdate found existing localID", localID, "for playlist id", playlistID);
			return db.execute("INSERT OR REPLACE INTO playlists (playlist_id, title, description, image_id, new_date, mod_date, id, is_private, url) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				playlistID,
				playlist.getTitle(),
				playlist.getDescription(),
				playlist.getUserImageID(),
				playlist.getCreateDate(),
				playlist.getModDate(),
				localID,
				playlist.getIsPrivate() ? 1 : 0,
				playlist.getURL());
		} else {
			BCLog.DATA_LOG.debug("insertOrUpdate creating new row for", playlistID);
			// No row has this server id, so the write inserts a new row with a new local id.
			return db.execute("INSERT OR REPLACE INTO playlists (playlist_id, title, description, image_id, new_date, mod_date, is_private, url) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				playlistID,
				playlist.getTitle(),
				playlist.getDescription(),
				playlist.getUserImageID(),
				playlist.getCreateDate(),
				playlist.getModDate(),
				playlist.getIsPrivate() ? 1 : 0,
				playlist.getURL());
		}
	}

	/** Find local database ID for a playlist by server ID. Returns null, if playlist wasn't found. */
	public static Long findLocalId(Database.Connection db, long id) {
		// playlist_id is UNIQUE, so at most one row can match.
		try (Database.Cursor cursor = db.query("SELECT id FROM playlists WHERE playlist_id = ?", id)) {
			if (cursor != null && cursor.next()) {
				return cursor.getLong(0);
			}
		}
		return null;
	}

	/** Find server ID for a playlist by local database ID. Returns null, if playlist wasn't found or was local. */
	public static Long findPlaylistId(Database.Connection db, long localID) {
		try (Database.Cursor cursor = db.query("SELECT playlist_id FROM playlists WHERE id = ?", localID)) {
			if (cursor != null && cursor.next()) {
				// Local-only playlists store NULL in playlist_id, which is returned as null just
				// like a missing row.
				return cursor.getNullableLong(0);
			}
		}
		return null;
	}
}
