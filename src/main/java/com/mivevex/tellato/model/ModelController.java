/*
 * Keeps the app's local library model (purchased collection items, wishlist items, playlists,
 * their tracks and bands, play statistics and audio cache state) in a SQL database reached through
 * Database read and write callbacks. In-memory caches of those rows are loaded lazily with a
 * double-checked lock, merged in place after partial stores, and set back to null after broader
 * changes so the next getter reloads them. Audio cache dates and sizes are written per track in
 * talrevia_stats, then copied up as totals onto the album and playlist rows that contain the
 * track. Playback position reports pass through a small batcher before they are stored as
 * per-context resume points. Each change ends by notifying one of several WeakObservable channels,
 * which observers use to refresh what they show.
 */
package com.mivevex.tellato.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LruCache;
import android.util.Pair;

import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.tellato.collection.data.CollectionBandInfo;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionOrderable;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.collection.data.CollectionTrackURLInfo;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.DownloadItem;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.tellato.playlist.data.PlaylistData;
import com.mivevex.tellato.playlist.data.PlaylistEntry;
import com.mivevex.tellato.wishlist.data.WishlistEntry;
import com.mivevex.tellato.wishlist.data.WishlistItem;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import app.art.ArtCacher;
import app.download.ErrorResponse;
import app.database.Database;
import app.image.ImagePrecacher;
import app.image.ImageSpec;
import app.collection.model.ItemIds;
import app.collection.model.TimedEntry;
import collection.order.AddedCollectionSort;
import collection.order.CollectionFilter;
import collection.order.CollectionSort;
import collection.order.DownloadCollectionSort;
import collection.order.UpdatedCollectionSort;
import app.collection.state.CollectionApi;
import app.collection.state.CollectionSyncController;
import app.collection.state.SyncType;
import app.database.tables.AlbumsTable;
import app.database.tables.BandSitesTable;
import app.database.tables.BandsTable;
import app.database.tables.CollectionItemsTable;
import app.database.tables.ContextTrackResumesTable;
import app.database.tables.NonOwnedTrackPlaysTable;
import app.database.tables.PlaylistItemTable;
import app.database.tables.PlaylistTable;
import app.database.tables.StatEventTable;
import app.database.tables.TrackTable;
import app.database.tables.TalreviaStatsTable;
import app.database.tables.WishlistItemsTable;
import util.AsyncRequestTask;
import util.Box;
import util.StringUtils;
import wishlist.WishlistListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance (see getInstance) observes the collection sync controller so it can rebuild
 * playlists after a sync, and serves as the wishlist listener for the storeWishlistItems,
 * clearWishlist and collectWishlistGarbage callbacks.
 */
public class ModelController implements Observer, WishlistListener {
    /**
     * Static, and assigned by every constructor call, so getDatabase returns the store of the most
     * recently built controller. The callback-based helpers below run all their SQL through it.
     */
    public static Database mDatabase;
    /**
     * createTables walks this array in order and records each table's version under its tableName
     * in the versions table. A table added here is created on the next start, and a version bump
     * is migrated through schema.failIncompatible one step at a time.
     */
    public static final Schema[] schemas = {CollectionItemsTable.schema, BandsTable.schema, BandSitesTable.schema,
            TrackTable.schema, AlbumsTable.schema, TalreviaStatsTable.schema, ContextTrackResumesTable.schema,
            WishlistItemsTable.schema, StatEventTable.schema, NonOwnedTrackPlaysTable.schema, PlaylistTable.schema,
            PlaylistItemTable.schema};
    /**
     * Preference keys for the stored sort and filter choices. The matching getters parse the
     * stored string and fall back to a default when the value is missing or unknown, and the
     * setters write the enum's toString.
     */
    public static String collectionSortKey = "collectionSortBy";
    public static String playlistsSortKey = "playlistsSortBy";
    public static String downloadsSortKey = "downloadsSortBy";
    public static String wishlistSortKey = "wishlistSortBy";
    public static String collectionFilterKey = "collectionFilterBy";
    /**
     * Cached byte total of all track audio. Null means unknown: getTotalCacheSize then recomputes
     * it under mCacheSizeLock, and track cache writes set it back to null.
     */
    public Long mTotalCacheSize;
    /**
     * Cached byte total of rows marked as user downloads. It follows the same null-means-recompute
     * rule under mCacheSizeLock as mTotalCacheSize.
     */
    public Long mUserDownloadsSize;
    /**
     * Collection entries keyed by collection id, which is the type letter followed by the id (for
     * example "a7" for album 7). The field is volatile so the unlocked first check in the
     * double-checked loaders sees a map published by another thread.
     */
    public volatile Map<String, CollectionEntry> mCollectionEntries;
    /**
     * Art ids used by collection albums and tracks. Null means stale: writes that change the
     * collection set it to null, and getCollectionArtIds reloads it.
     */
    public volatile Set<Long> mCollectionArtIds;
    /**
     * Owned tracks keyed by track id, loaded in full by getCollectionTracks. While it is null,
     * getTrackEntries answers from mTrackCache and the database.
     */
    public volatile Map<Long, CollectionEntry> mCollectionTracks;
    /**
     * Wishlist entries keyed by talrevia key. getWishlistEntries reloads this map whenever it is
     * null or empty.
     */
    public volatile Map<String, WishlistEntry> mWishlistEntries;
    /**
     * Playlist entries keyed by "q" plus the local playlist id.
     */
    public volatile Map<String, PlaylistEntry> mPlaylistEntries;
    /**
     * Bands of collection items keyed by band id. It is nulled after collection writes and
     * reloaded by getCollectionBands.
     */
    public volatile Map<Long, CollectionBand> mCollectionBands;
    /**
     * The three current-playback ids are set by reportPlayback. getAudioCachePurgeCandidates reads
     * them so it does not purge what is playing now; a null id is treated there as 0.
     */
    public Long mCurrentTrackId;
    public Long mCurrentAlbumId;
    public Long mCurrentPlaylistId;
    public final BCLog mLog = BCLog.DATA_LOG;
    /**
     * Several art and image precaching paths are switched off when this flag is true.
     */
    public final boolean mIsAndroid =
            Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.Android;
    /**
     * A collection query: each purchased item (purchase_date set and non-zero) is joined to its
     * track or album, and a track's album is joined as ta. play_count takes the larger of the
     * item's own stats and its album's stats. uncached_album_tracks is an album's track count
     * minus the tracks that have an audio cache date.
     */
    public final String mCollectionItemsQuery = "SELECT c.token, c.talrevia_type, c.talrevia_id, COALESCE(a.is_preorder,0) AS is_preorder, COALESCE(a.release_date, t.release_date) AS release_date, c.purchase_date, c.preorder_release_date, c.mod_date, COALESCE(a.page_url, t.page_url) AS page_url, COALESCE(a.about, t.about) AS about, COALESCE(a.credits, t.credits) AS credits, c.`index` AS `index`, c.hidden, c.why, COALESCE(a.featured_track_id, t.id) AS featured_track_id, c.gift_sender_name AS gift_sender_name, c.gift_sender_note AS gift_sender_note, COALESCE(t.title, a.title) AS title, COALESCE(t.artist, ta.artist, a.artist, b.name) AS artist, b.id AS band_id, b.genre_id AS band_genre_id, MAX(COALESCE(cs.play_count,0), COALESCE(ts.play_count,0)) AS play_count, MAX(COALESCE(cs.last_play_date, 0), COALESCE(ts.last_play_date, 0)) AS last_play_date, cs.audio_cache_date AS track_cache_date, album_cache_stats.uncached_album_tracks AS uncached_album_tracks, COALESCE(ta.art_id, t.art_id, a.art_id) AS art_id, a.sync_date AS album_sync_date FROM collection_items AS c LEFT JOIN tracks AS t ON c.talrevia_type = 't' AND t.id = c.talrevia_id LEFT JOIN albums AS ta ON ta.id = t.album_id LEFT JOIN albums AS a ON c.talrevia_type = 'a' AND a.id = c.talrevia_id LEFT JOIN talrevia_stats AS cs ON c.talrevia_type = cs.talrevia_type AND c.talrevia_id = cs.talrevia_id LEFT JOIN talrevia_stats AS ts ON 'a' = ts.talrevia_type AND ta.id = ts.talrevia_id LEFT JOIN (SELECT album_id, COUNT(*) - COUNT(audio_cache_date) AS uncached_album_tracks FROM tracks t1 LEFT JOIN talrevia_stats ts1 ON (t1.id = ts1.talrevia_id AND ts1.talrevia_type = 't') GROUP BY album_id ) AS album_cache_stats ON (c.talrevia_type = 'a' AND c.talrevia_id = album_cache_stats.album_id) JOIN bands AS b ON b.id IN (t.band_id, a.band_id) WHERE purchase_date IS NOT NULL AND purchase_date != 0 ";
    /**
     * Square thumbnail size for art precaching. While it stays 0, precacheCollectionArt and
     * storeCollectionItems skip starting the precacher.
     */
    public int mCollectionThumbSize = 0;
    public final boolean mLegacyMode = false;
    /**
     * Buffers frequent position reports from reportPlayback so that they are saved in batches
     * rather than on every call.
     */
    public PlayStatBatcher mPlayStatBatcher = new PlayStatBatcher();
    /**
     * Guards mTotalCacheSize and mUserDownloadsSize while they are recomputed, reset to null or
     * set to 0.
     */
    public final Object mCacheSizeLock = new Object();
    /**
     * Receives CollectionUpdateEvent subclasses: items updated, collection reset, sync finished
     * and art precached.
     */
    public final WeakObservable mCollectionUpdates = new WeakObservable("ModelCollectionUpdate");
    /**
     * Guards loading and invalidation of the collection caches: entries, tracks, bands, art ids
     * and the LRU track cache.
     */
    public final Object mCollectionLock = new Object();
    public final WeakObservable mCollectionSortChanged = new WeakObservable("CollectionSortChanged");
    public final WeakObservable mPlaylistsSortChanged = new WeakObservable("PlaylistsSortChanged");
    public final WeakObservable mDownloadsSortChanged = new WeakObservable("DownloadsSortChanged");
    public boolean mImagePrecacheEnabled = false;
    public final ImagePrecacher mImagePrecacher = new ImagePrecacher(true).setLimit(2);
    /**
     * isArtKnown checks this list before it checks the collection art ids.
     */
    public final ArrayList<Long> pendingTrackIds = new ArrayList<>(0);
    /**
     * Holds up to 100 track entries that getTrackEntries fetched one by one while the full
     * mCollectionTracks map was not loaded. It is emptied whenever the full map is reloaded or
     * audio is purged.
     */
    public final LruCache<Long, CollectionEntry> mTrackCache = new LruCache<>(100);
    public final WeakObservable mWishlistUpdates = new WeakObservable("ModelWishlistUpdate");
    public final Object mWishlistLock = new Object();
    public final WeakObservable mWishlistSortChanged = new WeakObservable("WishlistSortChanged");
    public final WeakObservable mPlaylistUpdates = new WeakObservable("ModelPlaylistUpdate");
    public final Object mPlaylistLock = new Object();

    /**
     * Runs the table setup synchronously before anything can query. A migration failure therefore
     * throws out of the constructor and, through InstanceHolder, out of the first getInstance
     * call.
     */
    public ModelController(Database database) {
        mDatabase = database;
        createTables(database);
        // Registration makes update() reload the playlist entries after every non-individual sync.
        CollectionSyncController.getInstance().getObservable().addObserver(this);
    }

    /** singleton */
    public static ModelController getInstance() {
        // The holder class is initialized by the JVM on first access, so the controller and its
        // table setup are built lazily and only once.
        return InstanceHolder.INSTANCE;
    }

    /** The store that the model's tasks read and write. */
    public static Database getDatabase() {
        return mDatabase;
    }

    /** The log of the controller's tasks. */
    public static BCLog getLog(ModelController controller) {
        return controller.mLog;
    }

    /**
     * Runs the cleanup steps in this order inside one write. A RuntimeException from any step is
     * logged and not rethrown, so the steps after it are skipped for this run.
     */
    public void collectGarbage() {
        long start = System.currentTimeMillis();
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                try {
                    AlbumsTable.collectGarbage(connection);
                    TrackTable.deleteOrphanedTracks(connection);
                    TalreviaStatsTable.deleteOrphanedStats(connection);
                    BandsTable.collectGarbage(connection);
                    BandSitesTable.collectGarbage(connection);
                    // Art cleanup runs after the album and track rows are gone, so the ids it
                    // treats as known describe the remaining collection.
                    updateArtCache(connection);
                    WishlistItemsTable.deletePurchasedItems(connection);
                } catch (RuntimeException exc) {
                    mLog.error("ModelController: problem garbage collecting collection", exc);
                }
            }
        });
        mLog.info("ModelController: garbage collection took", elapsedSeconds(start), "seconds.");
    }

    /**
     * Reads play counts of unowned tracks from non_owned_track_plays, counting only rows whose
     * phase is "c". Ids are joined straight into the IN list. Example: ids [5, 9] with three
     * matching rows for 5 return {5: count 3, limit reached, 9: default count}. A null or empty
     * list returns an empty map without a query.
     */
    public Map<Long, UnownedPlayCount> getUnownedPlayCounts(List<Long> trackIDs) {
        final Map<Long, UnownedPlayCount> counts = new HashMap<>();
        if (trackIDs != null && !trackIDs.isEmpty()) {
            final String ids = StringUtils.join(",", trackIDs);
            mDatabase.write(new Database.WriteCallback() {
                @Override
                public void run(Database.Connection connection, Database.TransactionControl transaction) {
                    try (Database.Cursor cursor = connection.query(
                            "SELECT track_id, COUNT(*) AS play_count FROM non_owned_track_plays WHERE track_id IN ("
                                    + ids + ") AND phase = ? GROUP BY track_id", "c")) {
                        while (cursor != null && cursor.next()) {
                            long trackID = cursor.getLong("track_id");
                            int playCount = cursor.getInt("play_count");
                            counts.put(trackID, new UnownedPlayCount(playCount));
                        }
                    }
                }
            });
            // Ids with no matching rows still get an entry, a zero count with both flags false, so
            // callers can read every requested id.
            for (Long id : trackIDs) {
                counts.computeIfAbsent(id, key -> new UnownedPlayCount());
            }
        }
        return counts;
    }

    /** removes multiple instances of WishlistItem with same talrevia type|id */
    public void removeWishlistItem(final String type, final long id) {
        String key = type + id;
        // The cached entry is dropped before the row is deleted, so readers of the map stop seeing
        // the item even before the write finishes.
        synchronized (mWishlistLock) {
            if (mWishlistEntries != null) {
                mWishlistEntries.remove(key);
            }
        }
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                connection.execute("DELETE FROM wishlist_items WHERE talrevia_type = ? AND talrevia_id = ?",
                        type, id);
            }
        });
        // Observers get the removed type and id through the event rather than by reloading the
        // whole wishlist.
        mWishlistUpdates.notifyObservers(new WishlistItemRemovedEvent(type, id));
    }

    /**
     * Passes the art ids the collection still uses to ArtCacher so it can drop art not in that
     * set. On Android the method returns at once.
     */
    public final void updateArtCache(Database.Connection connection) {
        if (mIsAndroid) {
            return;
        }
        Set<Long> artIds = mCollectionArtIds;
        // Uses the cached set when one is loaded; otherwise it queries with the caller's
        // connection, because this runs inside the caller's write.
        Set<Long> knownArtIds = artIds == null ? fetchCollectionArtIds(connection) : artIds;
        ArtCacher.getInstance().collectUnowned(knownArtIds);
    }

    /**
     * Builds one DownloadItem per row that carries a user download date. Rows come oldest first
     * and the LinkedHashSet keeps that order.
     */
    public Set<DownloadItem> getUserDownloads() {
        final Set<DownloadItem> downloads = new LinkedHashSet<>();
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                try (Database.Cursor cursor = connection.rawQuery("SELECT talrevia_type as type, talrevia_id as id, user_download_date as date_added FROM talrevia_stats WHERE user_download_date IS NOT NULL ORDER BY user_download_date")) {
                    if (cursor != null) {
                        int typeIdx = cursor.getColumnIndex("type");
                        int idIdx = cursor.getColumnIndex("id");
                        int dateAddedIdx = cursor.getColumnIndex("date_added");
                        while (cursor.next()) {
                            DownloadItem.ItemType type = DownloadItem.ItemType.fromString(cursor.getString(typeIdx));
                            // A type string that ItemType cannot parse gives null, and that row is
                            // skipped.
                            if (type == null) {
                                continue;
                            }
                            long id = cursor.getLong(idIdx);
                            long dateAdded = cursor.getLong(dateAddedIdx);
                            List<CollectionTrack> tracks;
                            // Each download carries its tracks: album ids go through "a", single
                            // tracks through "t", and playlists through "q", which loadTracksFor
                            // sends to the playlist item table.
                            switch (type) {
                                case ALBUM:
                                    tracks = loadTracksFor(connection, "a", Collections.singletonList(id));
                                    break;
                                case TRACK:
                                    tracks = loadTracksFor(connection, "t", Collections.singletonList(id));
                                    break;
                                case PLAYLIST:
                                    tracks = loadTracksFor(connection, "q", Collections.singletonList(id));
                                    break;
                                default:
                                    tracks = new ArrayList<>();
                                    break;
                            }
                            downloads.add(new DownloadItem(type, id, dateAdded, tracks));
                        }
                    }
                }
            }
        });
        return downloads;
    }

    /**
     * Updates only the in-memory album entry ("a" plus id). The database value is written by
     * denormalizeAlbumAudioCache, which then calls this. A null cacheDate marks the album as
     * having no cached audio.
     */
    public final void updateCachedAlbumAudioCacheDate(long albumID, Long cacheDate) {
        mLog.debug("updateCachedAlbumAudioCacheDate begin");
        Map<String, CollectionEntry> entries = mCollectionEntries;
        if (entries != null) {
            CollectionEntry entry = entries.get("a" + albumID);
            if (entry != null) {
                entry.setTrackCacheDate(cacheDate);
            }
        }
    }

    /**
     * Picks tracks whose cached audio may be deleted, oldest play first. User downloads,
     * downloaded albums and playlists, the current track and the current playlist are never
     * chosen. The current album is used only as a last resort.
     */
    public Set<Long> getAudioCachePurgeCandidates() {
        final Set<Long> candidates = new HashSet<>();
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                // Null current ids become 0 so they can be bound as parameters that match no real
                // row.
                long trackID = mCurrentTrackId != null ? mCurrentTrackId : 0L;
                long albumID = mCurrentAlbumId != null ? mCurrentAlbumId : 0L;
                long playlistID = mCurrentPlaylistId != null ? mCurrentPlaylistId : 0L;
                mLog.debug("getAudioCachePurgeCandidates excluding track:", trackID, ", album:", albumID,
                        ", playlist:", playlistID);
                // Up to 15 cached, non-downloaded album tracks outside the current album and
                // playlist. Because SQL compares NULL with <> as unknown, tracks without an album
                // never match here; the next query covers them.
                try (Database.Cursor cursor = connection.query("SELECT track.id FROM tracks AS track     JOIN talrevia_stats AS ts ON track.id = ts.talrevia_id AND ts.talrevia_type = 't' WHERE track.album_id <> ?     AND track.id <> ?     AND ts.audio_cache_date IS NOT NULL     AND ts.user_download_date IS NULL     AND track.album_id NOT IN (        SELECT talrevia_id FROM talrevia_stats         WHERE talrevia_type = 'a'         AND user_download_date IS NOT NULL     )     AND track.id NOT IN (        SELECT item_id         FROM playlist_items pi         JOIN talrevia_stats ts ON pi.playlist_id = ts.talrevia_id AND ts.talrevia_type = 'q'         WHERE ts.user_download_date IS NOT NULL OR pi.playlist_id = ?    )  ORDER BY last_play_date, audio_cache_date LIMIT 15",
                        albumID, trackID, playlistID)) {
                    while (cursor != null && cursor.next()) {
                        mLog.debug("purge candidate track", cursor.getLong(0));
                        candidates.add(cursor.getLong(0));
                    }
                }
                // Adds at most one cached track that has no album, excluding the current track.
                try (Database.Cursor cursor = connection.query("SELECT track.id\nFROM talrevia_stats AS stats JOIN tracks AS track ON track.id = stats.talrevia_id WHERE stats.talrevia_type = 't'     AND stats.audio_cache_date IS NOT NULL     AND stats.user_download_date IS NULL     AND track.album_id IS NULL     AND track.id <> ? ORDER BY stats.last_play_date, stats.audio_cache_date LIMIT 1",
                        trackID)) {
                    if (cursor != null && cursor.next()) {
                        mLog.debug("purge candidate standalone track", cursor.getLong(0));
                        candidates.add(cursor.getLong(0));
                    }
                }
                // as a last resort, purge from the album that is playing unless it is a user download
                if (candidates.isEmpty() && mCurrentAlbumId != null
                        && !AudioCache.getInstance().hasEntry("a" + mCurrentAlbumId)) {
                    // Only runs when both earlier queries found nothing. It takes the least
                    // recently played cached track of the playing album, never the playing track
                    // itself.
                    try (Database.Cursor cursor = connection.query("SELECT track.id FROM talrevia_stats AS stats JOIN tracks AS track ON track.id = stats.talrevia_id WHERE track.album_id = ?     AND stats.talrevia_type = 't'     AND stats.audio_cache_date IS NOT NULL     AND stats.user_download_Date IS NULL     AND track.id <> ? ORDER BY stats.last_play_date, stats.audio_cache_date LIMIT 1",
                            albumID, trackID)) {
                        while (cursor != null && cursor.next()) {
                            mLog.debug("purge candidate track", cursor.getLong(0), "from currently playing album",
                                    albumID);
                            candidates.add(cursor.getLong(0));
                        }
                    }
                }
            }
        });
        return candidates;
    }

    /**
     * Returns the cached user-download total, or computes it under mCacheSizeLock when it is null.
     * The sum covers every row type marked as a user download that also has a cache date.
     */
    public long getUserDownloadsSize() {
        long size;
        synchronized (mCacheSizeLock) {
            Long cachedSize = mUserDownloadsSize;
            if (cachedSize == null) {
                mDatabase.rawRead(new Database.ReadCallback() {
                    @Override
                    public void run(Database.Connection connection) {
                        try (Database.Cursor cursor = connection.rawQuery("SELECT SUM(audio_cache_size) as user_downloads_size FROM talrevia_stats WHERE user_download_date IS NOT NULL AND audio_cache_date IS NOT NULL")) {
                            if (cursor != null && cursor.next()) {
                                mUserDownloadsSize = cursor.getLong("user_downloads_size");
                            }
                        }
                    }
                });
                // Returns the freshly stored field while still holding the lock.
                return mUserDownloadsSize;
            }
            size = cachedSize;
        }
        return size;
    }

    /**
     * Bumps the in-memory play stats of a collection track and, for album or playlist playback, of
     * its container. Example: track 12 played from album 4 with topType "a" bumps "t12" and then
     * "a4". With topType "t" or a null albumID only the track entry is bumped. An unloaded map is
     * skipped.
     */
    public void bumpCollectionPlayStats(long trackID, Long albumID, String topType, long timestamp) {
        Map<String, CollectionEntry> entries = mCollectionEntries;
        if (entries != null) {
            CollectionEntry entry = entries.get("t" + trackID);
            if (entry != null) {
                entry.bumpPlayStat(timestamp);
            }
            if (!topType.equals("t") && albumID != null) {
                CollectionEntry albumEntry = entries.get(topType + albumID);
                if (albumEntry != null) {
                    albumEntry.bumpPlayStat(timestamp);
                }
            }
        }
    }

    /**
     * Sums cache sizes over track rows only. Album and playlist rows also carry audio_cache_size,
     * written as totals by the denormalize methods, so counting them would count the same bytes
     * twice.
     */
    public long getTotalCacheSize() {
        long size;
        synchronized (mCacheSizeLock) {
            Long cachedSize = mTotalCacheSize;
            if (cachedSize == null) {
                mDatabase.rawRead(new Database.ReadCallback() {
                    @Override
                    public void run(Database.Connection connection) {
                        try (Database.Cursor cursor = connection.rawQuery("SELECT SUM(audio_cache_size) as total_cache_size FROM talrevia_stats WHERE talrevia_type = 't' AND audio_cache_date IS NOT NULL")) {
                            if (cursor != null && cursor.next()) {
                                mTotalCacheSize = cursor.getLong("total_cache_size");
                            }
                        }
                    }
                });
                return mTotalCacheSize;
            }
            size = cachedSize;
        }
        return size;
    }

    /**
     * Reloads the whole wishlist when the cache is null or empty. An empty wishlist therefore
     * queries again on every call.
     */
    public Map<String, WishlistEntry> getWishlistEntries() {
        if (mWishlistEntries == null || mWishlistEntries.isEmpty()) {
            synchronized (mWishlistLock) {
                // Checked again under the lock so that two threads that both saw an empty map do
                // not load it twice.
                if (mWishlistEntries == null || mWishlistEntries.isEmpty()) {
                    mDatabase.rawRead(new Database.ReadCallback() {
                        @Override
                        public void run(Database.Connection connection) {
                            mWishlistEntries = fetchWishlistItems(connection, null);
                        }
                    });
                }
            }
        }
        return mWishlistEntries;
    }

    /**
     * In-memory counterpart of denormalizePlaylistAudioCache for the playlist entry keyed "q" plus
     * the id. It is a no-op while playlists are not loaded.
     */
    public final void updateCachedPlaylistAudioCacheDate(long playlistID, Long cacheDate) {
        mLog.debug("updateCachedAlbumAudioCacheDate begin");
        Map<String, PlaylistEntry> entries = mPlaylistEntries;
        if (entries != null) {
            CollectionEntry entry = entries.get("q" + playlistID);
            if (entry != null) {
                entry.setTrackCacheDate(cacheDate);
            }
        }
    }

    /**
     * Double-checked lazy load of the collection art ids. The volatile field lets the unlocked
     * first check see a set published under mCollectionLock.
     */
    public final Set<Long> getCollectionArtIds() {
        if (mCollectionArtIds == null) {
            mLog.debug("getCollectionArtIDs begin");
            synchronized (mCollectionLock) {
                if (mCollectionArtIds == null) {
                    mDatabase.rawRead(new Database.ReadCallback() {
                        @Override
                        public void run(Database.Connection connection) {
                            mCollectionArtIds = fetchCollectionArtIds(connection);
                        }
                    });
                }
            }
        }
        return mCollectionArtIds;
    }

    /**
     * With the wishlist loaded, the answer comes only from the map, so a missing key returns null
     * with no database lookup. Otherwise the key is split into its first character and a decoded
     * id, for example "a123" becomes ("a", 123), and just that item is fetched.
     */
    public WishlistEntry getWishlistEntry(final String collectionID) {
        Map<String, WishlistEntry> entries = mWishlistEntries;
        if (entries != null) {
            return entries.get(collectionID);
        }

        mLog.debug("ModelController: getWishlistEntry cache miss");
        final Map<String, WishlistEntry> result = new HashMap<>(1);
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                List<Pair<String, Long>> talreviaKeys = Collections.singletonList(
                        new Pair<>(collectionID.substring(0, 1), Long.decode(collectionID.substring(1))));
                result.putAll(fetchWishlistItems(connection, talreviaKeys));
            }
        });
        return result.get(collectionID);
    }

    /**
     * Same bump rule as bumpCollectionPlayStats, applied to the playlist map, which is keyed "q"
     * plus the id. Example: track 12 in playlist 3 with topType "q" bumps "t12" if present, then
     * "q3".
     */
    public void bumpPlaylistPlayStats(long trackID, Long albumID, String topType, long timestamp) {
        Map<String, PlaylistEntry> entries = mPlaylistEntries;
        if (entries != null) {
            CollectionEntry entry = entries.get("t" + trackID);
            if (entry != null) {
                entry.bumpPlayStat(timestamp);
            }
            if (!topType.equals("t") && albumID != null) {
                CollectionEntry albumEntry = entries.get(topType + albumID);
                if (albumEntry != null) {
                    albumEntry.bumpPlayStat(timestamp);
                }
            }
        }
    }

    /**
     * Double-checked lazy load of all collection bands under mCollectionLock. Here the load runs
     * inside a write callback rather than a read.
     */
    public Map<Long, CollectionBand> getCollectionBands() {
        if (mCollectionBands == null) {
            synchronized (mCollectionLock) {
                if (mCollectionBands == null) {
                    mDatabase.write(new Database.WriteCallback() {
                        @Override
                        public void run(Database.Connection connection, Database.TransactionControl transaction) {
                            mCollectionBands = fetchCollectionBands(connection, null);
                        }
                    });
                }
            }
        }
        mLog.debug("returning", mCollectionBands.size(), "bands");
        return mCollectionBands;
    }

    public WeakObservable getWishlistSortChanged() {
        return mWishlistSortChanged;
    }

    /**
     * A track's cache date can be held in three caches at once, the collection entries, the full
     * track map and the LRU cache, so all three are updated to keep them in agreement. The LRU
     * lookup also counts as an access.
     */
    public final void updateCachedTrackAudioCacheDate(long trackID, Long cacheDate) {
        mLog.debug("updateCachedTrackAudioCacheDate begin");
        Map<String, CollectionEntry> entries = mCollectionEntries;
        if (entries != null) {
            CollectionEntry entry = entries.get("t" + trackID);
            if (entry != null) {
                entry.setTrackCacheDate(cacheDate);
            }
        }
        Map<Long, CollectionEntry> tracks = mCollectionTracks;
        if (tracks != null) {
            CollectionEntry entry = tracks.get(trackID);
            if (entry != null) {
                entry.setTrackCacheDate(cacheDate);
            }
        }
        CollectionEntry entry = mTrackCache.get(trackID);
        if (entry != null) {
            entry.setTrackCacheDate(cacheDate);
        }
    }

    /** for priming, so we can quickly check for cached track art */
    public Map<String, CollectionEntry> getCollectionEntries() {
        // Reloads when the map is null or empty, so clearCollection, which empties the map in
        // place, also forces the next read back to the database.
        if (mCollectionEntries == null || mCollectionEntries.isEmpty()) {
            mLog.debug("getCollectionEntries begin");
            boolean artsNeedLoad;
            synchronized (mCollectionLock) {
                // Another thread may have loaded the map while this one waited for the lock; in
                // that case no art load is scheduled.
                if (mCollectionEntries != null && !mCollectionEntries.isEmpty()) {
                    artsNeedLoad = false;
                } else {
                    mDatabase.rawRead(new Database.ReadCallback() {
                        @Override
                        public void run(Database.Connection connection) {
                            mCollectionEntries = fetchCollectionEntries(connection, null);
                        }
                    });
                    artsNeedLoad = true;
                }
            }
            // Art precaching runs outside the lock, and only after a real reload on non-Android
            // platforms.
            if (artsNeedLoad && !mIsAndroid) {
                precacheCollectionArt();
            }
        }
        return mCollectionEntries;
    }

    /**
     * Parses the stored wishlist sort string and falls back to AddedCollectionSort.defaultSort()
     * when it is missing or unknown.
     */
    public AddedCollectionSort getWishlistSort() {
        AddedCollectionSort sort = AddedCollectionSort.fromString(
                Platform.getPreferences().getString(wishlistSortKey));
        return (sort == null ? AddedCollectionSort.defaultSort() : sort);
    }

    /**
     * Applies the same rule as bumpCollectionPlayStats to the wishlist map. It is called on every
     * play from recordTrackPlay, whatever the top type.
     */
    public void bumpWishlistPlayStats(long trackID, Long albumID, String topType, long timestamp) {
        Map<String, WishlistEntry> entries = mWishlistEntries;
        if (entries != null) {
            CollectionEntry entry = entries.get("t" + trackID);
            if (entry != null) {
                entry.bumpPlayStat(timestamp);
            }
            if (!topType.equals("t") && albumID != null) {
                CollectionEntry albumEntry = entries.get(topType + albumID);
                if (albumEntry != null) {
                    albumEntry.bumpPlayStat(timestamp);
                }
            }
        }
    }

    /**
     * Follows the same rules as getWishlistEntry: a loaded cache answers alone; otherwise the
     * key's first character and decoded tail select one row. Only the "a" and "t" types pass
     * buildTalreviaKeysExpression, so other types read through this path return null.
     */
    public CollectionEntry getCollectionEntry(final String collectionID) {
        Map<String, CollectionEntry> entries = mCollectionEntries;
        if (entries != null) {
            return entries.get(collectionID);
        }
        final Map<String, CollectionEntry> result = new HashMap<>(1);
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                List<Pair<String, Long>> talreviaKeys = Collections.singletonList(
                        new Pair<>(collectionID.substring(0, 1), Long.decode(collectionID.substring(1))));
                result.putAll(fetchCollectionEntries(connection, talreviaKeys));
            }
        });
        return result.get(collectionID);
    }

    public WeakObservable getWishlistUpdates() {
        return mWishlistUpdates;
    }

    /**
     * Saves playback progress of long (10+ minute) or spoken word tracks every ten seconds,
     * and flushes the saved context when playback is about ten seconds from the end.
     */
    public void reportPlayback(String type, long id, long trackID, float duration, float position) {
        // Gives the batcher a chance to save pending positions before this report is looked at.
        mPlayStatBatcher.flushIfDue();
        // Only album, track and playlist contexts change the current ids. Each type clears the
        // other container id, so at most one of album and playlist is non-null.
        if (type.equals("a") || type.equals("t") || type.equals("q")) {
            mCurrentTrackId = trackID;
            if (type.equals("a")) {
                mCurrentAlbumId = id;
                mCurrentPlaylistId = null;
            } else if (type.equals("q")) {
                mCurrentPlaylistId = id;
                mCurrentAlbumId = null;
            } else {
                mCurrentAlbumId = null;
                mCurrentPlaylistId = null;
            }
        }
        // Progress is saved only for tracks of at least 600 seconds or tracks whose band genre
        // counts as spoken word.
        if (duration >= 600.0F || isSpokenWordTrack(trackID)) {
            float timeLeft = duration - position;
            float current = Math.round(position);
            // Records at whole multiples of ten seconds while more than ten seconds remain.
            // Example: position 119.6 rounds to 120, 120 % 10 == 0, so 120 is recorded. Repeat
            // calls in the same second only overwrite the same pending key.
            if (timeLeft > 10.0F && current % 10.0F == 0.0F) {
                mPlayStatBatcher.record(type, id, trackID, Math.round(current));
                return;
            }
            // Within the last 9 to 10 seconds, the saved resume point for this context is flushed.
            if (timeLeft >= 9.0F && timeLeft <= 10.0F) {
                flushContext(type, id);
            }
        }
    }

    public CollectionEntry getCollectionEntryFor(String type, long id) {
        return getCollectionEntry(type + id);
    }

    /**
     * Loads the playlist entries if needed; an empty map means there are no playlists to offer.
     */
    public boolean isPlaylistsAvailable() {
        return !getPlaylistEntries().isEmpty();
    }

    /**
     * Re-stores one item from the server and refreshes every cache that mentions it. The stale
     * check runs before the write because it needs the cache dates already stored.
     */
    public void updateIndividualItem(final CollectionItem item) {
        mLog.debug("updateIndividualItem: " + item.getCollectionID());
        long start = System.currentTimeMillis();
        List<Long> staleTrackIDs = findStaleTrackDownloads(item.getTracks());
        final Box<Map<String, CollectionEntry>> entryBox = new Box<>();
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                boolean failed;
                try {
                    // For an album, tracks no longer on the server copy are removed first; a false
                    // result counts as a failure of the whole update.
                    boolean albumTracksFailed = item.isAlbum()
                            && !TrackTable.removeMissingAlbumTracks(connection, item.getTalreviaID(), item.getTracks());
                    CollectionItemsTable.insertCollectionItem(connection, item);
                    // The && chain stops at the first step that returns false, so later saves are
                    // skipped and failed becomes true.
                    failed = !(!albumTracksFailed
                            && TrackTable.saveTracks(connection, item.getTracks())
                            && TalreviaStatsTable.addTrackStats(connection, item.getTracks())
                            && BandsTable.saveBandInfo(connection, item.getBandInfo())
                            && BandSitesTable.replaceSitesForBand(connection,
                                    item.getBandInfo().getID(), item.getBandInfo().getSites()));
                    // Albums also write their full album row and album stats row; any false there
                    // fails the update.
                    if (item.isAlbum()) {
                        failed = failed
                                || !AlbumsTable.insertFullAlbum(connection, item)
                                || !TalreviaStatsTable.addCollectionItemStats(connection, item);
                    }
                    if (failed) {
                        mLog.error("updateIndividualItem: db update failure");
                    }
                } catch (RuntimeException exc) {
                    mLog.errorException(exc, "updateIndividualItem: exception", item.getCollectionID());
                    failed = true;
                }
                if (failed) {
                    // Rollback discards every step of this item, including the track removal.
                    transaction.setRollback(true);
                } else {
                    List<Pair<String, Long>> talreviaKeys = new ArrayList<>();
                    talreviaKeys.add(new Pair<>(item.getTalreviaType(), item.getTalreviaID()));
                    // The entry is re-read inside the same transaction, so it reflects exactly the
                    // rows just written.
                    entryBox.setValue(fetchCollectionEntries(connection, talreviaKeys));
                }
            }
        });
        mLog.debug("updateIndividualItem: finished writing, now fetching");
        synchronized (mCollectionLock) {
            mLog.debug("updateIndividualItem: did synchronize");
            Map<String, CollectionEntry> collectionEntries = mCollectionEntries;
            Map<String, CollectionEntry> entries = entryBox.getValue();
            // The new entry is merged only into a map that is already loaded. A null map stays
            // null, and the next getCollectionEntries loads it in full.
            if (collectionEntries != null && entries != null) {
                mCollectionEntries.putAll(entries);
            }
            // The track, band and art caches may all have changed with this item, so they are
            // dropped, along with the item's LRU track entries, for the getters to reload.
            mCollectionTracks = null;
            for (CollectionTrack track : item.getTracks()) {
                mTrackCache.remove(track.getID());
            }
            mCollectionBands = null;
            mCollectionArtIds = null;
        }
        mLog.info("ModelController: updating item:", item.getToken(), "took", elapsedSeconds(start), "seconds.");
        // Tracks whose cached audio is older than their new audio are cleared from the audio
        // cache. If the item itself is a user download, that download is resumed to fetch the new
        // files.
        if (!staleTrackIDs.isEmpty()) {
            AudioCache cache = AudioCache.getInstance();
            cache.clearTracks(staleTrackIDs);
            if (cache.hasEntry(item.getCollectionID())) {
                cache.resumeUserDownload(DownloadItem.ItemType.fromString(item.getTalreviaType()),
                        item.getTalreviaID());
            }
        }
        List<String> collectionIDs = new ArrayList<>(1);
        collectionIDs.add(item.getCollectionID());
        mCollectionUpdates.notifyObservers(new ItemsUpdatedEvent(collectionIDs));
    }

    /** What to display, ownership is presumed */
    public CollectionFilter getCollectionFilter() {
        // Parses the stored filter string and falls back to CollectionFilter.ALL when it is
        // missing or unknown.
        CollectionFilter filter = CollectionFilter.fromString(
                Platform.getPreferences().getString(collectionFilterKey));
        return (filter == null ? CollectionFilter.ALL : filter);
    }

    /**
     * Inserts a batch of stat event rows in one write. A JSONException is logged as a warning and
     * the transaction is not rolled back.
     */
    public void storeStatEvents(final JSONArray rows) {
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                try {
                    StatEventTable.schema.insertFromJSON(connection, rows, false);
                } catch (JSONException exc) {
                    mLog.warnException(exc, "JSON error inserting stat_events batch:");
                }
            }
        });
    }

    /**
     * Overwrites the stored standard and high-quality audio URLs of one track.
     */
    public void storeTrackUrls(final Long trackID, final CollectionTrackURLInfo urlInfo) {
        mLog.debug("ModelController: storing fresh track urls for " + trackID);
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                connection.execute("UPDATE tracks SET audio_url = ?, hq_audio_url = ? WHERE id = ?",
                        urlInfo.getAudioURL(), urlInfo.getHqAudioURL(), trackID);
            }
        });
    }

    /** performs a query on the collection items and returns the found item
     *
     * @return null if not found
     */
    public CollectionItem getCollectionItem(final String collectionID) {
        // Returns null for a null id before any database access. The lookup matches the
        // concatenated type and id, for example "a123", against the given id.
        final Box<CollectionItem> itemBox = new Box<>();
        if (collectionID == null) {
            return null;
        }
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                mLog.debug("getCollectionItem query");
                try (Database.Cursor cursor = connection.query("SELECT c.token, c.talrevia_type, c.talrevia_id, COALESCE(a.is_preorder,0) AS is_preorder, COALESCE(a.release_date, t.release_date) AS release_date, c.purchase_date, c.preorder_release_date, c.mod_date, COALESCE(a.page_url, t.page_url) AS page_url, COALESCE(a.about, t.about) AS about, COALESCE(a.credits, t.credits) AS credits, c.`index` AS `index`, c.hidden, c.why, COALESCE(a.featured_track_id, t.id) AS featured_track_id, c.gift_sender_name AS gift_sender_name, c.gift_sender_note AS gift_sender_note, COALESCE(t.title, a.title) AS title, COALESCE(t.artist, ta.artist, a.artist, b.name) AS artist, b.id AS band_id, b.genre_id AS band_genre_id, MAX(COALESCE(cs.play_count,0), COALESCE(ts.play_count,0)) AS play_count, MAX(COALESCE(cs.last_play_date, 0), COALESCE(ts.last_play_date, 0)) AS last_play_date, cs.audio_cache_date AS track_cache_date, album_cache_stats.uncached_album_tracks AS uncached_album_tracks, COALESCE(ta.art_id, t.art_id, a.art_id) AS art_id, a.sync_date AS album_sync_date FROM collection_items AS c LEFT JOIN tracks AS t ON c.talrevia_type = 't' AND t.id = c.talrevia_id LEFT JOIN albums AS ta ON ta.id = t.album_id LEFT JOIN albums AS a ON c.talrevia_type = 'a' AND a.id = c.talrevia_id LEFT JOIN talrevia_stats AS cs ON c.talrevia_type = cs.talrevia_type AND c.talrevia_id = cs.talrevia_id LEFT JOIN talrevia_stats AS ts ON 'a' = ts.talrevia_type AND ta.id = ts.talrevia_id LEFT JOIN (SELECT album_id, COUNT(*) - COUNT(audio_cache_date) AS uncached_album_tracks FROM tracks t1 LEFT JOIN talrevia_stats ts1 ON (t1.id = ts1.talrevia_id AND ts1.talrevia_type = 't') GROUP BY album_id ) AS album_cache_stats ON (c.talrevia_type = 'a' AND c.talrevia_id = album_cache_stats.album_id) JOIN bands AS b ON b.id IN (t.band_id, a.band_id) WHERE purchase_date IS NOT NULL AND purchase_date != 0 AND (c.talrevia_type || c.talrevia_id) = ?",
                        collectionID)) {
                    // Only the first matching row is read; column indexes are looked up by name,
                    // so the column order of the query does not matter.
                    if (cursor != null && cursor.next()) {
                        int tokenIdx = cursor.getColumnIndex("token");
                        int typeIdx = cursor.getColumnIndex("talrevia_type");
                        int idIdx = cursor.getColumnIndex("talrevia_id");
                        int isPreorderIdx = cursor.getColumnIndex("is_preorder");
                        int titleIdx = cursor.getColumnIndex("title");
                        int bandIdIdx = cursor.getColumnIndex("band_id");
                        int bandNameIdx = cursor.getColumnIndex("artist");
                        int artIdIdx = cursor.getColumnIndex("art_id");
                        int urlIdx = cursor.getColumnIndex("page_url");
                        int aboutIdx = cursor.getColumnIndex("about");
                        int creditsIdx = cursor.getColumnIndex("credits");
                        int releaseDateIdx = cursor.getColumnIndex("release_date");
                        int purchaseDateIdx = cursor.getColumnIndex("purchase_date");
                        int modDateIdx = cursor.getColumnIndex("mod_date");
                        int preorderReleaseDateIdx = cursor.getColumnIndex("preorder_release_date");
                        int indexIdx = cursor.getColumnIndex("index");
                        int featuredTrackIdx = cursor.getColumnIndex("featured_track_id");
                        int hiddenIdx = cursor.getColumnIndex("hidden");
                        int whyIdx = cursor.getColumnIndex("why");
                        int giftSenderNameIdx = cursor.getColumnIndex("gift_sender_name");
                        int giftSenderNoteIdx = cursor.getColumnIndex("gift_sender_note");
                        int syncDateIdx = cursor.getColumnIndex("album_sync_date");
                        int playCountIdx = cursor.getColumnIndex("play_count");
                        int lastPlayDateIdx = cursor.getColumnIndex("last_play_date");

                        String type = cursor.getString(typeIdx);
                        if (type != null) {
                            long itemId = cursor.getLong(idIdx);
                            // The item's tracks and band info are loaded on the same connection
                            // while the cursor is still open.
                            List<CollectionTrack> tracks = TrackTable.getTracks(connection, type, new Long[]{itemId});
                            long bandId = cursor.getLong(bandIdIdx);
                            CollectionBandInfo info = BandsTable.getBandInfo(connection, bandId);

                            itemBox.setValue(new CollectionItem(
                                    cursor.getString(tokenIdx),
                                    type,
                                    itemId,
                                    (cursor.getLong(isPreorderIdx) == 1),
                                    cursor.getString(titleIdx),
                                    bandId,
                                    cursor.getString(bandNameIdx),
                                    cursor.getNullableLong(artIdIdx),
                                    cursor.getString(urlIdx),
                                    cursor.getString(aboutIdx),
                                    cursor.getString(creditsIdx),
                                    cursor.getNullableLong(releaseDateIdx),
                                    cursor.getLong(purchaseDateIdx),
                                    cursor.getLong(modDateIdx),
                                    cursor.getNullableLong(preorderReleaseDateIdx),
                                    (int)cursor.getLong(indexIdx),
                                    cursor.getLong(hiddenIdx) == 1,
                                    cursor.getString(whyIdx),
                                    cursor.getNullableLong(featuredTrackIdx),
                                    cursor.getString(giftSenderNameIdx),
                                    cursor.getString(giftSenderNoteIdx),
                                    tracks, info,
                                    cursor.getNullableLong(syncDateIdx),
                                    cursor.getInt(playCountIdx),
                                    cursor.getLong(lastPlayDateIdx)
                            ));
                        } else {
                            mLog.error("getCollectionItem: missing talrevia_type for item");
                        }
                    }
                }
            }
        });
        return itemBox.getValue();
    }

    /**
     * Checks the pending id list first and then the collection art ids, which getCollectionArtIds
     * may load from the database.
     */
    public boolean isArtKnown(long artID) {
        return pendingTrackIds.contains(artID) || getCollectionArtIds().contains(artID);
    }

    /** gets list of the latest items to update */
    public ArrayList<CollectionItem> loadCollectionItems() {
        // Reads every purchased collection item with its tracks and band info under
        // mCollectionLock, so it does not interleave with cache invalidation.
        final ArrayList<CollectionItem> items = new ArrayList<>();
        synchronized (mCollectionLock) {
            mDatabase.rawRead(new Database.ReadCallback() {
                @Override
                public void run(Database.Connection connection) {
                    items.addAll(fetchCollectionItems(connection));
                }
            });
            return items;
        }
    }

    public boolean hasCollectionEntry(String collectionID) {
        return getCollectionEntry(collectionID) != null;
    }

    public WeakObservable getCollectionSortChanged() {
        return mCollectionSortChanged;
    }

    public boolean hasCollectionTrack(long trackID) {
        return getCollectionTrack(trackID) != null;
    }

    public CollectionSort getCollectionSort() {
        CollectionSort sort = CollectionSort.fromString(
                Platform.getPreferences().getString(collectionSortKey));
        return (sort == null ? CollectionSort.defaultSort() : sort);
    }

    public boolean isInCollection(long trackID, Long albumID) {
        // True when the track itself or its album is in the collection. Example: track 12 on album
        // 4 checks "t12" first and "a4" only if that misses.
        return hasCollectionEntry("t" + trackID) || (albumID != null && hasCollectionEntry("a" + albumID));
    }

    public CollectionEntry getCollectionTrack(long trackID) {
        // Loads the full track map on first use, so one lookup can cost a query over all owned
        // tracks.
        return getCollectionTracks().get(trackID);
    }

    public boolean isInCollection(TrackInfo track) {
        return track != null && isInCollection(track.getTrackID(), track.getAlbumID());
    }

    public final CollectionEntry getTrackEntry(Long trackID) {
        // Goes through getTrackEntries, which uses the LRU cache and a single-id query while the
        // full track map is not loaded.
        return getTrackEntries(Collections.singletonList(trackID)).get(trackID);
    }

    public boolean hasPlaylistEntry(String collectionID) {
        return getPlaylistEntry(collectionID) != null;
    }

    public Map<Long, CollectionEntry> getCollectionTracks() {
        return getCollectionTracks(false);
    }

    /**
     * A track counts as cached when its owned-track entry has a cache date. Tracks that are not
     * owned return false.
     */
    public boolean isTrackAudioCached(long trackID) {
        Map<Long, CollectionEntry> tracks = getCollectionTracks();
        if (tracks == null) {
            return false;
        }
        CollectionEntry entry = tracks.get(trackID);
        return entry != null && entry.getTrackCacheDate() != null;
    }

    /**
     * Loads an album's tracks through the "a" path of loadTracksFor in one read.
     */
    public List<CollectionTrack> getAlbumTracks(final long id) {
        final Box<List<CollectionTrack>> trackBox = new Box<>();
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                List<CollectionTrack> tracks = loadTracksFor(connection, "a", Collections.singletonList(id));
                trackBox.setValue(tracks);
            }
        });
        return trackBox.getValue();
    }

    /**
     * Double-checked lazy load of every owned track. With albumTracksOnly a new map is built on
     * each call, holding only entries that have an album id.
     */
    public Map<Long, CollectionEntry> getCollectionTracks(boolean albumTracksOnly) {
        mLog.debug("getCollectionTracks begin");
        Map<Long, CollectionEntry> tracks = mCollectionTracks;
        if (tracks == null) {
            synchronized (mCollectionLock) {
                if (mCollectionTracks == null) {
                    mDatabase.rawRead(new Database.ReadCallback() {
                        @Override
                        public void run(Database.Connection connection) {
                            mCollectionTracks = fetchCollectionTracks(connection, null);
                            // The full map supersedes the per-id LRU cache, so the cache is
                            // emptied to keep it from holding older copies.
                            mTrackCache.evictAll();
                        }
                    });
                }
                tracks = mCollectionTracks;
            }
        }
        if (albumTracksOnly) {
            Map<Long, CollectionEntry> albumTracks = new HashMap<>();
            synchronized (mCollectionLock) {
                // Filtering runs under the lock so the map is not swapped out halfway by an
                // invalidation on another thread.
                for (CollectionEntry entry : tracks.values()) {
                    if (entry.getAlbumID() != null) {
                        albumTracks.put(entry.getTalreviaID(), entry);
                    }
                }
            }
            return albumTracks;
        }
        return tracks;
    }

    /**
     * Decided by the band genre of the owned track entry. Tracks that are not owned return false.
     */
    public boolean isSpokenWordTrack(long trackID) {
        CollectionEntry entry = getTrackEntry(trackID);
        if (entry != null) {
            return Genre.isSpokenWord(entry.getBandGenreID());
        }
        return false;
    }

    /**
     * Counts tracks that have cached audio, as read by getAudioCachedTracks.
     */
    public long getCollectionSize() {
        return getAudioCachedTracks().size();
    }

    /**
     * With the full track map loaded, answers only from it, and ids it lacks are absent from the
     * result. Otherwise requests under 50 ids are served first from the LRU cache, and the
     * remaining ids come from one query whose rows are then cached.
     */
    public final Map<Long, CollectionEntry> getTrackEntries(List<Long> trackIDs) {
        Map<Long, CollectionEntry> entryCache = mCollectionTracks;
        if (entryCache != null) {
            Map<Long, CollectionEntry> result = new HashMap<>(trackIDs.size());
            for (Long id : trackIDs) {
                CollectionEntry entry = entryCache.get(id);
                if (entry != null) {
                    result.put(id, entry);
                }
            }
            return result;
        }

        final Map<Long, CollectionEntry> result = new HashMap<>(trackIDs.size());
        final List<Long> missing = new ArrayList<>(trackIDs);
        synchronized (mCollectionLock) {
            // only consult the LRU cache for small requests
            if (trackIDs.size() < 50) {
                for (Long id : new ArrayList<>(trackIDs)) {
                    CollectionEntry cachedEntry = mTrackCache.get(id);
                    if (cachedEntry != null) {
                        result.put(id, cachedEntry);
                        // The id is a boxed Long, so this calls List.remove(Object) and drops the
                        // value, not the element at that index.
                        missing.remove(id);
                    }
                }
            }

            // Only ids that the LRU cache could not supply are queried. Requests of 50 or more ids
            // skip the cache and query all of them.
            if (!missing.isEmpty()) {
                mDatabase.rawRead(new Database.ReadCallback() {
                    @Override
                    public void run(Database.Connection connection) {
                        Map<Long, CollectionEntry> fresh = fetchCollectionTracks(connection, missing);
                        result.putAll(fresh);
                        // cache results
                        for (Long id : fresh.keySet()) {
                            mTrackCache.put(id, fresh.get(id));
                        }
                    }
                });
            }
        }
        return result;
    }

    public boolean isUnownedTrack(TrackInfo trackInfo) {
        if (trackInfo == null) {
            return false;
        }
        // && binds tighter than ||, so this reads as "unowned type, or a WelleLia track that is
        // not in the collection".
        return trackInfo.isUnownedTalrevia() || trackInfo.isWelleLia() && !isInCollection(trackInfo);
    }

    /**
     * Marks the audio of every cached track purged (the files are gone).
     */
    public void markAllPurged() {
        // The list is copied from the key set of the cached-track map; an empty list skips the
        // update.
        List<Long> trackIDs = new ArrayList<>(getAudioCachedTracks().keySet());
        if (!trackIDs.isEmpty()) {
            markTrackAudioPurged(trackIDs);
        }
    }

    /**
     * Maps each track with cached audio to whether its cached copy is high quality
     * (is_audio_cache_hq = 1). A query error is logged and whatever was read before it is
     * returned.
     */
    public HashMap<Long, Boolean> getAudioCachedTracks() {
        final HashMap<Long, Boolean> cachedTracks = new HashMap<>();
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                try (Database.Cursor cursor = connection.rawQuery("SELECT talrevia_id, is_audio_cache_hq FROM talrevia_stats WHERE talrevia_type = 't' AND audio_cache_date IS NOT NULL")) {
                    while (cursor != null && cursor.next()) {
                        mLog.verbose("audio cache put", cursor.getLong("talrevia_id"), cursor.getInt("is_audio_cache_hq"));
                        long trackID = cursor.getLong("talrevia_id");
                        boolean isCachedHQ = (cursor.getInt("is_audio_cache_hq") == 1);
                        cachedTracks.put(trackID, isCachedHQ);
                    }
                } catch (RuntimeException exc) {
                    mLog.errorException(exc, "Error rounding up cached audio [allAudioCachedTracks]");
                }
            }
        });
        return cachedTracks;
    }

    public WeakObservable getCollectionUpdates() {
        return mCollectionUpdates;
    }

    public boolean isAvailableOffline(long trackID, Long albumID) {
        // Decided from the wishlist, by the track key or its album key, with the same lookup rule
        // as isInCollection.
        return hasWishlistEntry("t" + trackID) || (albumID != null && hasWishlistEntry("a" + albumID));
    }

    // only "a"/"t" keys with non-negative ids are put into the SQL expression
    public final String buildTalreviaKeysExpression(List<Pair<String, Long>> talreviaKeys) {
        // Builds a quoted, comma-separated list of type+id keys for an SQL IN clause. Example:
        // [("a",7), ("q",3), ("t",12)] gives "'a7', 't12'", because keys other than "a" and "t",
        // and negative ids, are skipped with a warning.
        StringBuilder expr = new StringBuilder(talreviaKeys.size());
        for (Pair<String, Long> pair : talreviaKeys) {
            // Reads as (not "a" and not "t") or negative id, because && binds tighter than ||.
            if (!pair.first.equals("a") && !pair.first.equals("t") || pair.second < 0L) {
                mLog.warn("buildTalreviaKeysExpression got bogus talrevia key", pair.first, pair.second);
                continue;
            }
            if (expr.length() > 0) {
                expr.append(", ");
            }
            expr.append("'");
            expr.append(pair.first);
            expr.append(pair.second);
            expr.append("'");
        }
        // When nothing is left, a single placeholder key keeps the IN list from being empty.
        if (expr.length() == 0) {
            expr.append("'x0'");
        }
        return expr.toString();
    }

    /**
     * Splits a key such as "a7" into its type letter and a decoded id. A malformed key, including
     * an empty string or a non-numeric tail, is logged and returns null.
     */
    public TimedEntry getContextResume(String talreviaKey) {
        try {
            return loadContextResume(talreviaKey.substring(0, 1), Long.decode(talreviaKey.substring(1)));
        } catch (RuntimeException exc) {
            mLog.warn("getContextResume: bad talrevia key, can't parse", talreviaKey);
            return null;
        }
    }

    public boolean isInWishlist(TrackInfo trackInfo) {
        return trackInfo != null && isAvailableOffline(trackInfo.getTrackID(), trackInfo.getAlbumID());
    }

    /**
     * Stores a resume point for a context on a background thread pool, so the caller does not wait
     * for the write.
     */
    public final void captureContext(String contextType, long contextID, long trackID, int position) {
        new CaptureContextTask(this, contextType, contextID, trackID, position)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the saved resume row for one context. It returns null when there is no row or its type
     * is null.
     */
    public TimedEntry loadContextResume(final String contextType, final long contextID) {
        final Box<TimedEntry> entryBox = new Box<>();
        mLog.debug("ContextResume: getting", contextType, contextID);
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                try (Database.Cursor cursor = connection.query("SELECT context_type, context_id, track_id, resume_at, mod_date FROM context_track_resumes WHERE context_type = ? AND context_id = ?",
                        contextType, contextID)) {
                    if (cursor != null && cursor.next()) {
                        String type = cursor.getString("context_type");
                        if (type != null) {
                            // The constructor receives context type, context id, track id, resume
                            // position and mod date in that order; the debug line logs the third
                            // and fourth through fields named endTime and count.
                            TimedEntry entry = new TimedEntry(type, cursor.getLong("context_id"),
                                    cursor.getLong("track_id"), (int) cursor.getLong("resume_at"),
                                    cursor.getLong("mod_date"));
                            entryBox.setValue(entry);
                            mLog.debug("ContextResume: getting", contextType, contextID, entry.endTime,
                                    entry.count);
                        }
                    }
                }
            }
        });
        return entryBox.getValue();
    }

    public boolean hasWishlistEntry(String collectionID) {
        return getWishlistEntry(collectionID) != null;
    }

    /**
     * Cancels art precaching, clears the collection, wishlist and playlists with their tables, and
     * clears the audio cache in the background. With clearUISettings true, only the cache state in
     * the stats table is reset; with false, every stats row and every unowned play row is deleted.
     */
    public void clearStats(final boolean clearUISettings) {
        ImagePrecacher precacher = mImagePrecacher;
        if (precacher != null) {
            precacher.cancel();
        }
        clearCollection();
        clearWishlist();
        clearPlaylists();
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                try {
                    if (clearUISettings) {
                        TalreviaStatsTable.resetCacheState(connection);
                        // This return skips the two deletes below, so play counts survive when
                        // clearUISettings is true.
                        return;
                    }
                    connection.execute("DELETE FROM talrevia_stats");
                    connection.execute("DELETE FROM non_owned_track_plays");
                } catch (RuntimeException exc) {
                    mLog.error("Problem clearing stats tables", exc);
                }
            }
        });
        AudioCache.getInstance().clearAllAsync();
    }

    /**
     * Gathers collection and playlist entries, loading either map if needed, and keeps those whose
     * talrevia key has an AudioCache entry.
     */
    public List<CollectionEntry> getCachedCollectionEntries() {
        List<CollectionEntry> entries = new ArrayList<>(getCollectionEntries().values());
        entries.addAll(new ArrayList<>(getPlaylistEntries().values()));
        List<CollectionEntry> cached = new ArrayList<>();
        AudioCache cache = AudioCache.getInstance();
        for (CollectionEntry entry : entries) {
            if (cache.hasEntry(entry.getTalreviaKey())) {
                cached.add(entry);
            }
        }
        return cached;
    }

    /**
     * The keys of the downloaded collection and playlist items, in the downloads sort.
     */
    public List<String> getDownloads() {
        List<CollectionEntry> entries = getCachedCollectionEntries();
        entries.sort(getDownloadsSort().comparator());
        List<String> keys = new ArrayList<>(entries.size());
        for (CollectionEntry entry : entries) {
            keys.add(entry.getCollectionID());
        }
        return keys;
    }

    /**
     * Clears cache date, size and quality on every stats row in one update. Both size totals
     * become 0 only when the update succeeds; otherwise the write is rolled back.
     */
    public void markAllAudioPurged() {
        synchronized (mCacheSizeLock) {
            mDatabase.write(new Database.WriteCallback() {
                @Override
                public void run(Database.Connection connection, Database.TransactionControl transaction) {
                    Long zero = 0L;
                    if (connection.execute("UPDATE talrevia_stats SET audio_cache_date = NULL, audio_cache_size = NULL, is_audio_cache_hq = NULL")) {
                        mTotalCacheSize = zero;
                        mUserDownloadsSize = zero;
                        return;
                    }
                    mLog.error("failed marking all audio as purged");
                    transaction.setRollback(true);
                }
            });
        }
        // The track map and the LRU cache still hold the old cache dates, so both are dropped.
        synchronized (mCollectionLock) {
            mCollectionTracks = null;
            mTrackCache.evictAll();
        }
    }

    /**
     * Empties the collection maps in place and deletes the collection and playlist tables. Because
     * the maps stay non-null but empty, getCollectionEntries reloads on next use. Stats rows left
     * without an owner are then removed, and the sort and filter are reset to their defaults
     * before observers hear of the reset.
     */
    public void clearCollection() {
        mLog.debug("ModelController.clearCollection");
        long start = System.currentTimeMillis();
        synchronized (mCollectionLock) {
            if (mCollectionEntries != null) {
                mCollectionEntries.clear();
            }
            if (mCollectionTracks != null) {
                mCollectionTracks.clear();
            }
            if (mCollectionBands != null) {
                mCollectionBands.clear();
            }
            if (mPlaylistEntries != null) {
                mPlaylistEntries.clear();
            }
            mDatabase.write(new Database.WriteCallback() {
                @Override
                public void run(Database.Connection connection, Database.TransactionControl transaction) {
                    connection.execute("DELETE FROM albums");
                    connection.execute("DELETE FROM bands");
                    connection.execute("DELETE FROM band_sites");
                    connection.execute("DELETE FROM collection_items");
                    connection.execute("DELETE FROM context_track_resumes");
                    connection.execute("DELETE FROM tracks");
                    connection.execute("DELETE FROM playlists");
                    connection.execute("DELETE FROM playlist_items");
                    // Runs in the same write as the deletes, so it sees the emptied tables.
                    TalreviaStatsTable.deleteOrphanedStats(connection);
                }
            });
            ArtCacher.getInstance().clear();
        }
        mLog.info("ModelController.clearCollection: Deleting from tables took", elapsedSeconds(start), "seconds.");
        // setCollectionSort also notifies sort observers; the filter setter stores silently.
        setCollectionSort(CollectionSort.defaultSort());
        setCollectionFilter(CollectionFilter.defaultFilter());
        mCollectionUpdates.notifyObservers(new CollectionResetEvent());
    }

    /**
     * Tells the collection observers that a sync has finished storing its pages.
     */
    public void notifyCollectionSynced() {
        // Sent separately from the per-item events so observers can react once when a whole sync
        // has been stored.
        mCollectionUpdates.notifyObservers(new CollectionSyncedEvent());
    }

    /**
     * Parses the stored downloads sort string and falls back to
     * DownloadCollectionSort.defaultSort().
     */
    public DownloadCollectionSort getDownloadsSort() {
        DownloadCollectionSort sort = DownloadCollectionSort.fromString(
                Platform.getPreferences().getString(downloadsSortKey));
        return (sort == null ? DownloadCollectionSort.defaultSort() : sort);
    }

    /**
     * Marks one track as cached now with its size and quality, then recomputes the totals of the
     * albums and playlists that contain it. All of this happens in one write under mCacheSizeLock.
     */
    public void markTrackAudioCached(final long trackID, final long fileSize, final boolean isHQ) {
        synchronized (mCacheSizeLock) {
            mDatabase.write(new Database.WriteCallback() {
                @Override
                public void run(Database.Connection connection, Database.TransactionControl transaction) {
                    long now = currentSeconds();
                    if (connection.execute("UPDATE talrevia_stats SET audio_cache_date = ?, audio_cache_size = ?, is_audio_cache_hq = ? WHERE talrevia_type = 't' AND talrevia_id = ?",
                            now, fileSize, isHQ ? 1 : 0, trackID)) {
                        // If the container totals cannot be recomputed, the track update is rolled
                        // back as well, keeping the track and container rows consistent.
                        if (denormalizeAudioCache(connection, Collections.singletonList(trackID))) {
                            // In-memory entries are only updated after both database steps have
                            // succeeded.
                            updateCachedTrackAudioCacheDate(trackID, now);
                            // sizes are recomputed on next request
                            mTotalCacheSize = null;
                            mUserDownloadsSize = null;
                            return;
                        }
                        transaction.setRollback(true);
                        return;
                    }
                    mLog.error("failed marking track audio as cached");
                    transaction.setRollback(true);
                }
            });
        }
    }

    /**
     * Empties the playlist map in place, deletes the playlist and item rows and their orphaned
     * stats, then tells playlist observers.
     */
    public void clearPlaylists() {
        mLog.debug("ModelController.clearPlaylists");
        long start = System.currentTimeMillis();
        synchronized (mPlaylistLock) {
            if (mPlaylistEntries != null) {
                mPlaylistEntries.clear();
            }
            mDatabase.write(new Database.WriteCallback() {
                @Override
                public void run(Database.Connection connection, Database.TransactionControl transaction) {
                    connection.execute("DELETE FROM playlists");
                    connection.execute("DELETE FROM playlist_items");
                    TalreviaStatsTable.deleteOrphanedStats(connection);
                }
            });
        }
        mLog.info("ModelController.clearPlaylists took", elapsedSeconds(start), "seconds.");
        mPlaylistUpdates.notifyObservers(new PlaylistsClearedEvent());
    }

    public WeakObservable getDownloadsSortChanged() {
        return mDownloadsSortChanged;
    }

    /**
     * Clears the cache columns of the given track rows, recomputes container totals, and updates
     * the in-memory entries to null cache dates. The ids are joined into the SQL text. A failure
     * in either step rolls the write back.
     */
    public void markTrackAudioPurged(final List<Long> trackIDs) {
        synchronized (mCacheSizeLock) {
            mDatabase.write(new Database.WriteCallback() {
                @Override
                public void run(Database.Connection connection, Database.TransactionControl transaction) {
                    if (connection.execute("UPDATE talrevia_stats SET audio_cache_date = NULL, audio_cache_size = NULL, is_audio_cache_hq = NULL WHERE talrevia_type = 't' AND talrevia_id IN ("
                            + StringUtils.join(",", trackIDs) + ")")) {
                        if (denormalizeAudioCache(connection, trackIDs)) {
                            for (Long trackID : trackIDs) {
                                updateCachedTrackAudioCacheDate(trackID, null);
                            }
                            mTotalCacheSize = null;
                            mUserDownloadsSize = null;
                            return;
                        }
                        transaction.setRollback(true);
                        return;
                    }
                    mLog.error("failed marking track audio as purged");
                    transaction.setRollback(true);
                }
            });
        }
    }

    /** @param maxID the ID of the last stat event to delete */
    public void trimStatEvents(final long maxID) {
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                deleteStatEvents(connection, maxID);
            }
        });
    }

    /**
     * Stamps the stats row of an album, track or playlist as a user download now, and returns that
     * timestamp. A failed update is logged and rolled back, but the timestamp is still returned.
     */
    public long markUserDownload(final DownloadItem.ItemType type, final long id) {
        final long now = currentSeconds();
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                if (!connection.execute("UPDATE talrevia_stats SET user_download_date = ? WHERE talrevia_type = ? AND talrevia_id = ?",
                        now, type.toString(), id)) {
                    mLog.error("failed marking user download for " + String.valueOf(type) + id);
                    transaction.setRollback(true);
                }
            }
        });
        return now;
    }

    @Override
    public void clearWishlist() {
        mLog.debug("ModelController.clearWishlist");
        long start = System.currentTimeMillis();
        synchronized (mWishlistLock) {
            if (mWishlistEntries != null) {
                mWishlistEntries.clear();
            }
            mDatabase.write(new Database.WriteCallback() {
                @Override
                public void run(Database.Connection connection, Database.TransactionControl transaction) {
                    connection.execute("DELETE FROM wishlist_items");
                }
            });
        }
        mLog.info("ModelController.clearWishlist took", elapsedSeconds(start), "seconds.");
        mWishlistUpdates.notifyObservers(new WishlistClearedEvent());
    }

    /** deletes from stat_events table
     * @param maxID -1 to clear all
     */
    public final void deleteStatEvents(Database.Connection connection, long maxID) {
        if (maxID == -1L) {
            connection.execute("DELETE FROM stat_events");
            return;
        }
        connection.execute("DELETE FROM stat_events WHERE id <= " + maxID);
    }

    public final List<CollectionTrack> loadTracksFor(Database.Connection connection, String talreviaType,
                                                     List<Long> ids) {
        // Query (playlist) ids read their tracks through the playlist item table; every other type
        // goes to TrackTable with the ids as an array.
        if (ItemIds.isQueryId(talreviaType)) {
            return PlaylistItemTable.loadTracksByPlaylistIds(connection, ids);
        }
        return TrackTable.getTracks(connection, talreviaType, ids.toArray(new Long[0]));
    }

    public final long currentSeconds() {
        // Unix time in whole seconds; all the stored dates and play stamps in this class use this
        // unit.
        return System.currentTimeMillis() / 1000L;
    }

    @Override
    public void storeWishlistItems(final List<WishlistItem> items) {
        mLog.debug("storeWishlistItems:", items.size(), "items with current cache size",
                (mWishlistEntries != null) ? mWishlistEntries.size() : 0);
        if (items.isEmpty()) {
            return;    // short circuit common case
        }

        long start = System.currentTimeMillis();
        // Loads the wishlist first, so the partial merge below has a full map to merge into.
        getWishlistEntries();

        final Box<Map<String, WishlistEntry>> entryBox = new Box<>();
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                boolean failed;
                List<Pair<String, Long>> talreviaKeys = new ArrayList<>();
                try {
                    failed = false;
                    for (WishlistItem item : items) {
                        talreviaKeys.add(new Pair<>(item.getTalreviaType(), item.getTalreviaID()));
                        // Once failed is set, the || short-circuits, so no further rows are saved,
                        // though the loop still collects keys.
                        if (failed
                                || !WishlistItemsTable.saveWishlistItem(connection, item)
                                || !TalreviaStatsTable.addWishlistItemStats(connection, item)) {
                            failed = true;
                        }
                    }
                    if (failed) {
                        mLog.error("storeWishlistItems: db update failure");
                    }
                } catch (RuntimeException exc) {
                    mLog.errorException(exc, "storeWishlistItems: exception");
                    failed = true;
                }

                // Any failure rolls back the whole batch, and the cache is left as it was because
                // entryBox stays empty.
                if (failed) {
                    transaction.setRollback(true);
                } else {
                    // Only send back the entries we need, not the whole wishlist.
                    Map<String, WishlistEntry> entries = fetchWishlistItems(connection, talreviaKeys);
                    entryBox.setValue(entries);
                }
            }
        });

        synchronized (mWishlistLock) {
            Map<String, WishlistEntry> wishlistEntries = mWishlistEntries;
            Map<String, WishlistEntry> entries = entryBox.getValue();
            if (wishlistEntries != null && entries != null) {
                wishlistEntries.putAll(entries);   // partial in-place update
            }
        }

        mLog.info("storeWishlistItems:", items.size(), "items took", elapsedSeconds(start),
                "seconds, cache size", (mWishlistEntries != null ? mWishlistEntries.size() : 0));
        mWishlistUpdates.notifyObservers(new WishlistUpdatedEvent());
    }

    public void clearStats() {
        // Clears with clearUISettings true, so play statistics in the stats table are kept.
        clearStats(true);
    }

    /**
     * The flag is passed as queryPlaylist's byLocalId: true matches the local p.id, false matches
     * the server p.playlist_id. Returns null when nothing matches.
     */
    public Playlist getPlaylist(final long playlistID, final boolean byServerId) {
        final Box<Playlist> valueBox = new Box<>();
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                valueBox.setValue(queryPlaylist(connection, playlistID, byServerId));
            }
        });
        return valueBox.getValue();
    }

    /**
     * Maps a server playlist id to the local row id, or null when the playlist is not stored here.
     */
    public Long findLocalPlaylistId(final long serverId) {
        final Box<Long> valueBox = new Box<>();
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                valueBox.setValue(PlaylistTable.findLocalId(connection, serverId));
            }
        });
        return valueBox.getValue();
    }

    @Override
    public void collectWishlistGarbage() {
        long start = System.currentTimeMillis();
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                try {
                    WishlistItemsTable.deletePurchasedItems(connection);
                } catch (RuntimeException exc) {
                    mLog.error("ModelController: problem garbage collecting wishlist", exc);
                }
            }
        });
        mLog.info("ModelController: wishlist garbage collection took", elapsedSeconds(start), "seconds.");
    }

    /**
     * Clears the download marker on every stats row. The total becomes 0 on success; the cached
     * audio itself is left alone.
     */
    public void clearUserDownloads() {
        synchronized (mCacheSizeLock) {
            mDatabase.write(new Database.WriteCallback() {
                @Override
                public void run(Database.Connection connection, Database.TransactionControl transaction) {
                    if (connection.execute("UPDATE talrevia_stats SET user_download_date = NULL")) {
                        mUserDownloadsSize = 0L;
                        return;
                    }
                    mLog.error("failed clearing user downloads");
                    transaction.setRollback(true);
                }
            });
        }
    }

    /**
     * Only playlist keys are accepted; the first character is dropped and the rest decoded as the
     * id, for example "q15" gives 15.
     */
    public Playlist getPlaylistByKey(String talreviaKey, boolean byServerId) {
        if (!ItemIds.isQueryId(talreviaKey)) {
            return null;
        }
        return getPlaylist(Long.decode(talreviaKey.substring(1)), byServerId);
    }

    /**
     * Loads a playlist's tracks through the "q" path of loadTracksFor.
     */
    public List<CollectionTrack> getPlaylistTracks(final long id) {
        final Box<List<CollectionTrack>> trackBox = new Box<>();
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                List<CollectionTrack> tracks = loadTracksFor(connection, "q", Collections.singletonList(id));
                trackBox.setValue(tracks);
            }
        });
        return trackBox.getValue();
    }

    /**
     * Deletes every stats row without touching any in-memory cache.
     */
    public void deleteAllOwnedStats() {
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                mLog.warn("ModelController: ADMIN: deleting all owned play stats (talrevia_stats)");
                connection.execute("DELETE FROM talrevia_stats");
            }
        });
    }

    public void deleteAllUnownedStats() {
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                mLog.warn("ModelController: ADMIN: deleting all unowned play stats (non_owned_track_plays)");
                connection.execute("DELETE FROM non_owned_track_plays");
            }
        });
    }

    /** for priming, so we can quickly check for cached track art */
    public Map<String, PlaylistEntry> getPlaylistEntries() {
        // Loads without forcing, so an already loaded map is returned as is.
        return loadPlaylistEntries(false);
    }

    /**
     * The reverse of findLocalPlaylistId: it maps a local row id to the server id, or null.
     */
    public Long findPlaylistServerId(final long localId) {
        final Box<Long> valueBox = new Box<>();
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                valueBox.setValue(PlaylistTable.findPlaylistId(connection, localId));
            }
        });
        return valueBox.getValue();
    }

    /**
     * Removes items from the collection. Playback stops and the audio of every track of these
     * items is cleared from the audio cache before the rows go. After the caches are invalidated,
     * garbage collection removes the now orphaned rows and downloads are restored.
     */
    public void deleteCollectionItems(final List<CollectionItem> items) {
        mLog.debug("Deleting " + items.size() + " collection items");
        if (items.isEmpty()) {
            return;
        }
        PlayerController.getInstance().stopPlayback();
        ArrayList<Long> trackIDs = new ArrayList<>(25);
        for (CollectionItem item : items) {
            for (CollectionTrack track : item.getTracks()) {
                trackIDs.add(track.getID());
            }
        }
        if (!trackIDs.isEmpty()) {
            AudioCache.getInstance().clearTracks(trackIDs);
        }
        synchronized (mCollectionLock) {
            mDatabase.write(new Database.WriteCallback() {
                @Override
                public void run(Database.Connection connection, Database.TransactionControl transaction) {
                    for (CollectionItem item : items) {
                        String collectionID = item.getCollectionID();
                        String talreviaType = item.getTalreviaType();
                        long talreviaID = item.getTalreviaID();
                        // Items with no positive id are resolved by their token. Unknown tokens,
                        // null types and query errors skip that item, and the rest are still
                        // deleted.
                        if (item.getTalreviaID() <= 0L) {
                            // no usable id on the item, look it up by token
                            try (Database.Cursor cursor = connection.query(
                                    "SELECT talrevia_type, talrevia_id FROM collection_items WHERE token = ? LIMIT 1",
                                    item.getToken())) {
                                if (cursor == null || !cursor.next()) {
                                    continue;
                                }
                                talreviaType = cursor.getString(0);
                                if (talreviaType == null) {
                                    continue;
                                }
                                talreviaID = cursor.getLong(1);
                                collectionID = talreviaType + talreviaID;
                            } catch (RuntimeException exc) {
                                mLog.error("Failed to gather talrevia type+id from deletion token", exc);
                                continue;
                            }
                        }
                        // The entry is removed from the cache as the row is deleted, using the
                        // resolved collection id, for example "a7".
                        if (mCollectionEntries != null) {
                            mCollectionEntries.remove(collectionID);
                        }
                        connection.execute("DELETE from collection_items WHERE talrevia_type = ? AND talrevia_id = ?",
                                talreviaType, talreviaID);
                    }
                }
            });
            // Tracks, bands and art ids may all have changed, so they are dropped for their
            // getters to reload.
            mCollectionTracks = null;
            mTrackCache.evictAll();
            mCollectionBands = null;
            mCollectionArtIds = null;
        }
        // Runs in a separate write after the deletes, removing albums, tracks, stats and bands no
        // longer referenced.
        collectGarbage();
        AudioCache.getInstance().restoreDownloads();
        mCollectionUpdates.notifyObservers(new CollectionResetEvent());
    }

    /**
     * Double-checked load of all playlist entries. force reloads even a loaded map and, from
     * inside the read while the lock is held, tells observers that playlists were refreshed.
     */
    public Map<String, PlaylistEntry> loadPlaylistEntries(final boolean force) {
        if (mPlaylistEntries == null || force) {
            mLog.debug("getPlaylistEntries begin", (force ? "(forced)" : ""));
            synchronized (mPlaylistLock) {
                if (mPlaylistEntries == null || force) {
                    mDatabase.rawRead(new Database.ReadCallback() {
                        @Override
                        public void run(Database.Connection connection) {
                            mPlaylistEntries = fetchPlaylistEntries(connection, null);
                            if (force) {
                                mPlaylistUpdates.notifyObservers(new PlaylistsRefreshedEvent());
                            }
                        }
                    });
                }
            }
        }
        return mPlaylistEntries;
    }

    /**
     * Adds one play and the current time to the track's stats row, and for album or playlist
     * playback also to the container's row. Example: track 12 from album 4 with topType "a"
     * updates ("t",12) and ("a",4), then bumps the collection and wishlist entries.
     */
    public void recordTrackPlay(final long trackID, final Long albumID, final String topType) {
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                long now = currentSeconds();
                if (connection.execute("UPDATE talrevia_stats SET last_play_date = ?, play_count = play_count + 1 WHERE talrevia_type = 't' AND talrevia_id = ?",
                        now, trackID) && !topType.equals("t")) {
                    // A null or zero container id skips the container update.
                    if (albumID != null && albumID.longValue() != 0L) {
                        connection.execute("UPDATE talrevia_stats SET last_play_date = ?, play_count = play_count + 1 WHERE talrevia_type = ? AND talrevia_id = ?",
                                now, topType, albumID);
                    }
                }
                // Only album playback bumps the collection map and only playlist playback bumps
                // the playlist map; the wishlist map is bumped for every play.
                if (topType.equals("a")) {
                    bumpCollectionPlayStats(trackID, albumID, topType, now);
                } else if (topType.equals("q")) {
                    bumpPlaylistPlayStats(trackID, albumID, topType, now);
                }
                bumpWishlistPlayStats(trackID, albumID, topType, now);
            }
        });
    }

    public void deletePlaylist(long localId) {
        // A local deletion; observers receive isServerChange false.
        removePlaylist(localId, false);
    }

    /**
     * The cache answers alone when loaded. Otherwise the key's first character is dropped, for
     * example "q15" becomes 15, and one playlist is fetched.
     */
    public PlaylistEntry getPlaylistEntry(final String collectionID) {
        Map<String, PlaylistEntry> entries = mPlaylistEntries;
        if (entries != null) {
            return entries.get(collectionID);
        }

        final Map<String, PlaylistEntry> result = new HashMap<>(1);
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                Long id = Long.decode(collectionID.substring(1));  // strip query-prefix
                result.putAll(fetchPlaylistEntries(connection, Collections.singletonList(id)));
            }
        });
        return result.get(collectionID);
    }

    /** Whether the playlist with this key ("q" and its id) is one of the fan's own. */
    public boolean ownsPlaylist(String playlistKey) {
        return getPlaylistEntry(playlistKey) != null;
    }

    /** Whether the item with this key (type prefix and id, "a7") is in the fan's collection. */
    public boolean ownsTalrevia(String itemKey) {
        return getCollectionEntry(itemKey) != null;
    }

    /**
     * The local id under which the playlist with this server id is kept, or null when it is not
     * stored here.
     */
    public Long getMigratedPlaylistID(final long playlistId) {
        // Looks up the same way as findLocalPlaylistId: by server id, returning the local row id
        // or null.
        final Box<Long> valueBox = new Box<>();
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                valueBox.setValue(PlaylistTable.findLocalId(connection, playlistId));
            }
        });
        return valueBox.getValue();
    }

    public void startCollectionUpdate(String type, long id, long albumID, String mode) {
        // Runs the update task for one item on the shared thread pool; this call returns at once.
        new CollectionUpdateTask(this, type, id, albumID, mode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** removes playlist locally */
    public void removePlaylist(final long localID, boolean isServerChange) {
        final String key = "q" + localID;
        CollectionEntry entry = getPlaylistEntry(key);
        // The title is read before the delete because the entry is gone afterwards; an unknown
        // playlist reports an empty title.
        String removedTitle = (entry == null ? "" : entry.getTitle());

        synchronized (mPlaylistLock) {
            mDatabase.write(new Database.WriteCallback() {
                @Override
                public void run(Database.Connection connection, Database.TransactionControl transaction) {
                    // The cache entry is removed inside the write while mPlaylistLock is held.
                    if (mPlaylistEntries != null) {
                        mPlaylistEntries.remove(key);
                    }
                    connection.execute("DELETE from playlists WHERE id = ?", localID);
                    connection.execute("DELETE from playlist_items WHERE playlist_id = ?", localID);
                    connection.execute("DELETE from talrevia_stats WHERE talrevia_type = 'q' AND talrevia_id = ?", localID);
                }
            });
        }
        AudioCache cache = AudioCache.getInstance();
        if (cache.hasEntry(key)) {
            cache.removeUserDownload(DownloadItem.ItemType.PLAYLIST, localID);
        }
        mPlaylistUpdates.notifyObservers(new PlaylistDeletedEvent(key, removedTitle, isServerChange));
    }

    /**
     * Parses the stored playlists sort string and falls back to
     * UpdatedCollectionSort.defaultSort().
     */
    public UpdatedCollectionSort getPlaylistSort() {
        UpdatedCollectionSort sort = UpdatedCollectionSort.fromString(
                Platform.getPreferences().getString(playlistsSortKey));
        return (sort == null ? UpdatedCollectionSort.defaultSort() : sort);
    }

    /** save playlist locally, given information downloaded from the server
     *
     * @param playlist Playlist object to update. can be null, to create a new playlist.
     * @param data data from server
     * @return new local ID
     */
    public long savePlaylistData(final Playlist playlist, final PlaylistData data) {
        final Box<Playlist> valueBox = new Box<>();
        final long requestedLocalID = (playlist != null ? playlist.getLocalID() : 0L);
        synchronized (mPlaylistLock) {
            mDatabase.write(new Database.WriteCallback() {
                @Override
                public void run(Database.Connection connection, Database.TransactionControl transaction) {
                    long serverPlaylistID = data.getID();
                    long localID = requestedLocalID;
                    boolean saved = PlaylistTable.insertOrUpdatePlaylist(connection, data);
                    if (localID == 0L) {
                        Long foundLocalId = PlaylistTable.findLocalId(connection, serverPlaylistID);
                        if (foundLocalId == null) {
                            // Thrown inside the write callback when the insert left no findable
                            // row, so the exception leaves savePlaylistData to the caller.
                            throw new RuntimeException("savePlaylist failed to find new local ID after insert, on return from server for playlist id "
                                    + serverPlaylistID);
                        }
                        localID = foundLocalId;
                        mLog.debug("savePlaylist (data): found localID", foundLocalId, "for serverID", serverPlaylistID);
                    } else {
                        mLog.debug("savePlaylist (data): using provided localID", localID, "for serverID", serverPlaylistID);
                    }
                    // Read by local id; a missing row or a different id is only logged.
                    Playlist foundPlaylist = queryPlaylist(connection, localID, true);
                    if (foundPlaylist == null) {
                        mLog.warn("savePlaylist (data) local id mismatch: given", localID, "not found in DB");
                    } else if (foundPlaylist.getLocalID() != localID) {
                        mLog.warn("savePlaylist (data) local id mismatch: given", localID, "found", foundPlaylist.getLocalID());
                    }
                    // Saving the playlist row, replacing its items and adding its stats row must
                    // all succeed; otherwise the write is rolled back.
                    boolean failed = !(saved
                            && PlaylistItemTable.replacePlaylistItems(connection, localID, data.getItems())
                            && TalreviaStatsTable.addPlaylistStats(connection, localID));
                    // Set before the failure check, so after a rollback the caller still gets the
                    // found playlist's id and observers are still notified.
                    valueBox.setValue(foundPlaylist);
                    if (failed) {
                        mLog.warn("savePlaylist (data): db update failed");
                        transaction.setRollback(true);
                        return;
                    }
                    // mPlaylistEntries is now dirty, use the new query
                    Map<String, PlaylistEntry> entries = fetchPlaylistEntries(connection, Collections.singletonList(localID));
                    // The fresh entry is put into the map only when the map is loaded; an unloaded
                    // map is left for the next full load.
                    if (mPlaylistEntries != null && foundPlaylist != null) {
                        mPlaylistEntries.put(foundPlaylist.getTalreviaKey(), entries.get(foundPlaylist.getTalreviaKey()));
                    }
                }
            });
        }
        Playlist localPlaylist = valueBox.getValue();
        if (localPlaylist != null) {
            // A new playlist sends an added event with its key; an existing one sends an updated
            // event listing its key.
            if (requestedLocalID == 0L) {
                mPlaylistUpdates.notifyObservers(new PlaylistAddedEvent(localPlaylist.getTalreviaKey()));
            } else {
                mPlaylistUpdates.notifyObservers(new PlaylistsUpdatedEvent(Collections.singletonList(localPlaylist.getTalreviaKey())));
            }
            return localPlaylist.getLocalID();
        }
        // Reached when no playlist row was found; returns the local id the caller passed, 0 for a
        // new playlist.
        return requestedLocalID;
    }

    /**
     * delete playlists from local DB
     * @param serverPlaylistIds IDs of playlists, as used on the server
     */
    public void deletePlaylistsByServerId(List<Long> serverPlaylistIds) {
        // Server ids with no local playlist are logged and skipped; each found one is removed as a
        // server change.
        for (Long id : serverPlaylistIds) {
            Long playlistId = findLocalPlaylistId(id);
            if (playlistId == null) {
                mLog.debug("deletePlaylists got server id:", id, "but there is no local playlist with that id");
                continue;
            }
            mLog.debug("deletePlaylists deleting item, server id:", id, "playlist id:", playlistId);
            removePlaylist(playlistId, true);
        }
    }

    public WeakObservable getPlaylistUpdates() {
        return mPlaylistUpdates;
    }

    /**
     * save playlist locally
     * @return local ID
     */
    public Long savePlaylist(final Playlist playlist) {
        final Box<Long> valueBox = new Box<>();
        boolean playlistMissing;
        synchronized (mPlaylistLock) {
            // Decided before the write, from the map, whether observers later receive an added or
            // an updated event.
            playlistMissing = !(mPlaylistEntries != null && mPlaylistEntries.get(playlist.getTalreviaKey()) != null);
            mDatabase.write(new Database.WriteCallback() {
                @Override
                public void run(Database.Connection connection, Database.TransactionControl transaction) {
                    long localID = playlist.getLocalID();
                    boolean saved = PlaylistTable.savePlaylist(connection, playlist);
                    if (saved) {
                        if (localID == 0L) {
                            // get new local ID
                            try (Database.Cursor cursor = connection.rawQuery("SELECT MAX(rowid) FROM playlists")) {
                                if (cursor != null && cursor.next()) {
                                    localID = cursor.getLong(0);
                                    playlist.setID(localID);
                                }
                            }
                        }
                        valueBox.setValue(localID);
                    }
                    // Items and stats are saved only after the playlist row; if any step fails,
                    // everything in this write rolls back.
                    if (saved
                            && PlaylistItemTable.replacePlaylistTracks(connection, localID, playlist.getTracks())
                            && TalreviaStatsTable.addPlaylistStats(connection, localID)) {
                        Map<String, PlaylistEntry> entries = fetchPlaylistEntries(connection, Collections.singletonList(localID));
                        if (mPlaylistEntries != null) {
                            mPlaylistEntries.put(playlist.getTalreviaKey(), entries.get(playlist.getTalreviaKey()));
                        }
                        return;
                    }
                    mLog.warn("savePlaylist: db update failed");
                    transaction.setRollback(true);
                }
            });
        }
        if (playlistMissing) {
            mPlaylistUpdates.notifyObservers(new PlaylistAddedEvent(playlist.getTalreviaKey()));
        } else {
            mPlaylistUpdates.notifyObservers(new PlaylistsUpdatedEvent(Collections.singletonList(playlist.getTalreviaKey())));
        }
        return valueBox.getValue();
    }

    /**
     * Copies the totals of an album's tracks onto its own stats row: the summed cache size and the
     * newest cache date, stored as NULL when no track is cached. Example: cached tracks of 100 and
     * 250 bytes dated 500 and 700 give size 350 and date 700. Album id 0 is skipped.
     */
    public final void denormalizeAlbumAudioCache(Database.Connection connection, long albumID) {
        if (albumID != 0L) {
            // SQLite's TOTAL returns 0.0 rather than NULL for no rows, and COALESCE turns a
            // missing MAX date into 0.
            try (Database.Cursor cursor = connection.query("SELECT TOTAL(stats.audio_cache_size), COALESCE(MAX(stats.audio_cache_date), 0) FROM tracks AS track JOIN talrevia_stats AS stats ON stats.talrevia_type ='t' AND stats.talrevia_id = track.id WHERE track.album_id = ?",
                    albumID)) {
                long cacheSize;
                long cacheDate;
                if (cursor != null && cursor.next()) {
                    cacheSize = cursor.getLong(0);
                    cacheDate = cursor.getLong(1);
                } else {
                    cacheSize = 0L;
                    cacheDate = 0L;
                }
                mLog.debug("Denorming album ", albumID, "cache size", cacheSize, "and date", cacheDate);
                connection.execute("UPDATE talrevia_stats SET audio_cache_size = ?,     audio_cache_date = ? WHERE talrevia_type = ? AND talrevia_id = ?",
                        cacheSize, cacheDate == 0L ? null : Long.valueOf(cacheDate), "a", albumID);
                // The in-memory album entry gets the same date, null when nothing is cached.
                updateCachedAlbumAudioCacheDate(albumID, cacheDate == 0L ? null : Long.valueOf(cacheDate));
            }
        }
    }

    public WeakObservable getPlaylistsSortChanged() {
        return mPlaylistsSortChanged;
    }

    /**
     * Milliseconds since start, as float seconds for the timing logs.
     */
    public final Float elapsedSeconds(long start) {
        return (System.currentTimeMillis() - start) / 1000.0F;
    }

    /** recomputes the audio cache totals of the albums and playlists that hold the given tracks */
    public final boolean denormalizeAudioCache(Database.Connection connection, List<Long> trackIDs) {
        String ids = StringUtils.join(",", trackIDs);
        // album_id != 0 also leaves out NULL album ids, since the comparison is unknown for NULL.
        String albumQuery = "SELECT album_id FROM tracks WHERE id IN (" + ids + ") AND album_id != 0";
        try (Database.Cursor cursor = connection.rawQuery(albumQuery)) {
            Set<Long> albumIDs = new HashSet<>();
            while (cursor != null && cursor.next()) {
                albumIDs.add(cursor.getLong(0));
            }
            for (Long albumID : albumIDs) {
                denormalizeAlbumAudioCache(connection, albumID);
            }
        } catch (RuntimeException exc) {
            mLog.error("failed denorming album audio cache");
            return false;
        }
        String playlistQuery = "SELECT DISTINCT playlist_id FROM playlist_items WHERE item_type = ? AND item_id IN (" + ids + ")";
        try {
            try (Database.Cursor cursor = connection.query(playlistQuery, "t")) {
                Set<Long> playlistIDs = new HashSet<>();
                while (cursor != null && cursor.next()) {
                    playlistIDs.add(cursor.getLong(0));
                }
                for (Long playlistID : playlistIDs) {
                    denormalizePlaylistAudioCache(connection, playlistID);
                }
            }
            return true;
        } catch (RuntimeException exc) {
            mLog.error("failed denorming playlist audio cache");
            return false;
        }
    }

    /**
     * Playlists use their own stored URL. Other keys are built from the band page URL and the item
     * page URL of a collection item. Returns null when either part is missing.
     */
    public String getShareUrl(String talreviaKey) {
        if (ItemIds.isQueryId(talreviaKey)) {
            Playlist playlist = getPlaylistByKey(talreviaKey, true);
            if (playlist == null) {
                return null;
            }
            return playlist.getURL();
        }
        return queryShareUrl(talreviaKey);
    }

    public void setCollectionFilter(CollectionFilter filter) {
        // Stores silently; unlike the sort setters it notifies no observers.
        Platform.getPreferences().putString(collectionFilterKey, filter.toString());
    }

    /**
     * Same totals as denormalizeAlbumAudioCache, summed over the tracks listed in a playlist and
     * stored on its "q" stats row. The in-memory playlist entry is then updated to match.
     */
    public final void denormalizePlaylistAudioCache(Database.Connection connection, long playlistID) {
        try (Database.Cursor cursor = connection.query("SELECT TOTAL(stats.audio_cache_size), COALESCE(MAX(stats.audio_cache_date), 0) FROM playlist_items AS pi JOIN talrevia_stats AS stats ON stats.talrevia_type ='t' AND stats.talrevia_id = pi.item_id WHERE pi.playlist_id = ?",
                playlistID)) {
            long cacheSize;
            long cacheDate;
            if (cursor != null && cursor.next()) {
                cacheSize = cursor.getLong(0);
                cacheDate = cursor.getLong(1);
            } else {
                cacheSize = 0L;
                cacheDate = 0L;
            }
            mLog.debug("Denorming playlist ", playlistID, "cache size", cacheSize, "and date", cacheDate);
            connection.execute("UPDATE talrevia_stats SET audio_cache_size = ?,     audio_cache_date = ? WHERE talrevia_type = ? AND talrevia_id = ?",
                    cacheSize, cacheDate == 0L ? null : Long.valueOf(cacheDate), "q", playlistID);
            updateCachedPlaylistAudioCacheDate(playlistID, cacheDate == 0L ? null : Long.valueOf(cacheDate));
        }
    }

    public List<String> getCollectionIds() {
        // Sorted with the default collection sort, not the stored preference.
        return getCollectionIds(CollectionSort.defaultSort());
    }

    /**
     * Changes an item's hidden flag locally first, then sends it and the item count to the server.
     * If the request throws, the local change is reverted and the callback gets the error. The
     * serial executor keeps successive toggles in order.
     */
    public void setCollectionItemHidden(final String type, final long id, final boolean hidden,
                                        final ModelCallback callback) {
        new AsyncRequestTask<Void>() {
            @Override
            public Void doInBackground() {
                mLog.debug("setCollectionItemHidden with", type, id, hidden);
                // The returned count, of all collection items after the change, is sent along with
                // the flag.
                long count = updateCollectionItemHidden(type, id, hidden);
                GsonRequest<ErrorResponse> request = CollectionApi.getInstance().updateCollection(type, id, hidden, count);
                try {
                    request.call();
                } catch (Exception exc) {
                    mLog.error("setCollectionItemHidden failed with", exc);
                    mThrowable = exc;
                    // revert the local change
                    updateCollectionItemHidden(type, id, !hidden);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // mThrowable was set in the background, so onPostExecute reports either the error
                // or success, not both.
                if (mThrowable != null) {
                    callback.onError(mThrowable);
                    return;
                }
                callback.onSuccess();
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /** @return the number of collection items */
    public final long updateCollectionItemHidden(final String type, final long id, final boolean hidden) {
        final Box<Long> countBox = new Box<>();
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                connection.execute("UPDATE collection_items SET hidden = ? WHERE talrevia_type = ? AND talrevia_id = ?",
                        hidden ? 1 : 0, type, id);
                try (Database.Cursor cursor = connection.rawQuery("SELECT count(*) AS count FROM collection_items")) {
                    if (cursor != null && cursor.next()) {
                        countBox.setValue(cursor.getNullableLong(0));
                    }
                }
            }
        });
        return countBox.getOrDefault(0L);
    }

    /**
     * Copies the loaded entries, sorts them with the given comparator, and returns their
     * collection ids in that order.
     */
    public List<String> getCollectionIds(CollectionSort sort) {
        List<CollectionEntry> entries = new ArrayList<>(getCollectionEntries().values());
        List<String> keys = new ArrayList<>(entries.size());
        entries.sort(sort.comparator());
        for (CollectionEntry entry : entries) {
            keys.add(entry.getCollectionID());
        }
        return keys;
    }

    public void setWhyFave(String type, long id, String why, Long featuredTrackID, ModelCallback callback) {
        // Runs the why-fave update task on the shared thread pool; the callback reports the
        // result.
        new SetWhyFaveTask(this, type, id, why, featuredTrackID, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the fan's reason and featured track for one item; a null featuredTrackID is written
     * as NULL.
     */
    public final void updateWhyFave(final String type, final long id, final String why, final Long featuredTrackID) {
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                connection.execute("UPDATE collection_items SET why = ?, featured_track_id = ? WHERE talrevia_type = ? AND talrevia_id = ?",
                        why, featuredTrackID, type, id);
            }
        });
    }

    public ArrayList<CollectionItem> getCollectionItems() {
        // Reads fresh from the database and sorts with the default collection sort.
        return getCollectionItems(CollectionSort.defaultSort());
    }

    /**
     * Stores the choice and then notifies collection sort observers.
     */
    public void setCollectionSort(CollectionSort collectionSort) {
        Platform.getPreferences().putString(collectionSortKey, collectionSort.toString());
        mCollectionSortChanged.notifyObservers(new CollectionSortChangedEvent());
    }

    /**
     * Queues square thumbnails of collection art that ArtCacher does not yet hold and starts the
     * precacher. Nothing is queued while the thumb size is 0 or precaching is disabled.
     */
    public final void precacheCollectionArt() {
        // Loads the art ids before the thumb-size check, so the load happens even when precaching
        // is then skipped.
        Set<Long> artIds = getCollectionArtIds();
        if (mCollectionThumbSize == 0) {
            mLog.warn("ModelController: no collection thumb size set, skipping art precaching (2)");
            return;
        }
        if (artIds != null) {
            List<Long> missingArtIds = ArtCacher.getInstance().filterUncached(new ArrayList<>(artIds));
            if (mImagePrecacheEnabled && !missingArtIds.isEmpty()) {
                mLog.debug("ModelController.downloadMissingCollectionArts begin with thumb size", mCollectionThumbSize);
                for (Long artID : missingArtIds) {
                    mImagePrecacher.enqueue(new ImageSpec(new ImageId(true, artID.longValue()),
                            new ImageSpec.SquareFormat(mCollectionThumbSize)));
                }
                mImagePrecacher.start(new ImagePrecacher.Listener() {
                    @Override
                    public void onQueueFinished(boolean success) {
                        if (success) {
                            mLog.debug("Collection ImagePrecacher finished downloading missing arts.");
                            // Only a successful run notifies, so observers can redraw with the new
                            // art.
                            mCollectionUpdates.notifyObservers(new CollectionArtsPrecachedEvent());
                        }
                    }
                });
            }
        }
    }

    public ArrayList<CollectionItem> getCollectionItems(CollectionSort sort) {
        // Loads from the database on every call rather than from the cached entries.
        ArrayList<CollectionItem> items = loadCollectionItems();
        items.sort(sort.comparator());
        return items;
    }

    public void setDownloadsSort(DownloadCollectionSort downloadsSort) {
        // Stores the choice and then notifies downloads sort observers.
        Platform.getPreferences().putString(downloadsSortKey, downloadsSort.toString());
        mDownloadsSortChanged.notifyObservers(new DownloadsSortChangedEvent());
    }

    /**
     * Proposes the next free default mix title. Example: titles "Mix 2", "Mix 7" and "Road" give
     * "Mix 8". With no playlists it returns "Mix 1".
     */
    public String newMixPlaylistTitle() {
        Map<String, PlaylistEntry> playlists = getPlaylistEntries();
        if (playlists.isEmpty()) {
            return "Mix 1";
        }

        int lastNum = 0;
        for (PlaylistEntry playlist : playlists.values()) {
            String title = playlist.getTitle();
            // The regex accepts only "Mix " followed by digits, so "Mix 2b" and "Mixtape" are
            // ignored.
            if (title != null && title.matches("^Mix [0-9]+$")) {
                String part = title.replace("Mix ", "");
                if (StringUtils.isEmpty(part)) {
                    return "Mix 1";
                }
                try {
                    // A digit string too large for an int makes parseInt throw, and that title is
                    // skipped.
                    int num = Integer.parseInt(part);
                    if (num > lastNum) {
                        lastNum = num;
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
        return "Mix " + (lastNum + 1);
    }

    public ArrayList<CollectionOrderable> getCollectionOrderables() {
        // Uses the default downloads sort, not the stored preference.
        return getCollectionOrderables(DownloadCollectionSort.defaultSort());
    }

    public void setImagePrecacheEnabled(boolean enabled) {
        // On Android, enabling is refused and logged; disabling is still accepted.
        if (mIsAndroid && enabled) {
            mLog.warn("ModelController: image precaching enable attempted on Android, ignoring");
            return;
        }
        mImagePrecacheEnabled = enabled;
    }

    /**
     * Art ids used by any album or track. UNION drops duplicates, so an id shared by an album and
     * its tracks appears once.
     */
    public final Set<Long> fetchCollectionArtIds(Database.Connection connection) {
        Set<Long> newIDs = new HashSet<>();
        mLog.debug("ModelController.fetchCollectionArtIDs begin");
        try (Database.Cursor cursor = connection.rawQuery("SELECT art_id FROM albums WHERE art_id IS NOT NULL UNION SELECT art_id FROM tracks WHERE art_id IS NOT NULL ")) {
            while (cursor != null && cursor.next()) {
                newIDs.add(cursor.getLong(0));
            }
        }
        mLog.debug("ModelController.fetchCollectionArtIDs end with", newIDs.size(), "items");
        return newIDs;
    }

    /**
     * Loads collection items and playlists from the database, keeps those whose type plus id has
     * an AudioCache entry, and sorts them with the given comparator.
     */
    public ArrayList<CollectionOrderable> getCollectionOrderables(DownloadCollectionSort sort) {
        final List<CollectionOrderable> entries = new ArrayList<>();
        synchronized (mCollectionLock) {
            mDatabase.rawRead(new Database.ReadCallback() {
                @Override
                public void run(Database.Connection connection) {
                    entries.addAll(fetchCollectionItems(connection));
                    // Playlists join the same list as collection items, so one sort orders both
                    // kinds together.
                    entries.addAll(loadPlaylists(connection));
                }
            });
        }

        ArrayList<CollectionOrderable> cachedItems = new ArrayList<>();
        AudioCache cache = AudioCache.getInstance();
        for (CollectionOrderable entry : entries) {
            if (cache.hasEntry(entry.getTalreviaType() + entry.getID())) {
                cachedItems.add(entry);
            }
        }
        cachedItems.sort(sort.comparator());
        return cachedItems;
    }

    public void setPlaylistsSort(UpdatedCollectionSort playlistSort) {
        // Stores the choice and then notifies playlists sort observers.
        Platform.getPreferences().putString(playlistsSortKey, playlistSort.toString());
        mPlaylistsSortChanged.notifyObservers(new PlaylistsSortChangedEvent());
    }

    /**
     * A null list loads every band; a non-null list restricts the query to those ids. An empty
     * list returns an empty map without a query.
     */
    public final Map<Long, CollectionBand> fetchCollectionBands(Database.Connection connection,
                                                                List<Long> bandIDs) {
        Map<Long, CollectionBand> newBands = new HashMap<>(10);
        if (bandIDs != null && bandIDs.isEmpty()) {
            mLog.warn("fetchCollectionBands called with empty bandIDs. did you mean this?");
            return newBands;
        }

        // Grouping by band leaves one row per band; when a band has several art-bearing albums or
        // tracks, SQLite returns the art id from one row of that group.
        String query = "SELECT b.id AS band_id, b.name, b.image_id, COALESCE(a.art_id, t.art_id) AS art_id FROM bands AS b LEFT JOIN tracks AS t ON t.band_id = b.id AND t.art_id IS NOT NULL LEFT JOIN albums AS a ON a.band_id = b.id AND a.art_id IS NOT NULL "
                + (bandIDs != null ? " WHERE b.id IN (" + StringUtils.join(",", bandIDs) + ")" : "")
                + "GROUP BY b.id";

        try (Database.Cursor cursor = connection.rawQuery(query)) {
            while (cursor != null && cursor.next()) {
                long id = cursor.getLong("band_id");
                CollectionBand band = new CollectionBand(
                        id,
                        cursor.getString("name"),
                        cursor.getNullableLong("image_id"),
                        cursor.getNullableLong("art_id"));
                newBands.put(id, band);
            }
        }
        return newBands;
    }

    /**
     * Same selection as getCachedCollectionEntries, sorted with the given downloads sort and
     * reduced to collection ids.
     */
    public List<String> getCachedCollectionIds(DownloadCollectionSort sort) {
        List<CollectionEntry> entries = getCachedCollectionEntries();
        List<String> collectionIds = new ArrayList<>(entries.size());
        entries.sort(sort.comparator());
        for (CollectionEntry entry : entries) {
            collectionIds.add(entry.getCollectionID());
        }
        return collectionIds;
    }

    /**
     * Updates the private flag, refreshes the cached entry when the map is loaded, and notifies
     * observers with the playlist key.
     */
    public void setPlaylistPrivate(final long playlistID, final boolean isPrivate) {
        final String key = "q" + playlistID;
        synchronized (mPlaylistLock) {
            mDatabase.write(new Database.WriteCallback() {
                @Override
                public void run(Database.Connection connection, Database.TransactionControl transaction) {
                    connection.execute("UPDATE playlists SET is_private = ? WHERE id = ?",
                            isPrivate ? 1 : 0, playlistID);
                    if (mPlaylistEntries != null) {
                        // mPlaylistEntries is now dirty, use the new query
                        Map<String, PlaylistEntry> entries = fetchPlaylistEntries(connection, Collections.singletonList(playlistID));
                        mPlaylistEntries.put(key, entries.get(key));
                    }
                }
            });
        }
        mPlaylistUpdates.notifyObservers(new PlaylistsUpdatedEvent(Collections.singletonList(key)));
    }

    /**
     * Builds collection entries from purchased items. A null list loads all of them; a non-null
     * list restricts rows to those "a" or "t" keys; an empty list returns an empty map at once.
     */
    public final Map<String, CollectionEntry> fetchCollectionEntries(Database.Connection connection,
                                                                     List<Pair<String, Long>> talreviaKeys) {
        int prealloc = (talreviaKeys != null ? talreviaKeys.size() : 10);
        Map<String, CollectionEntry> newMap = new HashMap<>(prealloc);
        if (talreviaKeys != null && talreviaKeys.isEmpty()) {
            mLog.warn("fetchCollectionEntries called with empty talreviaKeys. did you mean this?");
            return newMap;
        }

        String query = "SELECT c.token, c.talrevia_type, c.talrevia_id, COALESCE(a.is_preorder,0) AS is_preorder, COALESCE(a.release_date, t.release_date) AS release_date, c.purchase_date, c.preorder_release_date, c.mod_date, c.gift_sender_name AS gift_sender_name, ta.id AS track_album_id, ta.title AS track_album_title, COALESCE(t.title, a.title) AS title, COALESCE(t.artist, ta.artist, a.artist, b.name) AS artist, b.id AS band_id, b.genre_id AS band_genre_id, MAX(COALESCE(cs.play_count,0), COALESCE(ts.play_count,0)) AS play_count, MAX(COALESCE(cs.last_play_date, 0), COALESCE(ts.last_play_date, 0)) AS last_play_date, cs.audio_cache_date AS track_cache_date, album_cache_stats.uncached_album_tracks AS uncached_album_tracks, COALESCE(ta.art_id, t.art_id, a.art_id) AS art_id FROM collection_items AS c LEFT JOIN tracks AS t ON c.talrevia_type = 't' AND t.id = c.talrevia_id LEFT JOIN albums AS ta ON ta.id = t.album_id LEFT JOIN albums AS a ON c.talrevia_type = 'a' AND a.id = c.talrevia_id LEFT JOIN talrevia_stats AS cs ON c.talrevia_type = cs.talrevia_type AND c.talrevia_id = cs.talrevia_id LEFT JOIN talrevia_stats AS ts ON 'a' = ts.talrevia_type AND ta.id = ts.talrevia_id LEFT JOIN (SELECT album_id, COUNT(*) - COUNT(audio_cache_date) AS uncached_album_tracks FROM tracks t1 LEFT JOIN talrevia_stats ts1 ON (t1.id = ts1.talrevia_id AND ts1.talrevia_type = 't') GROUP BY album_id ) AS album_cache_stats ON (c.talrevia_type = 'a' AND c.talrevia_id = album_cache_stats.album_id) JOIN bands AS b ON b.id IN (t.band_id, a.band_id) WHERE purchase_date IS NOT NULL AND purchase_date != 0";
        if (talreviaKeys != null) {
            // Each row's type and id are concatenated and matched against the quoted list, for
            // example (c.talrevia_type || c.talrevia_id) IN ('a7', 't12').
            query += " AND (c.talrevia_type || c.talrevia_id) IN (" + buildTalreviaKeysExpression(talreviaKeys) + ")";
        }
        mLog.debug("fetchCollectionEntries query");
        try (Database.Cursor cursor = connection.rawQuery(query)) {
            if (cursor != null) {
                int tokenIndex = cursor.getColumnIndex("token");
                int talreviaTypeIndex = cursor.getColumnIndex("talrevia_type");
                int talreviaIdIndex = cursor.getColumnIndex("talrevia_id");
                int isPreorderIndex = cursor.getColumnIndex("is_preorder");
                int titleIndex = cursor.getColumnIndex("title");
                int bandIdIndex = cursor.getColumnIndex("band_id");
                int artistIndex = cursor.getColumnIndex("artist");
                int artIdIndex = cursor.getColumnIndex("art_id");
                int bandGenreIndex = cursor.getColumnIndex("band_genre_id");
                int purchaseDateIndex = cursor.getColumnIndex("purchase_date");
                int modDateIndex = cursor.getColumnIndex("mod_date");
                int preorderReleaseDateIndex = cursor.getColumnIndex("preorder_release_date");
                int giftSenderNameIndex = cursor.getColumnIndex("gift_sender_name");
                int albumIdIndex = cursor.getColumnIndex("track_album_id");
                int albumTitleIndex = cursor.getColumnIndex("track_album_title");
                int playCountIndex = cursor.getColumnIndex("play_count");
                int lastPlayDateIndex = cursor.getColumnIndex("last_play_date");
                int trackCacheDateIndex = cursor.getColumnIndex("track_cache_date");
                int uncachedTracksIndex = cursor.getColumnIndex("uncached_album_tracks");

                while (cursor.next()) {
                    String type = cursor.getString(talreviaTypeIndex);
                    if (type != null) {
                        long id = cursor.getLong(talreviaIdIndex);
                        String giftSenderName = cursor.getString(giftSenderNameIndex);
                        // CollectionEntry.selectAddedDate picks the date shown as "added" from the
                        // preorder release, purchase and mod dates.
                        Long addedDate = CollectionEntry.selectAddedDate(
                                cursor.getNullableLong(preorderReleaseDateIndex),
                                cursor.getNullableLong(purchaseDateIndex),
                                cursor.getLong(modDateIndex));

                        CollectionEntry entry = new CollectionEntry(
                                cursor.getString(tokenIndex),
                                type,
                                id,
                                cursor.getString(titleIndex),
                                cursor.getString(artistIndex),
                                cursor.getLong(bandIdIndex),
                                cursor.getNullableLong(artIdIndex),
                                cursor.getNullableLong(bandGenreIndex),
                                cursor.getNullableLong(albumIdIndex),
                                cursor.getString(albumTitleIndex),
                                (cursor.getLong(isPreorderIndex) == 1),
                                (giftSenderName != null) && !giftSenderName.isEmpty(),
                                addedDate,
                                (int)cursor.getLong(playCountIndex),
                                cursor.getNullableLong(lastPlayDateIndex),
                                cursor.getNullableLong(trackCacheDateIndex),
                                (int)cursor.getLong(uncachedTracksIndex));
                        newMap.put(entry.getCollectionID(), entry);
                    } else {
                        mLog.error("fetchCollectionEntries: missing talrevia_type for item");
                    }
                }
            }
        }
        return newMap;
    }

    public List<String> getPlaylistKeys() {
        // Sorted with the default playlists sort, not the stored preference.
        return getPlaylistKeys(UpdatedCollectionSort.defaultSort());
    }

    public void setWishlistSort(AddedCollectionSort wishlistSort) {
        // Stores the choice and then notifies wishlist sort observers.
        Platform.getPreferences().putString(wishlistSortKey, wishlistSort.toString());
        mWishlistSortChanged.notifyObservers(new WishlistSortChangedEvent());
    }

    /** connection from caller */
    public ArrayList<CollectionItem> fetchCollectionItems(Database.Connection connection) {
        ArrayList<CollectionItem> items = new ArrayList<>();
        try (Database.Cursor cursor = connection.rawQuery("SELECT c.token, c.talrevia_type, c.talrevia_id, COALESCE(a.is_preorder,0) AS is_preorder, COALESCE(a.release_date, t.release_date) AS release_date, c.purchase_date, c.preorder_release_date, c.mod_date, COALESCE(a.page_url, t.page_url) AS page_url, COALESCE(a.about, t.about) AS about, COALESCE(a.credits, t.credits) AS credits, c.`index` AS `index`, c.hidden, c.why, COALESCE(a.featured_track_id, t.id) AS featured_track_id, c.gift_sender_name AS gift_sender_name, c.gift_sender_note AS gift_sender_note, COALESCE(t.title, a.title) AS title, COALESCE(t.artist, ta.artist, a.artist, b.name) AS artist, b.id AS band_id, b.genre_id AS band_genre_id, MAX(COALESCE(cs.play_count,0), COALESCE(ts.play_count,0)) AS play_count, MAX(COALESCE(cs.last_play_date, 0), COALESCE(ts.last_play_date, 0)) AS last_play_date, cs.audio_cache_date AS track_cache_date, album_cache_stats.uncached_album_tracks AS uncached_album_tracks, COALESCE(ta.art_id, t.art_id, a.art_id) AS art_id, a.sync_date AS album_sync_date FROM collection_items AS c LEFT JOIN tracks AS t ON c.talrevia_type = 't' AND t.id = c.talrevia_id LEFT JOIN albums AS ta ON ta.id = t.album_id LEFT JOIN albums AS a ON c.talrevia_type = 'a' AND a.id = c.talrevia_id LEFT JOIN talrevia_stats AS cs ON c.talrevia_type = cs.talrevia_type AND c.talrevia_id = cs.talrevia_id LEFT JOIN talrevia_stats AS ts ON 'a' = ts.talrevia_type AND ta.id = ts.talrevia_id LEFT JOIN (SELECT album_id, COUNT(*) - COUNT(audio_cache_date) AS uncached_album_tracks FROM tracks t1 LEFT JOIN talrevia_stats ts1 ON (t1.id = ts1.talrevia_id AND ts1.talrevia_type = 't') GROUP BY album_id ) AS album_cache_stats ON (c.talrevia_type = 'a' AND c.talrevia_id = album_cache_stats.album_id) JOIN bands AS b ON b.id IN (t.band_id, a.band_id) WHERE purchase_date IS NOT NULL AND purchase_date != 0 ")) {
            while (cursor != null && cursor.next()) {
                int tokenIdx = cursor.getColumnIndex("token");
                int typeIdx = cursor.getColumnIndex("talrevia_type");
                int idIdx = cursor.getColumnIndex("talrevia_id");
                int isPreorderIdx = cursor.getColumnIndex("is_preorder");
                int titleIdx = cursor.getColumnIndex("title");
                int bandIdIdx = cursor.getColumnIndex("band_id");
                int bandNameIdx = cursor.getColumnIndex("artist");
                int artIdIdx = cursor.getColumnIndex("art_id");
                int urlIdx = cursor.getColumnIndex("page_url");
                int aboutIdx = cursor.getColumnIndex("about");
                int creditsIdx = cursor.getColumnIndex("credits");
                int releaseDateIdx = cursor.getColumnIndex("release_date");
                int purchaseDateIdx = cursor.getColumnIndex("purchase_date");
                int modDateIdx = cursor.getColumnIndex("mod_date");
                int preorderReleaseDateIdx = cursor.getColumnIndex("preorder_release_date");
                int indexIdx = cursor.getColumnIndex("index");
                int featuredTrackIdx = cursor.getColumnIndex("featured_track_id");
                int hiddenIdx = cursor.getColumnIndex("hidden");
                int whyIdx = cursor.getColumnIndex("why");
                int giftSenderNameIdx = cursor.getColumnIndex("gift_sender_name");
                int giftSenderNoteIdx = cursor.getColumnIndex("gift_sender_note");
                int syncDateIdx = cursor.getColumnIndex("album_sync_date");
                int playCountIdx = cursor.getColumnIndex("play_count");
                int lastPlayDateIdx = cursor.getColumnIndex("last_play_date");

                String type = cursor.getString(typeIdx);
                // A row with no type is skipped silently here, unlike fetchCollectionEntries,
                // which logs it.
                if (type == null) {
                    continue;
                }
                long itemId = cursor.getLong(idIdx);
                List<CollectionTrack> tracks = TrackTable.getTracks(connection, type, new Long[]{itemId});
                long bandId = cursor.getLong(bandIdIdx);
                CollectionBandInfo info = BandsTable.getBandInfo(connection, bandId);
                // Same added-date choice as fetchCollectionEntries; this value is passed to the
                // item in the place the single-item query fills from mod_date.
                long addedDate = CollectionEntry.selectAddedDate(
                        cursor.getNullableLong(preorderReleaseDateIdx),
                        cursor.getNullableLong(purchaseDateIdx),
                        cursor.getLong(modDateIdx));

                CollectionItem item = new CollectionItem(
                        cursor.getString(tokenIdx),
                        type,
                        itemId,
                        (cursor.getLong(isPreorderIdx) == 1),
                        cursor.getString(titleIdx),
                        bandId,
                        cursor.getString(bandNameIdx),
                        cursor.getNullableLong(artIdIdx),
                        cursor.getString(urlIdx),
                        cursor.getString(aboutIdx),
                        cursor.getString(creditsIdx),
                        cursor.getNullableLong(releaseDateIdx),
                        cursor.getLong(purchaseDateIdx),
                        addedDate,
                        cursor.getNullableLong(preorderReleaseDateIdx),
                        (int)cursor.getLong(indexIdx),
                        cursor.getLong(hiddenIdx) == 1,
                        cursor.getString(whyIdx),
                        cursor.getNullableLong(featuredTrackIdx),
                        cursor.getString(giftSenderNameIdx),
                        cursor.getString(giftSenderNoteIdx),
                        tracks, info,
                        cursor.getNullableLong(syncDateIdx),
                        cursor.getInt(playCountIdx),
                        cursor.getLong(lastPlayDateIdx));
                items.add(item);
            }
        }
        return items;
    }

    public List<String> getPlaylistKeys(UpdatedCollectionSort sort) {
        // Copies the playlist entries, sorts them with the given comparator, and returns their "q"
        // keys in that order.
        List<PlaylistEntry> entries = new ArrayList<>(getPlaylistEntries().values());
        List<String> keys = new ArrayList<>(entries.size());
        entries.sort(sort.comparator());
        for (PlaylistEntry entry : entries) {
            keys.add(entry.getTalreviaKey());
        }
        return keys;
    }

    /** creates missing tables and migrates existing ones to their current schema version */
    public final void createTables(Database database) {
        database.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                try {
                    connection.execute("CREATE TABLE IF NOT EXISTS versions (model TEXT UNIQUE, version INTEGER UNSIGNED)");
                    Map<String, Integer> versions = new HashMap<>();
                    // Rows with a null model name are ignored.
                    try (Database.Cursor cursor = connection.rawQuery("SELECT * FROM versions")) {
                        while (cursor != null && cursor.next()) {
                            String model = cursor.getString(0);
                            if (model != null) {
                                versions.put(model, (int) cursor.getLong(1));
                            }
                        }
                    }
                    for (Schema schema : schemas) {
                        Integer currentVersion = versions.get(schema.tableName);
                        int targetVersion = schema.version;
                        boolean changed;
                        if (currentVersion == null) {
                            mLog.info("Creating table", schema.tableName);
                            schema.createTable(connection);
                            changed = true;
                        } else {
                            changed = false;
                            for (int version = currentVersion + 1; version <= targetVersion; version++) {
                                mLog.info("Updating", schema.tableName, "to version", version);
                                schema.failIncompatible(connection, version);
                                changed = true;
                            }
                        }
                        // The version row is written only when something was created or stepped,
                        // so up-to-date tables cause no writes.
                        if (changed) {
                            connection.execute("INSERT OR REPLACE INTO versions (model, version) VALUES (?, ?)",
                                    schema.tableName, targetVersion);
                        }
                    }
                } catch (RuntimeException exc) {
                    // Any failure is rethrown with its message, which fails construction of the
                    // controller.
                    throw new RuntimeException("Problem setting up or migrating tables: " + exc.getMessage());
                }
            }
        });
    }

    /**
     * Builds track-level entries for owned tracks, keyed by track id. A null list loads all of
     * them; an empty list returns an empty map without a query.
     */
    public final Map<Long, CollectionEntry> fetchCollectionTracks(Database.Connection connection,
                                                                  List<Long> trackIDs) {
        Map<Long, CollectionEntry> newMap = new HashMap<>();
        if (trackIDs != null && trackIDs.isEmpty()) {
            mLog.warn("fetchCollectionTracks called with empty trackIDs. did you mean this?");
            return newMap;
        }

        mLog.debug("fetchCollectionTracks begin with",
                (trackIDs != null ? Integer.valueOf(trackIDs.size()) : "no"), "ids");
        // The inner joins keep only tracks with a stats row and a band that belong to a collection
        // item, either directly or through their album.
        String query = "SELECT     t.id AS talrevia_id,     ta.id AS track_album_id,     ta.title AS track_album_title,     t.title,     COALESCE(t.artist, ta.artist, b.name) AS artist,     COALESCE(t.art_id, ta.art_id) AS art_id,     COALESCE(ta.is_preorder,0) AS is_preorder,     ts.audio_cache_date, ts.last_play_date, ts.play_count,     b.id AS band_id, b.genre_id as band_genre_id FROM tracks AS t LEFT JOIN albums AS ta ON ta.id = t.album_id JOIN talrevia_stats AS ts ON ts.talrevia_type = 't' AND ts.talrevia_id = t.id JOIN collection_items AS ci ON (ci.talrevia_type = 'a' AND ci.talrevia_id = ta.id) OR (ci.talrevia_type = 't' AND ci.talrevia_id = t.id)JOIN bands AS b ON b.id = t.band_id";
        if (trackIDs != null) {
            // The appended condition becomes part of the band join's ON clause and limits the rows
            // to the requested ids.
            query += " AND t.id IN (" + StringUtils.join(",", trackIDs) + ")";
        }
        mLog.debug("fetchCollectionTracks query");
        try (Database.Cursor cursor = connection.rawQuery(query)) {
            if (cursor != null) {
                int talreviaIdIndex = cursor.getColumnIndex("talrevia_id");
                int isPreorderIndex = cursor.getColumnIndex("is_preorder");
                int titleIndex = cursor.getColumnIndex("title");
                int bandIdIndex = cursor.getColumnIndex("band_id");
                int artistIndex = cursor.getColumnIndex("artist");
                int artIdIndex = cursor.getColumnIndex("art_id");
                int trackAlbumIdIndex = cursor.getColumnIndex("track_album_id");
                int trackAlbumTitleIndex = cursor.getColumnIndex("track_album_title");
                int bandGenreIndex = cursor.getColumnIndex("band_genre_id");
                int trackCacheDateIndex = cursor.getColumnIndex("audio_cache_date");
                int playCountIndex = cursor.getColumnIndex("play_count");
                int lastPlayDateIndex = cursor.getColumnIndex("last_play_date");

                while (cursor.next()) {
                    long id = cursor.getLong(talreviaIdIndex);
                    long bandID = cursor.getLong(bandIdIndex);

                    // Track entries have no token or gift data, and their uncached-track count is
                    // 0; the type is always "t".
                    CollectionEntry entry = new CollectionEntry(
                            null,
                            "t",
                            id,
                            cursor.getString(titleIndex),
                            cursor.getString(artistIndex),
                            bandID,
                            cursor.getNullableLong(artIdIndex),
                            cursor.getNullableLong(bandGenreIndex),
                            cursor.getNullableLong(trackAlbumIdIndex),
                            cursor.getString(trackAlbumTitleIndex),
                            (cursor.getLong(isPreorderIndex) == 1),
                            false, null,
                            (int)cursor.getLong(playCountIndex),
                            cursor.getNullableLong(lastPlayDateIndex),
                            cursor.getNullableLong(trackCacheDateIndex),
                            0);
                    // A track reachable through more than one collection row, such as by itself
                    // and through its album, ends up as a single map entry.
                    newMap.put(entry.getTalreviaID(), entry);
                }
            }
        }

        mLog.debug("fetchCollectionTracks end with", newMap.keySet().size(), "tracks");
        return newMap;
    }

    public ArrayList<Playlist> getPlaylists() {
        // Sorted with the default playlists sort, not the stored preference.
        return getPlaylists(UpdatedCollectionSort.defaultSort());
    }

    /**
     * Stores a batch of synced items in one write, then merges just those items into the loaded
     * entry and track maps. An empty list returns at once with no notification.
     */
    public void storeCollectionItems(final List<CollectionItem> items) {
        mLog.debug("storeCollectionItems: processing " + items.size() + " collection items");
        if (items.isEmpty()) {
            return;    // short circuit common case
        }

        long start = System.currentTimeMillis();
        // Loads the entries first, so the partial merge below has a full map to merge into.
        getCollectionEntries();  // ensure mCollectionEntries is primed before the partial update

        final List<String> collectionIDs = new ArrayList<>(items.size());
        final List<CollectionTrack> tracks = new ArrayList<>();
        final Box<Map<String, CollectionEntry>> collectionBox = new Box<>();
        final Box<Map<Long, CollectionEntry>> trackBox = new Box<>();
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                boolean failed = false;
                List<Pair<String, Long>> talreviaKeys = new ArrayList<>();

                try {
                    // stops at the first item that fails to save
                    for (CollectionItem item : items) {
                        // Ids are collected as each item is processed, so the final event also
                        // lists the item that failed.
                        collectionIDs.add(item.getCollectionID());

                        talreviaKeys.add(new Pair<>(item.getTalreviaType(), item.getTalreviaID()));
                        boolean tracksSaved = CollectionItemsTable.insertCollectionItem(connection, item)
                                && TrackTable.saveTracks(connection, item.getTracks())
                                && TalreviaStatsTable.addTrackStats(connection, item.getTracks());
                        tracks.addAll(item.getTracks());
                        failed = !(tracksSaved
                                && BandsTable.saveBandInfo(connection, item.getBandInfo())
                                && BandSitesTable.replaceSitesForBand(connection,
                                        item.getBandInfo().getID(), item.getBandInfo().getSites()));

                        // Enqueue art precaching
                        if (!failed && mImagePrecacheEnabled && mImagePrecacher != null && mCollectionThumbSize > 0) {
                            Long artID = item.getArtID();
                            if (artID != null) {
                                mImagePrecacher.enqueue(new ImageSpec(new ImageId(true, artID.longValue()),
                                        new ImageSpec.SquareFormat(mCollectionThumbSize)));
                            }
                        }

                        // Albums also write a summary row and their stats row, but only when
                        // nothing failed so far.
                        if (item.isAlbum()) {
                            failed = !(!failed
                                    && AlbumsTable.insertAlbumSummary(connection, item)
                                    && TalreviaStatsTable.addCollectionItemStats(connection, item));
                        }
                        if (failed) {
                            mLog.error("storeCollectionItems: db update failure");
                            // The loop stops at the first failure; the rollback below then undoes
                            // the whole batch.
                            break;
                        }
                    }
                } catch (RuntimeException exc) {
                    mLog.errorException(exc, "storeCollectionItems: exception");
                    failed = true;
                }

                if (failed) {
                    transaction.setRollback(true);
                } else {
                    // Only send back the entries we need, not the whole collection.
                    Map<String, CollectionEntry> entries = fetchCollectionEntries(connection, talreviaKeys);
                    collectionBox.setValue(entries);

                    List<Long> trackIDs = new ArrayList<>();
                    for (CollectionTrack track : tracks) {
                        trackIDs.add(track.getID());
                    }
                    Map<Long, CollectionEntry> trackEntries = fetchCollectionTracks(connection, trackIDs);
                    trackBox.setValue(trackEntries);
                }
            }
        });

        mLog.debug("storeCollectionItems: finished writing, now fetching");
        synchronized (mCollectionLock) {
            Map<String, CollectionEntry> collectionEntries = mCollectionEntries;
            Map<String, CollectionEntry> entries = collectionBox.getValue();
            // Merges only into maps that are loaded; a null map is left for its getter to load in
            // full.
            if (collectionEntries != null && entries != null) {
                collectionEntries.putAll(entries);   // partial in-place update
            }
            Map<Long, CollectionEntry> collectionTracks = mCollectionTracks;
            Map<Long, CollectionEntry> trackEntries = trackBox.getValue();
            if (collectionTracks != null && trackEntries != null) {
                collectionTracks.putAll(trackEntries);
            }
            // Bands and art ids are dropped and reloaded later rather than merged.
            mCollectionBands = null;
            mCollectionArtIds = null;
        }
        if (mImagePrecacheEnabled) {
            ImagePrecacher precacher = mImagePrecacher;
            if (precacher != null) {
                if (mCollectionThumbSize == 0) {
                    mLog.warn("ModelController: no collection thumb size set, skipping art precaching");
                } else {
                    precacher.start(new ImagePrecacher.Listener() {
                        @Override
                        public void onQueueFinished(boolean success) {
                            mLog.debug("Collection ImagePrecacher finished");
                            if (success) {
                                mCollectionUpdates.notifyObservers(new CollectionArtsPrecachedEvent());
                            }
                        }
                    });
                }
            }
        }
        mLog.info("ModelController: storeCollectionItems: storing", items.size(), "items took", elapsedSeconds(start), "seconds.");
        // Purchased items are then removed from the wishlist, and collection observers receive the
        // ids of this batch.
        collectWishlistGarbage();
        mCollectionUpdates.notifyObservers(new ItemsUpdatedEvent(collectionIDs));
    }

    /**
     * Reads one playlist with its stats and tracks, matching p.id when byLocalId is true and the
     * server p.playlist_id otherwise. Returns null when no row matches.
     */
    public final Playlist queryPlaylist(Database.Connection connection, long playlistID, boolean byLocalId) {
        mLog.debug("getPlaylist query");
        String query = "SELECT p.*,     COALESCE(ts.play_count,0) AS play_count,     COALESCE(ts.last_play_date,0) AS last_play_date FROM playlists p     LEFT JOIN talrevia_stats ts ON 'q' = ts.talrevia_type AND p.id = ts.talrevia_id "
                + (byLocalId ? "WHERE p.id = ?" : "WHERE p.playlist_id = ?");
        try (Database.Cursor cursor = connection.query(query, playlistID)) {
            if (cursor != null && cursor.next()) {
                int playlistIdx = cursor.getColumnIndex("id");
                int serverIdx = cursor.getColumnIndex("playlist_id");
                int titleIdx = cursor.getColumnIndex("title");
                int descriptionIdx = cursor.getColumnIndex("description");
                int imageIdx = cursor.getColumnIndex("image_id");
                int newDateIdx = cursor.getColumnIndex("new_date");
                int modDateIdx = cursor.getColumnIndex("mod_date");
                int playCountIdx = cursor.getColumnIndex("play_count");
                int lastPlayIdx = cursor.getColumnIndex("last_play_date");
                int privateIdx = cursor.getColumnIndex("is_private");
                int urlIdx = cursor.getColumnIndex("url");

                // A lookup by server id takes the local id from the row, since the tracks are
                // keyed by local playlist id.
                long idToUse = byLocalId ? playlistID : cursor.getLong(playlistIdx);
                List<CollectionTrack> tracks = PlaylistItemTable.loadTracks(connection, idToUse);
                return new Playlist(
                        idToUse,
                        cursor.getNullableLong(serverIdx),
                        cursor.getString(titleIdx),
                        cursor.getString(descriptionIdx),
                        cursor.getNullableLong(imageIdx),
                        cursor.getLong(newDateIdx),
                        cursor.getLong(modDateIdx),
                        tracks,
                        cursor.getInt(playCountIdx),
                        cursor.getLong(lastPlayIdx),
                        cursor.getInt(privateIdx) == 1,
                        cursor.getString(urlIdx));
            }
        }
        return null;
    }

    public ArrayList<Playlist> getPlaylists(UpdatedCollectionSort sort) {
        // Reads every playlist with its tracks from the database under mCollectionLock, then sorts
        // with the given comparator.
        final ArrayList<Playlist> playlists = new ArrayList<>();
        synchronized (mCollectionLock) {
            mDatabase.rawRead(new Database.ReadCallback() {
                @Override
                public void run(Database.Connection connection) {
                    playlists.addAll(loadPlaylists(connection));
                }
            });
        }
        playlists.sort(sort.comparator());
        return playlists;
    }

    public void storePlaylists(List<PlaylistData> playlists) {
        // Each playlist is saved as new (a null playlist), so its local id is found by server id
        // after the insert or update.
        for (PlaylistData data : playlists) {
            mLog.debug("storePlaylists storing item", data.getID());
            savePlaylistData(null, data);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof CollectionSyncController.SyncStateEvent) {
            CollectionSyncController.SyncStateEvent event = (CollectionSyncController.SyncStateEvent) data;
            if (event.getState() != SyncType.INDIVIDUAL_UPDATE) {
                mLog.debug("collection sync completed (", event.getState(), "); rebuilding playlist cache to get track information");
                loadPlaylistEntries(true);
            }
        }
    }

    /**
     * Builds playlist entries with their track count, summed duration, play stats and
     * uncached-track count. Example: four items of which three have a cache date give
     * uncached_track_count 1. A null list loads all; an empty list returns an empty map.
     */
    public final Map<String, PlaylistEntry> fetchPlaylistEntries(Database.Connection connection,
                                                                 List<Long> playlistIDs) {
        int prealloc = (playlistIDs != null ? playlistIDs.size() : 10);
        Map<String, PlaylistEntry> newMap = new HashMap<>(prealloc);
        if (playlistIDs != null && playlistIDs.isEmpty()) {
            mLog.warn("fetchPlaylistEntries called with empty playlistIDs. did you mean this?");
            return newMap;
        }

        String query = "SELECT p.id, p.title, p.description, p.image_id, p.new_date, p.mod_date, p.is_private, track_stats.track_count, track_stats.duration, COALESCE(play_stats.play_count, 0) AS play_count, play_stats.last_play_date, track_stats.uncached_track_count FROM playlists AS p LEFT JOIN talrevia_stats AS play_stats ON play_stats.talrevia_type = 'q' AND play_stats.talrevia_id = p.id LEFT JOIN (    SELECT         playlist_id,         COUNT(*) as track_count,         SUM(duration) as duration,         COUNT(*) - COUNT(audio_cache_date) as uncached_track_count     FROM playlist_items as pi     LEFT JOIN talrevia_stats AS ts ON ts.talrevia_type = pi.item_type AND ts.talrevia_id = pi.item_id     LEFT JOIN tracks AS t ON t.id = pi.item_id     GROUP BY playlist_id) AS track_stats ON track_stats.playlist_id = p.id";
        if (playlistIDs != null) {
            query += " WHERE p.id IN (" + StringUtils.join(",", playlistIDs) + ")";
        }

        try (Database.Cursor cursor = connection.rawQuery(query)) {
            if (cursor != null) {
                int idIdx = cursor.getColumnIndex("id");
                int titleIdx = cursor.getColumnIndex("title");
                int descriptionIdx = cursor.getColumnIndex("description");
                int artIdIdx = cursor.getColumnIndex("image_id");
                int newDateIndex = cursor.getColumnIndex("new_date");
                int modDateIndex = cursor.getColumnIndex("mod_date");
                int trackCountIdx = cursor.getColumnIndex("track_count");
                int trackDurationIdx = cursor.getColumnIndex("duration");
                int privateIdx = cursor.getColumnIndex("is_private");
                int playCountIndex = cursor.getColumnIndex("play_count");
                int lastPlayDateIndex = cursor.getColumnIndex("last_play_date");
                int uncachedTracksIndex = cursor.getColumnIndex("uncached_track_count");

                while (cursor.next()) {
                    long id = cursor.getLong(idIdx);
                    // Each playlist's art ids come from a separate query per row.
                    List<Long> artIds = PlaylistItemTable.loadArtIds(connection, id);
                    PlaylistEntry entry = new PlaylistEntry(
                            id,
                            cursor.getString(titleIdx),
                            cursor.getString(descriptionIdx),
                            artIds,
                            cursor.getNullableLong(artIdIdx),
                            cursor.getLong(newDateIndex),
                            cursor.getLong(modDateIndex),
                            (int)cursor.getLong(trackCountIdx),
                            cursor.getFloat(trackDurationIdx),
                            (int)cursor.getLong(playCountIndex),
                            cursor.getNullableLong(lastPlayDateIndex),
                            (int)cursor.getLong(uncachedTracksIndex),
                            (cursor.getInt(privateIdx) == 1));
                    // Keys use "q" plus the local id, the same form the playlist map and events
                    // use.
                    newMap.put("q" + id, entry);
                }
            }
        }
        return newMap;
    }

    public List<String> getWishlistKeys(AddedCollectionSort sort) {
        // Copies the wishlist entries, sorts them with the given comparator, and returns their
        // talrevia keys.
        List<WishlistEntry> entries = new ArrayList<>(getWishlistEntries().values());
        List<String> keys = new ArrayList<>(entries.size());
        entries.sort(sort.comparator());
        for (WishlistEntry entry : entries) {
            keys.add(entry.getTalreviaKey());
        }
        return keys;
    }

    /** inserts a single wishlist item given as JSON */
    public void storeWishlistJson(JSONObject item) {
        final JSONArray array = new JSONArray();
        mLog.debug("BOOM storeWishlistJSON adding:", item.toString());
        array.put(item);
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                try {
                    WishlistItemsTable.schema.insertFromJSON(connection, array, true);
                } catch (JSONException exc) {
                    mLog.errorException(exc, "problem inserting wishlist JSON");
                }
            }
        });
        mWishlistUpdates.notifyObservers(new WishlistUpdatedEvent());
    }

    /**
     * Runs on the caller's connection and returns every playlist with its stats and tracks. One
     * track query runs per playlist.
     */
    public final ArrayList<Playlist> loadPlaylists(Database.Connection connection) {
        ArrayList<Playlist> list = new ArrayList<>();
        try (Database.Cursor cursor = connection.rawQuery("SELECT p.*,     COALESCE(ts.play_count,0) AS play_count,     COALESCE(ts.last_play_date,0) AS last_play_date FROM playlists p     LEFT JOIN talrevia_stats ts ON 'q' = ts.talrevia_type AND p.id = ts.talrevia_id ")) {
            while (cursor != null && cursor.next()) {
                int idIdx = cursor.getColumnIndex("id");
                int serverIdx = cursor.getColumnIndex("playlist_id");
                int titleIdx = cursor.getColumnIndex("title");
                int descriptionIdx = cursor.getColumnIndex("description");
                int imageIdx = cursor.getColumnIndex("image_id");
                int newDateIdx = cursor.getColumnIndex("new_date");
                int modDateIdx = cursor.getColumnIndex("mod_date");
                int playCountIdx = cursor.getColumnIndex("play_count");
                int lastPlayIdx = cursor.getColumnIndex("last_play_date");
                int privateIdx = cursor.getColumnIndex("is_private");
                int urlIdx = cursor.getColumnIndex("url");

                List<CollectionTrack> tracks = PlaylistItemTable.loadTracks(connection, cursor.getLong(idIdx));
                Playlist playlist = new Playlist(
                        cursor.getLong(idIdx),
                        cursor.getNullableLong(serverIdx),
                        cursor.getString(titleIdx),
                        cursor.getString(descriptionIdx),
                        cursor.getNullableLong(imageIdx),
                        cursor.getLong(newDateIdx),
                        cursor.getLong(modDateIdx),
                        tracks,
                        cursor.getInt(playCountIdx),
                        cursor.getLong(lastPlayIdx),
                        cursor.getInt(privateIdx) == 1,
                        cursor.getString(urlIdx));
                list.add(playlist);
            }
        }
        return list;
    }

    /** Gets up to 1000 stat events batched up for uploading, oldest first. */
    public List<Map<String, Object>> getStatEventBatch() {
        final Box<List<Map<String, Object>>> listBox = new Box<>();
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                try (Database.Cursor cursor = connection.rawQuery(
                        "SELECT * FROM stat_events ORDER BY id ASC LIMIT 1000")) {
                    if (cursor != null) {
                        try {
                            listBox.setValue(StatEventTable.schema.readRows(cursor));
                        } catch (RuntimeException exc) {
                            mLog.warnException(exc, "RuntimeException building stat_events upload batch");
                        }
                    }
                }
            }
        });
        return listBox.getValue();
    }

    public List<CollectionTrack> getTrack(long id) {
        // Returns a list with the one track, or an empty list if the id is unknown.
        return getTracks(Collections.singletonList(id));
    }

    /**
     * Builds wishlist entries keyed by talrevia key. A null list loads all of them; a non-null
     * list restricts rows to those "a" or "t" keys; an empty list returns an empty map.
     */
    public final Map<String, WishlistEntry> fetchWishlistItems(Database.Connection connection,
                                                               List<Pair<String, Long>> talreviaKeys) {
        Map<String, WishlistEntry> newMap = new HashMap<>(talreviaKeys != null ? talreviaKeys.size() : 10);
        if (talreviaKeys != null && talreviaKeys.isEmpty()) {
            mLog.warn("fetchWishlistItems called with empty talreviaKeys. did you mean this?");
            return newMap;
        }
        mLog.debug("fetchWishlistItems begin");
        // The inner join with talrevia_stats leaves out wishlist items that have no stats row.
        String query = "SELECT    w.talrevia_type, w.talrevia_id, w.token,    w.band_id, w.title, w.artist, w.art_id, w.mod_date,    COALESCE(w.is_preorder,0) AS is_preorder,    COALESCE(ts.play_count, 0) AS play_count,    COALESCE(ts.last_play_date, 0) AS last_play_date FROM wishlist_items AS w JOIN talrevia_stats AS ts ON ts.talrevia_type = w.talrevia_type AND ts.talrevia_id = w.talrevia_id";
        if (talreviaKeys != null) {
            query += " WHERE (w.talrevia_type || w.talrevia_id) IN (" + buildTalreviaKeysExpression(talreviaKeys) + ")";
        }
        mLog.debug("fetchWishlistItems query");
        try (Database.Cursor cursor = connection.rawQuery(query)) {
            if (cursor != null) {
                int tokenIdx = cursor.getColumnIndex("token");
                int typeIdx = cursor.getColumnIndex("talrevia_type");
                int idIdx = cursor.getColumnIndex("talrevia_id");
                int titleIdx = cursor.getColumnIndex("title");
                int bandIdIdx = cursor.getColumnIndex("band_id");
                int artistIdx = cursor.getColumnIndex("artist");
                int artIdIdx = cursor.getColumnIndex("art_id");
                int isPreorderIdx = cursor.getColumnIndex("is_preorder");
                int modDateIdx = cursor.getColumnIndex("mod_date");
                int playCountIdx = cursor.getColumnIndex("play_count");
                int lastPlayDateIdx = cursor.getColumnIndex("last_play_date");
                long rowCount = 0L;
                while (cursor.next()) {
                    rowCount += 1L;
                    String type = cursor.getString(typeIdx);
                    if (type != null) {
                        WishlistEntry entry = new WishlistEntry(
                                cursor.getString(tokenIdx),
                                type,
                                cursor.getLong(idIdx),
                                cursor.getString(titleIdx),
                                cursor.getString(artistIdx),
                                cursor.getLong(bandIdIdx),
                                cursor.getNullableLong(artIdIdx),
                                cursor.getLong(isPreorderIdx) == 1L,
                                cursor.getLong(modDateIdx),
                                (int) cursor.getLong(playCountIdx),
                                cursor.getLong(lastPlayDateIdx));
                        newMap.put(entry.getTalreviaKey(), entry);
                    } else {
                        mLog.error("fetchWishlistItems: missing talrevia_type for item");
                    }
                }
                mLog.debug("fetchWishlistItems made", rowCount, "items");
            }
        }
        return newMap;
    }

    /**
     * Returns the stored audio URLs and duration of one track, or null when the track is not
     * stored.
     */
    public TrackAudioUrls getTrackAudioUrls(final long trackID) {
        final Box<TrackAudioUrls> infoBox = new Box<>();
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                try (Database.Cursor cursor = connection.query("SELECT t.audio_url, t.hq_audio_url, t.duration FROM tracks AS t WHERE t.id = ? ",
                        trackID)) {
                    if (cursor != null && cursor.next()) {
                        infoBox.setValue(new TrackAudioUrls(
                                trackID,
                                cursor.getString("audio_url"),
                                cursor.getString("hq_audio_url"),
                                cursor.getFloat("duration")));
                    }
                }
            }
        });
        return infoBox.getValue();
    }

    /**
     * Returns the tracks in the caller's id order, leaving out unknown ids; an id listed twice
     * appears twice.
     */
    public List<CollectionTrack> getTracks(final List<Long> ids) {
        final Map<Long, CollectionTrack> trackMap = new HashMap<>(ids.size());
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                for (CollectionTrack item : loadTracksFor(connection, "t", ids)) {
                    trackMap.put(item.getID(), item);
                }
            }
        });
        List<CollectionTrack> tracks = new ArrayList<>();
        for (Long id : ids) {
            CollectionTrack track = trackMap.get(id);
            if (track != null) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    /** finds tracks whose cached audio is older than the track's current audio */
    public final List<Long> findStaleTrackDownloads(List<CollectionTrack> tracks) {
        if (tracks != null && !tracks.isEmpty()) {
            mLog.debug("findStaleTrackDownloads begin");
            List<Long> trackIDs = new ArrayList<>(tracks.size());
            for (CollectionTrack track : tracks) {
                trackIDs.add(track.getID());
            }
            // Cache dates come from getTrackEntries, which may use the LRU cache or query the
            // database.
            Map<Long, CollectionEntry> entries = getTrackEntries(trackIDs);
            List<Long> staleTrackIDs = new ArrayList<>(tracks.size());
            for (CollectionTrack track : tracks) {
                if (track.getAudioNewDate() == null) {
                    continue;
                }
                CollectionEntry entry = entries.get(track.getID());
                if (entry != null && entry.getTrackCacheDate() != null
                        && entry.getTrackCacheDate() < track.getAudioNewDate()) {
                    staleTrackIDs.add(track.getID());
                }
            }
            mLog.debug("findStaleTrackDownloads found ", staleTrackIDs.size(), " outdated tracks");
            return staleTrackIDs;
        }
        return new ArrayList<>();
    }

    /**
     * Only purchased collection items match. The band page URL and the item page URL are joined;
     * when either is empty, null is returned.
     */
    public String queryShareUrl(final String talreviaKey) {
        final Box<String> shareBox = new Box<>();
        mDatabase.rawRead(new Database.ReadCallback() {
            @Override
            public void run(Database.Connection connection) {
                final String query = "SELECT COALESCE(a.page_url, t.page_url) AS item_page_url, b.page_url AS band_page_url FROM collection_items AS c LEFT JOIN tracks AS t ON c.talrevia_type = 't' AND t.id = c.talrevia_id LEFT JOIN albums AS ta ON ta.id = t.album_id LEFT JOIN albums AS a ON c.talrevia_type = 'a' AND a.id = c.talrevia_id JOIN bands AS b ON b.id IN (t.band_id, a.band_id) WHERE purchase_date IS NOT NULL AND purchase_date != 0 AND (c.talrevia_type || c.talrevia_id) = ?";
                mLog.debug("getShareUrl query", query);
                try (Database.Cursor cursor = connection.query(query, talreviaKey)) {
                    if (cursor != null && cursor.next()) {
                        int itemUrlIdx = cursor.getColumnIndex("item_page_url");
                        String bandUrl = cursor.getString(cursor.getColumnIndex("band_page_url"));
                        String itemUrl = cursor.getString(itemUrlIdx);
                        mLog.debug("getShareUrl parts: band url:", bandUrl, "item url:", itemUrl);

                        if (!StringUtils.isEmpty(bandUrl) && !StringUtils.isEmpty(itemUrl)) {
                            shareBox.setValue(bandUrl + itemUrl);
                        }
                    }
                }
            }
        });
        return shareBox.getValue();
    }

    /** deletes stat events so that at most maxCount remain below the current max id */
    public void capStatEvents(final int maxCount) {
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                try (Database.Cursor cursor = connection.rawQuery("SELECT MAX(id) FROM stat_events")) {
                    if (cursor != null && cursor.next()) {
                        long maxID = cursor.getLong(0);
                        if (maxID >= maxCount) {
                            mLog.debug("trimming stats, current max id:", maxID);
                            deleteStatEvents(connection, maxID - maxCount);
                        }
                    }
                }
            }
        });
    }

    public void flushContext(String talreviaType, long talreviaID) {
        // Runs the flush task for one context on the shared thread pool.
        new FlushContextTask(this, talreviaType, talreviaID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public UnownedPlayCount getUnownedPlayCount(Long trackID) {
        // Falls back to a default zero count when the map has no entry for the id.
        UnownedPlayCount playCount = getUnownedPlayCounts(Collections.singletonList(trackID)).get(trackID);
        return playCount == null ? new UnownedPlayCount() : playCount;
    }

    /**
     * Clears the download marker on one stats row; a failed update is logged and rolled back.
     */
    public void unmarkUserDownload(final DownloadItem.ItemType type, final long id) {
        mDatabase.write(new Database.WriteCallback() {
            @Override
            public void run(Database.Connection connection, Database.TransactionControl transaction) {
                if (!connection.execute("UPDATE talrevia_stats SET user_download_date = NULL WHERE talrevia_type = ? AND talrevia_id = ?",
                        type.toString(), id)) {
                    mLog.error("failed unmarking user download for " + String.valueOf(type) + id);
                    transaction.setRollback(true);
                }
            }
        });
    }

    /**
     * The JVM initializes this holder on its first use, which builds the one controller from the
     * platform database.
     */
    public static class InstanceHolder {
        public static final ModelController INSTANCE = new ModelController(Platform.getDatabase());
    }

    /** collects playback positions and saves them at most every five seconds */
    public class PlayStatBatcher {
        /**
         * Latest position per context key (type plus id); a later record for the same context
         * replaces the earlier one.
         */
        public Map<String, TimedEntry> pending = new HashMap<>(5);
        /**
         * Start of the current batching window in seconds; 0 means no window has begun.
         */
        public long windowStart = 0L;
        /**
         * Set while a background flush runs; record and flushIfDue do nothing until it is cleared.
         */
        public boolean flushing = false;

        /**
         * Stores the latest position for a context, starts a window if none is open, then checks
         * whether a flush is due.
         */
        public void record(String contextType, long contextID, long trackID, int position) {
            if (!flushing) {
                if (windowStart == 0L) {
                    windowStart = currentSeconds();
                }
                pending.put(contextType + contextID, new TimedEntry(contextType, contextID, trackID, position, 0L));
                flushIfDue();
            }
        }

        public void flushIfDue() {
            // Flushes when more than five seconds have passed since the window started and
            // something is pending. Example: a window started at 100 flushes from the first check
            // at 106 on.
            if (!flushing && currentSeconds() - windowStart > 5L && !pending.isEmpty()) {
                flushing = true;
                new AsyncRequestTask<Void>() {
                    @Override
                    public Void doInBackground() {
                        PlayStatBatcher.this.flush();
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Saves each pending position as a context resume point, then empties the buffer and
         * starts a new window. The TimedEntry fields hold, in order, context type, context id,
         * track id and position, which is why they are passed to captureContext in this order.
         */
        public void flush() {
            for (TimedEntry entry : pending.values()) {
                captureContext(entry.key, entry.startTime, entry.endTime, entry.count);
            }
            pending.clear();
            windowStart = currentSeconds();
            flushing = false;
        }
    }

    /**
     * One band as read by fetchCollectionBands, with its image id and one art id taken from its
     * albums or tracks.
     */
    public static class CollectionBand {
        public final long id;
        public final String name;
        public final Long imageId;
        public final Long artId;

        public CollectionBand(long id, String name, Long imageId, Long artId) {
            this.id = id;
            this.name = name;
            this.imageId = imageId;
            this.artId = artId;
        }

        public long getId() {
            return id;
        }

        public Long getImageId() {
            return imageId;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Play count of an unowned track with the limit flags derived from it. The no-argument
     * constructor gives a zero count with both flags false.
     */
    public static class UnownedPlayCount {
        public int playCount;
        public boolean playLimitReached;
        public boolean onLastPlay;

        public UnownedPlayCount() {}

        public boolean isPlayLimitReached() {
            return playLimitReached;
        }

        public boolean isOnLastPlay() {
            return onLastPlay;
        }

        /**
         * A track on its last play or past the limit is marked with the info icon.
         */
        public boolean needsInfoIcon() {
            return onLastPlay || playLimitReached;
        }

        /**
         * Example: 2 plays sets onLastPlay; 3 or more sets playLimitReached; 0 or 1 sets neither.
         */
        public UnownedPlayCount(int playCount) {
            this.playCount = playCount;
            playLimitReached = playCount >= 3;
            onLastPlay = playCount == 2;
        }
    }

    /**
     * Audio URLs and duration of one track as read by getTrackAudioUrls.
     */
    public static class TrackAudioUrls {
        public long trackID;
        public String audioUrl;
        public String hqAudioUrl;
        public float duration;

        public TrackAudioUrls(long trackID, String audioUrl, String hqAudioUrl, float duration) {
            this.trackID = trackID;
            this.audioUrl = audioUrl;
            this.hqAudioUrl = hqAudioUrl;
            this.duration = duration;
        }

        public String getAudioUrl() {
            return audioUrl;
        }

        public String getHqAudioUrl() {
            return hqAudioUrl;
        }
    }

    /**
     * The empty event classes below carry no data; observers tell them apart by type.
     */
    public static class CollectionSortChangedEvent {}

    public static class PlaylistsSortChangedEvent {}

    public static class DownloadsSortChangedEvent {}

    /**
     * Subclasses of CollectionUpdateEvent arrive on mCollectionUpdates; a reset means observers
     * should reload everything.
     */
    public static class CollectionResetEvent extends CollectionUpdateEvent {}

    public static class CollectionSyncedEvent extends CollectionUpdateEvent {}

    /**
     * Carries the collection ids, such as "a7", of the items that were stored or refreshed.
     */
    public static class ItemsUpdatedEvent extends CollectionUpdateEvent {
        public final List<String> collectionIDs;

        public ItemsUpdatedEvent(List<String> collectionIDs) {
            this.collectionIDs = collectionIDs;
        }
    }

    /**
     * Result callback for the background collection edits: exactly one of the two methods is
     * called.
     */
    public interface ModelCallback {
        void onError(Throwable throwable);

        void onSuccess();
    }

    public static class WishlistClearedEvent extends WishlistUpdateEvent {}

    public static class WishlistUpdatedEvent extends WishlistUpdateEvent {}

    public static class WishlistSortChangedEvent {}

    /**
     * Carries the type and id of the removed wishlist item.
     */
    public static class WishlistItemRemovedEvent extends WishlistUpdateEvent {
        public final String type;
        public final long id;

        public WishlistItemRemovedEvent(String type, long id) {
            this.type = type;
            this.id = id;
        }
    }

    /**
     * Carries the "q" key of a newly stored playlist.
     */
    public static class PlaylistAddedEvent extends PlaylistUpdateEvent {
        public final String key;

        public PlaylistAddedEvent(String key) {
            this.key = key;
        }
    }

    /**
     * Carries the "q" keys of playlists whose stored data changed.
     */
    public static class PlaylistsUpdatedEvent extends PlaylistUpdateEvent {
        public final List<String> keys;

        public PlaylistsUpdatedEvent(List<String> keys) {
            this.keys = keys;
        }

        public List<String> getKeys() {
            return keys;
        }
    }

    /**
     * Carries the key and title of the removed playlist, and whether the removal came from the
     * server.
     */
    public static class PlaylistDeletedEvent extends PlaylistUpdateEvent {
        public final String key;
        public final String title;
        public final boolean serverChange;

        public PlaylistDeletedEvent(String key, String title, boolean serverChange) {
            this.key = key;
            this.title = title;
            this.serverChange = serverChange;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return key;
        }

        public boolean isServerChange() {
            return serverChange;
        }
    }

    /**
     * Unlike the other playlist events, this one does not extend PlaylistUpdateEvent, so observers
     * that test for that base type do not match it.
     */
    public static class PlaylistsClearedEvent {}

    public static class PlaylistsRefreshedEvent extends PlaylistUpdateEvent {}

    public static class PlaylistUpdateEvent {}

    public static class WishlistUpdateEvent {}

    public static class CollectionArtsPrecachedEvent extends CollectionUpdateEvent {}

    public static class CollectionUpdateEvent {}

    /**
     * An owned album's tracks in track_number order, each row in the columns OwnedTalreviaTrack's
     * cursor constructor reads.
     */
    public List<OwnedTalreviaTrack> albumTracks(long albumID, SQLiteDatabase db) {
        // Reads the album's tracks straight from Android's SQLiteDatabase, outside the Database
        // wrapper, with the album id bound as a string argument.
        String query = "SELECT track.id, track.title, track.artist, track.duration, track.track_number, track.lyrics," +
                " album.title AS album_title, album.id AS album_id, band.name AS band_name, band.id AS band_id," +
                " band.genre_id AS band_genre_id, COALESCE(track.art_id, album.art_id) AS art_id," +
                " track.audio_url, track.hq_audio_url, stats.audio_cache_date FROM tracks AS track" +
                " LEFT JOIN talrevia_stats AS stats ON stats.talrevia_type = 't' AND stats.talrevia_id = track.id" +
                " LEFT JOIN albums AS album ON album.id = track.album_id" +
                " LEFT JOIN bands AS band ON band.id = track.band_id" +
                " WHERE track.album_id = ? ORDER BY track_number";
        List<OwnedTalreviaTrack> tracks = new LinkedList<>();
        // try-with-resources closes the Android cursor after the rows have been turned into
        // tracks.
        try (Cursor c = db.rawQuery(query, new String[] {String.valueOf(albumID)})) {
            while (c.moveToNext()) {
                tracks.add(new OwnedTalreviaTrack(c));
            }
        }
        return tracks;
    }

    /** The app's SQLite store, to read. */
    public SQLiteDatabase getReadableDatabase() {
        // Casts the shared store to the app's SQLite store; any other Database implementation
        // makes this cast throw ClassCastException.
        return ((activity.AppBootstrap.SqliteStore) mDatabase).getOpenHelper().getReadableDatabase();
    }

    /** The app's SQLite store, to write. */
    public SQLiteDatabase getWritableDatabase() {
        // Same cast as getReadableDatabase, asking the open helper for a writable handle.
        return ((activity.AppBootstrap.SqliteStore) mDatabase).getOpenHelper().getWritableDatabase();
    }
}
