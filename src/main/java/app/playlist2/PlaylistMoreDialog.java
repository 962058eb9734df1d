/*
 * Shows a bottom-sheet menu of actions for either a whole playlist or one track row inside it. The
 * constructor used decides which fields are filled, and onCreateView reads those fields to pick
 * the art source and the set of action rows. Each action row starts hidden or shown as the layout
 * sets it, is made visible by its setup method, and on click hands off to a shared action helper
 * and then dismisses the sheet. Share and public/private actions also record a stats event whose
 * name depends on whether the menu was opened from the playlists collection.
 */
package app.playlist2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.DownloadItem;
import com.mivevex.tellato.playlist.data.Playlist;

import app.collection.menu.TalreviaActions;

import app.ui.common.BaseBottomSheetFragment;

import app.collection.model.ItemIds;

import app.stats.StatsController;

import app.playlist.PlaylistController;

import app.talrevia.access.TalreviaAlerts;

import util.StringUtils;

/**
 * Displays a menu for a playlist or a playlist's track row.
 */
public class PlaylistMoreDialog extends BaseBottomSheetFragment {
    // data
    private final Playlist playlist; // may be supplied by caller, or loaded from Playlist key
    /**
     * Set only by the track-row constructor; it identifies the row to remove, which matters when a
     * track appears in the playlist more than once.
     */
    private final Long playlistItemId; // from CollectionTrack
    private final String talreviaType;
    private final String talreviaKey;
    private final Long bandId;
    private final Long albumId;
    private final Long artId;
    private final String title;
    private final String albumTitle;
    private final String artist;
    private final TalreviaActions.TalreviaRequest source;
    /**
     * Null for the playlist menu; in the track menu it is handed to the remove action so the
     * caller learns about the save.
     */
    private final PlaylistController.SaveListener listener; // used for TRACK when item is removed from playlist


    /**
     * Playlist-level menu: all track-only fields are null, and the type and key come from the
     * playlist itself.
     */
    public PlaylistMoreDialog(Playlist playlist,
                              TalreviaActions.TalreviaRequest source) {
        this.playlist = playlist;
        playlistItemId = null;

        talreviaType = playlist.getTalreviaType();
        talreviaKey = playlist.getTalreviaKey();
        bandId = null;
        albumId = null;
        artId = null;
        title = playlist.getTitle();
        artist = null;
        albumTitle = null;

        this.source = source;
        listener = null;
    }

    public PlaylistMoreDialog(Playlist playlist,
                              CollectionTrack collectionTrack,
                              TalreviaActions.TalreviaRequest source,
                              PlaylistController.SaveListener listener) {
        this.playlist = playlist;
        this.playlistItemId = collectionTrack.getPlaylistItemID();
        // Track rows use type "t" and a key made of that prefix and the track id, for example
        // "t42" for track 42.
        this.talreviaType = "t";
        this.talreviaKey = talreviaType + collectionTrack.getID();
        this.bandId = collectionTrack.getBandID();
        this.albumId = collectionTrack.getAlbumId();
        this.artId = collectionTrack.getArtID();
        this.title = collectionTrack.getTitle();
        this.albumTitle = collectionTrack.getAlbumTitle();
        // An empty track artist falls back to the album artist.
        this.artist = StringUtils.isEmpty(collectionTrack.getArtist()) ? collectionTrack.getAlbumArtist() : collectionTrack.getArtist();

        this.source = source;
        this.listener = listener;
    }

    @Override
    public int getTheme() {
        return com.mivevex.android.R.style.RoundedBottomSheetDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.mivevex.android.R.layout.playlist_more_menu, container, false);

        // art
        SmartArtView art = view.findViewById(com.mivevex.android.R.id.art_container);
        // a playlist may not have a userImageID set.
        if (ItemIds.isQueryId(talreviaType)) {
            // A playlist without a custom image shows a mosaic of its track art instead.
            if (playlist.getUserImageID() == null) {
                art.bindArtIds(playlist.getTrackArtIDs());
            } else {
                art.bindCustomImage(playlist.getUserImageID());
            }
        } else {
            // Track rows, and any non-query type, show the single art id, which is null for the
            // playlist constructor.
            art.bindCollectionArt(artId);
        }

        // title
        TextView titleView = view.findViewById(com.mivevex.android.R.id.more_talrevia_title);
        titleView.setText(title);

        // album title for individual tracks
        TextView albumTitleView = view.findViewById(com.mivevex.android.R.id.more_album_name);
        if (!StringUtils.isEmpty(albumTitle)) {
            albumTitleView.setText(String.format(getString(com.mivevex.android.R.string.util_talrevia_from_tpl), albumTitle));
        } else {
            albumTitleView.setVisibility(View.GONE);
        }

        // artist
        TextView artistView = view.findViewById(com.mivevex.android.R.id.more_artist_name);
        if (!StringUtils.isEmpty(artist)) {
            artistView.setText(String.format(getString(com.mivevex.android.R.string.util_talrevia_by_tpl), artist));
        } else {
            artistView.setVisibility(View.GONE);
        }

        // actions
        if (ItemIds.isTrackId(talreviaType)) {
            setupViewAlbumAction(view);
            setupArtistProfileAction(view);
            setupRemoveAction(view);
            setupQueueAction(view);
            setupAddToPlaylistAction(view);
        } else { // album/query
            setupDownloadAction(view);
            setupEditAction(view);
            // Only the opposite visibility action is shown, so a private playlist offers
            // make-public and a public one offers make-private.
            if (playlist.isPrivate()) {
                setupMakePublicAction(view);
            } else {
                setupMakePrivateAction(view);
            }

            // no delete action when viewing downloads
            if (source.origin != TalreviaActions.TalreviaKind.DOWNLOADS) {
                setupDeleteAction(view);
            }
            setupQueueAction(view);
            setupAddToPlaylistAction(view);
            setupShareAction(view);
        }

        return view;
    }

    /*
     * Row Items
     */
    private void setupQueueAction(View parent) {
        TextView action = parent.findViewById(com.mivevex.android.R.id.more_queue_action);
        action.setVisibility(View.VISIBLE);

        // check if play/queue
        TalreviaAlerts.QueueAction qAction = TalreviaAlerts.getQueueAction(talreviaKey);
        // Label and icon both follow the queue action chosen for this key, so the row text matches
        // what the tap will do.
        int labelId = TalreviaAlerts.getQueueActionLabel(qAction);
        int iconId = TalreviaAlerts.getQueueMenuIcon(qAction);

        action.setText(labelId);
        action.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);

        action.setOnClickListener(view -> {
            TalreviaActions.queueItem(talreviaKey, getTrackingActivity(), source);
            dismiss();
        });
    }

    private void setupRemoveAction(View parent) {
        TextView action = parent.findViewById(com.mivevex.android.R.id.more_remove_from_playlist_action);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(view -> {
            // Uses the playlist item id rather than the track key so that only the selected row is
            // removed.
            TalreviaActions.removeTrackFromPlaylist(getTrackingActivity(), playlist, playlistItemId, listener);
            dismiss();
        });
    }

    private void setupAddToPlaylistAction(View parent) {
        TextView action = parent.findViewById(com.mivevex.android.R.id.more_add_to_playlist_action);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(view -> {
            TalreviaActions.addTalreviaToPlaylist(getTrackingActivity(), getParentFragmentManager(), talreviaKey, source);
            dismiss();
        });

        // The same action reads as add for a single track and as copy for a whole playlist.
        if (ItemIds.isTrackId(talreviaType)) {
            action.setText(getString(com.mivevex.android.R.string.add_track_to_playlist));
        } else {
            action.setText(getString(com.mivevex.android.R.string.copy_to_playlist));
        }
    }

    private void setupDownloadAction(View parent) {
        TextView action = parent.findViewById(com.mivevex.android.R.id.more_download_action);

        DownloadItem entry = AudioCache.getInstance().getEntryByKey(talreviaKey);
        // A download counts as active only when an entry exists and is not stopped; then the row
        // offers removal instead.
        boolean isDownloading = entry != null && !entry.isStopped();

        action.setVisibility(View.VISIBLE);
        if (isDownloading) {
            action.setText(com.mivevex.android.R.string.label_remove_download);
        } else {
            action.setText(getString(com.mivevex.android.R.string.label_download));
        }

        action.setOnClickListener(view -> {
            TalreviaActions.handleDownloadTap(talreviaKey, getTrackingActivity());
            dismiss();
        });
    }

    private void setupEditAction(View parent) {
        TextView action = parent.findViewById(com.mivevex.android.R.id.more_edit_playlist_action);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(view -> {
            TalreviaActions.editPlaylist(getTrackingActivity(), talreviaKey);
            dismiss();
        });
    }

    private void setupMakePublicAction(View parent) {
        TextView action = parent.findViewById(com.mivevex.android.R.id.more_make_public_action);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(view -> {
            // make the playlist public
            TalreviaActions.makePlaylistPublicOnly(getTrackingActivity(), talreviaKey);

            // The event name records where the menu was opened: the playlists collection or a
            // playlist page.
            String pageLabel = source.origin == TalreviaActions.TalreviaKind.PLAYLISTS ? "playlist_make_public_via_collection" : "playlist_make_public_via_playlist";
            StatsController.getInstance().recordEventForLocalId(pageLabel, playlist.getLocalID());

            dismiss();
        });
    }

    private void setupMakePrivateAction(View parent) {
        TextView action = parent.findViewById(com.mivevex.android.R.id.more_make_private_action);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(view -> {
            // make the playlist private
            TalreviaActions.confirmMakePlaylistPrivate(getTrackingActivity(), talreviaKey);

            String pageLabel = source.origin == TalreviaActions.TalreviaKind.PLAYLISTS ? "playlist_make_private_via_collection" : "playlist_make_private_via_playlist";
            StatsController.getInstance().recordEventForLocalId(pageLabel, playlist.getLocalID());

            dismiss();
        });
    }

    private void setupDeleteAction(View parent) {
        TextView action = parent.findViewById(com.mivevex.android.R.id.more_delete_playlist_action);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(view -> {
            // Delete is addressed by the playlist's id, while the other playlist actions pass its
            // key.
            TalreviaActions.confirmDeletePlaylist(getTrackingActivity(), playlist.getID());
            dismiss();
        });
    }

    private void setupShareAction(View parent) {
        TextView action = parent.findViewById(com.mivevex.android.R.id.more_share_action);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(view -> {
            TalreviaActions.shareTalrevia(talreviaKey, true, getTrackingActivity());

            String pageLabel = source.origin == TalreviaActions.TalreviaKind.PLAYLISTS ? "playlist_share_via_collection" : "playlist_share_via_playlist_more";
            StatsController.getInstance().recordEventForLocalId(pageLabel, playlist.getLocalID());

            dismiss();
        });
    }

    private void setupArtistProfileAction(View parent) {
        // Tracks without a band id leave this row untouched, so no artist action is wired.
        if (bandId == null) { return; }
        TextView action = parent.findViewById(com.mivevex.android.R.id.more_artist_profile_action);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(view -> {
            TellaTo.getInstance().openBand(bandId);
            dismiss();
        });
    }

    private void setupViewAlbumAction(View parent) {
        if (albumId == null) { return; }
        TextView action = parent.findViewById(com.mivevex.android.R.id.more_view_album_action);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(view -> {
            // Opens the album through the launcher using the "a" type with the album id.
            TellaTo.getInstance().newTalreviaLauncher("a", albumId).launch();
            dismiss();
        });
    }
}
