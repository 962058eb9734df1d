/*
 * Keeps the playlist sync state, the newest and oldest item tokens and the last sync date, under
 * fixed keys in Platform.getPreferences(), with no state held in the object itself.
 */
package app.playlist;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import app.sync.SyncController;

public class PlaylistSyncStore {

    //
    // Private Attributes
    //

    private final BCLog log;

    //
    // Constructors & Destructors
    //

    public PlaylistSyncStore() {
        this.log = BCLog.DATA_LOG;
    }

    //
    // Getters & Setters
    //

    public String getNewestItemToken() {
        // The preference is read twice, once for the log and once for the return value.
        log.debug("PlaylistSyncStore: retrieveNewestItemToken:", Platform.getPreferences().getString("ModelController.latest_playlist_token"));
        return Platform.getPreferences().getString("ModelController.latest_playlist_token");
    }

    public String getOldestItemToken() {
        log.debug("PlaylistSyncStore: retrieveOldestItemToken:", Platform.getPreferences().getString("com.mivevex.PlaylistSync.oldest_playlist_token"));
        return Platform.getPreferences().getString("com.mivevex.PlaylistSync.oldest_playlist_token");
    }

    //
    // Public Methods
    //

    public void storeNewestItemToken(String token) {
        log.debug("PlaylistSyncStore: storeNewestItemToken:", token);
        Platform.getPreferences().putString("ModelController.latest_playlist_token", token);
    }

    public void storeOldestItemToken(String token) {
        // A null token marks that no full sync walk is under way; PlaylistSyncController treats a
        // non-null value as an unfinished walk.
        log.debug("PlaylistSyncStore: storeOldestItemToken:", token);
        Platform.getPreferences().putString("com.mivevex.PlaylistSync.oldest_playlist_token", token);
    }

    public void storeSyncDate(long date) {
        log.debug("PlaylistSyncStore: storeSyncDate:", date);
        Platform.getPreferences().putLong("com.mivevex.PlaylistSync.last_sync_date", date);
    }

    public void clear() {
        // Resets the sync date to SyncController.NOT_SET and both tokens to null, so the next
        // update finds no newest token and turns into a full sync.
        storeSyncDate(SyncController.NOT_SET);
        storeNewestItemToken(null);
        storeOldestItemToken(null);
    }
}
