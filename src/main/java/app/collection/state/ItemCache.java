/*
 * Gathers collection items and playlists under their talrevia keys, records each one's status in a
 * shared map and folds every status into four flags. The flags are set on each add and never
 * cleared, so they show whether any add ever carried that status. Adding key k as ERROR and then
 * again as STALE leaves statuses at STALE while hasError stays true. getUpdatedKeys reads the
 * current map instead, so it can disagree with hasUpdated.
 */
package app.collection.state;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.playlist.data.Playlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collection items and playlists share one status map keyed by talrevia key. A playlist added with
 * a collection item's key replaces that item's status.
 */
public class ItemCache {
    public final Map<String, ItemStatus> statuses = new HashMap<>();
    public final Map<String, CollectionItem> collectionItems = new HashMap<>();
    public final Map<String, Playlist> playlists = new HashMap<>();

    public boolean offline = false;
    public boolean noAudio = false;
    public boolean error = false;
    public boolean updated = false;

    public void addCollectionItem(CollectionItem item, ItemStatus status) {
        String key = item.getTalreviaKey();
        statuses.put(key, status);
        // A playlist added later with the same key replaces the status but leaves this item in
        // collectionItems, so both maps can then hold that key.
        collectionItems.put(key, item);
        recordStatus(status);
    }

    public void addPlaylist(Playlist playlist, ItemStatus status) {
        String key = playlist.getTalreviaKey();
        statuses.put(key, status);
        playlists.put(key, playlist);
        recordStatus(status);
    }

    public String getSingleKey() {
        // Counts distinct keys, so two adds with the same key still give one key. An empty cache
        // gives null.
        if (statuses.size() != 1) {
            return null;
        }
        return new ArrayList<>(statuses.keySet()).get(0);
    }

    public boolean hasError() {
        return error;
    }

    public boolean hasNoAudio() {
        return noAudio;
    }

    public boolean hasOffline() {
        return offline;
    }

    public boolean hasUpdated() {
        return updated;
    }

    public final void recordStatus(ItemStatus status) {
        switch (status) {
            case OFFLINE: offline = true; break;
            case NO_AUDIO: noAudio = true; break;
            case ERROR: error = true; break;
            case UPDATED: updated = true; break;
            // STALE sets no flag.
            default: // do nothing
        }
    }

    public Set<String> getUpdatedKeys() {
        return statuses.entrySet().stream()
                .filter(entry -> entry.getValue() == ItemStatus.UPDATED)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    public enum ItemStatus {
        STALE,
        UPDATED,
        OFFLINE,
        NO_AUDIO,
        ERROR
    }
}
