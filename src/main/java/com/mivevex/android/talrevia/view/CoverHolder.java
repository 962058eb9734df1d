/*
 * Shows an owned item's artwork and, when the cover view is a PlayerOverlay, connects it to the
 * app's player. It also picks the track and queue index the overlay starts from. Only owned binds
 * do anything, and mDeets holds the last bound data so that repeat binds with the same art id are
 * skipped. The start point comes from the live queue when that queue's current track belongs to
 * this item. Otherwise it comes from stored resume info, and failing that from the first track.
 */
package com.mivevex.android.talrevia.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.model.ContextTrackResume;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.shared.player.PlaybackRate;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.talrevia.widget.PlayerOverlay;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.Genre;

public class CoverHolder extends ViewHolder {
    public static final int LAYOUT = R.layout.talrevia_art_view;
    public static final int VIEW_TYPE = R.id.talrevia_cover_holder;

    private OwnedTalreviaDeets mDeets;

    public CoverHolder(View itemView) {
        super(itemView);

        // The art image is made visible once, at construction. Binds only load artwork into it and
        // never hide it.
        ImageView albumImage = (ImageView)itemView.findViewById(R.id.talrevia_art);
        albumImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec spec, SupportersManager supportersManager, boolean[] showLyrics, int track, int position) {

    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets deets, DiscoverSpec spec, SupportersManager supportersManager, boolean[] showLyrics, int track, int position) {
        // Continues only when nothing is bound yet or the art id has changed. A later bind with
        // different data but the same art id keeps the earlier mDeets and the earlier overlay
        // setup.
        if (!(mDeets == null || mDeets.artID != deets.artID)) {
            return;
        }
        mDeets = deets;
        Context context = itemView.getContext();

        PlayerApplication playerApplication = (PlayerApplication)context.getApplicationContext();

        ImageView albumImage = (ImageView)itemView.findViewById(R.id.talrevia_art);
        Artwork.loadIntoImageView(albumImage, deets.artID);

        View coverView = itemView.findViewById(R.id.item_cover);
        // When item_cover is not a PlayerOverlay, the method stops after loading the artwork.
        if (coverView instanceof  PlayerOverlay) {
            PlayerOverlay playerOverlay = (PlayerOverlay)coverView;

            playerOverlay.setPlayer(playerApplication.playerService().getPlayer());
            // The same deets object serves as both queue preparer and track filter, so the overlay
            // builds and filters its queue from this item's data.
            playerOverlay.setQueuePreparer(deets);
            playerOverlay.setTrackFilter(deets);

            // This is the track currently playing in the shared player queue. Checking it against
            // this item decides between reusing the live queue position and computing a fresh
            // start point.
            Track currentPlayerTrack = playerApplication.playerService().getPlayer().getQueue().getCurrentTrack();

            // Audiobook and podcast genres use the playback rate stored in settings, and every
            // other genre gets PlaybackRate.DEFAULT.
            if ( deets.getBandGenre() == Genre.AUDIOBOOKS ||
                    deets.getBandGenre() == Genre.PODCASTS ) {
                playerOverlay.setPlaybackRate(Controllers.settings().getPodcastAudioBookPlaybackRate());
            } else {
                playerOverlay.setPlaybackRate(PlaybackRate.DEFAULT);
            }
            // if the current talrevia is already in the player queue, display its queue position
            if (deets.containsTrack(currentPlayerTrack)) {
                //currentQueueIndex is 0 indexed track num,start it there
                playerOverlay.setCurrentQueueIndex(playerApplication.playerService().getPlayer().getQueue().getCurrentTrackIndex());

            } else {
                // look to see if we should resume at a certain track/position
                ContextTrackResume resumeInfo = Controllers.contextTrackResume().getResumeInfo(deets);

                if (resumeInfo != null) {
                    OwnedTalreviaTrack resumeTrack = deets.track(resumeInfo.getTrackId());
                    // Track numbers start at 1 and queue indexes start at 0, so a resume track
                    // numbered 3 gives queue index 2.
                    playerOverlay.setCurrentQueueIndex((int) resumeTrack.trackNumber - 1);
                    playerOverlay.setCurrentTrack(resumeTrack);
                    // The stored resume point is multiplied by 1000 before it is passed on, so a
                    // value of 42 becomes 42000.
                    playerOverlay.setPlayFromTime(resumeInfo.getResumeAt() * 1000);
                } else {
                    // no resume info, start at the first track
                    playerOverlay.setCurrentQueueIndex(0);
                    // null-check
                    OwnedTalreviaTrack track0 = deets.tracks.isEmpty() ? null : deets.tracks.get(0);
                    // Null when the talrevia has no tracks.
                    playerOverlay.setCurrentTrack(track0);
                }
            }
        }
    }

    @Override
    public void setMerchData(PackageDetails deets, BandFull band, SupportersManager supportersManager, int size) {

    }
}
