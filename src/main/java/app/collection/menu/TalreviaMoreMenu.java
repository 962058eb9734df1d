/*
 * Bottom sheet that shows a track or album header (art, title, "from" album, "by" artist) above a
 * set of action buttons. Every button hands off to TalreviaActions, PlayerController or TellaTo
 * and then dismisses the sheet. One of three constructors fills the public fields, from a
 * collection item, from player track info, or from a collection item plus one of its tracks.
 * onSaveInstanceState writes every field to the Bundle, and onCreate reads them back when the
 * fragment is rebuilt through the no-arg constructor. onCreateView then reads the fields to fill
 * the header and to choose which actions to bind.
 */
package app.collection.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.widget.ArtView;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.DownloadItem;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;

import app.collection.model.ItemIds;
import app.talrevia.access.TalreviaAlerts;
import app.ui.common.BaseBottomSheetFragment;

import util.StringUtils;

/** Bottom sheet menu of actions for a track or album.
 */

public class TalreviaMoreMenu extends BaseBottomSheetFragment {

    /**
     * Checked with ItemIds.isTrackId to pick the track or album wording for the playlist and
     * download labels; both track constructors set it to "t".
     */
    public String talreviaType;
    /**
     * Key passed to the playlist, queue and download handlers and to the audio cache lookup; the
     * track constructors build it as "t" plus the track id.
     */
    public String talreviaId;
    public String shareTalreviaId; //id used for sharing
    public String shareUrl; //url being shared
    /**
     * Used both to open the band profile and to shuffle the artist.
     */
    public long bandId;
    /**
     * Boxed so a missing art id can stay null; onCreateView loads art id 0 in that case.
     */
    public Long artId;
    public String title;
    public String artistName;
    public String albumTitle;
    public boolean showPlaylistActions; //show playlist and queue actions
    public boolean showDownload;
    public boolean showShare;
    public boolean showShuffle;
    /**
     * Passed to the playlist and queue handlers; only its origin and metadata are saved, and
     * onCreate rebuilds it from those two values.
     */
    public TalreviaActions.TalreviaRequest talreviaRequest;

    /** For the fragment manager when it recreates the menu; onCreate restores the fields. */
    public TalreviaMoreMenu() {
    }

    /**
     * Album or collection entry: the same collection id is used for actions and for sharing, and
     * albumTitle stays null, so the "from" line is hidden. Download appears only for downloadable
     * items, and shuffle only here.
     */
    public TalreviaMoreMenu(CollectionItem item, TalreviaActions.TalreviaRequest request) {
        talreviaType = item.getTalreviaType();
        talreviaId = item.getCollectionID();
        shareTalreviaId = item.getCollectionID();
        shareUrl = item.getShareURL();
        bandId = item.getBandID();
        artId = item.getArtID();
        title = item.getTitle();
        artistName = item.getArtist();
        albumTitle = null;

        showPlaylistActions = true;
        showDownload = item.isDownloadable();
        showShare = true;
        showShuffle = true;
        talreviaRequest = request;
    }

    /**
     * Player track: for track 42 on album 7, talreviaId is "t42" and shareTalreviaId is "a7", so
     * sharing points at the album; with no album id both are "t42". Empty artist and album strings
     * become null so their header lines are hidden.
     */
    public TalreviaMoreMenu(TrackInfo info, TalreviaActions.TalreviaRequest request) {
        talreviaType = "t";
        talreviaId = "t" + info.getTrackID();
        if (info.getAlbumID() == null) {
            shareTalreviaId = talreviaId;
        } else {
            shareTalreviaId = "a" + info.getAlbumID();
        }
        shareUrl = info.getShareURL();
        bandId = info.getBandID();
        artId = info.getArtID();
        title = info.getTitle();
        artistName = StringUtils.isEmpty(info.getArtistDisplay()) ? null : info.getArtistDisplay();
        albumTitle = StringUtils.isEmpty(info.getAlbumTitle()) ? null : info.getAlbumTitle();

        // When the track is not owned, the playlist and queue actions are skipped; so are download
        // and shuffle, which are bound only inside that same check.
        showPlaylistActions = info.isOwned();
        showDownload = false;
        // Sharing needs either an owned talrevia or a share URL from the track info.
        showShare = info.isOwnedTalrevia() || info.getShareURL() != null;
        showShuffle = false;
        talreviaRequest = request;
    }

    /**
     * Track inside a collection item: actions target the track, but sharing keeps the item's
     * collection id.
     */
    public TalreviaMoreMenu(CollectionItem item, CollectionTrack track, TalreviaActions.TalreviaRequest request) {

        talreviaType = "t";
        talreviaId = "t" + track.getID();
        shareTalreviaId = item.getCollectionID();

        String itemUrl = item.getBandInfo().getPageURL();
        String trackUrl = track.getPageURL();
        // The link is the band page URL followed by the track page path. If either part is empty,
        // the item's own share URL is used instead.
        if (StringUtils.isEmpty(itemUrl) || StringUtils.isEmpty(trackUrl)) {
            shareUrl = item.getShareURL();
        } else {
            shareUrl = itemUrl + trackUrl;
        }
        bandId = item.getBandID();
        // The track's art, artist and title take priority; art and artist fall back to the item's
        // values when the track has none.
        artId = track.getArtID() == null ? item.getArtID() : track.getArtID();
        title = track.getTitle();
        artistName = StringUtils.isEmpty(track.getArtist()) ? item.getArtist() : track.getArtist();
        albumTitle = item.getTitle();

        showPlaylistActions = true;
        showDownload = false;
        showShare = true;
        showShuffle = false;
        talreviaRequest = request;
    }

    @Override public int getTheme() { return R.style.RoundedBottomSheetDialogTheme; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only set when the fragment is recreated; on first creation the constructor's values
        // stand.
        if (savedInstanceState != null) {
            talreviaType = savedInstanceState.getString("talreviaType");
            talreviaId = savedInstanceState.getString("talreviaId");
            shareTalreviaId = savedInstanceState.getString("shareTalreviaId");
            shareUrl = savedInstanceState.getString("shareUrl");
            bandId = savedInstanceState.getLong("bandId");
            // Read as Serializable so a null art id survives the round trip, which getLong could
            // not express.
            artId = (Long) savedInstanceState.getSerializable("artId");
            title = savedInstanceState.getString("title");
            artistName = savedInstanceState.getString("artistName");
            albumTitle = savedInstanceState.getString("albumTitle");
            showPlaylistActions = savedInstanceState.getBoolean("showPlaylistActions");
            showDownload = savedInstanceState.getBoolean("showDownload");
            showShare = savedInstanceState.getBoolean("showShare");
            showShuffle = savedInstanceState.getBoolean("showShuffle");
            // The "origin" and "metadata" keys must match the ones written in onSaveInstanceState.
            talreviaRequest = new TalreviaActions.TalreviaRequest(
                    (TalreviaActions.TalreviaKind) savedInstanceState.getSerializable("origin"),
                    (TrackMetadata) savedInstanceState.getSerializable("metadata"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("talreviaType", talreviaType);
        outState.putString("talreviaId", talreviaId);
        outState.putString("shareTalreviaId", shareTalreviaId);
        outState.putString("shareUrl", shareUrl);
        outState.putLong("bandId", bandId);
        outState.putSerializable("artId", artId);
        outState.putString("title", title);
        outState.putString("artistName", artistName);
        outState.putString("albumTitle", albumTitle);
        outState.putBoolean("showPlaylistActions", showPlaylistActions);
        outState.putBoolean("showDownload", showDownload);
        outState.putBoolean("showShare", showShare);
        outState.putBoolean("showShuffle", showShuffle);
        // The request is split into two serializable values, since the request object itself is
        // not stored in the Bundle.
        outState.putSerializable("origin", talreviaRequest.origin);
        outState.putSerializable("metadata", talreviaRequest.metadata);
    }

    @Override
    public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer,
                    final Bundle aSavedInstanceState) {
        View root = aInflater.inflate(R.layout.talrevia_more_menu, aContainer, false);

        ArtView art = root.findViewById(R.id.art_container);
        // A null art id loads art id 0.
        Artwork.loadIntoCollectionGrid(art, artId == null ? 0 : artId);

        TextView titleView = root.findViewById(R.id.more_talrevia_title);
        titleView.setText(title);

        TextView fromView = root.findViewById(R.id.more_album_name);
        // Hidden when there is no album title, which is always the case for the collection-item
        // constructor.
        if (!StringUtils.isEmpty(albumTitle)) {
            String from = String.format(getString(R.string.util_talrevia_from_tpl), albumTitle);
            fromView.setText(from);
        } else {
            fromView.setVisibility(View.GONE);
        }

        TextView artistView = root.findViewById(R.id.more_artist_name);
        if (!StringUtils.isEmpty(artistName)) {
            String artist = String.format(getString(R.string.util_talrevia_by_tpl), artistName);
            artistView.setText(artist);
        } else {
            artistView.setVisibility(View.GONE);
        }

        // Download and shuffle are nested here, so each needs its own flag and playlist actions
        // enabled.
        if (showPlaylistActions) {
            bindAddToPlaylistAction(root);
            bindQueueAction(root);
            if (showDownload) { bindDownloadAction(root); }
            if (showShuffle) { bindShuffleAction(root);}
        }
        if (showShare) { bindShareAction(root); }
        // The artist profile action is bound in every configuration.
        bindArtistProfileAction(root);

        return root;
    }

    //user flow: add the talrevia to an existing or new playlist
    private void bindAddToPlaylistAction(View root) {
        TextView addButton = root.findViewById(R.id.more_add_to_playlist_action);
        addButton.setVisibility(View.VISIBLE);

        addButton.setOnClickListener(v -> {
            TalreviaActions.addTalreviaToPlaylist(getTrackingActivity(), getParentFragmentManager(), talreviaId, talreviaRequest);
            dismiss();
        });

        int label;
        // For a track, the "to new playlist" label is used only when it is the current track and
        // the player's queue flag is set; albums always get the album label.
        if (ItemIds.isTrackId(talreviaType)) {
            //label "to new playlist" when this is the current track and the player flag is set
            label = TalreviaAlerts.isCurrentTrack(talreviaId) && PlayerController.getInstance().isQueueFlagSet()
                ? R.string.add_track_to_new_playlist : R.string.add_track_to_playlist;
        } else {
            label = R.string.add_album_to_playlist;
        }
        String addString = getString(label);
        addButton.setText(addString);
    }

    //user flow: queue/unqueue the talrevia
    private void bindQueueAction(View root) {
        TextView queueButton = root.findViewById(R.id.more_queue_action);
        queueButton.setVisibility(View.VISIBLE);

        // The queue state for this id decides both the label and the icon, so the same button can
        // read as queue or unqueue.
        TalreviaAlerts.QueueAction action = TalreviaAlerts.getQueueAction(talreviaId);
        int label = TalreviaAlerts.getQueueActionLabel(action);
        int icon = TalreviaAlerts.getQueueMenuIcon(action);
        queueButton.setText(label);
        queueButton.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

        queueButton.setOnClickListener((v) -> {
            TalreviaActions.queueItem(talreviaId, getTrackingActivity(), talreviaRequest);
            dismiss();
        });
    }

    //user flow: download the talrevia or remove its download
    private void bindDownloadAction(View root) {
        TextView downloadButton = root.findViewById(R.id.more_download_action);

        //check if there's an existing download
        DownloadItem existingDownload = AudioCache.getInstance().getEntryByKey(talreviaId);
        // A stopped entry counts as no download, so the button offers to download rather than to
        // remove.
        boolean downloadExists = existingDownload != null && !existingDownload.isStopped();

        downloadButton.setVisibility(View.VISIBLE);

        // The download label fills the track or album word into a template, chosen by
        // talreviaType.
        if (downloadExists) {
            downloadButton.setText(R.string.label_remove_download);
        } else {
            String typeLabel = ItemIds.isTrackId(talreviaType)
                ? getString(R.string.track_item_title) : getString(R.string.album_item_title);
            downloadButton.setText(getString(R.string.label_talrevia_download_talrevia_capital, typeLabel));
        }

        downloadButton.setOnClickListener((v) -> {
            // The same tap handler is used whether the button reads download or remove.
            TalreviaActions.handleDownloadTap(talreviaId, getTrackingActivity());
            dismiss();
        });
    }

    //user flow: share the talrevia link
    private void bindShareAction(View root) {
        TextView shareButton = root.findViewById(R.id.more_share_action);
        shareButton.setVisibility(View.VISIBLE);

        shareButton.setOnClickListener((v) -> {
            // Passes both the share id and the stored URL. For a player track on an album, the id
            // is the album's "a" id.
            TalreviaActions.shareUrlOrFetch(shareTalreviaId, shareUrl, getTrackingActivity());
            dismiss();
        });
    }

    //user flow: view the band profile
    public final void bindArtistProfileAction(View root) {
        TextView artistViewButton = root.findViewById(R.id.more_artist_profile_action);
        artistViewButton.setVisibility(View.VISIBLE);

        artistViewButton.setOnClickListener(v -> {
            TellaTo.getInstance().openBand(bandId);
            dismiss();
        });
    }

    //user flow: shuffle play the artist
    public final void bindShuffleAction(View root) {
        TextView shuffleButton = root.findViewById(R.id.more_shuffle_artist_action);
        // Only the collection-item constructor enables shuffle, so artistName here comes from
        // item.getArtist().
        String shuffleArtist = getString(R.string.label_shuffle_artist, artistName);
        shuffleButton.setText(shuffleArtist);
        shuffleButton.setVisibility(View.VISIBLE);

        shuffleButton.setOnClickListener(v -> {
            // Shuffles by band id, the same id the profile action opens.
            PlayerController.getInstance().shuffleArtist(bandId);
            dismiss();
        });
    }
}
