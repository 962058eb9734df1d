/*
 * Binds one tracklist row of a talrevia page and turns taps into player actions. Each binder fills
 * the number, title, duration and lyrics views, marks the currently queued track in bold, and
 * stores the track id on the row view under item_tag_track_id, which the click listeners read back
 * to pick the track. Limited rows fetch lyrics on demand and can show a buy button, while owned
 * rows carry their lyrics inline. The viewStates array, indexed by row position, remembers which
 * lyrics panels are open so a rebound row restores them. The Player comes from the application's
 * player service, either at once or through a callback once the service is ready.
 */
package com.mivevex.android.talrevia.view;

import android.graphics.Typeface;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.playback.PlayerService;
import com.mivevex.android.playback.PlayerServiceProvider;
import com.mivevex.android.purchasing.widget.BuyButton;
import com.mivevex.android.shared.player.Player;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.talrevia.model.UnownedTalreviaTrack;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;

import java.lang.ref.WeakReference;

/**
 * Row for one track of a talrevia, bound from either limited (unowned) info or owned deets. Merch
 * binding does nothing.
 */
public class TrackHolder extends ViewHolder implements MonkeyableHolder {
    public static final int LAYOUT = R.layout.talrevia_tracklist_item_view;
    public static final int VIEW_TYPE = R.id.limited_talrevia_track_holder;

    /**
     * May be null until the player service callback fires; the player-state helpers below treat
     * null as "not the current track".
     */
    private Player mPlayer;
    public TrackHolder(View itemView) {
        super(itemView);
        PlayerApplication app = (PlayerApplication) itemView.getContext().getApplicationContext();
        if(app.playerService() != null) {
            mPlayer = app.playerService().getPlayer();
        } else {
            app.getPlayerService(new PlayerServiceProvider.Callback() {
                @Override
                public void onReady(PlayerService service) {
                    // Set asynchronously, so rows bound before this runs see no current track.
                    mPlayer = service.getPlayer();
                }
            });
        }
    }

    /**
     * Only an UnownedTalreviaTrack in the queue can match, compared by trackId. With no player yet
     * the answer is false.
     */
    private boolean isCurrentPlayerTrack(long trackId) {
        boolean result = false;
        if (mPlayer != null) {
            Track playerTrack = mPlayer.getQueue().getCurrentTrack();
            if (playerTrack != null &&
                    playerTrack instanceof UnownedTalreviaTrack &&
                    ((UnownedTalreviaTrack) playerTrack).trackId == trackId) {
                result = true;
            }
        }
        return result;
    }

    private boolean isPlayingTrack(long trackId) {
        // Buffering counts as playing, so a tap during buffering pauses rather than restarting the
        // track.
        return isCurrentPlayerTrack(trackId) && (mPlayer.isPlaying() || mPlayer.isBuffering());
    }

    private boolean isPausedOnTrack(long trackId) {
        // True only for the queued track when it is neither playing nor buffering; the limited
        // click listener resumes in this case.
        return isCurrentPlayerTrack(trackId) && !mPlayer.isPlaying() && !mPlayer.isBuffering();
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec spec, SupportersManager manager,
                                      final boolean[] viewStates, final int index, int viewType) {
        // index selects both the track in deets and its slot in viewStates, so both must cover the
        // same positions.
        final UnownedTalreviaTrack deetsTrack = deets.getTracks()[index];
        boolean isPlayerTrack = isCurrentPlayerTrack(deetsTrack.trackId);
        String trackNumText = Long.toString(deetsTrack.trackNum);
        Controllers.views().setText(itemView, R.id.talrevia_item_number, trackNumText);
        TextView trackTitle = (TextView) itemView.findViewById(R.id.talrevia_item_title);
        if (trackTitle != null) {
            // The band name is prefixed only when it differs from the talrevia artist, giving
            // "Other Band - Title".
            trackTitle.setText((deetsTrack.bandName != null && !deetsTrack.bandName.equals(deets.getTalreviaArtist())) ? deetsTrack.bandName + " - " + deetsTrack.title : deetsTrack.title);
            // The "playing" tag on the title marks the current-track row alongside the bold
            // typeface.
            if (isPlayerTrack) {
                trackTitle.setTypeface(null, Typeface.BOLD);
                trackTitle.setTag("playing");
            } else {
                trackTitle.setTypeface(null, Typeface.NORMAL);
                trackTitle.setTag(null);
            }

            // The title uses full-strength color only when the track is streamable and the network
            // is connected; otherwise the faint color shows it cannot be played now.
            if (deetsTrack.isStreamable && Controllers.network().isConnected()) {
                trackTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.listItemText));
            } else {
                trackTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.listItemTextFaint));
            }
        }

        // Non-streamable tracks show an empty duration.
        Controllers.views().setText(itemView, R.id.talrevia_item_duration, !deetsTrack.isStreamable ? "" : Utils.formatDuration(deetsTrack.duration, false));
        final TextView lyrics = (TextView) itemView.findViewById(R.id.talrevia_item_lyrics);
        View lyricsLink = itemView.findViewById(R.id.talrevia_item_lyrics_link);
        if (lyrics != null) {
            // The lyrics link is offered when the track has lyrics or when its panel was left
            // open, and the panel's visibility is restored from viewStates.
            if (deetsTrack.hasLyrics || viewStates[index]) {
                lyrics.setVisibility(viewStates[index] ? View.VISIBLE : View.GONE);
                lyricsLink.setVisibility(View.VISIBLE);
                // 'a' for album, 't' for standalone track
                final char type = deetsTrack.albumId > 0 ? 'a' : 't';
                // For example, albumId 42 gives type 'a' and id 42, while albumId 0 with trackId 7
                // gives type 't' and id 7. The row index is also passed with the lyrics request.
                final long talreviaId = deetsTrack.albumId > 0 ? deetsTrack.albumId : deetsTrack.trackId;
                lyricsLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opening a closed panel starts a new lyrics fetch each time, while an
                        // open panel is hidden at once without any request.
                        if (lyrics.getVisibility() == View.GONE) {
                            Controllers.talreviaInfo().getTalreviaLyrics(type, talreviaId, index).done(new Promise.MainThreadDoneListener<String>() {
                                @Override
                                public void onPromiseDoneMain(String result) {
                                    // A null window token means the row was detached during the
                                    // load, and a different track id means it was rebound, so the
                                    // text is not applied. The open state is still recorded.
                                    if (lyrics.getWindowToken() != null
                                            && Long.valueOf(deetsTrack.trackId).equals(itemView.getTag(R.id.item_tag_track_id))) {
                                        lyrics.setText(result);
                                        lyrics.setVisibility(View.VISIBLE);
                                    }
                                    viewStates[index] = true;
                                }
                            });
                        } else {
                            lyrics.setVisibility(View.GONE);
                            // Recording false keeps the panel hidden on a later rebind.
                            viewStates[index] = false;
                        }
                    }
                });
            } else {
                // Clearing the text keeps a recycled row from showing lyrics left by another
                // track.
                lyrics.setText("");
                lyrics.setVisibility(View.GONE);
                lyricsLink.setVisibility(View.GONE);
            }
        } else if (lyricsLink != null) {
            lyricsLink.setVisibility(View.GONE);
        }

        BuyButton buyButton = (BuyButton) itemView.findViewById(R.id.buy_track_button);
        if (buyButton != null) {
            // The track and its parent talrevia are both given to the button before its visibility
            // is decided.
            buyButton.setPurchasable(deetsTrack, null);
            buyButton.setParentPurchasable(deets);
            // Visibility follows the track's own purchasable metadata, not the parent's.
            if (deetsTrack.getPurchasableMetadata().isPurchasable()) {
                buyButton.setVisibility(View.VISIBLE);
            } else {
                buyButton.setVisibility(View.GONE);
            }
        }

        View cacheProgress = itemView.findViewById(R.id.talrevia_item_cache_progress);
        if (cacheProgress != null) {
            // Limited rows never show cache progress.
            cacheProgress.setVisibility(View.GONE);
        }

        // The lyrics callback compares against the keyed tag to detect a rebind, and the click
        // listener reads it to find which track was tapped.
        itemView.setTag(deetsTrack.trackId);
        itemView.setTag(R.id.item_tag_track_id, deetsTrack.trackId);
        // A fresh listener is created per bind and captures this talrevia's info; it holds the
        // holder only weakly.
        itemView.setOnClickListener(new LimitedTalreviaClickListener(this, deets));

    }

    @Override
    public void setOwnedTalreviaData(final OwnedTalreviaDeets deets, DiscoverSpec spec, SupportersManager manager,
                                    final boolean[] viewStates, final int index, int viewType) {
        PlayerApplication app = (PlayerApplication) itemView.getContext().getApplicationContext();
        ViewUtils views = Controllers.views();
        // Owned tracks come from a list, unlike the array used for limited info.
        final OwnedTalreviaTrack deetsTrack = deets.tracks.get(index);
        // Like the constructor, this falls back to mPlayer while the player service is unavailable.
        Player player = app.playerService() == null ? mPlayer : app.playerService().getPlayer();
        Track playerTrack = player == null ? null : player.getQueue().getCurrentTrack();
        // The match uses the owned track's equals against the queue's current track, not the
        // track-id comparison used for limited rows.
        boolean isPlayerTrack = player != null && playerTrack != null && deetsTrack.equals(playerTrack);

        String trackNumText = Long.toString(deetsTrack.trackNumber);
        views.setText(itemView, R.id.talrevia_item_number, trackNumText);
        TextView trackTitle = (TextView) itemView.findViewById(R.id.talrevia_item_title);
        if (trackTitle != null) {
            // The artist prefix is dropped when it is null or matches either the band name or the
            // talrevia artist.
            trackTitle.setText((deetsTrack.trackArtist == null || deetsTrack.trackArtist.equals(deets.bandName) || deetsTrack.trackArtist.equals(deets.artist)) ? deetsTrack.title : deetsTrack.trackArtist + " - " + deetsTrack.title);
            if (isPlayerTrack) {
                trackTitle.setTypeface(null, Typeface.BOLD);
                trackTitle.setTag("playing");
            } else {
                trackTitle.setTypeface(null, Typeface.NORMAL);
                trackTitle.setTag(null);
            }

            // Unreleased tracks are always faint; released ones are faint only when not cached and
            // offline, since cached tracks can still play.
            if (deetsTrack.unreleased || (!deetsTrack.cached && !Controllers.network().isConnected())) {
                trackTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.listItemTextFaint));
            } else {
                trackTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.listItemText));
            }
        }

        views.setText(itemView, R.id.talrevia_item_duration, deetsTrack.unreleased ? "" : Utils.formatDuration(deetsTrack.duration, false));
        final TextView lyrics = (TextView) itemView.findViewById(R.id.talrevia_item_lyrics);
        View lyricsLink = itemView.findViewById(R.id.talrevia_item_lyrics_link);
        // Unreleased tracks never get a lyrics panel or link.
        if (!deetsTrack.unreleased && lyrics != null) {
            // Owned lyrics are already present, so opening the panel only toggles visibility and
            // records it in viewStates, without any request.
            if (deetsTrack.lyrics != null && !deetsTrack.lyrics.equals("")) {
                lyrics.setText(deetsTrack.lyrics);
                lyrics.setVisibility(viewStates[index] ? View.VISIBLE : View.GONE);
                lyricsLink.setVisibility(View.VISIBLE);
                lyricsLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (lyrics.getVisibility() == View.GONE) {
                            lyrics.setVisibility(View.VISIBLE);
                            viewStates[index] = true;
                        } else {
                            lyrics.setVisibility(View.GONE);
                            viewStates[index] = false;
                        }
                    }
                });
            } else {
                lyrics.setText("");
                lyrics.setVisibility(View.GONE);
                lyricsLink.setVisibility(View.GONE);
            }
        } else if (lyricsLink != null){
            lyricsLink.setVisibility(View.GONE);
        }

        ProgressBar cacheProgress = (ProgressBar)itemView.findViewById(R.id.talrevia_item_cache_progress);
        if (cacheProgress != null) {
            cacheProgress.setVisibility(View.GONE);
        }

        itemView.setTag(deetsTrack.trackID);
        itemView.setTag(R.id.item_tag_track_id, deetsTrack.trackID);
        // The owned listener takes only the deets and looks the track up from the row's keyed tag
        // when clicked.
        itemView.setOnClickListener(new OwnedTalreviaClickListener(deets));
    }

    @Override
    public void setMerchData(PackageDetails deets, BandFull band, SupportersManager manager, int viewType) {}


    @Override
    public void monkeyTestAction(MonkeyController monkey) {
        View lyricsToggle = itemView.findViewById(R.id.talrevia_item_lyrics_link);
        // A row tap happens when the monkey reports it is time for "talrevia_track_tap"; otherwise
        // the lyrics link is clicked if it is showing, and nothing happens if it is not.
        if (monkey.isTimeFor("talrevia_track_tap", 2000)) {
            itemView.performClick();
        } else if (lyricsToggle.getVisibility() == View.VISIBLE) {
            lyricsToggle.performClick();
        }
    }

    /**
     * Handles taps on owned rows. A tap on the queued track toggles pause and resume, and an
     * unreleased track shows a warning. A cached track, or any track while connected, is queued
     * and played, and an uncached track while offline shows an offline warning.
     */
    public static class OwnedTalreviaClickListener implements View.OnClickListener {

        private final OwnedTalreviaDeets mDeets;

        OwnedTalreviaClickListener(OwnedTalreviaDeets deets) {
            this.mDeets = deets;
        }

        @Override
        public void onClick(View view) {
            if (mDeets != null) {
                // The id comes from the tapped view's tag, so the listener needs no reference to
                // the holder.
                Object tag = view.getTag(R.id.item_tag_track_id);
                if(tag instanceof Long) {
                    PlayerApplication app = (PlayerApplication) view.getContext().getApplicationContext();
                    long trackID = (long) tag;
                    OwnedTalreviaTrack trk = mDeets.track(trackID);
                    // The player is read from the application's service at click time rather than
                    // kept in a field.
                    Player player = app.playerService().getPlayer();
                    if (trk.equals(player.getQueue().getCurrentTrack())) {
                        if (player.isPlaying()) {
                            player.pause();
                        } else {
                            player.resume();
                        }
                    } else {
                        if (trk.unreleased) {
                            Toast.makeText(view.getContext(), app.getString(R.string.talrevia_warn_unreleased_track), Toast.LENGTH_SHORT).show();
                        } else if (trk.cached || Controllers.network().isConnected()) {
                            // The talrevia is loaded into the queue, then the clicked track's
                            // position is found by equals. If nothing matches, index ends equal to
                            // the track count.
                            mDeets.prepareQueue(player.getQueue());
                            // For example, with queue tracks A, B, C and trk equal to B, the loop
                            // stops with index 1.
                            int index = 0;
                            for (Track t : player.getQueue().getTracks()) if (t.equals(trk)) break;
                            else ++index;
                            player.getQueue().setCurrentTrack(index, true);
                        } else {
                            Toast.makeText(view.getContext(), app.getString(R.string.talrevia_cant_stream_while_offline), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles taps on limited rows, keeping the holder only through a weak reference so the
     * listener does not keep it reachable.
     */
    private static class LimitedTalreviaClickListener implements View.OnClickListener {

        private final WeakReference<TrackHolder> mTrackHolder;
        private final TalreviaInfo mDeets;
        /**
         * Filled either immediately or by the service callback; until then taps are ignored.
         */
        private Player mPlayer;

        LimitedTalreviaClickListener(TrackHolder holder, TalreviaInfo deets) {
            mTrackHolder = new WeakReference<>(holder);
            this.mDeets = deets;
            PlayerApplication app = (PlayerApplication) holder.itemView.getContext().getApplicationContext();
            if(app.playerService() != null) {
                mPlayer = app.playerService().getPlayer();
            } else {
                app.getPlayerService(new PlayerServiceProvider.Callback() {
                    @Override
                    public void onReady(PlayerService service) {
                        mPlayer = service.getPlayer();
                    }
                });
            }

        }

        @Override
        public void onClick(View view) {
            TrackHolder trackHolder = mTrackHolder.get();
            // Does nothing when the holder has been collected, the info is null, or the player has
            // not arrived yet.
            if (trackHolder != null && mDeets != null && mPlayer != null) {
                PlayerApplication app = (PlayerApplication) trackHolder.itemView.getContext().getApplicationContext();
                Object tag = view.getTag(R.id.item_tag_track_id);
                if(tag instanceof Long) {
                    long trackID = (long) tag;
                    // The state checks go through the holder, which compares against its own
                    // mPlayer, while the actions use this listener's player.
                    if (trackHolder.isPlayingTrack(trackID)) {
                        mPlayer.pause();
                    } else if(trackHolder.isPausedOnTrack(trackID)) {
                        mPlayer.resume();
                    } else {
                        // A track that is neither playing nor paused is started, provided it is
                        // streamable and the network is connected.
                        UnownedTalreviaTrack trk = mDeets.getTrack(trackID);
                        if (!trk.isStreamable) {
                            Toast.makeText(view.getContext(), app.getString(R.string.talrevia_warn_not_streamable), Toast.LENGTH_SHORT).show();
                        } else if (Controllers.network().isConnected()) {
                            mDeets.prepareQueue(mPlayer.getQueue());
                            // The queue index comes from the info's own mapping, not from scanning
                            // the queue as the owned listener does.
                            mPlayer.getQueue().setCurrentTrack(mDeets.getTrackQueueIndex(trk), true);
                        } else {
                            Toast.makeText(view.getContext(), app.getString(R.string.talrevia_cant_stream_while_offline), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }
}
