/*
 * Static entry points behind the item menus for albums, tracks, playlists and downloads: adding to
 * a playlist, queueing, sharing, downloading, deleting and changing a playlist's visibility. Most
 * actions check the network state or limits first, then show a failure dialog or hand off to
 * PlaylistController, AudioCache or a sheet. Queueing and some sharing run in two steps:
 * TalreviaUpdateRequest refreshes the item, then QueueRequestListener or ShareRequestListener
 * finishes the action in its callback. These listeners keep the context only weakly and drop the
 * result if it is gone. TalreviaRequest carries the origin, which picks the stats event name, and
 * metadata that is passed on when enqueueing.
 */
package app.collection.menu;

import app.collection.state.ItemCache;
import app.collection.state.TalreviaUpdateRequest;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.DownloadItem;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.collection.model.ItemIds;
import app.playlist.PlaylistController;
import app.playlist2.AddToPlaylistSheet;
import app.playlist2.PlaylistMoreDialog;
import app.stats.StatsController;
import app.talrevia.access.TalreviaAlerts;
import app.ui.common.TrackingActivity;
import api.Controllers;
import player.queue.TrackQueue;
import app.ui.common.FixedBottomSheet;
import util.StringUtils;

/** Provides a standard set of actions taken on tralbums */
public class TalreviaActions {

    /** Where an action was requested from */
    public enum TalreviaKind {
        /**
         * The switches in addTalreviaToPlaylist and enqueueTrack map each value to stats event
         * names. PLAYLISTS and PLAYLIST give different events, and for queueing DOWNLOADS records
         * the same events as COLLECTION.
         */
        SEARCH,
        COLLECTION,
        PLAYLISTS,
        DOWNLOADS,
        PLAYLIST,
        OWNED_TALREVIA,
        NOW_PLAYING,
    }

    /**
     * Read at the moment of the request and passed as the second argument of
     * TalreviaUpdateRequest.create by queueItem and queueItemThen.
     */
    public static boolean isPlayerPlaying() {
        return PlayerController.getInstance().isPlaying();
    }

    /**
     * Handle "Save to Playlist" for the contents of the queue
     *
     * @param context the context
     * @param queue the current queue
     * @param manager the fragment manager
     */
    public static void addQueueToPlaylist(@NonNull Context context, @NonNull TrackQueue queue,
            @NonNull FragmentManager manager) {
        // The count from countOwned is compared with the playlist limit and also shown in the
        // dialog as its extra value. A count equal to the limit is allowed; only a count above it
        // is refused.
        int queueCount = queue.countOwned();
        if (queue.countOwned() > Playlist.MAXIMUM_TRACK_COUNT) {
            Dialog dialog = TalreviaAlerts.createFailureDialogWithExtra(context,
                    TalreviaAlerts.TalreviaActionError.CANT_ADD_TO_PLAYLIST_QUEUE_EXCEEDS_LIMIT,
                    queueCount);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            // Only tracks reporting isOwned are looked up. getTrack's whole result is appended, so
            // one queued track can add zero or more CollectionTrack entries to the sheet's list.
            List<TrackInfo> tracks = queue.copyTracks();
            List<CollectionTrack> ctracks = new ArrayList<>();

            for (TrackInfo ti : tracks) {
                if (ti.isOwned()) {
                    ctracks.addAll(ModelController.getInstance().getTrack(ti.getTrackID()));
                }
            }

            // The sheet is shown with a null tag, and the stats event is recorded as soon as it
            // appears, before the user has picked a playlist.
            AddToPlaylistSheet.newForTracks(ctracks).show(manager, null);

            StatsController.getInstance().recordEvent("playlist_add_tracks_via_queue");
        }
    }

    /**
     * Handle playlist menu option for talrevia
     *
     * @param context the context
     * @param manager the fragment manager
     * @param key tralbumkey
     * @param request includes requesting kind and metadata
     */
    public static void addTalreviaToPlaylist(
            @NonNull Context context, @NonNull FragmentManager manager,
            @NonNull String key, @NonNull TalreviaRequest request) {
        // Only album keys get the preorder and size checks. Track and playlist keys go straight to
        // the sheet.
        if (ItemIds.isAlbumId(key)) {
            // preorders and albums over the track limit can't be added
            CollectionItem item = ModelController.getInstance().getCollectionItem(key);
            // An album key with no collection item logs an error and returns without telling the
            // user.
            if (item == null) {
                BCLog.UI_LOG.error("TalreviaActions - unknown collection item for addToPlaylist!");
                return;
            }
            // The preorder check comes first, so a preorder album over the limit reports the
            // preorder error.
            if (item.isPreorder()) {
                Dialog dialog = TalreviaAlerts.createFailureDialog(context,
                        TalreviaAlerts.TalreviaActionError.CANT_ADD_PLAYLIST_PREORDER);
                if (dialog != null) {
                    dialog.show();
                }
                return;
            } else if (item.getTracks().size() > Playlist.MAXIMUM_TRACK_COUNT) {
                Dialog dialog = TalreviaAlerts.createFailureDialog(context,
                        TalreviaAlerts.TalreviaActionError.CANT_ADD_TO_PLAYLIST_ALBUM_EXCEEDS_LIMIT);
                if (dialog != null) {
                    dialog.show();
                }
                return;
            }
        }
        // If newForKey returns null, nothing is shown and no stats event is recorded.
        FixedBottomSheet playlistSheet = AddToPlaylistSheet.newForKey(key);
        if (playlistSheet != null) {
            playlistSheet.show(manager, null);

            String event = null;
            // The event name depends on the origin and on the key kind. For example, from
            // DOWNLOADS an album key gives playlist_add_album_via_downloads, a query key gives
            // playlist_add_playlist_via_downloads, and any other key gives the track event.
            // PLAYLISTS and NOW_PLAYING ignore the key kind.
            switch (request.origin) {
                case SEARCH:
                    if (ItemIds.isAlbumId(key)) {
                        event = "playlist_add_album_via_search_results";
                    } else {
                        event = "playlist_add_track_via_search_results";
                    }
                    break;
                case COLLECTION:
                    if (ItemIds.isAlbumId(key)) {
                        event = "playlist_add_album_via_collection";
                    } else {
                        event = "playlist_add_track_via_collection";
                    }
                    break;
                case DOWNLOADS:
                    if (ItemIds.isAlbumId(key)) {
                        event = "playlist_add_album_via_downloads";
                    } else if (ItemIds.isQueryId(key)) {
                        event = "playlist_add_playlist_via_downloads";
                    } else {
                        event = "playlist_add_track_via_downloads";
                    }
                    break;
                case PLAYLISTS:
                    event = "playlist_add_playlist_via_playlists";
                    break;
                case PLAYLIST:
                    if (ItemIds.isQueryId(key)) {
                        event = "playlist_add_playlist_via_playlist";
                    } else {
                        event = "playlist_add_track_via_playlist";
                    }
                    break;
                case OWNED_TALREVIA:
                    if (ItemIds.isAlbumId(key)) {
                        event = "playlist_add_album_via_talrevia";
                    } else {
                        event = "playlist_add_track_via_talrevia";
                    }
                    break;
                case NOW_PLAYING:
                    event = "playlist_add_track_via_now_playing";
                    break;
                default:
                    break;
            }
            // Every current TalreviaKind case assigns event, so this check only matters for a kind
            // with no case, which records nothing.
            if (event != null) {
                StatsController.getInstance().recordEvent(event);
            }
        }
    }

    /**
     * For a given playlist, make certain that the user wants to delete it and then
     * actually delete it.
     *
     * @param context the context
     * @param playlistLocalID local DB id of playlist to delete
     */
    public static void confirmDeletePlaylist(@Nullable Context context, @Nullable Long playlistLocalID) {
        // With a null context or ID, no dialog appears and nothing is deleted.
        if (context != null && playlistLocalID != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
            builder.setTitle(R.string.playlist_delete_alert_title);
            builder.setMessage(R.string.playlist_delete_alert_message);
            builder.setNegativeButton(R.string.cancel_capital, (dialog, which) -> dialog.dismiss());
            // The network is checked when Delete is tapped, not when the dialog opens. No listener
            // is supplied to deletePlaylist, so this code shows nothing after a successful delete.
            builder.setPositiveButton(R.string.delete, (dialog, which) -> {
                if (Platform.getNetwork().isConnected()) {
                    PlaylistController.getInstance().deletePlaylist(playlistLocalID, null);
                } else {
                    Dialog d = TalreviaAlerts.createFailureDialog(context,
                            TalreviaAlerts.TalreviaActionError.CANT_DELETE_PLAYLIST_OFFLINE);
                    if (d != null) {
                        d.show();
                    }
                }
                // Runs in both branches, after any offline failure dialog has been shown.
                dialog.dismiss();
            });
            builder.show();
        }
    }

    /**
     * Toggles the download state for the given item. If it is being downloaded
     * now, offer to retry or remove it. If it is not downloaded yet,
     * start downloading it.
     *
     * @param talreviaKey, item must be downloadable (ownable)
     * @param context from activity
     */
    public static void handleDownloadTap(@NonNull final String talreviaKey, final Context context) {
        CollectionEntry entry;
        // Query keys are looked up as playlists and all other keys as collection entries, so a
        // missing entry of either kind ends the tap below.
        if (ItemIds.isQueryId(talreviaKey)) {
            entry = ModelController.getInstance().getPlaylistEntry(talreviaKey);
        } else {
            entry = ModelController.getInstance().getCollectionEntry(talreviaKey);
        }

        DownloadItem.ItemType type = DownloadItem.ItemType.fromString(talreviaKey);
        // The numeric ID is everything after the key's first character; for example, "a123" gives
        // 123.
        long id = Long.parseLong(talreviaKey.substring(1));
        DownloadItem downloadItem = AudioCache.getInstance().findEntry(type, id);
        // An existing cache entry means the item is already known to the download queue, and its
        // state picks which dialog to offer.
        boolean isDownloading = (downloadItem != null);

        // Missing collection data or an unrecognised type only logs a warning; the user sees
        // nothing.
        if (entry == null || type == null) {
            BCLog.UI_LOG.warn("bad or missing data handling download menu tap in collection grid");
            return;
        }

        if (isDownloading) {
            // A STOPPED download offers retry or remove; any other state offers removal only.
            // Either way a new download is not requested.
            if (downloadItem.getState() == DownloadItem.DownloadState.STOPPED) {
                // offer to retry/remove from download queue
                DownloadPermissionHandler listener = new DownloadPermissionHandler(context);
                showRetryDownloadDialog(context, downloadItem, listener);
            } else {
                // click to offer removal from download queue
                showRemoveDownloadDialog(context, downloadItem);
            }
            return;
        }
        // check for audio before even trying to DL
        List<Long> trackIds = new DownloadItem(type, id).getTrackIds();
        if (trackIds == null || trackIds.isEmpty()) {
            Dialog d = TalreviaAlerts.createFailureDialog(context,
                    TalreviaAlerts.TalreviaActionError.CANT_DL_NO_AUDIO);
            if (d != null) {
                d.show();
            }
            return;
        }
        // check preorder before even trying to DL
        else if (entry.isPreorder()) {
            Dialog d = TalreviaAlerts.createFailureDialog(context,
                    TalreviaAlerts.TalreviaActionError.CANT_DL_PREORDER);
            if (d != null) {
                d.show();
            }
            return;
        }

        // requestUserDownload reports its decision to this handler, which shows a dialog for any
        // denial. The stats event is recorded right after the request, whether or not the download
        // is later allowed.
        DownloadPermissionHandler permListener = new DownloadPermissionHandler(context);
        AudioCache.getInstance().requestUserDownload(type, id, permListener);
        // or click to add to download queue
        StatsController.getInstance().recordEvent("download_start_collection");
    }

    /**
     * Open an owned playlist for editing.
     *
     * @param context the context
     * @param talreviaKey the grid item collection key
     */
    public static void editPlaylist(@Nullable Context context, @Nullable String talreviaKey) {
        // A null context or key does nothing, without an offline alert.
        if (context == null || talreviaKey == null) {
            return;
        }
        if (Platform.getNetwork().isConnected()) {
            TellaTo.getInstance().openOwnedPlaylistForEdit(talreviaKey);
        } else {
            Controllers.getViewUtils().showOfflineAlert(context);
        }
    }

    /**
     * Convert a playlist to "private", after asking the user to confirm.
     *
     * @param context the context
     * @param talreviaKey the playlist key
     */
    public static void confirmMakePlaylistPrivate(@Nullable Context context, @Nullable String talreviaKey) {
        // A key with no matching playlist ends here without a message.
        final Playlist playlist = ModelController.getInstance().getPlaylistByKey(talreviaKey, true);

        if (playlist == null) {
            return;
        }

        // The network is checked before the confirmation and is not checked again when the user
        // confirms.
        if (!Platform.getNetwork().isConnected()) {
            Controllers.getViewUtils().showOfflineAlert(context);
            return;
        }

        // On confirm, the playlist is set private (true), and PlaylistPrivacyListener reports the
        // result with a snackbar or a failure dialog.
        TalreviaAlerts.showMakePrivateConfirm(context, (dialog, which) -> {
            PlaylistController.getInstance().setVisibilityByKey(talreviaKey, true,
                    new PlaylistPrivacyListener(context, playlist, talreviaKey));
        });
    }


    /**
     * Make a playlist public, without sharing it afterwards.
     *
     * @param context the context
     * @param talreviaKey the grid item playlist key
     */
    public static void makePlaylistPublicOnly(@Nullable Context context, @Nullable String talreviaKey) {
        // enqueue is false, so on success makePlaylistPublic shows the public snackbar instead of
        // sharing.
        makePlaylistPublicChecked(context, talreviaKey, false);
    }

    /**
     * Make a playlist public, asking for confirmation first if it has private tracks.
     *
     * @param talreviaKey the android talrevia key
     * @param enqueue share the playlist once it is public
     */
    public static void makePlaylistPublicChecked(final Context context, @NonNull final String talreviaKey,
            final boolean enqueue) {
        // Nothing happens, not even the offline alert, unless the playlist exists and the context
        // is a TrackingActivity. The warning dialog needs that activity's fragment manager.
        final Playlist playlist = ModelController.getInstance().getPlaylistByKey(talreviaKey, true);

        if (playlist != null && context instanceof TrackingActivity) {
            if (!Platform.getNetwork().isConnected()) {
                Controllers.getViewUtils().showOfflineAlert(context);
                return;
            } else if (playlist.hasPrivateTracks()) {
                final TrackingActivity activity = (TrackingActivity) context;
                TalreviaAlerts.createMakePublicWithPrivateDialog(context, talreviaKey,
                        CollectionTrack.privateTrackCount(playlist.getTracks()),
                        enqueue, v -> {
                            makePlaylistPublic(context, playlist, enqueue);
                        }
                ).show(activity.getSupportFragmentManager(), null);
                // The warning event is recorded when the dialog is shown, whatever the user then
                // chooses.
                StatsController.getInstance().recordEventForLocalId(
                        "playlist_warn_make_public_with_private_tracks", playlist.getLocalID());
            } else {
                makePlaylistPublic(context, playlist, enqueue);
            }
        }
    }

    /**
     * Make a playlist public and then share it.
     *
     * @param context the context
     * @param talreviaKey
     */
    public static void makePlaylistPublicAndShare(@Nullable Context context, @Nullable String talreviaKey) {
        // enqueue is true, so once the playlist is public makePlaylistPublic goes on to
        // shareTalrevia.
        makePlaylistPublicChecked(context, talreviaKey, true);
    }

    /**
     * Show the options popup menu for this item
     *
     * @param key talrevia key of the selected item
     * @param rq the TalreviaRequest origin
     * @param fm the fragment manager
     */
    public static void showItemActions(
        @NonNull final String key, @NonNull TalreviaRequest rq, @NonNull FragmentManager fm) {
        // The checks run in order: a query key opens the playlist menu, a known collection entry
        // opens the item menu, and only then is a bare track key resolved through its album. A key
        // matching none of these shows nothing.
        if (ItemIds.isQueryId(key)) {
            Playlist playlist = ModelController.getInstance().getPlaylistByKey(key, true);
            if (playlist != null) {
                new PlaylistMoreDialog(playlist, rq).show(fm, null);
            }
        } else if (ModelController.getInstance().hasCollectionEntry(key)) {
            CollectionItem item = ModelController.getInstance().getCollectionItem(key);
            new TalreviaMoreMenu(item, rq).show(fm, null);
        } else if (ItemIds.isTrackId(key)) {
            // an owned track from a now-playing screen
            long trackId = Long.parseLong(key.substring(1));
            CollectionEntry entry = ModelController.getInstance().getCollectionTrack(trackId);
            if (entry != null && entry.getAlbumID() != null) {
                String albumKey = "a" + entry.getAlbumID();
                CollectionItem item = ModelController.getInstance().getCollectionItem(albumKey);
                CollectionTrack track = item.getTrackByID(trackId);
                // The menu opens for that one track within its album item; a track not found in
                // the album shows nothing.
                if (track != null) {
                    new TalreviaMoreMenu(item, track, rq).show(fm, null);
                }
            }
        }
    }

    /** Ask if user wants to remove download. */
    public static void showRemoveDownloadDialog(
        Context context, final DownloadItem downloadItem)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(R.string.talrevia_label_remove_download_title);

        // A positive cached size gets the detailed message, formatted with the bytes this item
        // uses and the bytes currently available; a size of zero or less gets the plain message.
        long size = downloadItem.getTotalCacheSize();
        if (size > 0) {
            // if not streaming (still has download bytes)
            // show available download space after delete
            String message = context.getString(R.string.talrevia_label_remove_download_message_detail);
            Object[] args = new Object[]{
                    StringUtils.formatBytes(size),
                    StringUtils.formatBytes(AudioCache.getInstance().getAvailableBytes())
            };
            // Locale.US fixes the formatting locale, whatever the device's language.
            builder.setMessage(String.format(Locale.US, message, args));
        } else {
            builder.setMessage(R.string.talrevia_label_remove_download_message);
        }
        // Remove is the negative button, and the show listener colours it red. The removal and its
        // stats event happen only when it is tapped.
        builder.setNegativeButton(R.string.remove, (dialog, id) -> {
            AudioCache.getInstance().removeUserDownload(downloadItem.getType(), downloadItem.getItemId());
            StatsController.getInstance().recordEvent("download_remove_collection");
        });
        builder.setNeutralButton(R.string.dialog_string_cancel, (dialog, id) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        // The buttons are fetched in the show listener because an AlertDialog's buttons exist only
        // once it is shown.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.error_red));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(context.getResources().getColor(R.color.black));
        });
        dialog.show();
    }

    /** Ask if user wants to retry or cancel/remove download from download queue. */
    public static void showRetryDownloadDialog(final Context context,
            final DownloadItem downloadItem, final DownloadPermissionHandler downloadPermissionListener)
    {
        // Retry requests the same download again with the same permission handler, so a renewed
        // denial still produces its dialog. Remove drops it from the cache queue, and Cancel only
        // dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setPositiveButton(R.string.talrevia_label_action_retry_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AudioCache.getInstance().requestUserDownload(downloadItem.getType(), downloadItem.getItemId(), downloadPermissionListener);
                StatsController.getInstance().recordEvent("download_retry_collection");
            }
        });
        builder.setNegativeButton(R.string.talrevia_label_action_remove_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // offer removal from download queue
                AudioCache.getInstance().removeUserDownload(downloadItem.getType(), downloadItem.getItemId());
                StatsController.getInstance().recordEvent("download_remove_collection");
            }
        });
        builder.setNeutralButton(R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Append an item to the queue for this talrevia, with optional extra metadata.
     * <p>
     * The item's data is updated first, which may need a request to the server.
     * </p>
     *
     * @param key type andID of the collection item
     * @param rq is the item from search, collection, playlist, etc
     */
    public static void queueItem(
            @NonNull final String key, @NonNull final Context context, @NonNull TalreviaRequest rq) {
        // The update request refreshes the item and then calls QueueRequestListener, which does
        // the actual queueing. No follow-up runnable is given here.
        TalreviaUpdateRequest.create(key, isPlayerPlaying(), true, true,
                new QueueRequestListener(context, rq, null));
    }

    /**
     * Same as queueItem, but after a successful enqueue the runnable is posted to the main looper.
     * It does not run if the item fails to load, has no audio, is offline, or if the user declines
     * the duplicate prompt.
     */
    public static void queueItemThen(
        @NonNull final String key, @NonNull final Context context, @NonNull TalreviaRequest rq,
        @NonNull final Runnable then)
    {
        TalreviaUpdateRequest.create(key, isPlayerPlaying(), true, true,
            new QueueRequestListener(context, rq, then));
    }

    /** Remove a track from a playlist; only possible while online. */
    public static void removeTrackFromPlaylist(Context context, Playlist playlist, Long trackId,
            PlaylistController.SaveListener listener) {
        // A null playlist does nothing. When online, the track is removed from the local object
        // before saving, and the listener gets the save result. When offline, the playlist is left
        // unchanged and only the failure dialog appears.
        if (playlist != null) {
            if (Platform.getNetwork().isConnected()) {
                playlist.removeTrack(trackId);
                PlaylistController.getInstance().savePlaylist(playlist, listener);
                return;
            }
            Dialog dialog = TalreviaAlerts.createFailureDialog(context,
                    TalreviaAlerts.TalreviaActionError.CANT_REMOVE_TRACK_OFFLINE);
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Finishes queueing after a TalreviaUpdateRequest completes. It checks for errors, missing
     * audio and offline state first.
     */
    public static class QueueRequestListener implements TalreviaUpdateRequest.UpdateListener {
        /**
         * Weak, so a result arriving after the context is gone is logged and ignored instead of
         * showing dialogs on it.
         */
        @NonNull public final WeakReference<Context> contextRef;
        @NonNull public final WeakReference<Runnable> runnableRef;
        /**
         * Held strongly, so the runnable stays reachable until the request finishes; enqueueTrack
         * reads this field.
         */
        @Nullable private final Runnable thenRunnable;
        /**
         * Its origin picks the stats event, and its metadata is passed to every enqueue call.
         */
        @NonNull public final TalreviaRequest source;

        public QueueRequestListener(
            @NonNull Context context,
            @NonNull TalreviaRequest rq,
            @Nullable Runnable runnable)
        {
            contextRef = new WeakReference<>(context);
            runnableRef = new WeakReference<>(runnable);
            thenRunnable = runnable;
            source = rq;
        }

        @Override
        public void onUpdateFinished(String key, TalreviaUpdateRequest.UpdateState state,
                                     ItemCache update, Throwable error) {
            // The checks run in order: context gone, then load failure, no audio and offline. Each
            // one that matches stops the chain, so only the first failure is reported.
            final Context context = contextRef.get();
            if (context == null) {
                BCLog.UI_LOG.debug("context went away during queue request, ignoring");
            } else if (state == TalreviaUpdateRequest.UpdateState.NOT_FOUND || update == null
                   || update.hasError()) {
                // The key's first character is passed as the item kind for the error text; for
                // example, "a123" passes "a".
                TalreviaAlerts.showTalreviaLoadError(context, key.substring(0,1));
            } else if (update.hasNoAudio()) {
                Dialog dialog = TalreviaAlerts.createFailureDialog(context,
                        TalreviaAlerts.TalreviaActionError.CANT_QUEUE_NO_AUDIO);
                if (dialog != null) {
                    dialog.show();
                }
            } else if (update.hasOffline()) {
                Dialog dialog = TalreviaAlerts.createFailureDialog(context,
                        TalreviaAlerts.TalreviaActionError.CANT_QUEUE_OFFLINE);
                if (dialog != null) {
                    dialog.show();
                }
            } else {
                // if the item is already in a modified queue, ask before adding it again
                PlayerController player = PlayerController.getInstance();
                TrackQueue queue = player.getQueue();
                // The confirmation appears only when all of these hold: a queue exists, has been
                // modified, is not exhausted, and the player already contains this key. Otherwise
                // the item is enqueued directly.
                if (queue != null
                        && queue.isModified()
                        && !queue.isExhausted()
                        && player.containsTrack(key)) {
                    TalreviaAlerts.showDuplicateQueueConfirm(context, key.substring(0,1),
                        (dialog, which) -> enqueueTrack(context, key, update.getSingleKey()));
                } else {
                    enqueueTrack(context, key, update.getSingleKey());

                }
            }
        }

        /**
         * Chooses the enqueue call from the key kinds, then runs the follow-up, shows the queued
         * snackbar and records a stats event.
         */
        public final void enqueueTrack(Context context, String key, String singleKey) {

            // single track from multi-track album
            PlayerController player = PlayerController.getInstance();
            // A track key whose single key is an album key queues just that track within the
            // album, by the numeric ID after the key's first character.
            if (ItemIds.isTrackId(key) && ItemIds.isAlbumId(singleKey)) {
                BCLog.UI_LOG.debug("TalreviaActions album", singleKey, "track", key, "queued");
                player.enqueueCollectionItemTrack(singleKey,
                        Long.parseLong(key.substring(1)), source.metadata);
            } else if (ItemIds.isQueryId(key)) {
                // playlist
                BCLog.UI_LOG.debug("TalreviaActions playlist", key, "queued");
                player.enqueuePlaylist(key, source.metadata);
            } else {
                // album or single track
                BCLog.UI_LOG.debug("TalreviaActions collection item", key, "queued");
                player.enqueueCollectionItem(key, source.metadata);
            }

            // Posted rather than run inline, so it runs on the main thread after this method
            // returns.
            Runnable runnable = this.thenRunnable;
            if (runnable != null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(runnable);
            }

            Controllers.getViewUtils().showItemQueuedSnackbar(context, key);

            String event = null;
            // For example, an album key from DOWNLOADS records queue_add_album_via_collection, the
            // same as from COLLECTION. PLAYLISTS and NOW_PLAYING record one event whatever the key
            // kind.
            switch (source.origin) {
                case SEARCH:
                    if (ItemIds.isAlbumId(key)) {
                        event = "queue_add_album_via_search";
                    } else {
                        event = "queue_add_track_via_search";
                    }
                    break;
                case PLAYLISTS:
                    // playlists from collection list
                    event = "queue_add_playlist_via_collection";
                    break;
                case COLLECTION:
                case DOWNLOADS:
                    if (ItemIds.isAlbumId(key)) {
                        event = "queue_add_album_via_collection";
                    } else {
                        event = "queue_add_track_via_collection";
                    }
                    break;
                case PLAYLIST:
                    if (ItemIds.isQueryId(key)) {
                        event = "queue_add_playlist_via_playlist";
                    } else {
                        event = "queue_add_track_via_playlist";
                    }
                    break;
                case OWNED_TALREVIA:
                    if (ItemIds.isAlbumId(key)) {
                        event = "queue_add_album_via_talrevia";
                    } else {
                        event = "queue_add_track_via_talrevia";
                    }
                    break;
                case NOW_PLAYING:
                    event = "queue_add_track_via_now_playing";
                    break;
                default:
                    break;
            }
            if (event != null) {
                StatsController.getInstance().recordEvent(event);
            }
        }
    }

    /**
     * Plain holder with public, mutable fields. origin picks stats events, and metadata may be
     * null and is passed as is to the player's enqueue calls.
     */
    public static class TalreviaRequest {
        @NonNull public TalreviaKind origin;
        @Nullable public TrackMetadata metadata;

        public TalreviaRequest(@NonNull TalreviaKind kind, @Nullable TrackMetadata contents) {
            this.origin = kind;
            this.metadata = contents;
        }
    }

    /**
     * Share a playlist. A private playlist is only shared after the user agrees
     * to make it public.
     */
    public static void shareTalrevia(
            final String talreviaKey, boolean forcePlaylist, final Context context) {
        // forcePlaylist is passed as the second argument of getPlaylistByKey. Nothing happens
        // unless a playlist is found and the context is a TrackingActivity.
        final Playlist playlist = ModelController.getInstance().getPlaylistByKey(talreviaKey, forcePlaylist);
        if (playlist != null && context instanceof TrackingActivity) {
            if (playlist.isPrivate()) {
                // Confirming the warning makes the playlist public and then shares it, through
                // makePlaylistPublicAndShare.
                TalreviaAlerts.showSharePrivateWarning(context, (dialog, which) -> {
                    makePlaylistPublicAndShare(context, talreviaKey);
                    StatsController.getInstance().recordEventForLocalId(
                            "playlist_make_public_via_share", playlist.getLocalID());
                    dialog.dismiss();
                });
            } else {
                String url = playlist.getURL();
                // With no stored URL, the item is refreshed and ShareRequestListener shares the
                // model's URL afterwards; otherwise the stored URL is shared at once, with no
                // stats event.
                if (StringUtils.isEmpty(url)) {
                    TalreviaUpdateRequest.create(talreviaKey, true, false, false,
                            new TalreviaActions.ShareRequestListener(context));
                } else {
                    Controllers.getViewUtils().startShare(context, url, url, null);
                }
            }
        }
    }

    /**
     * Performs no network or private-track checks itself; makePlaylistPublicChecked does those
     * before calling it. The anonymous listener captures the context and playlist strongly until
     * the request answers.
     */
    public static void makePlaylistPublic(final Context context, final Playlist playlist, boolean enqueue) {
        PlaylistController.getInstance().setVisibilityByKey(playlist.getTalreviaKey(), false,
                new PlaylistController.VisibilityListener() {
                    @Override
                    public void onVisibilityChanged(long localID, boolean isPrivate) {
                        // With enqueue, the share goes through shareTalrevia with forcePlaylist
                        // true rather than reusing the captured playlist object.
                        if (enqueue) {
                            // Re-enters shareTalrevia with the key rebuilt from the local ID. For
                            // example, local ID 42 gives "q42".
                            shareTalrevia("q" + localID, true, context);
                        } else {
                            // The title and key come from the captured playlist object, not from
                            // the reported local ID.
                            Controllers.getViewUtils().showPlaylistPublicSnackbar(context, playlist.getTitle(), playlist.getTalreviaKey());
                        }
                    }
                    @Override
                    public void onError(Throwable error) {
                        Dialog dialog =
                            TalreviaAlerts.createFailureDialog(context,
                                TalreviaAlerts.TalreviaActionError.CANT_MAKE_PLAYLIST_PUBLIC);
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                });
    }

    /**
     * Share an item's URL. Without a given URL the cached one is used, and if
     * there is none the item's data is fetched first.
     *
     * @param key talrevia key of the item
     * @param url may be null
     * @param context the context
     */
    public static void shareUrlOrFetch(final String key, final String url, final Context context) {
        // Sources are tried in order: the given URL, then the model's cached share URL, and only
        // when both are empty a refresh whose listener shares afterwards.
        if (!StringUtils.isEmpty(url)) {
            Controllers.getViewUtils().startShare(context, url, url, null);
        } else {
            String cachedURL = ModelController.getInstance().getShareUrl(key);
            if (!StringUtils.isEmpty(cachedURL)) {
                Controllers.getViewUtils().startShare(context, cachedURL, cachedURL, null);
            } else {
                // The flags differ from shareTalrevia's refresh, which passes true as the second
                // argument.
                TalreviaUpdateRequest.create(key, false, false, false,
                        new TalreviaActions.ShareRequestListener(context));
            }
        }
    }

    /** Listener for the callback when we want to share */
    public static class ShareRequestListener implements TalreviaUpdateRequest.UpdateListener {
        /**
         * Weak, so a share result arriving after the context is gone is logged and ignored.
         */
        @NonNull public final WeakReference<Context> contextRef;

        public ShareRequestListener(@NonNull final Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void onUpdateFinished(final String key, final TalreviaUpdateRequest.UpdateState state,
                                     final ItemCache update, final Throwable error) {
            final Context context = contextRef.get();
            if (context == null) {
                BCLog.UI_LOG.debug("context went away during share request, ignoring");
            } else {
                // A missing item, a null update or an update error all give the generic failure
                // and stop here.
                if (state == TalreviaUpdateRequest.UpdateState.NOT_FOUND || update == null || update.hasError()) {
                    Dialog dialog = TalreviaAlerts.createFailureDialog(context,
                            TalreviaAlerts.TalreviaActionError.CANT_UNKNOWN_ERROR);
                    if (dialog != null) {
                        dialog.show();
                    }
                    return;
                }
                if (update.hasOffline()) {
                    Dialog dialog = TalreviaAlerts.createFailureDialog(context,
                            TalreviaAlerts.TalreviaActionError.CANT_SHARE_OFFLINE);
                    if (dialog != null) {
                        dialog.show();
                    }
                } else {
                    // The URL is read from the model after the refresh, not from the update
                    // object; an empty one gives the share failure dialog.
                    String URL = ModelController.getInstance().getShareUrl(key);
                    if (!StringUtils.isEmpty(URL)) {
                        // Playlists are shared without a stats event; everything else records
                        // "share_talrevia".
                        String event = ItemIds.isQueryId(key)?
                            null : "share_talrevia";
                        Controllers.getViewUtils().startShare(context, URL, URL, event);
                    } else {
                        Dialog dialog = TalreviaAlerts.createFailureDialog(context,
                                TalreviaAlerts.TalreviaActionError.CANT_SHARE);
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                }
            }
        }
    }

    /** Handles error checking when user taps button to download, often needs user input. */
    public static class DownloadPermissionHandler implements AudioCache.DownloadPermissionListener {
        /**
         * Weak, so a decision reported after the context is gone shows no dialog.
         */
        @NonNull public final WeakReference<Context> contextRef;

        public DownloadPermissionHandler(@NonNull final Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void onDecision(final AudioCache.DownloadDenialReason reason,
                                         final DownloadItem item) {
            // An allowed download or a vanished context shows nothing; the download proceeds or
            // stops without user input.
            if (contextRef.get() == null || reason == AudioCache.DownloadDenialReason.ALLOWED) {
                // show no dialog
            } else {
                // The size is only passed when an item is present, so the alert can receive null.
                Long totalByteSize = (item != null) ? item.getTotalUserDownloadSize() : null;

                Dialog dialog = TalreviaAlerts.createDownloadDeniedAlert(contextRef.get(), reason, totalByteSize,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AudioCache cache = AudioCache.getInstance();
                        // The reason picks what the confirm button does. No storage opens
                        // settings, mobile data rechecks storage permission before starting, and
                        // limited storage starts at once. Other reasons only close the dialog.
                        switch (reason) {
                            case DENIED_NO_STORAGE:
                                TellaTo.getInstance().openSettings();
                                break;
                            case DENIED_MOBILE_DOWNLOAD:
                                // This handler is passed as the permission check's listener.
                                // startDownload runs only when the check returns true, but the
                                // stats event is recorded either way.
                                if (cache.checkStoragePermission(item, DownloadPermissionHandler.this)) {
                                    cache.startDownload(item);
                                }
                                StatsController.getInstance().recordEvent(
                                        "not_on_wifi_download_anyway");
                                break;
                            case DENIED_LIMITED_STORAGE:
                                cache.startDownload(item);
                                StatsController.getInstance().recordEvent(
                                        "limited_storage_download_anyway");
                                break;
                            default:
                                break;
                        }
                    }
                });
                if (dialog != null) {
                    dialog.show();
                }
            }
        }
    }
}
