/*
 * Follows one talrevia key from local lookup to a refreshed, classified result. The constructor
 * reads local state: the playlist for query ids, and the collection items, gathered through
 * ItemCollector when singleItem. start then either finishes at once with NOT_FOUND, or asks
 * PlaylistSyncController and/or CollectionSyncController to fetch. Their callbacks are posted to
 * the dispatcher, and the two resolve methods add statuses to the shared result cache. The pending
 * and awaitingResponse flags decide which resolve call invokes finish, so that a singleItem
 * playlist request notifies listeners once, after both parts.
 */
package app.collection.state;

import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.collection.exception.CollectionSyncError;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerTrackFactory;
import com.mivevex.tellato.playlist.data.Playlist;
import androidx.core.util.Pair;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.collection.model.ItemIds;
import app.playlist.PlaylistSyncController;

/**
 * Refreshes the items behind one talreviaKey and reports an ItemCache to listeners. Playlist keys
 * fetch the playlist, and other keys fetch collection items. With singleItem, a playlist key
 * fetches both and finishes only after both results are in.
 */
public class TalreviaUpdateRequest implements CollectionSyncController.ListCallback, PlaylistSyncController.PlaylistCallback {
    public static final BCLog LOG = BCLog.DATA_LOG;
    /**
     * True while a playlist fetch is outstanding; set for query ids and cleared in
     * onPlaylistResolved.
     */
    public boolean pending;
    public final String talreviaKey;
    public final boolean isPlaylistKey;
    /**
     * Local copy read at construction; onResult falls back to it when the fetch returns null, and
     * onPlaylistResolved compares against it by identity.
     */
    public Playlist playlist;
    public final List<UpdateListener> listeners;
    public final boolean singleItem;
    /**
     * Items whose status the result will carry. For singleItem this is whatever ItemCollector
     * found; otherwise it is the single direct collection item for non-playlist keys and stays
     * empty for playlist keys.
     */
    public final ArrayList<CollectionItem> items;
    public UpdateState state = UpdateState.UPDATING;
    public final boolean forceSync;
    public final boolean requiresAudio;
    /**
     * True while an item result is still expected: for non-playlist keys, and for playlist keys
     * with singleItem.
     */
    public boolean awaitingResponse;
    /**
     * Shared by both resolve paths, which each add their part before finish hands it to listeners.
     */
    public final ItemCache result = new ItemCache();
    /**
     * Null until finish runs, and stays null after a NOT_FOUND finish, which passes no cache.
     */
    public ItemCache lastResult = null;

    /**
     * Looks up, from ModelController only, the collection items that stand behind a key; it runs
     * during construction, and the set removes duplicates.
     */
    public static class ItemCollector {
        public final String talreviaKey;
        public final Set<CollectionItem> items;

        public ItemCollector(String talreviaKey) {
            this.talreviaKey = talreviaKey;
            this.items = new HashSet<>();
            collect();
        }

        public final void addItemByKey(String itemKey) {
            // Keys with no collection item are skipped silently, so the set may end up empty.
            CollectionItem item = ModelController.getInstance().getCollectionItem(itemKey);
            if (item != null) {
                this.items.add(item);
            }
        }

        public final void addPlaylistItems() {
            Playlist playlist = ModelController.getInstance().getPlaylistByKey(this.talreviaKey, true);
            if (playlist != null) {
                Iterator<CollectionTrack> it = playlist.getTracks().iterator();
                while (it.hasNext()) {
                    CollectionTrack track = it.next();
                    // A track without an album is keyed by its own id with "t"; otherwise its
                    // album is used with "a". So two tracks of album 7 both map to "a7" and add
                    // one item.
                    if (track.getAlbumId() == null) {
                        addItemByKey("t" + track.getID());
                    } else {
                        addItemByKey("a" + track.getAlbumId());
                    }
                }
            }
        }

        public final void collect() {
            if (ItemIds.isQueryId(this.talreviaKey)) {
                addPlaylistItems();
            } else {
                addAlbumOrTrackItem();
            }
        }

        public final void addAlbumOrTrackItem() {
            // Album ids are looked up directly, without the entry check used for tracks below.
            if (ItemIds.isAlbumId(this.talreviaKey)) {
                addItemByKey(this.talreviaKey);
                return;
            }
            if (ModelController.getInstance().hasCollectionEntry(this.talreviaKey)) {
                addItemByKey(this.talreviaKey);
                return;
            }
            // A track outside the collection may still belong to a collected album
            Long trackId = ItemIds.parseId(this.talreviaKey);
            // A key whose id cannot be parsed gets no entry and so adds nothing.
            CollectionEntry entry = trackId != null ? ModelController.getInstance().getTrackEntry(trackId) : null;
            if (entry != null && entry.getAlbumID() != null) {
                addItemByKey("a" + entry.getAlbumID());
            }
        }

        public ArrayList<CollectionItem> getItems() {
            // Returns a copy, so later changes to the set do not reach callers.
            return new ArrayList<>(this.items);
        }

        public boolean isEmpty() {
            return this.items.isEmpty();
        }
    }

    public interface UpdateListener {
        void onUpdateFinished(String talreviaKey, UpdateState updateState, ItemCache itemCache, Throwable error);
    }

    public enum UpdateState {
        UPDATING,
        NOT_FOUND,
        COMPLETE
    }

    /**
     * With the flags set below, a playlist key without singleItem starts as pending=true and
     * awaitingResponse=false. With singleItem both are true. A non-playlist key starts as
     * pending=false and awaitingResponse=true.
     */
    public TalreviaUpdateRequest(String talreviaKey, boolean forceSync, boolean requiresAudio, boolean singleItem, UpdateListener listener) {
        this.talreviaKey = talreviaKey;
        this.isPlaylistKey = ItemIds.isQueryId(talreviaKey);
        this.forceSync = forceSync;
        this.requiresAudio = requiresAudio;
        this.singleItem = singleItem;
        this.pending = this.isPlaylistKey;
        this.awaitingResponse = !this.isPlaylistKey || singleItem;
        ArrayList<UpdateListener> arrayList = new ArrayList<>();
        this.listeners = arrayList;
        arrayList.add(listener);
        if (this.isPlaylistKey) {
            this.playlist = ModelController.getInstance().getPlaylistByKey(talreviaKey, true);
        }
        if (singleItem) {
            ItemCollector collector = new ItemCollector(talreviaKey);
            if (collector.isEmpty()) {
                LOG.warn("TalreviaUpdateRequest: bad talreviaKey, collection item, playlist, or album track not found");
            }
            // For a playlist key this is the collected items of its tracks, which start will fetch
            // alongside the playlist.
            this.items = collector.getItems();
            return;
        }
        ArrayList<CollectionItem> itemList = new ArrayList<>();
        this.items = itemList;
        if (!this.isPlaylistKey) {
            CollectionItem item = ModelController.getInstance().getCollectionItem(talreviaKey);
            if (item != null) {
                itemList.add(item);
            }
        }
    }

    public static TalreviaUpdateRequest create(String talreviaKey, boolean forceSync, boolean requiresAudio, boolean singleItem, UpdateListener listener) {
        LOG.debug("TalreviaUpdateRequest: creating new update request");
        TalreviaUpdateRequest request = new TalreviaUpdateRequest(talreviaKey, forceSync, requiresAudio, singleItem, listener);
        // start can call finish synchronously, on a NOT_FOUND path or when nothing needs fetching,
        // so a listener may be notified before create returns.
        request.start();
        return request;
    }

    @Override
    public void onResult(final Playlist resolved, final Throwable error) {
        // Both result callbacks hand their work to Platform.getDispatcher().post instead of
        // running it inline.
        Platform.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                Playlist playlist;
                // A null fetch result reuses the local playlist; onPlaylistResolved then sees the
                // same object and classifies it as STALE unless an error or missing audio applies
                // first.
                Playlist iPlaylist = resolved;
                if (iPlaylist == null) {
                    playlist = TalreviaUpdateRequest.this.playlist;
                } else {
                    playlist = iPlaylist;
                }
                TalreviaUpdateRequest.this.onPlaylistResolved(playlist, error);
            }
        });
    }

    @Override
    public void onListResult(ArrayList<CollectionItem> items, final Throwable error) {
        Platform.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                // The fetched list is ignored. Items are re-read from ModelController through a
                // fresh ItemCollector, so matching uses model state at the time the post runs.
                ItemCollector collector = new ItemCollector(TalreviaUpdateRequest.this.talreviaKey);
                TalreviaUpdateRequest.this.onItemsResolved(collector.getItems(), error);
            }
        });
    }

    public final void finish(UpdateState state, ItemCache cache, Throwable error) {
        // A second finish is only logged: state, lastResult and listener calls all happen again.
        if (this.state != UpdateState.UPDATING) {
            LOG.warn("TalreviaUpdateRequest: warning, attempting a finish a request that was already resolved");
        }
        LOG.debug("TalreviaUpdateRequest: finishing request for", this.talreviaKey, "with resulting state", state);
        this.state = state;
        this.lastResult = cache;
        Iterator<UpdateListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            // Listeners run synchronously, in the order they were added.
            UpdateListener listener = it.next();
            listener.onUpdateFinished(this.talreviaKey, state, cache, error);
        }
    }

    public ItemCache getResult() {
        return this.lastResult;
    }

    public final void onPlaylistResolved(Playlist playlist, Throwable error) {
        ItemCache.ItemStatus status;
        boolean hasAudio = false;
        // Audio is present when buildPlaylistTracks yields at least one track in its first list.
        if (!PlayerTrackFactory.buildPlaylistTracks(playlist, null, null).first.isEmpty()) {
            hasAudio = true;
        }
        boolean isNetworkConnected = Platform.getNetwork().isConnected();
        // A CollectionSyncError while offline gives STALE when audio is required and present,
        // otherwise OFFLINE. Any other error gives ERROR. Then missing required audio gives
        // NO_AUDIO, an unchanged playlist object gives STALE, and anything else gives UPDATED.
        if ((error instanceof CollectionSyncError) && !isNetworkConnected) {
            if (this.requiresAudio && hasAudio) {
                status = ItemCache.ItemStatus.STALE;
            } else {
                status = ItemCache.ItemStatus.OFFLINE;
            }
        } else if (error != null) {
            status = ItemCache.ItemStatus.ERROR;
        } else if (this.requiresAudio && !hasAudio) {
            status = ItemCache.ItemStatus.NO_AUDIO;
        } else if (playlist == this.playlist) {
            status = ItemCache.ItemStatus.STALE;
        } else {
            status = ItemCache.ItemStatus.UPDATED;
        }
        this.result.addPlaylist(playlist, status);
        this.pending = false;
        // In a singleItem request whose items are still outstanding, onItemsResolved finishes
        // instead; pending=false above lets it do so.
        if (this.singleItem && this.awaitingResponse) {
            return;
        }
        finish(UpdateState.COMPLETE, this.result, error);
    }

    /**
     * checkLocal is requiresAudio at the call site. Local tracks are built from the resolved item,
     * so a null resolved item counts as having none.
     */
    public final ItemCache.ItemStatus resolveItemState(CollectionItem existingItem, CollectionItem resolvedItem, Throwable error, boolean checkLocal) {
        Pair localTracks = null;
        if (resolvedItem != null) {
            localTracks = PlayerTrackFactory.buildCollectionTracks(resolvedItem, null, null);
        }
        boolean hasLocalTracks = (localTracks == null || ((List) localTracks.first).isEmpty()) ? false : true;
        boolean isNetworkConnected = Platform.getNetwork().isConnected();
        // Example: audio required, resolved item with tracks, CollectionSyncError and no network
        // gives STALE; the same item without tracks falls through to OFFLINE.
        if (checkLocal && hasLocalTracks && (error instanceof CollectionSyncError) && !isNetworkConnected) {
            return ItemCache.ItemStatus.STALE;
        }
        if ((error instanceof CollectionSyncError) && !isNetworkConnected) {
            return ItemCache.ItemStatus.OFFLINE;
        }
        if (error != null) {
            return ItemCache.ItemStatus.ERROR;
        }
        if (checkLocal && !hasLocalTracks) {
            return ItemCache.ItemStatus.NO_AUDIO;
        }
        // No error and tracks as needed: a different, non-null object gives UPDATED; the same
        // object, which is what start passes when nothing was fetched, gives STALE.
        if (resolvedItem != existingItem && resolvedItem != null) {
            return ItemCache.ItemStatus.UPDATED;
        }
        return ItemCache.ItemStatus.STALE;
    }

    public final void onItemsResolved(ArrayList<CollectionItem> resolvedItems, Throwable error) {
        // An empty list ends a non-playlist request as NOT_FOUND; for playlist keys, an empty list
        // still waits for the playlist result.
        if (resolvedItems.isEmpty() && !this.isPlaylistKey) {
            LOG.warn("TalreviaUpdateRequest: did not find items in collection:", this.talreviaKey, "for action", this.listeners.get(0));
            finish(UpdateState.NOT_FOUND, null, new IllegalArgumentException("items not found"));
            this.awaitingResponse = false;
            return;
        }
        Iterator<CollectionItem> it = this.items.iterator();
        while (it.hasNext()) {
            final CollectionItem item = it.next();
            // Matching is by talrevia key. An item with no match gets null and cannot be UPDATED.
            CollectionItem resolvedItem = resolvedItems.stream()
                    .filter(candidate -> candidate.getTalreviaKey().equals(item.getTalreviaKey()))
                    .findFirst().orElse(null);
            // Each local item gets a status, whether or not the fetch returned it.
            ItemCache.ItemStatus status = resolveItemState(item, resolvedItem, error, this.requiresAudio);
            this.result.addCollectionItem(item, status);
        }
        // A playlist key finishes here only if its playlist already resolved; otherwise
        // onPlaylistResolved finishes once it sees awaitingResponse false.
        if (!this.isPlaylistKey || !this.pending) {
            finish(UpdateState.COMPLETE, this.result, error);
        }
        // Cleared after the finish check, so a later playlist callback knows items are done and
        // finishes the request.
        this.awaitingResponse = false;
    }

    public void start() {
        // Resetting to UPDATING lets a finished request be started again without the finish
        // warning.
        this.state = UpdateState.UPDATING;
        if (this.isPlaylistKey) {
            // Without a local playlist, only forceSync lets the request go on to the server.
            if (this.playlist == null && !this.forceSync) {
                LOG.warn("TalreviaUpdateRequest: did not find playlist:", this.talreviaKey, "for action", this.listeners.get(0));
                finish(UpdateState.NOT_FOUND, null, new IllegalArgumentException("playlist not found"));
                return;
            }
            Long queryId = ItemIds.parseId(this.talreviaKey);
            if (queryId == null) {
                finish(UpdateState.NOT_FOUND, null, new IllegalArgumentException("invalid playlist id"));
                return;
            }
            Long serverId = ModelController.getInstance().findPlaylistServerId(queryId);
            if (serverId == null) {
                finish(UpdateState.NOT_FOUND, null, new IllegalArgumentException("playlist server id not found"));
                return;
            }
            PlaylistSyncController.getInstance().fetchPlaylist(serverId, this);
            // Without singleItem, a playlist request ends its work here and finishes from the
            // playlist callback alone.
            if (!this.singleItem) {
                return;
            }
        }
        if (!this.isPlaylistKey && this.items.isEmpty()) {
            LOG.warn("TalreviaUpdateRequest: did not find any items in collection for:", this.talreviaKey, "for action", this.listeners.get(0));
            finish(UpdateState.NOT_FOUND, null, new IllegalArgumentException("items not found"));
            return;
        }
        // A set, so duplicate tokens are fetched once. forceSync adds every item; otherwise only
        // items that report needing a full sync are added.
        Set<String> updateSet = new HashSet<>();
        Iterator<CollectionItem> it = this.items.iterator();
        while (it.hasNext()) {
            CollectionItem item = it.next();
            if (this.forceSync || item.needsFullItemSync()) {
                updateSet.add(item.getToken());
            }
        }
        if (!updateSet.isEmpty()) {
            LOG.debug("TalreviaUpdateRequest: calling update api for", updateSet);
            CollectionSyncController.getInstance().fetchItems(new ArrayList<>(updateSet), this);
        } else {
            // Nothing needed fetching, so local items resolve at once against themselves and come
            // out STALE unless audio is missing. For a singleItem playlist with no items, this
            // only clears awaitingResponse and leaves finishing to the playlist callback.
            onItemsResolved(this.items, null);
        }
    }
}
