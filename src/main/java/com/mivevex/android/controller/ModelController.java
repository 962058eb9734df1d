/*
 * Keeps a local SQLite store of bands, albums, tracks, collection items and play statistics, and
 * answers the lookups the player and detail screens make against it. Construction opens the
 * database, creates or migrates every table in MODELS inside one transaction, then subscribes this
 * object to the player, the audio cache service and the login observable. Those events arrive
 * through update: a started track raises play counts, a finished download records cache state, and
 * logout clears the tables while keeping stats. Detail lookups read one summary row, then fill in
 * the track list and band links using the same database handle.
 */
package com.mivevex.android.controller;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.model.ContextTrackResume;
import com.mivevex.android.model.NonOwnedTrackPlayStats;
import com.mivevex.android.model.Schema;
import com.mivevex.android.model.StatEvent;
import com.mivevex.android.playback.AudioCacheService;
import com.mivevex.android.playback.PlayerService;
import com.mivevex.android.playback.PlayerServiceProvider;
import com.mivevex.android.shared.audiocache.StreamRequest;
import com.mivevex.android.shared.audiocache.events.StreamDownloadFinishedEvent;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.events.TrackStartedEvent;
import com.mivevex.android.sync.table.AlbumTable;
import com.mivevex.android.sync.table.BandSiteTable;
import com.mivevex.android.sync.table.BandTable;
import com.mivevex.android.sync.table.CollectionItemTable;
import com.mivevex.android.sync.table.TrackTable;
import com.mivevex.android.sync.table.TalreviaStatsTable;
import com.mivevex.android.sync.table.WishlistItemTable;
import com.mivevex.android.talrevia.model.OwnedTalreviaBandLink;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ModelController implements Observer {
	/**
	 * Passed to SQLiteOpenHelper, whose onCreate and onUpgrade do nothing. Per-table schema
	 * versions are tracked separately in the versions table by setupTables.
	 */
	private static final int DB_VERSION = 1;
	/**
	 * Taken once at construction and used as the helper's Context and as the source of the player
	 * and audio cache services.
	 */
	private final PlayerApplication app = PlayerApplication.getInstance();
	private final SQLiteOpenHelper helper;

	/**
	 * Column positions of the track queries in albumTracks and trackTracks, whose SELECT lists id,
	 * title, artist, duration, track_number, lyrics, album_title, album_id, band_name, band_id,
	 * band_genre_id, art_id, audio_url, hq_audio_url, audio_cache_date in exactly this order.
	 * Changing either the queries or these indexes means changing both.
	 */
	public static final int OWNED_TRACK_COL_ID = 0;
	public static final int OWNED_TRACK_COL_TITLE = 1;
	public static final int OWNED_TRACK_COL_ARTIST = 2;
	public static final int OWNED_TRACK_COL_DURATION = 3;
	public static final int OWNED_TRACK_COL_TRACK_NUMBER = 4;
	public static final int OWNED_TRACK_COL_LYRICS = 5;
	public static final int OWNED_TRACK_COL_ALBUM_TITLE = 6;
	public static final int OWNED_TRACK_COL_ALBUM_ID = 7;
	public static final int OWNED_TRACK_COL_BAND_NAME = 8;
	public static final int OWNED_TRACK_COL_BAND_ID = 9;
	public static final int OWNED_TRACK_COL_BAND_GENRE_ID = 10;
	public static final int OWNED_TRACK_COL_ART_ID = 11;
	public static final int OWNED_TRACK_COL_AUDIO_URL = 12;
	public static final int OWNED_TRACK_COL_HQ_AUDIO_URL = 13;
	public static final int OWNED_TRACK_COL_AUDIO_CACHE_DATE = 14;

	/**
	 * Returns the same column names and order as TRACK_DEETS_QUERY, so OwnedTalreviaDeets can read
	 * either row. The t_type column tells the two apart.
	 */
	private String ALBUM_DEETS_QUERY =
			"SELECT\n" +
			"collection.purchase_date,\n" +
			"collection.sync_date,\n" +
			"collection.gift_sender_name,\n" +
			"collection.gift_sender_note,\n" +
			"collection.why,\n" +
			"collection.featured_track_id,\n" +
			"COALESCE(collection.hidden,0) AS hidden,\n" +
			"'a' AS t_type,\n" +
			"album.id AS t_id,\n" +
			"album.title,\n" +
			"COALESCE(album.artist, band.name) AS artist,\n" +
			"album.release_date,\n" +
			"album.about,\n" +
			"album.credits,\n" +
			"NULL AS lyrics,\n" +

			"NULL AS track_album_id,\n" +
			"NULL AS track_album_title,\n" +
			"is_preorder AS is_preorder,\n" +
			"album.art_id,\n" +

			"band.id AS band_id,\n" +
			"band.name AS band_name,\n" +
			"band.image_id AS bio_image_id,\n" +
			"band.bio AS bio_text,\n" +
			"band.page_url AS band_url,\n" +
			"band.genre_id AS genre_id,\n" +
			"album.page_url AS page_url,\n" +
			"stats.last_play_date,\n" +
			"stats.play_count\n" +

			"FROM albums AS album\n" +
			"JOIN bands AS band ON band.id = album.band_id\n" +
			"LEFT JOIN talrevia_stats AS stats ON stats.talrevia_type = 'a' AND stats.talrevia_id = album.id\n" +
			"LEFT JOIN collection_items AS collection ON collection.talrevia_type = 'a' AND collection.talrevia_id = album.id\n" +
			"WHERE album.id = ?";

	/**
	 * Like the album query, talrevia_stats is a LEFT JOIN here. A track without a stats row
	 * still returns a row, with null stats columns.
	 */
	private static final String TRACK_DEETS_QUERY =
			"SELECT\n" +
			"collection.purchase_date,\n" +
			"collection.sync_date,\n" +
			"collection.gift_sender_name,\n" +
			"collection.gift_sender_note,\n" +
			"collection.why,\n" +
			"collection.featured_track_id,\n" +
			"COALESCE(collection.hidden,0) AS hidden,\n" +

			"'t' AS t_type,\n" +

			"track.id AS t_id,\n" +
			"track.title,\n" +
			"COALESCE(track.artist, track_album.artist, band.name) AS artist,\n" +
			"track.release_date,\n" +
			"track.about,\n" +
			"track.credits,\n" +
			"track.lyrics,\n" +

			"track_album.id AS track_album_id,\n" +
			"track_album.title AS track_album_title,\n" +

			"NULL AS is_preorder," +
			"COALESCE(track_album.art_id, track.art_id) AS art_id,\n" +

			"band.id AS band_id,\n" +
			"band.name AS band_name,\n" +
			"band.image_id AS bio_image_id,\n" +
			"band.bio AS bio_text,\n" +
			"band.page_url AS band_url,\n" +
			"band.genre_id AS genre_id,\n" +
			"track.page_url AS page_url,\n" +
			"stats.last_play_date,\n" +
			"stats.play_count\n" +

			"FROM tracks AS track\n" +
			"JOIN bands AS band ON band.id = track.band_id\n" +
			"LEFT JOIN albums AS track_album ON track_album.id = track.album_id\n" +
			"LEFT JOIN talrevia_stats AS stats ON stats.talrevia_type = 't' AND stats.talrevia_id = track.id\n" +
			"LEFT JOIN collection_items AS collection ON collection.talrevia_type = 't' AND collection.talrevia_id = track.id\n" +
			"WHERE track.id = ?";

	/**
	 * setupTables creates or migrates tables in this array order, and clearTables empties them in
	 * the same order. A schema left out of this list is neither created nor cleared.
	 */
	private static final Schema[] MODELS = {
			BandTable.SCHEMA,
			BandSiteTable.SCHEMA,
			TrackTable.SCHEMA,
			AlbumTable.SCHEMA,
			CollectionItemTable.SCHEMA,
			TalreviaStatsTable.SCHEMA,
			StatEvent.SCHEMA,
			NonOwnedTrackPlayStats.SCHEMA,
			ContextTrackResume.SCHEMA,
			WishlistItemTable.SCHEMA
	};

	public ModelController () {
		// The helper's lifecycle callbacks are left empty on purpose, because table creation and
		// upgrades are driven by setupTables and the versions table instead.
		this.helper = new SQLiteOpenHelper(app, "BandcampCache", null, DB_VERSION) {
			@Override public void onCreate(SQLiteDatabase db) {}
			@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
		};

		// Opening the writable database and running setupTables here means the constructor does
		// disk I/O and migrations on whatever thread creates this object.
		final SQLiteDatabase db = helper.getWritableDatabase();
		setupTables(db);

		// Both service lookups are callbacks, so this object starts receiving player and cache
		// events only once each service reports ready.
		app.getPlayerService(new PlayerServiceProvider.Callback() {
			@Override
			public void onReady(PlayerService service) {
				service.getPlayer().getEventTarget().addObserver(ModelController.this);
			}
		});
		app.getAudioCacheService(new PlayerApplication.OnAudioCacheServiceReady() {
			@Override
			public void onReady(AudioCacheService service) {
				service.getObservable().addObserver(ModelController.this);
			}
		});
		app.registerBackgroundForegroundListener(new PlayerApplication.BackgroundForegroundListener() {
			@Override
			public void onApplicationWentToBackground(final PlayerApplication app) {
				// The stats refresh goes to AsyncTask.execute so it stays off the main thread. The
				// service may still be null if it never became ready, in which case nothing is
				// written.
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						AudioCacheService service = app.audioCacheService();
						if (service != null) {
							TalreviaStatsTable.updateCacheStats(ModelController.this.getWritableDatabase(), service.getCache());
						}
					}
				});
			}

			@Override
			public void onApplicationCameToForeground(PlayerApplication app) { }
		});

		// Subscribing to the login observable lets update react to LoggedOutEvent by clearing the
		// tables.
		LoginController.observable.addObserver(this);
	}

	/**
	 * Runs the whole create and migrate pass in one transaction, so a failure in any schema rolls
	 * back every table and version change together.
	 */
	private void setupTables(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			// The versions table holds one row per table name. The UNIQUE model column is what
			// lets the later INSERT OR REPLACE overwrite the row instead of adding another.
			db.execSQL("CREATE TABLE IF NOT EXISTS versions (model TEXT UNIQUE, version INTEGER UNSIGNED)");

			Map<String, Integer> versions = new HashMap<>();
			try (Cursor cursor = db.rawQuery("SELECT * FROM versions", null)) {
				while (cursor.moveToNext()) {
					versions.put(cursor.getString(0), cursor.getInt(1));
				}
			}

			// Worked example: a stored version of 2 and schema.version of 4 runs
			// migrateToVersion(db, 3), then migrateToVersion(db, 4), then writes 4. A stored
			// version equal to schema.version runs no steps and writes nothing.
			for (Schema schema : MODELS) {
				Integer version = versions.get(schema.tableName);
				boolean inserted = false;
				if (version == null) {
					BCLog.dataLog.i("Creating table", schema.tableName);
					inserted = true;
					schema.createTable(db);
				} else {
					// Each migration step is applied one at a time in ascending order, so every
					// migrateToVersion call can rely on the table already being at the version
					// just before it.
					for (int i = version + 1; i <= schema.version; i++) {
						BCLog.dataLog.i("Updating", schema.tableName, "to version", i);
						inserted = true;
						schema.migrateToVersion(db, i);
					}
				}

				// A newly created table is recorded directly at schema.version, so none of the
				// migrations are run on it.
				if (inserted) {
					db.execSQL("INSERT OR REPLACE INTO versions (model, version) VALUES (?, ?)",
						new Object[] { schema.tableName, schema.version });
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * userInitiated is passed on as keepStats. When it is true, talrevia_stats keeps its stats and
	 * only the other data is cleared.
	 */
	public void clear(boolean userInitiated) {
		final SQLiteDatabase db = helper.getWritableDatabase();
		clearTables(db, userInitiated);
	}

	/**
	 * All deletes share one transaction, so a failure leaves every table as it was. With keepStats
	 * set, talrevia_stats goes through clearNonStats instead of a full DELETE.
	 */
	private void clearTables(SQLiteDatabase db, boolean keepStats) {
		db.beginTransaction();

		try {
			for (Schema m : MODELS) {
				if (keepStats && m == TalreviaStatsTable.SCHEMA) {
					TalreviaStatsTable.clearNonStats(db);
				} else {
					db.execSQL("DELETE FROM " + m.tableName);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public SQLiteOpenHelper getHelper() {
		return helper;
	}

	public SQLiteDatabase getReadableDatabase() {
		return helper.getReadableDatabase();
	}

	public SQLiteDatabase getWritableDatabase() {
		return helper.getWritableDatabase();
	}

	/**
	 * The result is the number of rows the cursor returns: track stats rows whose audio_cache_date
	 * is set.
	 */
	public long allAudioCachedTrackCount() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String query = "SELECT talrevia_id AS id FROM talrevia_stats WHERE talrevia_type = 't' AND audio_cache_date IS NOT NULL";
		try (Cursor cursor = db.rawQuery(query, null)) {
			return cursor.getCount();
		}
	}

	/**
	 * The event time is stored in whole seconds since the epoch. The type char is stored as a
	 * one-character string, matching the quoted type comparisons in the read queries.
	 */
	public void recordNonOwnedPlayStat(char talreviaType, long talreviaID, long trackId, String playCompletion) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long eventDate = System.currentTimeMillis()/1000;
		ContentValues values = new ContentValues();
		values.put("talrevia_type", ""+talreviaType);
		values.put("talrevia_id", talreviaID);
		values.put("track_id", trackId);
		values.put("event_date", eventDate);
		values.put("play_completion", playCompletion);
		db.insert("non_owned_track_play_stats", null, values);
	}

	/**
	 * Runs on THREAD_POOL_EXECUTOR and returns at once. Several calls may therefore insert
	 * concurrently, and in no guaranteed order.
	 */
	public void asyncRecordNonOwnedPlayStat(final char talreviaType, final long talreviaID, final long trackId, final String playCompletion) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				recordNonOwnedPlayStat(talreviaType, talreviaID, trackId, playCompletion);
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The filters pin a single track and completion 'c', so the grouping yields at most one row.
	 * The loop simply returns that row's count, or 0 when there have been no completed plays.
	 */
	public int getNonOwnedTrackPlayCount(char talreviaType, long talreviaId, long trackId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		int count = 0;
		String query = "SELECT track_id, play_completion, count(track_id) AS play_count " +
				"    FROM non_owned_track_play_stats " +
				"    WHERE " +
				"     talrevia_id = " + talreviaId +
				"     AND talrevia_type = '"+talreviaType+"'" +
				"    AND track_id = " + trackId +
				"    AND (play_completion = 'c')" +
				"    GROUP BY track_id, play_completion";
		try (Cursor cursor = db.rawQuery(query, null)) {
			int countIndex = cursor.getColumnIndex("play_count");
			while (cursor.moveToNext()) {
				count += cursor.getInt(countIndex);
			}
			return count;
		}
	}

	/**
	 * Counts the 'p' plays of each track in the talrevia and returns the highest. For example,
	 * counts of 2, 5 and 1 give 5. Returns 0 when there are none.
	 */
	public int getNonOwnedTalreviaPlayCount(char talreviaType, long talreviaID) {
		SQLiteDatabase db = helper.getReadableDatabase();
		int max = 0;
		String query = "SELECT track_id, count(track_id) AS play_count FROM non_owned_track_play_stats WHERE " +
				"   talrevia_id = "+talreviaID +
				"   AND talrevia_type = '"+talreviaType+"'" +
				"   AND (play_completion = 'p') GROUP BY track_id, play_completion";

		try (Cursor cursor = db.rawQuery(query, null)) {
			int countIndex = cursor.getColumnIndex("play_count");
			int trackIDIndex = cursor.getColumnIndex("track_id");
			while (cursor.moveToNext()) {
				int count = cursor.getInt(countIndex);
				if (count > max) {
					max = count;
				}
			}
			return max;
		}
	}

	public void wipeOutNonOwnedTrackPlayStats() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("non_owned_track_play_stats", null, null);
	}

	/**
	 * Never returns null, because talreviaDeetsOrStub falls back to a stub.
	 */
	public OwnedTalreviaDeets talreviaDeets(char talreviaType, long talreviaID, long trackID, boolean autoPlay) {
		OwnedTalreviaDeets deets = talreviaDeetsOrStub(talreviaType, talreviaID);
		if (deets != null) {
			deets.trackOfInterest = trackID;
			deets.autoPlay = autoPlay;
		}
		return deets;
	}

	/**
	 * Both statements only update existing talrevia_stats rows, so a track or album with no stats
	 * row is left unchanged. The album update is skipped when albumId is 0 or negative, and
	 * last_play_date is stored in seconds.
	 */
	public void recordTrackPlayed(long trackId, long albumId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long now = System.currentTimeMillis() / 1000;
		db.execSQL("UPDATE talrevia_stats SET play_count = play_count + 1, last_play_date = " + now + " WHERE talrevia_type = 't' AND talrevia_id =" + trackId);
		if (albumId > 0) {
			db.execSQL("UPDATE talrevia_stats SET play_count = play_count + 1, last_play_date = " + now + " WHERE talrevia_type = 'a' AND talrevia_id = " + albumId);
		}
	}

	/**
	 * Overwrites cache state only if the track is not yet cached, or if it was cached at standard
	 * quality and this download is HQ. Worked example: an existing non-HQ row with hq=true gives 1
	 * = 1, so it is updated. With hq=false it gives 1 = 0, and the row keeps its earlier values.
	 */
	public void recordTrackCached(long trackId, long albumId, boolean hq, int contentLength) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long now = System.currentTimeMillis() / 1000;
		db.execSQL("UPDATE talrevia_stats " +
			"SET audio_cache_date = " + now + ", " +
			"is_audio_cache_hq = " + (hq?1:0) + ", " +
			"audio_cache_size = " + contentLength + " " +
			"WHERE talrevia_type = 't' AND talrevia_id = " + trackId + " AND (" +
			"audio_cache_date IS NULL " +
			"OR (is_audio_cache_hq = 0 AND 1 = " + (hq?1:0) + "))");
	}

	/**
	 * The caller supplies the WHERE clause text, and Locale.US keeps String.format independent of
	 * the device locale. The LEFT JOINs keep tracks that have no album, band or stats row, and
	 * their joined columns come back null.
	 */
	private String playerInfoQuery(String trackSelection) {
		return String.format(Locale.US,
			"SELECT\n" +
			"   t.id, t.title, t.duration, t.album_id, t.track_number, s.audio_cache_date, t.audio_url, t.hq_audio_url,\n" +
			"   COALESCE(t.art_id, a.art_id) AS art_id,\n" +
			"   a.title AS album_title,\n" +
			"   COALESCE(t.artist, a.artist, b.name) AS artist\n"+
			"FROM tracks AS t\n" +
			"LEFT JOIN albums AS a ON a.id = t.album_id\n" +
			"LEFT JOIN bands AS b ON b.id = t.band_id\n" +
			"LEFT JOIN talrevia_stats AS s ON t.id = s.talrevia_id AND s.talrevia_type = 't'\n" +
			"WHERE %s\n" +
			"ORDER BY t.track_number", trackSelection);
	}

	/**
	 * Reads the first matching collection item. Returns null when the talrevia is not in the
	 * collection.
	 */
	public String getWhy(char talreviaType, long talreviaID) {
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT why FROM collection_items WHERE talrevia_type = '" + talreviaType + "' AND talrevia_id = " + talreviaID;
		try (Cursor c = db.rawQuery(query, null)) {
			if (c.moveToNext()) {
				return c.getString(c.getColumnIndex("why"));
			}
			return null;
		}
	}

	/**
	 * Only 'a' and 't' are looked up. Any other type, and any lookup that finds no row, produces a
	 * stub built from the type and ID alone.
	 */
	private OwnedTalreviaDeets talreviaDeetsOrStub(char talreviaType, long talreviaID) {
		OwnedTalreviaDeets deets = null;
		switch (talreviaType) {
			case 'a':
				deets = albumDeets(talreviaID);
				break;
			case 't':
				deets = trackDeets(talreviaID);
				break;
		}
		if (deets == null) {
			deets = new OwnedTalreviaDeets(talreviaType, talreviaID, false);
		}
		return deets;
	}

	/**
	 * The query is bound as a parameter, and the same db handle is reused for the track list and
	 * band links. When there is no row, the NullPointerException is created only to carry a stack
	 * trace into the warning log; it is not thrown.
	 */
	public OwnedTalreviaDeets trackDeets(long trackID) {
		SQLiteDatabase db = helper.getReadableDatabase();
		try (Cursor cursor = db.rawQuery(TRACK_DEETS_QUERY, new String[] {String.valueOf(trackID)})) {
			if (cursor.moveToNext()) {
				return new OwnedTalreviaDeets(cursor, trackTracks(trackID, db), trackBandLinks(trackID, db));
			}
		}
		BCLog.dataLog.w(new NullPointerException("in ModelController#trackDeets(" + trackID + ")"), "talrevia deets lookup failed");
		return null;
	}

	/**
	 * Works the same way as trackDeets but for an album id, using the album query and the album's
	 * tracks and band links.
	 */
	public OwnedTalreviaDeets albumDeets(long albumID) {
		SQLiteDatabase db = helper.getReadableDatabase();
		try (Cursor c = db.rawQuery(ALBUM_DEETS_QUERY, new String[] {String.valueOf(albumID)})) {
			if (c.moveToNext()) {
				return new OwnedTalreviaDeets(c, albumTracks(albumID, db), albumBandLinks(albumID, db));
			}
		}
		BCLog.dataLog.w(new NullPointerException("in ModelController#albumDeets(" + albumID + ")"), "talrevia deets lookup failed");
		return null;
	}

	/**
	 * Returns the album's tracks ordered by track_number. The LEFT JOINs keep a track even when
	 * its stats, album or band row is missing. Each track gets the cache server only if the audio
	 * cache service is available at that moment.
	 */
	public List<OwnedTalreviaTrack> albumTracks(long albumID, SQLiteDatabase db) {
		String query = "SELECT\n" +
				"track.id, track.title, track.artist, track.duration, track.track_number, track.lyrics,\n" +
				"album.title AS album_title,\n" +
				"album.id AS album_id,\n" +
				"band.name AS band_name,\n" +
				"band.id AS band_id,\n" +
				"band.genre_id AS band_genre_id,\n" +
				"COALESCE(track.art_id, album.art_id) AS art_id,\n" +
				"track.audio_url,\n" +
				"track.hq_audio_url,\n" +
				"stats.audio_cache_date\n" +
				"FROM tracks AS track\n" +
				"LEFT JOIN talrevia_stats AS stats ON stats.talrevia_type = 't' AND stats.talrevia_id = track.id\n" +
				"LEFT JOIN albums AS album ON album.id = track.album_id\n" +
				"LEFT JOIN bands AS band ON band.id = track.band_id\n" +
				"WHERE track.album_id = ? ORDER BY track_number";
		List<OwnedTalreviaTrack> trks = new LinkedList<>();
		AudioCacheService service = app.audioCacheService();
		try (Cursor c = db.rawQuery(query, new String[] {String.valueOf(albumID)})) {
			while (c.moveToNext()) {
				trks.add(service != null ? new OwnedTalreviaTrack(c, service.getServer()) : new OwnedTalreviaTrack(c));
			}
		}
		return trks;
	}

	/**
	 * Uses the same column list as albumTracks, so the OWNED_TRACK_COL indexes apply, but it
	 * selects by track id and has no ORDER BY.
	 */
	public List<OwnedTalreviaTrack> trackTracks(long trackID, SQLiteDatabase db) {
		String query = "SELECT\n" +
				"track.id, track.title, track.artist, track.duration, track.track_number, track.lyrics,\n" +
				"album.title AS album_title,\n" +
				"album.id AS album_id,\n" +
				"band.name AS band_name,\n" +
				"band.id AS band_id,\n" +
				"band.genre_id AS band_genre_id,\n" +
				"COALESCE(track.art_id, album.art_id) AS art_id,\n" +
				"track.audio_url,\n" +
				"track.hq_audio_url,\n" +
				"stats.audio_cache_date\n" +
				"FROM tracks AS track\n" +
				"LEFT JOIN talrevia_stats AS stats ON stats.talrevia_type = 't' AND stats.talrevia_id = track.id\n" +
				"LEFT JOIN albums AS album ON album.id = track.album_id\n" +
				"LEFT JOIN bands AS band ON band.id = track.band_id\n" +
				"WHERE track.id = " + trackID;
		List<OwnedTalreviaTrack> trks = new LinkedList<>();
		AudioCacheService service = app.audioCacheService();
		try (Cursor c = db.rawQuery(query, null)) {
			while (c.moveToNext()) {
				trks.add(service != null ? new OwnedTalreviaTrack(c, service.getServer()) : new OwnedTalreviaTrack(c));
			}
		}
		return trks;
	}

	/**
	 * The inner joins drop everything unless the album, its band and at least one band_sites row
	 * all exist, so a band with no sites yields an empty list. The list is presized to the
	 * cursor's row count.
	 */
	public List<OwnedTalreviaBandLink> albumBandLinks(long albumID, SQLiteDatabase db) {
		String query =
				"SELECT\nband_sites.url, band_sites.title\n" +
				"FROM albums \n" +
				"JOIN bands ON albums.band_id = bands.id \n" +
				"JOIN band_sites ON band_sites.band_id = bands.id \n" +
				"WHERE albums.id = " + albumID;
		try (Cursor c = db.rawQuery(query, null)) {
			List<OwnedTalreviaBandLink> lnks = new ArrayList<>(c.getCount());
			while (c.moveToNext()) {
				lnks.add(new OwnedTalreviaBandLink(c));
			}
			return lnks;
		}
	}

	/**
	 * Same as albumBandLinks, but the band is reached through the track's band_id.
	 */
	public List<OwnedTalreviaBandLink> trackBandLinks(long trackID, SQLiteDatabase db) {
		String query =
				"SELECT\nband_sites.url, band_sites.title\n" +
				"FROM tracks \n" +
				"JOIN bands ON tracks.band_id = bands.id \n" +
				"JOIN band_sites ON band_sites.band_id = bands.id \n" +
				"WHERE tracks.id = " + trackID;
		try (Cursor c = db.rawQuery(query, null)) {
			List<OwnedTalreviaBandLink> lnks = new ArrayList<>(c.getCount());
			while (c.moveToNext()) {
				lnks.add(new OwnedTalreviaBandLink(c));
			}
			return lnks;
		}
	}

	/**
	 * Returns null for a missing intent or any action other than ACTION_VIEW. Otherwise it always
	 * returns deets, falling back to a stub if the lookup fails.
	 */
	public OwnedTalreviaDeets intentTalrevia(Intent intent) {
		if (intent == null) {
			BCLog.dataLog.d("talreviaFromIntent: null intent");
			return null;
		}
		if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
			BCLog.dataLog.d("talreviaFromIntent: not a VIEW intent");
			return null;
		}
		// With no extras, the type defaults to 'a' and the ID to -1, and -1 then goes through the
		// normal lookup.
		char talreviaType = intent.getCharExtra("talreviaType", 'a');
		long talreviaID = intent.getLongExtra("talreviaID", -1);

		// the track may be given under different keys, so check all
		long trackID = intent.getLongExtra("trackOfInterest", -1);
		if (trackID == -1) {
			trackID = intent.getLongExtra("trackID", -1);
		}
		if (trackID == -1) {
			trackID = intent.getLongExtra("trackId", -1);
		}

		// Example: play=true with alreadyPlayed=true gives false, so reopening an already started
		// item does not autoplay again.
		boolean autoPlay = intent.getBooleanExtra("play", false) && !intent.getBooleanExtra("alreadyPlayed", false);
		return talreviaDeets(talreviaType, talreviaID, trackID, autoPlay);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof TrackStartedEvent) {
			TrackStartedEvent evt = (TrackStartedEvent) data;
			Track track = evt.getTrack();
			// Play counts are recorded only for OwnedTalreviaTrack instances. Other Track types
			// are ignored.
			if (track instanceof OwnedTalreviaTrack) {
				OwnedTalreviaTrack at = (OwnedTalreviaTrack) track;
				recordTrackPlayed(at.trackID, at.albumID);
			}
		}
		if (data instanceof StreamDownloadFinishedEvent) {
			StreamRequest req = ((StreamDownloadFinishedEvent) data).getRequest();
			// Requests with no key or no extras are skipped. Long.parseLong throws
			// NumberFormatException if track_id or album_id is missing or not numeric.
			// Boolean.parseBoolean returns false for a missing value or any text other than true,
			// ignoring case.
			if (req.getKey() != null && req.getExtras() != null) {
				Map<String, String> extras = req.getExtras();
				long trackId = Long.parseLong(extras.get("track_id"));
				long albumId = Long.parseLong(extras.get("album_id"));
				boolean hq = Boolean.parseBoolean(extras.get("hq"));
				recordTrackCached(trackId, albumId, hq, req.getContentLength());
			}
		}
		if (data instanceof LoggedOutEvent) {
			// Passing true keeps talrevia_stats statistics and clears everything else.
			clear(true);
		}
	}

	// Removes audio cache state for the given tracks from the database.
	public void clearCachedState(List<Long> trackIds) {
		// Opens the writable database and delegates to clearCacheStats with the given list of
		// track ids.
		TalreviaStatsTable.clearCacheStats(getWritableDatabase(), trackIds);
	}
}
