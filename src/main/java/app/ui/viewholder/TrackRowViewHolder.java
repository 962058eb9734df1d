/*
 * Binds one playlist track to a row view: art, title, album, artist, duration, an optional lyrics
 * panel, and an equalizer animation that marks the track now playing. bind copies the track's ids
 * and album data into fields that the update methods then read, so bind has to run before them.
 * Tapping the row shows the clear-queue dialog, whose callback plays the playlist from this row's
 * item. Tapping the more button or long-pressing opens the playlist's more dialog for the track.
 */
package app.ui.viewholder;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.playlist.data.Playlist;

import app.collection.menu.TalreviaActions;
import app.playlist.PlaylistController;
import app.playlist2.PlaylistMoreDialog;
import app.talrevia.access.TalreviaAlerts;

public class TrackRowViewHolder extends RecyclerView.ViewHolder {

    public final Context context;

    public final SmartArtView artView;
    public final TextView titleView;
    public final TextView albumView;
    public final TextView artistView;
    public final TextView lyricsLinkView;
    public final TextView durationView;
    public final ImageView moreButton;
    public final TextView lyricsTitleView;
    public final TextView lyricsContentView;
    public final ConstraintLayout trackRow;
    public final LottieAnimationView eqAnimationView;

    /**
     * trackId, playlistItemId, albumId and albumTitle are rewritten on each bind because holders
     * are recycled across rows; playlistId is fixed at construction.
     */
    public Long trackId; // Id of track represented by this view
    public Long playlistItemId; // Id of the PlaylistItem represented by this view
    public long playlistId; // Id of the Playlist parent of this view
    public Long albumId;
    public String albumTitle;

    public TrackRowViewHolder(View itemView, Context context, long playlistId) {
        super(itemView);
        this.context = context;
        this.playlistId = playlistId;
        artView = itemView.findViewById(R.id.art);
        eqAnimationView = itemView.findViewById(R.id.eq_animation);
        // The equalizer is drawn slightly translucent, at 80% opacity.
        eqAnimationView.setAlpha(0.8f);
        titleView = itemView.findViewById(R.id.title);
        albumView = itemView.findViewById(R.id.album);
        artistView = itemView.findViewById(R.id.artist);
        lyricsLinkView = itemView.findViewById(R.id.lyrics_link);
        durationView = itemView.findViewById(R.id.duration);
        moreButton = itemView.findViewById(R.id.more);
        lyricsTitleView = itemView.findViewById(R.id.lyrics_title);
        lyricsContentView = itemView.findViewById(R.id.lyrics_content);
        trackRow = itemView.findViewById(R.id.track_row);
    }

    public Long getAlbumId() {
        return albumId;
    }

    public Long getTrackId() {
        return trackId;
    }

    /**
     * True only when this row has a track id, a track is current, and both the current track's id
     * and its playlist id equal this row's. The same track playing from another playlist does not
     * count.
     */
    public final boolean isCurrentlyPlaying() {
        TrackInfo current = PlayerController.getInstance().getCurrentTrack();
        return trackId != null && current != null && current.getTrackID() == trackId && current.getPlaylistID() != null && current.getPlaylistID() == playlistId;
    }

    public void bind(FragmentManager fm, CollectionTrack track, PlaylistController.SaveListener saveListener) {
        trackRow.setContentDescription(String.format(context.getString(R.string.play_track_name_from_album_name_by_artist_name),
                track.getTitle(),
                track.getAlbumTitle(),
                track.getAlbumArtist()));
        artView.bindCollectionArt(track.getArtID());
        // trackId must be set before updateTitleStyle runs, because isCurrentlyPlaying compares
        // against it; otherwise the row would be styled for the track it showed before.
        trackId = track.getID();
        playlistItemId = track.getPlaylistItemID();
        updateTitleStyle();
        titleView.setText(track.getTitle());
        albumTitle = track.getAlbumTitle();
        albumId = track.getAlbumId();
        updateAlbumView();
        artistView.setText(String.format(context.getString(R.string.queue_by_artist_name), track.getBandName()));
        // Both lyrics panels are hidden on every bind, so a recycled row never keeps lyrics
        // expanded from its earlier track.
        lyricsTitleView.setVisibility(View.GONE);
        lyricsContentView.setVisibility(View.GONE);
        updateLyrics(track.getLyrics(), track.getTitle());
        durationView.setText(Utils.formatDuration(track.getDuration()));
        // These listeners capture this bind's track, fragment manager and save listener, and each
        // bind replaces them.
        moreButton.setOnClickListener(view -> showTrackMenu(fm, track, saveListener));
        // The lambda reads playlistId and playlistItemId from the fields when the dialog's
        // callback fires, not at bind time.
        trackRow.setOnClickListener(view -> TalreviaAlerts.showClearQueueCollectionDialog(context, value -> PlayerController.getInstance().playPlaylistById(playlistId, playlistItemId, null)));
        trackRow.setOnLongClickListener(view -> {
            showTrackMenu(fm, track, saveListener);
            return true;
        });
    }

    public final void updateAlbumView() {
        // A null or empty album title hides the album line instead of showing the format string
        // with a blank.
        if (TextUtils.isEmpty(albumTitle)) {
            albumView.setVisibility(View.GONE);
            return;
        }
        String albumInfo = String.format(context.getString(R.string.queue_from_talrevia_name), albumTitle);
        albumView.setText(albumInfo);
        albumView.setVisibility(View.VISIBLE);
    }

    public final void showTrackMenu(FragmentManager fm, CollectionTrack track, PlaylistController.SaveListener saveListener) {
        // The playlist is looked up afresh each time the menu opens, and the request is of kind
        // PLAYLIST.
        Playlist playlist = ModelController.getInstance().getPlaylist(playlistId, true);
        TalreviaActions.TalreviaRequest request = new TalreviaActions.TalreviaRequest(TalreviaActions.TalreviaKind.PLAYLIST, null);
        new PlaylistMoreDialog(playlist, track, request, saveListener).show(fm, null);
    }

    public void updateTitleStyle() {
        // Current track: bold title and a visible equalizer, which plays only while the player is
        // playing and is paused otherwise; isAnimating prevents restarting an animation already
        // running. Any other track: normal weight, with the equalizer removed from layout.
        if (isCurrentlyPlaying()) {
            titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            eqAnimationView.setVisibility(View.VISIBLE);
            // Animate the equalizer only while playback is running
            if (PlayerController.getInstance().isPlaying()) {
                if (!eqAnimationView.isAnimating()) {
                    eqAnimationView.playAnimation();
                }
            } else {
                eqAnimationView.pauseAnimation();
            }
        } else {
            titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            eqAnimationView.setVisibility(View.GONE);
        }
    }

    public void updateLyrics(String lyrics, String title) {
        // The link is shown only when there are lyrics to show.
        if (lyrics == null || lyrics.isEmpty()) {
            lyricsLinkView.setVisibility(View.GONE);
        } else {
            lyricsLinkView.setVisibility(View.VISIBLE);
        }

        lyricsLinkView.setOnClickListener(view -> {
            // Toggle: if either panel is hidden and lyrics exist, both are filled and shown. In
            // every other case both are hidden, so a second tap collapses them.
            if (lyricsTitleView.getVisibility() == View.GONE || lyricsContentView.getVisibility() == View.GONE) {
                if (lyrics != null && !lyrics.isEmpty()) {
                    lyricsTitleView.setVisibility(View.VISIBLE);
                    lyricsContentView.setVisibility(View.VISIBLE);
                    lyricsTitleView.setText(title);
                    lyricsContentView.setText(lyrics);
                    return;
                }
            }
            lyricsTitleView.setVisibility(View.GONE);
            lyricsContentView.setVisibility(View.GONE);
        });
    }
}
