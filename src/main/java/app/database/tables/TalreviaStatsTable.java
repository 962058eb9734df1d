/*
 * Keeps usage and cache data in talrevia_stats, one row per talrevia type and id pair: play count,
 * last play date, audio cache date, size and quality flag, and a user download date. The add
 * methods create a zeroed row with INSERT OR IGNORE, so calling them again for a pair that already
 * exists leaves its counters untouched. addTrackStats does the same for a batch of tracks.
 * resetCacheState clears only the cache and download columns. deleteOrphanedStats removes rows
 * whose album, track, playlist or wishlist entry no longer exists, and schema upgrades add missing
 * columns with ALTER TABLE depending on the old version.
 */
package app.database.tables;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.Schema;
import com.mivevex.tellato.wishlist.data.WishlistItem;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import app.database.Database;

import app.collection.model.Clock;

import java.util.ArrayList;
import java.util.List;

/** Talrevia stats database representation */
public class TalreviaStatsTable extends Clock {

    /**
     * The INSERT OR IGNORE calls below depend on talrevia_type and talrevia_id identifying one row.
     */
    public static final Schema schema = new Schema(3, "talrevia_stats", new String[]{
            "talrevia_type TEXT NOT NULL",
            "talrevia_id INTEGER NOT NULL",
            "last_play_date INTEGER",
            "play_count INTEGER NOT NULL DEFAULT 0",
            "audio_cache_date INTEGER",
            "audio_cache_size INTEGER",
            "is_audio_cache_hq INTEGER",
            "user_download_date INTEGER",
    }, new String[] {"talrevia_id", "talrevia_type"}) {
        @Override
        public void failIncompatible(Database.Connection aDB, int aOldVersion) {
            // Each case handles only the given old version. Case 2 adds is_audio_cache_hq, and
            // only on iOS. Case 3 adds user_download_date on any platform. Any other version is
            // left to Schema's own handling.
            switch (aOldVersion) {
                case 2:
                    if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.iOS) {
                        aDB.execSQL("ALTER TABLE talrevia_stats ADD COLUMN is_audio_cache_hq INTEGER");
                    }
                    break;
                case 3:
                    aDB.execSQL("ALTER TABLE talrevia_stats ADD COLUMN user_download_date INTEGER");
                    break;
                default:
                    super.failIncompatible(aDB, aOldVersion);
                    break;
            }
        }
    };

    public static void resetCacheState(Database.Connection aDB) {
        // This touches every row but leaves play_count and last_play_date as they are, so play
        // history survives while all cache and download state is forgotten.
        aDB.execSQL("UPDATE talrevia_stats SET audio_cache_date = NULL, audio_cache_size = NULL, is_audio_cache_hq = NULL, user_download_date = NULL");
    }

    public static void deleteOrphanedStats(Database.Connection aDB) {
        // Orphan keys are collected into this list first, and deletes run only after the query
        // cursor is closed, so the table is not changed while its result is still being read.
        List<String[]> statsToDelete = new ArrayList<>(100);
        // Type 'a' is checked against albums, 't' against tracks and 'q' against playlists, while
        // a row of any type is kept if wishlist_items has the same pair. Example: ('t', 42) with
        // no tracks row 42 and no ('t', 42) wishlist entry passes every IS NULL test and is
        // deleted. A row of any other type survives only through the wishlist join.
        String findOrphanedQuery = "SELECT ts.talrevia_type AS talrevia_type, ts.talrevia_id AS talrevia_id" +
                " FROM talrevia_stats AS ts" +
                " LEFT JOIN albums AS a ON a.id = ts.talrevia_id AND ts.talrevia_type = 'a'" +
                " LEFT JOIN tracks AS t ON t.id = ts.talrevia_id AND ts.talrevia_type = 't'" +
                " LEFT JOIN playlists as p on p.id = ts.talrevia_id AND ts.talrevia_type = 'q'" +
                " LEFT JOIN wishlist_items AS w ON ts.talrevia_type = w.talrevia_type AND ts.talrevia_id = w.talrevia_id" +
                " WHERE t.id IS NULL AND a.id IS NULL AND w.talrevia_id IS NULL AND p.id IS NULL";
        try (Database.Cursor statsCursor = aDB.rawQuery(findOrphanedQuery)) {
            // A null cursor is treated as finding no orphans.
            if (statsCursor != null) {
                int typeCol = statsCursor.getColumnIndex("talrevia_type");
                int idCol = statsCursor.getColumnIndex("talrevia_id");
                while(statsCursor.next()) {
                    // The id is kept as a decimal string so each pair can be passed directly as
                    // the two bind arguments of the delete below.
                    statsToDelete.add(new String[]{statsCursor.getString(typeCol), String.valueOf(statsCursor.getLong(idCol))});
                }
            }
        }

        if (!statsToDelete.isEmpty()) {
            BCLog.DATA_LOG.warn("GCing", statsToDelete.size(), "talrevia_stats items");
            String deleteQuery = "DELETE FROM talrevia_stats WHERE talrevia_type = ? AND talrevia_id = ?";
            for (String[] params : statsToDelete) {
                // The result of each delete is ignored, so one failure does not stop the rest.
                aDB.execute(deleteQuery, (Object[]) params);
            }
        }
    }

    /**
     * Playlist stats use talrevia type "q".
     */
    public static boolean addPlaylistStats(Database.Connection aDB, long aPlaylistId) {
        return addTalreviaStats(aDB, "q", aPlaylistId);
    }

    public static boolean addCollectionItemStats(Database.Connection aDB, CollectionItem aItem) {
        return addTalreviaStats(aDB, aItem.getTalreviaType(), aItem.getTalreviaID());
    }

    public static boolean addWishlistItemStats(Database.Connection aDB, WishlistItem aItem) {
        return addTalreviaStats(aDB, aItem.getTalreviaType(), aItem.getTalreviaID());
    }

    public static boolean addTalreviaStats(Database.Connection aDB, String aTalreviaType, long aTalreviaId) {
        String insertClause = "INSERT OR IGNORE INTO talrevia_stats"
                +" (talrevia_type, talrevia_id, last_play_date, play_count, audio_cache_date, audio_cache_size, is_audio_cache_hq) "
                +" VALUES (?, ?, ?, ?, ?, ?, ?)";
        // New rows start with play_count 0 and null dates and cache fields. user_download_date is
        // not listed, so it takes its column default. When the pair already exists, the insert is
        // skipped and the existing stats are kept.
        return aDB.execute(insertClause, aTalreviaType, aTalreviaId, null, 0, null, null, null);
    }

    public static boolean addTrackStats(Database.Connection aDB, List<CollectionTrack> aTracks) {
        // A null or empty list inserts nothing and counts as success.
        if(aTracks != null && !aTracks.isEmpty()) {
            String insertClause = "INSERT OR IGNORE INTO talrevia_stats (talrevia_type, talrevia_id, last_play_date, play_count, audio_cache_date, audio_cache_size, is_audio_cache_hq)  VALUES (?, ?, ?, ?, ?, ?, ?)";
            // One argument array is reused for every track. Only index 1, the track id, changes
            // per iteration, and the type is always 't'.
            Object[] params = {"t", null, null, 0, null, null, null};
            for (CollectionTrack track: aTracks) {
                params[1] = track.getID();
                // The loop stops at the first failed insert and returns false. Rows inserted
                // before it are not removed here.
                if(!aDB.execute(insertClause, params)) {
                    return false;
                }
            }
        }
        return true;
    }
}
