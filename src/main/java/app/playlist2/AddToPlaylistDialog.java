/*
 * Shows a picker that adds a set of collection tracks to an existing or new playlist, with an
 * optional header of art, title, album and artist. Each constructor fills the track list and
 * header fields from an album item, a single track, a playlist being copied, or a bare track list.
 * Picking a playlist row runs a fixed chain: track-limit check, then a private-to-public warning,
 * then a duplicate check, then the save. Each step may stop at an alert dialog whose button
 * resumes the chain. After a save, a playlist that already has a download gets a
 * download-permission request before the host callback dismisses the picker. The host is held only
 * through a weak reference, so every callback is skipped once the host has been collected.
 */
package app.playlist2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.collection.view.DownloadStateBadge;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.DownloadItem;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.tellato.playlist.data.PlaylistEntry;

import app.ui.common.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import api.Controllers;

import app.stats.StatsController;

import app.playlist.PlaylistController;

import app.collection.state.CollectionSyncController;

import app.talrevia.access.TalreviaAlerts;

import util.StringUtils;

/**
 * Displays a dialog for adding an item to a playlist.
 */
public class AddToPlaylistDialog extends BaseFragment {
    /**
     * Host hooks: dismiss closes the picker, and onNewPlaylistRequested hands over the same track
     * list this dialog would have saved.
     */
    public interface AddToPlaylistCallback {
        void dismiss();
        void onNewPlaylistRequested(List<CollectionTrack> tracks);
    }

    /**
     * Weak so the dialog does not keep its host alive; every use null-checks the result of get().
     */
    private final WeakReference<AddToPlaylistCallback> callbackRef;

    // data
    private List<CollectionTrack> tracks;
    /**
     * Set only by the playlist-copy constructor, and passed to the adapter so the source playlist
     * is left out of the list.
     */
    private String talreviaKey;

    // row data
    private String title;
    private String albumTitle;
    private String artist;
    /**
     * Header art is chosen in onCreateView by the first non-null of artId, userImageId and
     * trackArtIds, in that order.
     */
    private Long artId;
    private Long userImageId;
    private List<Long> trackArtIds;

    /**
     * Passed to the private-to-public warning so its wording matches a single track or several.
     */
    private TalreviaAlerts.TalreviaType talreviaType;

    /**
     * Becomes true after a successful save or a new-playlist request. onDetach records a cancel event
     * only while it is still false.
     */
    private boolean actionTaken = false;

    /**
     * Only the bare track-list constructor sets this true, because it has no title or art to show.
     */
    private final boolean headerHidden; // if true then it will hide the top header of album art/title/artist/album

    public AddToPlaylistDialog(CollectionItem item,
                               AddToPlaylistCallback callback) {
        headerHidden = false;

        // Album-level add; albumTitle stays null, so the "from album" line is hidden.
        tracks = item.getTracks();

        artId = item.getArtID();
        title = item.getTitle();
        artist = item.getArtist();
        // The type comes from the item's own key rather than being fixed, unlike the other
        // constructors.
        talreviaType = TalreviaAlerts.TalreviaType.forTalreviaKey(item.getTalreviaKey());
        callbackRef = new WeakReference<>(callback);
    }

    public AddToPlaylistDialog(CollectionItem item,
                               CollectionTrack collectionTrack,
                               AddToPlaylistCallback callback) {
        headerHidden = false;

        // track
        List<CollectionTrack> collectionTracks = new ArrayList<>(1);
        collectionTracks.add(collectionTrack);
        tracks = collectionTracks;

        // meta
        artId = collectionTrack.getArtID() == null ? item.getArtID() : collectionTrack.getArtID();

        title = collectionTrack.getTitle();
        albumTitle = collectionTrack.getAlbumTitle();
        // An empty or missing track artist falls back to the item's artist, so compilation tracks
        // still show a name.
        artist = StringUtils.isEmpty(collectionTrack.getArtist()) ? item.getArtist() : collectionTrack.getArtist();
        talreviaType = TalreviaAlerts.TalreviaType.TRACK;

        callbackRef = new WeakReference<>(callback);
    }

    /**
     * Constructor for copying a playlist's tracks to another playlist
     */
    public AddToPlaylistDialog(Playlist toCopy,
                               AddToPlaylistCallback callback) {
        headerHidden = false;

        // copy
        talreviaKey = toCopy.getTalreviaKey();

        tracks = toCopy.getTracks();

        // meta
        if (toCopy.getUserImageID() == null) {
            trackArtIds = toCopy.getTrackArtIDs();
        } else {
            userImageId = toCopy.getUserImageID();
        }
        title = toCopy.getTitle();
        // A one-track playlist is treated like a single track for warning text; any other size,
        // including zero, counts as TRACKS.
        talreviaType = toCopy.getTracks().size() == 1 ? TalreviaAlerts.TalreviaType.TRACK : TalreviaAlerts.TalreviaType.TRACKS;
        callbackRef = new WeakReference<>(callback);
    }

    public AddToPlaylistDialog(List<CollectionTrack> tracks,
                               AddToPlaylistCallback callback) {
        headerHidden = true;

        this.tracks = tracks;
        talreviaType = TalreviaAlerts.TalreviaType.TRACKS;
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_to_playlist_menu, container, false);

        if (!headerHidden) {
            view.findViewById(R.id.header_info).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dashed_divider).setVisibility(View.VISIBLE);

            // art
            SmartArtView art = view.findViewById(R.id.art_container);

            // If none of the three art sources is set, the art view is left unbound.
            if (artId != null) {
                art.bindCollectionArt(artId);
            } else if (userImageId != null) {
                art.bindCustomImage(userImageId);
            } else if (trackArtIds != null && !trackArtIds.isEmpty()) {
                art.bindArtIds(trackArtIds);
            }

            // title
            TextView titleView = view.findViewById(R.id.title);
            if (StringUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }

            // album title for individual tracks
            TextView albumTitleView = view.findViewById(R.id.album_title);
            if (StringUtils.isEmpty(albumTitle)) {
                albumTitleView.setVisibility(View.GONE);

            } else {
                // The album line uses a format string with one placeholder filled by the album
                // title.
                albumTitleView.setText(String.format(getString(R.string.queue_from_talrevia_name), albumTitle));
                albumTitleView.setVisibility(View.VISIBLE);
            }

            // artist
            TextView artistView = view.findViewById(R.id.artist);
            if (StringUtils.isEmpty(artist)) {
                artistView.setVisibility(View.GONE);
            } else {
                artistView.setVisibility(View.VISIBLE);
                artistView.setText(String.format(getString(R.string.queue_by_artist_name), artist));
            }
        } else {
            view.findViewById(R.id.header_info).setVisibility(View.GONE);
            view.findViewById(R.id.dashed_divider).setVisibility(View.GONE);
        }

        // click listeners
        // cancel
        view.findViewById(R.id.cancel).setOnClickListener(v -> {
            dismissDialog();
        });

        // playlists
        RecyclerView playlists = view.findViewById(R.id.playlists);
        playlists.setLayoutManager(new LinearLayoutManager(getContext()));
        // talreviaKey is null unless copying a playlist. The adapter excludes it only when it is
        // non-empty.
        playlists.setAdapter(new PlaylistAdapter(talreviaKey, pickListener));

        return view;
    }

    /**
     * Records a cancel event when the fragment detaches without a save or new-playlist request
     * having set actionTaken.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (!actionTaken) {
            StatsController.getInstance().recordEvent("playlist_cancel_add_to");
        }
    }

    private void dismissDialog() {
        final AddToPlaylistCallback c = callbackRef.get();
        if (c != null) {
            c.dismiss();
        }
    }

    /**
     * Loads the picked playlist by key and starts the add chain, which may stop at any of several
     * alert dialogs.
     */
    private void selectPlaylist(String key) {
        Playlist playlist = ModelController.getInstance().getPlaylistByKey(key, true);
        checkTrackLimit(playlist); // may result in addTracksToPlaylist being called
    }

    private void requestNewPlaylist() {
        // Marked before the callback so the later detach does not count this as a cancel.
        actionTaken = true;
        final AddToPlaylistCallback c = callbackRef.get();
        if (c != null) {
            c.onNewPlaylistRequested(tracks);
        }
    }

    /**
     * Rejects the add when existing plus new tracks would exceed the playlist maximum; reaching
     * exactly the maximum is allowed. For example, adding 3 tracks to a playlist with 2 fewer than
     * the maximum fails, while adding 2 passes. The message wording depends on whether exactly one
     * track is being added.
     */
    private void checkTrackLimit(Playlist playlist) {
        List<CollectionTrack> existingTracks = playlist.getTracks();
        // trying to create a playlist with too many tracks
        if (tracks.size() + existingTracks.size() > Playlist.MAXIMUM_TRACK_COUNT) {
            TalreviaAlerts.TalreviaActionError trackLimitError;
            // use a different error message depending on whether we have one or multiple tracks to save
            trackLimitError = tracks.size() == 1
                    ? TalreviaAlerts.TalreviaActionError.CANT_ADD_TO_PLAYLIST_TRACK_EXCEEDS_LIMIT
                    : TalreviaAlerts.TalreviaActionError.CANT_ADD_TO_PLAYLIST_TRACKS_EXCEED_LIMIT;
            Dialog dialog = TalreviaAlerts.createFailureDialog(requireActivity(), trackLimitError);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            confirmPublicPlaylist(playlist);
        }
    }

    /**
     * Warns only when the target playlist is public and at least one of the tracks is private.
     * Confirming the warning continues to the duplicate check, while dismissing it ends the chain
     * with nothing saved.
     */
    private void confirmPublicPlaylist(Playlist playlist) {
        FragmentActivity hostActivity = requireActivity();
        if (hostActivity == null) {
            return;
        }

        if (playlist.isPublic() && CollectionTrack.privateTrackCount(tracks) > 0) {
            TalreviaAlerts.createPrivateToPublicDialog(hostActivity, talreviaType, lView -> addWithDuplicateCheck(playlist)).show(hostActivity.getSupportFragmentManager(), null);
            // The warning event is recorded when the warning is shown, not when the user confirms
            // it.
            StatsController.getInstance().recordEventForLocalId("playlist_warn_add_private_tracks_to_public", playlist.getLocalID());
        } else {
            addWithDuplicateCheck(playlist);
        }
    }

    /**
     * A non-null result means some tracks are already in the playlist. One dialog button appends
     * every track anyway, and the other saves only the missing ones.
     */
    private void addWithDuplicateCheck(final Playlist playlist) {
        Playlist.DuplicateCheckResult duplicateResults = Playlist.checkDuplicates(playlist, tracks);

        if (duplicateResults != null) {
            Dialog dialog = TalreviaAlerts.createDuplicatePlaylistDialog(requireActivity(), duplicateResults,
                    (dia, i) -> addTracksToPlaylist(playlist),
                    (dia, i) -> saveToPlaylist(playlist, true)
            );
            if (dialog != null) {
                dialog.show();
            }
        } else {
            addTracksToPlaylist(playlist);
        }
    }

    private void addTracksToPlaylist(Playlist playlist) {
        saveToPlaylist(playlist, false);
    }

    /**
     * With skipDuplicates true, only missing tracks are added; with false, all tracks are
     * appended. The in-memory playlist is changed before the save is attempted.
     */
    private void saveToPlaylist(Playlist playlist, boolean skipDuplicates) {
        // The chosen add variant mutates the in-memory playlist, and savePlaylist then persists
        // that mutated object.
        if (skipDuplicates) {
            playlist.addMissingTracks(tracks);
        } else {
            playlist.addTracks(tracks);
        }

        PlaylistController.getInstance().savePlaylist(playlist, new PlaylistController.SaveListener() {
            @Override
            public void onError(Throwable err) {
                // On failure the picker stays open, and the tracks already added to the in-memory
                // playlist are not removed.
                final Dialog dialog = TalreviaAlerts.createFailureDialog(requireActivity(), TalreviaAlerts.TalreviaActionError.GENERIC_PLAYLIST_SAVE_ERROR);
                if (dialog != null) {
                    dialog.show();
                }
            }

            @Override
            public void onSaved(long id) {
                AudioCache audioCache = AudioCache.getInstance();
                // The cache key is the PLAYLIST type name followed by the saved id. With an
                // existing entry, dismissal is deferred to CacheCheckListener so the user can
                // decide on re-downloading the edited playlist.
                if (audioCache.hasEntry(DownloadItem.ItemType.PLAYLIST.toString() + id)) {
                    // a download exists for this playlist, so request download permission for the edit
                    AudioCache.getInstance().requestUserDownload(DownloadItem.ItemType.PLAYLIST, id, new CacheCheckListener(id));
                } else {
                    dismissDialog();
                }

                // The snackbar link key is "q" followed by the id, for example "q7" for id 7.
                Controllers.getViewUtils().showPlaylistAdditionSnackbar(requireActivity(), playlist.getTitle(), "q" + id);

                // tracking
                StatsController.getInstance().recordEventForLocalId("playlist_saved", id);

                actionTaken = true;
            }
        });
    }


    /**
     * RV Adapter
     */
    public static class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Row 0 is always the new-playlist row. Adapter position p shows playlistKeys index p - 1.
         */
        private static final int TYPE_NEW = 0;
        private static final int TYPE_PLAYLIST = 1;

        /**
         * Keys of the selectable playlists; adapter position p maps to index p - 1 because row 0
         * is the new-playlist row.
         */
        private final List<String> playlistKeys;
        private final WeakReference<PlaylistPickListener> listenerRef;

        /**
         * Fetches all playlist keys and drops the current playlist's key so a playlist cannot be
         * copied into itself. Null or empty keys remove nothing.
         */
        public PlaylistAdapter(String currentPlaylistKey,
                               PlaylistPickListener listener) {
            // list of playlist keys
            List<String> playlistKeys = ModelController.getInstance().getPlaylistKeys();

            if (!StringUtils.isEmpty(currentPlaylistKey)) {
                playlistKeys.remove(currentPlaylistKey);
            }
            this.playlistKeys = playlistKeys;
            listenerRef = new WeakReference<>(listener);
        }

        /*
         * Callbacks
         */
        @Override
        public int getItemCount() {
            // Adds one for the new-playlist row, so an account with no playlists still shows one
            // row.
            return playlistKeys.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_NEW : TYPE_PLAYLIST;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);

            switch (type) {
                case TYPE_NEW:
                    NewPlaylistViewHolder newHolder = (NewPlaylistViewHolder) holder;
                    newHolder.bind(lView -> notifyNewPlaylist());
                    break;

                case TYPE_PLAYLIST:
                    // For example, position 3 shows the playlist at key index 2.
                    String key = playlistKeys.get(position - 1); // account for "New Playlist" row
                    // Row data is looked up by key at bind time, so each bind reflects the model's
                    // current entry.
                    PlaylistEntry entry = ModelController.getInstance().getPlaylistEntry(key);
                    PlaylistViewHolder h = (PlaylistViewHolder) holder;
                    // The click handler captures the key for this bind only, so a recycled holder
                    // reports the key of its latest row.
                    h.bind(entry, lView -> notifyPlaylistPicked(key));
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_NEW) {
                return new NewPlaylistViewHolder(inflater.inflate(R.layout.new_playlist_item_view, parent, false));
            } else {
                return new PlaylistViewHolder(inflater.inflate(R.layout.playlist_item_view, parent, false));
            }
        }

        /*
         * Util
         */
        private void notifyNewPlaylist() {
            PlaylistPickListener listener = listenerRef.get();
            if (listener != null) {
                listener.onNewPlaylist();
            }
        }

        private void notifyPlaylistPicked(String key) {
            PlaylistPickListener listener = listenerRef.get();
            if (listener != null) {
                listener.onPlaylistSelected(key);
            }
        }

        /*
         * VHs
         */
        public static final class NewPlaylistViewHolder extends RecyclerView.ViewHolder {
            private final LinearLayout container;

            public NewPlaylistViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.container);
            }

            public void bind(View.OnClickListener listener) {
                container.setOnClickListener(listener);
            }
        }

        public static final class PlaylistViewHolder extends RecyclerView.ViewHolder {
            private final LinearLayout rowContainer;
            private final SmartArtView artView;
            private final TextView titleView;
            private final TextView durationView;
            private final TextView editedView;
            private final DownloadStateBadge downloadBadge;
            private final ImageView privateIcon;

            public PlaylistViewHolder(View itemView) {
                super(itemView);

                rowContainer = itemView.findViewById(R.id.container);
                artView = itemView.findViewById(R.id.art);
                titleView = itemView.findViewById(R.id.playlist_title);
                durationView = itemView.findViewById(R.id.playlist_duration);
                editedView = itemView.findViewById(R.id.playlist_edited);
                downloadBadge = itemView.findViewById(R.id.download);
                privateIcon = itemView.findViewById(R.id.visibility);
            }

            public void bind(PlaylistEntry entry, View.OnClickListener listener) {
                rowContainer.setOnClickListener(listener);
                artView.bindPlaylist(entry);
                titleView.setText(entry.getTitle());

                // Before the first collection sync only the track count is shown; after it, the
                // summary also includes duration.
                boolean syncInitialized = CollectionSyncController.getInstance().hasSyncDate();
                String duration = syncInitialized ? Controllers.getViewUtils().getTrackSummary(itemView.getContext(), entry.getTrackCount(), entry.getDuration(), true)
                        : Controllers.getViewUtils().getTrackCountText(itemView.getContext(), entry.getTrackCount());
                durationView.setText(duration);
                editedView.setText(Utils.formatReleaseDate(entry.getModDate(), true));
                // The download badge is always hidden in this picker.
                downloadBadge.setVisibility(View.GONE);
                privateIcon.setVisibility(entry.isPrivate() ? View.GONE : View.VISIBLE);
            }
        }

        /*
         * Callback
         */
        public interface PlaylistPickListener {
            void onPlaylistSelected(String key);
            void onNewPlaylist();
        }
    }

    /**
     * Bridges adapter clicks to this dialog's private flow. The adapter holds it only weakly, and
     * this field keeps it alive.
     */
    private final PlaylistAdapter.PlaylistPickListener pickListener = new PlaylistAdapter.PlaylistPickListener() {
        @Override
        public void onPlaylistSelected(String key) {
            selectPlaylist(key);
        }

        @Override
        public void onNewPlaylist() {
            requestNewPlaylist();
        }
    };

    /**
     * Receives the result of a download permission request for a saved playlist.
     */
    public class CacheCheckListener implements AudioCache.DownloadPermissionListener {
        private final long playlistId;

        public CacheCheckListener(long playlistId) {
            this.playlistId = playlistId;
        }

        @Override
        public void onDecision(AudioCache.DownloadDenialReason reason, DownloadItem item) {
            // ALLOWED starts the download and closes the picker; every other reason shows a denial
            // dialog whose buttons decide the download's fate.
            if (reason == AudioCache.DownloadDenialReason.ALLOWED) {
                AudioCache.getInstance().startDownload(item);
                dismissDialog();
            } else {
                // The size shown in the denial dialog is null when no item was given.
                Long totalDownloadSize = item == null ? null : item.getTotalUserDownloadSize();

                // give user a message based on their current permission state.
                Dialog dialog = TalreviaAlerts.createDownloadDeniedDialog(
                        requireActivity(),
                        reason,
                        totalDownloadSize,
                        (dialogInterface, i) -> {
                            // button action.
                            switch (reason) {
                                case DENIED_NO_STORAGE:
                                    // remove the playlist download.
                                    AudioCache.getInstance().removeUserDownload(DownloadItem.ItemType.PLAYLIST, playlistId);
                                    break;
                                case DENIED_ERROR:
                                    // remove the playlist download and open app settings.
                                    AudioCache.getInstance().removeUserDownload(DownloadItem.ItemType.PLAYLIST, playlistId);
                                    TellaTo.getInstance().openSettings();
                                    break;
                                case DENIED_LIMITED_STORAGE:
                                    AudioCache.getInstance().startDownload(item);
                                    break;
                                case DENIED_MOBILE_DOWNLOAD:
                                    // Inside the lambda, this is the enclosing CacheCheckListener,
                                    // so a further permission decision comes back through
                                    // onDecision. The download starts here only when the check
                                    // returns true.
                                    if (AudioCache.getInstance().checkStoragePermission(item, this)) {
                                        AudioCache.getInstance().startDownload(item);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Every positive-button path closes both the picker and the denial
                            // dialog, including reasons not listed.
                            dismissDialog();
                            dialogInterface.dismiss();
                        },
                        (dialogInterface, i) -> { // cancel button.
                            // Cancelling drops the playlist's existing download entirely instead
                            // of leaving it out of date.
                            AudioCache.getInstance().removeUserDownload(DownloadItem.ItemType.PLAYLIST, playlistId);
                            dismissDialog();
                            dialogInterface.dismiss();
                        }
                );
                if (dialog != null) {
                    dialog.show();
                }
            }
        }
    }
}
