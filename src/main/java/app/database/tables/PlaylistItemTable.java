/*
 * Stores the tracks that make up each playlist in the playlist_items table and reads them back as
 * CollectionTrack objects. The schema object creates the table with an index on (playlist_id,
 * item_index) and upgrades older table layouts. The loaders join each item to its track, album,
 * band, collection and stats rows and return items ordered by item_index. The two replace methods
 * always delete a playlist's rows before inserting the new list, so callers pass the full list
 * each time. Rows are keyed by the playlist's local database id, the same id the loaders take.
 */
package app.database.tables;

import android.util.Pair;

import app.collection.model.Clock;
import app.database.Database;
import util.StringUtils;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.Schema;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.playlist.data.PlaylistItemData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistItemTable extends Clock {
	/**
	 * Each row links one playlist to one item by type and id; item_index gives the item's position
	 * and defaults to 0, while note and note_bg_color are optional per-item annotations.
	 */
	public static final Schema schema = new Schema(3, "playlist_items", new String[] {
		"id INTEGER PRIMARY KEY AUTOINCREMENT",
		"playlist_id INTEGER NOT NULL",
		"item_type TEXT NOT NULL",
		"item_id INTEGER NOT NULL",
		"item_index INTEGER NOT NULL DEFAULT 0",
		"note TEXT",
		"note_bg_color TEXT",
	}, null) {
		@Override
		public void createTable(Database.Connection db) {
			super.createTable(db);
			// The composite index covers both the playlist_id filter and the item_index ordering
			// used by the loaders.
			db.execSQL("CREATE INDEX IF NOT EXISTS playlist_id ON playlist_items (playlist_id, item_index)");
		}

		/** Explicitly handle older schema versions so they can be copied forward. */
		@Override public void failIncompatible(Database.Connection db, int olderVersion) {
			// Each case handles one older version; case 2 rebuilds the table from four shared
			// columns, so note and note_bg_color are not among the copied fields.
			switch (olderVersion) {
				case 2:
					List<Pair<String, String>> copyFields = new ArrayList<>(4);
					copyFields.add(new Pair<>("playlist_id", "playlist_id"));
					copyFields.add(new Pair<>("item_type", "item_type"));
					copyFields.add(new Pair<>("item_id", "item_id"));
					copyFields.add(new Pair<>("item_index", "item_index"));
					runCopyMigration(db, copyFields);

					// Same index as createTable; IF NOT EXISTS makes this a no-op when the index
					// is already there.
					db.execSQL("CREATE INDEX IF NOT EXISTS playlist_id ON playlist_items (playlist_id, item_index)");
					break;
				case 3:
					// ALTER TABLE ADD COLUMN without a default leaves every existing row with NULL
					// in the new columns.
					db.execSQL("ALTER TABLE playlist_items ADD COLUMN note TEXT");
					db.execSQL("ALTER TABLE playlist_items ADD COLUMN note_bg_color TEXT");
					break;
				default:
					// Any version without its own case goes to the Schema's default handling.
					super.failIncompatible(db, olderVersion);
			}
		}
	};

	/** Load all items as {@link CollectionTrack} objects w/ appropriate fields set. Returns empty list, if playlist is unknown. */
	public static List<CollectionTrack> loadTracks(Database.Connection db, long localID) {
		// Wraps the single id so both entry points share one query; loadTracks(db, 7) runs the
		// query with "IN (7)".
		return loadTracksByPlaylistIds(db, Collections.singletonList(localID));
	}

	/** Load all items from a list of playlist IDs. Returns empty list, if playlists are unknown. */
	public static List<CollectionTrack> loadTracksByPlaylistIds(Database.Connection db, List<Long> ids) {
		// Stays empty when no playlist matches or the cursor is null, so callers never receive
		// null.
		List<CollectionTrack> tracks = new ArrayList<>(10);
		// Tracks and talrevia_stats are inner joins, so an item with no track row or no 't' stats
		// row is left out. The other joins are LEFT, so their fields may be NULL. COALESCE prefers
		// the track's artist and art and falls back to the album's. track_number is item_index +
		// 1, so index 0 shows as track 1. is_orphaned_track is 1 when the track has an album that
		// has no 'a' row in collection_items.
		String sql = "SELECT " +
			"    p.id AS playlist_item_id, " +
			"    t.id, t.title, t.band_id, t.release_date, " +
			"    p.playlist_id, p.note, p.note_bg_color, " +
			"    COALESCE(t.artist, a.artist) AS artist, " +
			"    COALESCE(t.art_id, a.art_id) AS art_id, " +
			"    t.album_id, t.duration, t.audio_url, t.hq_audio_url, " +
			"    (p.item_index + 1) as track_number, " +
			"    t.about, t.credits, t.lyrics, t.page_url, " +
			"    a.title AS album_title, " +
			"    COALESCE(a.artist, ab.name) AS album_artist, " +
			"    b.name AS band_name, " +
			"    CASE WHEN collection_album.talrevia_id IS NULL AND t.album_id IS NOT NULL THEN 1 ELSE 0 END AS is_orphaned_track, " +
			"    tstats.audio_cache_date IS NOT NULL AS cache_state, " +
			"    COALESCE(tstats.audio_cache_size, 0) AS cache_size, " +
			"    t.is_visible_in_public_playlists " +
			"FROM playlist_items AS p " +
			"JOIN tracks AS t on t.id = p.item_id " +
			"LEFT JOIN albums AS a ON a.id = t.album_id " +
			"LEFT JOIN bands AS b ON b.id = t.band_id " +
			"LEFT JOIN bands AS ab ON a.band_id = ab.id " +
			"LEFT JOIN collection_items AS collection_album ON collection_album.talrevia_type = 'a' AND collection_album.talrevia_id = t.album_id " +
			"JOIN talrevia_stats AS tstats ON tstats.talrevia_type = 't' AND tstats.talrevia_id = t.id " +
			"WHERE p.playlist_id IN (" + StringUtils.join(",", ids) + ") " +
				"ORDER BY p.item_index";
		// try-with-resources closes the cursor even if building a track throws.
		try (Database.Cursor cursor = db.rawQuery(sql)) {
			if (cursor != null) {
				// Column positions are looked up once by their SELECT alias, so the loop reads by
				// index and the aliases in the SQL must match these names.
				int idIdx = cursor.getColumnIndex("id");
				int titleIdx = cursor.getColumnIndex("title");
				int artistIdx = cursor.getColumnIndex("artist");
				int bandIdIdx = cursor.getColumnIndex("band_id");
				int bandNameIdx = cursor.getColumnIndex("band_name");
				int artIdx = cursor.getColumnIndex("art_id");
				int releaseDateIdx = cursor.getColumnIndex("release_date");
				int playlistIdx = cursor.getColumnIndex("playlist_id");
				int playlistItemIdIdx = cursor.getColumnIndex("playlist_item_id");
				int playlistItemNoteIdx = cursor.getColumnIndex("note");
				int playlistItemNoteBgColorIdx = cursor.getColumnIndex("note_bg_color");
				int isVisibleInPublicPlaylistsIndex = cursor.getColumnIndex("is_visible_in_public_playlists");
				int albumIdIdx = cursor.getColumnIndex("album_id");
				int albumTitleIdx = cursor.getColumnIndex("album_title");
				int albumArtistIdx = cursor.getColumnIndex("album_artist");
				int trackNumIdx = cursor.getColumnIndex("track_number");
				int orphanIdx = cursor.getColumnIndex("is_orphaned_track");
				int durationIdx = cursor.getColumnIndex("duration");
				int audioURLIdx = cursor.getColumnIndex("audio_url");
				int hqAudioURLIdx = cursor.getColumnIndex("hq_audio_url");
				int cacheStateIdx = cursor.getColumnIndex("cache_state");
				int cacheSizeIdx = cursor.getColumnIndex("cache_size");
				int aboutIdx = cursor.getColumnIndex("about");
				int creditsIdx = cursor.getColumnIndex("credits");
				int lyricsIdx = cursor.getColumnIndex("lyrics");
				int pageURLIdx = cursor.getColumnIndex("page_url");

				// Rows come ordered only by item_index, so with several playlists their items
				// interleave: playlists A and B with indexes 0 and 1 give A0, B0, A1, B1.
				while(cursor.next()) {
					long id = cursor.getLong(idIdx);
					String title = cursor.getString(titleIdx);
					String artist = cursor.getString(artistIdx);

					long bandID = cursor.getLong(bandIdIdx);
					String bandName = cursor.getString(bandNameIdx);

					// Nullable getters are used where LEFT JOINs or optional columns can yield
					// NULL; art_id is NULL only when neither the track nor its album has art.
					Long artID = cursor.getNullableLong(artIdx);
					Long releaseDate = cursor.getNullableLong(releaseDateIdx);

					Long playlistID = cursor.getNullableLong(playlistIdx);
					Long playlistItemID = cursor.getNullableLong(playlistItemIdIdx);
					String playlistItemNote = cursor.getString(playlistItemNoteIdx);
					String playlistItemNoteBgColor = cursor.getString(playlistItemNoteBgColorIdx);

					Long albumID = cursor.getNullableLong(albumIdIdx);
					String albumTitle = cursor.getString(albumTitleIdx);
					String albumArtist = cursor.getString(albumArtistIdx);
					Integer trackNum = cursor.getNullableInt(trackNumIdx);
					// The CASE expression yields exactly 0 or 1, so the comparison with 1 turns it
					// into a boolean.
					boolean isOrphan = cursor.getInt(orphanIdx) == 1;

					float duration = cursor.getFloat(durationIdx);
					String audioURL = cursor.getString(audioURLIdx);
					String hqAudioURL = cursor.getString(hqAudioURLIdx);

					// cache_state is an IS NOT NULL test, so it arrives as 0 or 1; cache_size is 0
					// when the stats row has no size.
					float cacheState = cursor.getFloat(cacheStateIdx);
					long cacheSize = cursor.getLong(cacheSizeIdx);
					String about = cursor.getString(aboutIdx);
					String credits = cursor.getString(creditsIdx);
					String lyrics = cursor.getString(lyricsIdx);
					String pageURL = cursor.getString(pageURLIdx);
					boolean isVisibleInPublicPlaylists = cursor.getInt(isVisibleInPublicPlaylistsIndex) == 1;

					CollectionTrack track = new CollectionTrack(
						id, title, artist,
						bandID, bandName,
						artID, releaseDate,
						playlistID, playlistItemID,
						playlistItemNote, playlistItemNoteBgColor,
						albumID, albumTitle,
						albumArtist, trackNum,
						isOrphan, duration,
						audioURL, hqAudioURL,
						cacheState, cacheSize,
						about, credits, lyrics,
						pageURL, isVisibleInPublicPlaylists);
					// Every track loaded from a playlist is marked as coming from an owned
					// playlist.
					track.setTrackType(TrackInfo.TrackType.OWNED_PLAYLIST);

					tracks.add(track);
				}
			}
		}
		return tracks;
	}

	/** Get art IDs for the first five tracks or albums from a playlist that have art. */
	public static List<Long> loadArtIds(Database.Connection db, long id) {
		// FETCH only sizes the list; the SQL has its own LIMIT 5, which caps the rows returned.
		final int FETCH = 5;
		List<Long> ids = new ArrayList<>(FETCH);
		// The WHERE drops items with no art on either track or album, and GROUP BY merges items
		// with the same art pair, so three tracks from one album without track art produce one
		// row.
		String sql = "SELECT COALESCE(t.art_id, a.art_id) as art_id FROM playlist_items as p " +
			"LEFT JOIN tracks as t ON t.id = p.item_id " +
			"LEFT JOIN albums as a on t.album_id = a.id " +
			"WHERE p.playlist_id = ? AND (t.art_id is not null or a.art_id is not null) " +
			"GROUP BY t.art_id, a.art_id " +
			"ORDER BY p.item_index LIMIT 5";
		try (Database.Cursor cursor = db.query(sql, id)) {
			if (cursor != null) {
				int artIDIdx = cursor.getColumnIndex("art_id");
				while(cursor.next()) {
					// Never NULL here, because the WHERE keeps only rows where one of the two art
					// ids, and so the COALESCE, is non-null.
					Long artID = cursor.getLong(artIDIdx);
					ids.add(artID);
				}
			}
		}

		return ids;
	}

	/** Replaces all the items in a playlist. Returns true, if operation was successful. */
	public static boolean replacePlaylistItems(Database.Connection db, long playlistId, List<PlaylistItemData> items) {
		// Deletes first; if the delete fails, nothing is inserted and the old items stay.
		if (!db.execute("DELETE FROM playlist_items WHERE playlist_id = ?", playlistId)) {
			return false;
		}
		// A null or empty list leaves the playlist with no items and counts as success.
		if (items == null || items.isEmpty()) {
			return true;
		}

		// Positions come from each item's own getItemIndex(), not from its place in the list.
		for (int i = 0; i < items.size(); i++) {
			PlaylistItemData item = items.get(i);
			Object[] params = new Object[]{
				item.getID(),
				playlistId,
				item.getItemType(),
				item.getItemID(),
				item.getItemIndex(),
				item.getNote(),
				item.getNoteBgColor()
			};
			// A NULL id makes SQLite assign a new row id, while an existing id replaces that row;
			// the first failed insert returns false without undoing the delete or the earlier
			// inserts.
			if (!db.execute("INSERT OR REPLACE INTO playlist_items (id, playlist_id, item_type, item_id, item_index, note, note_bg_color) VALUES (?, ?, ?, ?, ?, ?, ?)", params)) {
				return false;
			}
		}
		return true;
	}

	/** Replaces all the items in a playlist with the given tracks. Returns true, if operation was successful. */
	public static boolean replacePlaylistTracks(Database.Connection db, long playlistId, List<CollectionTrack> tracks) {
		if (!db.execute("DELETE FROM playlist_items WHERE playlist_id = ?", playlistId)) {
			return false;
		}
		if (tracks == null || tracks.isEmpty()) {
			return true;
		}

		for (int i = 0; i < tracks.size(); i++) {
			CollectionTrack track = tracks.get(i);
			// Every row is stored as item type "t", and the list position becomes item_index, so
			// the first track gets index 0.
			Object[] params = new Object[]{
				track.getPlaylistItemID(),
				playlistId,
				"t",
				track.getID(),
				i,
				track.getPlaylistItemNote(),
				track.getPlaylistItemNoteBgColor()
			};
			// Reusing the track's playlist item id keeps its row id and note across a rewrite; a
			// NULL id gets a fresh one.
			if (!db.execute("INSERT OR REPLACE INTO playlist_items (id, playlist_id, item_type, item_id, item_index, note, note_bg_color) VALUES (?, ?, ?, ?, ?, ?, ?)", params)) {
				return false;
			}
		}
		return true;
	}
}
