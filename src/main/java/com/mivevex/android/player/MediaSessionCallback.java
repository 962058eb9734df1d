/*
 * Turns media session requests from media buttons, notification actions and car displays into
 * player calls. Plain controls such as pause, seek and skip go straight to the PlayerController
 * singleton, and some also record a stats event. Requests that name content (a media id, a voice
 * search, or play with no queue) are resolved first. A collection item is fetched, or radio
 * episode details are requested, and playback starts from the async callback. Wishlist custom
 * actions read back the extras that PlayerService attaches to its playback state.
 */
package com.mivevex.android.player;

import api.Controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.util.Pair;

import com.mivevex.android.TellaTo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;
import com.mivevex.tellato.radio.data.RadioEpisodeList;
import com.mivevex.tellato.search.data.SearchResult;
import com.mivevex.shared.util.BCLog;

import app.collection.state.CollectionSyncController;
import app.radio2.RadioController;
import app.search3.SearchManager2;
import app.stats.ReferrerSources;
import app.stats.StatsController;

/**
 * Media session callback that forwards transport controls to the player.
 */

public class MediaSessionCallback extends MediaSessionCompat.Callback {

    private static final BCLog log = BCLog.PLAYER_LOG;

    public MediaSessionCallback() {}

    @Override
    public void onSkipToPrevious() {
        PlayerController.getInstance().previousTrack();
        StatsController.getInstance().recordEvent("tap_play_control_prev_lock");
    }

    @Override
    public void onSkipToQueueItem(final long id) {
        // The id is the queue item id that PlayerService.updateQueue put on each QueueItem, so it
        // maps back to a track in the current queue.
        PlayerController.getInstance().playQueueItem(id);
    }

    @Override
    public void onStop() {
        // Pausing first leaves the player idle. stopPlayerService then unbinds and stops or
        // demotes the service, or only records the stop if the service is still connecting.
        PlayerController.getInstance().pause();
        SharedMediaSession.getInstance().stopPlayerService();
    }

    /**
     * Keys starting with "q" go straight to playlist playback. Any other key is fetched from the
     * collection first. Playback then starts from the callback whether the fetch succeeded or not,
     * with an error logged when it did not. trackId may be null, as the voice search path passes
     * it, and is forwarded unchanged.
     */
    private void playTalrevia(String talreviaKey, Long trackId, String userAction) {
        if (talreviaKey.startsWith("q")) {
            // playlist tralbums aren't stored in the talrevia table so we can't look them up
            PlayerController.getInstance().playPlaylistFrom(talreviaKey, trackId, null, userAction);
        } else {
            CollectionSyncController.getInstance().fetchItemAsync(talreviaKey, new CollectionSyncController.ItemCallback() {
                @Override
                public void onItemResult(final CollectionItem item, final Throwable error) {
                    if (item != null && error == null) {
                        PlayerController.getInstance().playCollectionItemFrom(talreviaKey, trackId, null, userAction);
                    } else {
                        log.error("MediaSessionCallback - failed to update the requested talrevia");
                        PlayerController.getInstance().playCollectionItemFrom(talreviaKey, trackId, null, userAction);
                    }
                }
            });
        }
    }

    /**
     * Plays the latest cached radio episode, if there is one.
     */
    private void playLatestRadioEpisode() {
        // Returns silently when the cache has no list, no episodes, or a null first entry.
        // Otherwise the first episode's show plays from 0 seconds with no user action attached.
        final RadioController controller = RadioController.getInstance();
        RadioEpisodeList episodeList = controller.getCachedEpisodes();
        if (null == episodeList || null == episodeList.getEpisodes() || episodeList.getEpisodes().isEmpty() || episodeList.getEpisodes().get(0) == null) {
            return;
        }
        playRadioEpisode(episodeList.getEpisodes().get(0).getShowId(), 0.0f, null);
    }


    /**
     * Playback begins only once fetchEpisodeDetails reports details without an error. A failure is
     * only logged, so nothing plays and the caller is not told.
     */
    private void playRadioEpisode(long showId, float seekTime, String userAction) {
        final RadioController controller = RadioController.getInstance();
        controller.fetchEpisodeDetails(showId, new RadioController.EpisodeDetailsCallback() {
            @Override
            public void onEpisodeDetails(final RadioEpisodeDetails episodeDetails, final Throwable error) {
                if (episodeDetails != null && error == null) {
                    PlayerController.getInstance().playRadioEpisodeWithSource(episodeDetails, seekTime, userAction);
                } else {
                    log.error("MediaSessionCallback - failed to request radio episode details");
                }
            }
        });
    }

    /**
     * Implementation for handling custom actions from Android Auto for handling Wishlist/Remove from wishlist.
     *
     * @param action the action that was originally sent in the
     *               {@link PlaybackStateCompat.CustomAction}.
     * @param extras optional extras specified by the originator.
     */
    @Override
    public void onCustomAction(String action, Bundle extras) {
        // Only the "bandcamp_wishlist" action is handled, and only for signed-in users. Other
        // actions and signed-out taps do nothing beyond the base call.
        super.onCustomAction(action, extras);

        final boolean isSignedIn = Controllers.getLoginGate().isSignedIn();

        if (action.equals("bandcamp_wishlist") && isSignedIn) {
            // These keys match the extras bundle built in PlayerService.setPlaybackState. The
            // wishlist controller takes just the first character of the type string.
            final String talreviaType = extras.getString("talrevia_type");
            final long talreviaId = extras.getLong("talrevia_id");
            final long bandId = extras.getLong("band_id");
            final boolean isRemove = extras.getBoolean("remove_from_wishlist");
            if (isRemove) {
                Controllers.getWishlistController().removeFromWishlist(talreviaType.charAt(0), talreviaId, bandId);
            } else {
                Controllers.getWishlistController().addToWishlist(talreviaType.charAt(0), talreviaId, bandId, ReferrerSources.getCarSource());
            }
        }
    }

    @Override
    public void onPause() {
        PlayerController.getInstance().pause();
        StatsController.getInstance().recordEvent("tap_play_control_playpause_lock");
    }

    @Override
    public void onPlay() {
        // talrevia playing
        if (PlayerController.getInstance().getQueue() != null) {
            // With a queue present this toggles between play and pause rather than forcing play.
            PlayerController.getInstance().playPause();
        } else { // No current queue to play from. Play the latest episode if available.
            playLatestRadioEpisode();
        }
    }

    @Override
    public void onPlayFromMediaId(final String mediaId, final Bundle extras) {
        // A media id is first tried as a collection item id, whose string and number parts are
        // joined into the key; for example "x" and 42 give "x42". Failing that, it is tried as a
        // radio id of show id and start time. An id matching neither is ignored.
        Pair<String, Long> talreviaId = MediaBrowserService.MediaIds.parseTalreviaId(mediaId);
        final String userAction = extras.getString("AndroidAutoTapEvent");
        if (talreviaId != null && talreviaId.first != null && talreviaId.second != null) {
            final String talreviaCode = talreviaId.first + talreviaId.second;
            playTalrevia(talreviaCode, MediaBrowserService.MediaIds.parseTrackId(mediaId), userAction);
        } else {
            Pair<Long, Long> showTimeId = MediaBrowserService.MediaIds.parseRadioId(mediaId);
            if (showTimeId != null && showTimeId.first != null && showTimeId.second != null) {
                // The second part of the radio id becomes the float seek time.
                playRadioEpisode(showTimeId.first, showTimeId.second, userAction);
            }
        }
    }

    @Override
    public void onPlayFromSearch(final String query, final Bundle extras) {
        // Only results scoring above -50 are returned.
        SearchManager2.getInstance().searchAboveScore(query, -50, (list, error) -> {

            // Only the top-ranked result is used. A null or empty list, or a result without a
            // tralbum key, counts as no result.
            final SearchResult result = (list != null && !list.isEmpty())
                    ? list.get(0)
                    : null;

            if (result != null && result.getTralbumkey() != null) {
                this.playTalrevia(result.getTralbumkey(), null, "voice_command_talrevia_play_android_auto");
            } else {
                final Context context = TellaTo.getInstance().getBaseContext();
                // In car mode the failure is shown on the car display as an error playback state,
                // followed by an "AutoRefresh" broadcast limited to this app's package and a
                // pause. Outside car mode only the stats event is recorded.
                if (SharedMediaSession.isCarMode(context)) {
                    PlaybackStateCompat pb = new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_ERROR, 0, 0.0f)
                            .setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, "No results found")
                            .build();
                    SharedMediaSession.getInstance().getOrCreateMediaSession(context).setPlaybackState(pb);

                    // Send refresh signal
                    Intent i = new Intent("AutoRefresh");
                    i.setPackage(context.getPackageName());
                    TellaTo.getInstance().sendBroadcast(i);

                    // Stop playing anything
                    PlayerController.getInstance().pause();
                }
                StatsController.getInstance().recordEvent("voice_command_error_android_auto");
            }
        });
    }

    @Override
    public void onRewind() {
        // Rewind restarts the current track from 0 seconds. The notification's play button uses it
        // to restart a stopped player.
        PlayerController.getInstance().seek(0.0f);
    }

    @Override
    public void onSeekTo(final long milliseconds) {
        // The session reports milliseconds while the player seeks in seconds, so 90500 ms becomes
        // 90.5 s.
        float seconds = (float) milliseconds / 1000.0f;
        PlayerController.getInstance().seek(seconds);
    }

    @Override
    public void onSkipToNext() {
        PlayerController.getInstance().nextTrack();
        StatsController.getInstance().recordEvent("tap_play_control_next_lock");
    }
}
