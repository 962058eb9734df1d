/*
 * Turns player state, track and queue notifications into playback statistics and play reports, and
 * forwards each notification to weak observers. Each notify method first tells observers, then
 * runs the matching handler. The handlers pull the current track, state and position from the
 * PlayerController singleton on every call. Per-track progress flags live in the shared
 * PlaybackStats object. handleTrackChanged resets those flags, and later handleStateChanged calls
 * set each flag once as playback passes its thresholds, so a stat is sent at most once per track
 * play.
 */
package com.mivevex.tellato.player;

import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerTrackFactory.PlayerState;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;
import player.queue.TrackQueue;
import app.stats.StatsController;

public class PlayerStateNotifier {
    /**
     * Log channel used by every debug, info and warn call in this class.
     */
    public static final BCLog LOG = BCLog.DATA_LOG;

    /**
     * Shared instance returned by getInstance; the constructor is also public, and each object
     * built that way gets its own observable and stats.
     */
    public final static PlayerStateNotifier INSTANCE = new PlayerStateNotifier();

    /**
     * Observers receive a NotificationType constant for queue, state and track changes, or a
     * TrackIdEvent when an unowned play is recorded complete.
     */
    public final WeakObservable observable;

    /**
     * Mutable per-play bookkeeping; handleTrackChanged resets it and handleStateChanged advances
     * it.
     */
    public final PlaybackStats stats = new PlaybackStats();

    public static PlayerStateNotifier getInstance() {
        return INSTANCE;
    }

    /**
     * Progress flags and timing for the track now playing, plus show-level counters for radio that
     * persist across chapter changes within one show.
     */
    public static class PlaybackStats {
        /**
         * State seen on the last notification, used to tell that a pause followed playing, seeking
         * or buffering.
         */
        public PlayerTrackFactory.PlayerState lastState;

        /**
         * Epoch milliseconds when streaming began for a new track; null when no initial buffering
         * is being timed.
         */
        public Long bufferStartTime;
        public boolean bufferingDone;

        /**
         * Random id in the range 0 to 999999999 that groups all play stats of one track play;
         * regenerated on each track change.
         */
        public Long playId = ((long)(Math.random() * 1000000000));
        public boolean partialReported;
        public boolean completeReported;
        public boolean thirtySecReported;

        /**
         * Furthest chapter or track position, in seconds, already reported as a stream end, so
         * repeated pauses only report new ground.
         */
        public float maxPosition;

        /**
         * Show id of the last radio chapter seen, so a new show play id is made only when the show
         * changes.
         */
        public Long lastShowId;
        public Long radioShowPlayId;
        public boolean radioPartialReported;
        public boolean radioCompleteReported;

        /**
         * Guards for collection updates of unowned tracks; scrubbedToStart lets the replay reset
         * below happen only once per track.
         */
        public boolean unownedPartialRecorded;
        public boolean unownedCompleteRecorded;
        public boolean scrubbedToStart;

        /**
         * Track recorded at the last track change.
         */
        public TrackInfo trackInfo;
    }
    public PlayerStateNotifier() {
        observable = new WeakObservable("PlayerStateNotification.observable");
    }

    public enum NotificationType {
        STATE_CHANGED,
        TRACK_CHANGED,
        QUEUE_CHANGED
    }

    public WeakObservable getObservable() {
        return observable;
    }

    /**
     * Event sent to observers when an unowned track play reaches the complete threshold.
     */
    public static class TrackIdEvent {
        public final long trackId;
        /**
         * The boxed id is unboxed into a long, so passing null throws NullPointerException.
         */
        public TrackIdEvent(Long id) {
            trackId = id;
        }
        public long getTrackId() {
            return trackId;
        }
    }

    // traditional observer pattern
    public void notifyPlayRecorded(long trackId) {
        // Observers get the event on this thread before the caller continues.
        observable.notifyObservers(new TrackIdEvent(trackId));
    }

    public final void handleQueueChanged() {
    }

    /**
     * Recomputes play progress for the current track and sends each threshold stat at most once
     * per play, using the flags in stats.
     */
    public final void handleStateChanged() {
        LOG.debug("PlayerStateNotification - state changed");
        PlayerController playerController = PlayerController.getInstance();
        TrackQueue queue = playerController.getQueue();
        // With no queue or no current track nothing is recorded and stats stay untouched.
        TrackInfo track = (queue == null) ? null : queue.getCurrentTrack();
        if ((queue == null) || (track == null)) {
            LOG.debug("PlayerStateNotification - state changed with no available TrackInfo, ignoring");
            return;
        }
        ModelController modelController = ModelController.getInstance();
        StatsController statsController = StatsController.getInstance();
        long trackID = track.getTrackID();
        PlayerState state = playerController.getState();
        // Seeking counts as playing, so buffering timing and threshold checks go on during a seek.
        boolean playing = (state == PlayerState.PLAYING) || (state == PlayerState.SEEKING);
        boolean paused = (state == PlayerState.PAUSED);
        boolean buffering = (state == PlayerState.BUFFERING);
        boolean playOrBuffer = playing || buffering;
        TrackInfo.TrackType trackType = track.getTrackType();

        float currentPosition = playerController.getCurrentPosition();
        float trackDuration = track.getDuration();

        // Cast sessions and queues needing download are tagged as stream plays; others as local.
        String player = (playerController.isCastActive() || queue.needsDownload()) ? "stream" : "local";

        // First transition to playing after a track change ends the initial buffer timer. For
        // example, a start at 1000 ms and playing at 3500 ms records 2.5 seconds.
        if ((stats.bufferStartTime != null) && playing) {
            Long bufferStartTime = stats.bufferStartTime;
            float bufferingDuration = (System.currentTimeMillis() - bufferStartTime) / 1000.f;
            LOG.debug("PlayerStateNotification - player finished initial buffering: " + bufferingDuration + "s");
            statsController.recordDuration("stream_buffer_duration", bufferingDuration);
            stats.bufferStartTime = null;
            stats.bufferingDone = true;
        } else if (stats.bufferingDone && buffering) {
            if (!track.isOwned()) {
                LOG.debug("PlayerStateNotification - streaming stalled");
                statsController.recordEvent("stream_stall");
            }
            stats.bufferingDone = false;
        } else if (!stats.bufferingDone && playing) {
            stats.bufferingDone = true;
        }

        float radioTrackPercent = 0;
        float radioTrackPlaytime = 0;
        float radioTrackDuration = 0;
        float showPercent = 0;
        float showPlaytime = 0;
        float showDuration = 0;
        // For radio the position maps to a chapter track. Percentages then refer to the chapter,
        // and the show totals are kept separately.
        TrackInfo radioTrack = (track.isRadio()) ? track.getChapterTrackInfo(currentPosition) : null;
        if (radioTrack != null) {
            TrackMetadata.Chapter chapter = radioTrack.getChapterMetadata();
            // Playtime is measured from the chapter start. Position 125 s with timecode 100 s and
            // chapter duration 50 s gives 25 s and 0.5.
            radioTrackPlaytime = currentPosition - chapter.getTimecode();
            radioTrackDuration = radioTrack.getDuration();
            radioTrackPercent = radioTrackPlaytime / radioTrackDuration;

            showPlaytime = currentPosition;
            showDuration = trackDuration;
            showPercent = currentPosition / trackDuration;

            if ((radioTrackPlaytime < 0) || (radioTrackPlaytime > radioTrackDuration)) {
                LOG.warn("StatsController: bug in computing track time or duration for radio", radioTrackPlaytime, radioTrackDuration, track.getTrackID(), chapter.getShowID());
            }
            LOG.debug("PlayerStateNotification - radio track:", radioTrack.getTrackID(), "position:", radioTrackPlaytime, "duration:", radioTrackDuration);
            LOG.debug("PlayerStateNotification - radio show:", chapter.getShowID(), "show track:", track.getTrackID(), "position:", showPlaytime, "duration:", showDuration);

        } else {
            // Non-radio tracks use the whole track, so 60 s into a 200 s track gives 0.3.
            radioTrackPlaytime = currentPosition;
            radioTrackDuration = trackDuration;
            radioTrackPercent = currentPosition / trackDuration;
            LOG.debug("PlayerStateNotification - track: ", track.getTrackID(), "position: ", radioTrackPlaytime, "duration:", radioTrackDuration);
        }

        // Chapter stats are credited to the chapter track id rather than the show track.
        long statTrackID = (radioTrack != null) ? radioTrack.getTrackID() : trackID;

        // record a stream end when pausing past 30 seconds after playing, seeking or buffering
        boolean wasPlayingOrPaused = (stats.lastState == PlayerState.PLAYING) || (stats.lastState == PlayerState.SEEKING) || (stats.lastState == PlayerState.BUFFERING);
        // Stream end is sent only when the pause comes past 30 s and follows playing, seeking or
        // buffering, and only for a new maximum position.
        if ((radioTrackPlaytime > 30) && paused && wasPlayingOrPaused) {
            if (radioTrackPlaytime > stats.maxPosition) {
                stats.maxPosition = radioTrackPlaytime;

                String streamEnd = PlayStatName.getStat(trackType, StatType.STREAM_END);
                statsController.recordPlay(statTrackID, stats.playId, stats.maxPosition, player, streamEnd, track.getServerPlaylistID());
                LOG.debug("PlayerStateNotification - stream end for: ", track.getTrackID(), "position: ", radioTrackPlaytime, "duration:", radioTrackDuration);
            }
        }

        // The else-if chain sends at most one of partial, thirty-second or complete per
        // notification. A first call at 95% of a 200 s track sends partial only; the thirty-second
        // and complete stats follow on later calls.
        if (!stats.partialReported && (radioTrackPercent > 0.10f)) {
            stats.partialReported = true;
            String partialStat = PlayStatName.getStat(trackType, StatType.PARTIAL);
            statsController.recordPlay(statTrackID, stats.playId, null, player, partialStat, track.getServerPlaylistID());
            // Ignore 'partialReported' track plays for radio chapters
            if (radioTrack == null) {
                // Only whole tracks count toward the model's track play record; radio chapters are
                // excluded.
                modelController.recordTrackPlay(statTrackID, track.getTalreviaID(), track.getTalreviaType());
            }

            LOG.debug("PlayerStateNotification - partial play for: ", track.getTrackID(), "position: ", radioTrackPlaytime, "duration:", radioTrackDuration);
        } else if (!stats.thirtySecReported && (radioTrackPlaytime > 30)) {
            stats.thirtySecReported = true;
            String thirtySecStat = PlayStatName.getStat(trackType, StatType.THIRTY_SEC);
            statsController.recordPlay(statTrackID, stats.playId, null, player, thirtySecStat, track.getServerPlaylistID());

            LOG.debug("PlayerStateNotification - 30 second play for: ", track.getTrackID(), "position: ", radioTrackPlaytime, "duration:", radioTrackDuration);
        } else if (!stats.completeReported && (radioTrackPercent > 0.90f)) {
            stats.completeReported = true;
            String completeStat = PlayStatName.getStat(trackType, StatType.COMPLETE);
            statsController.recordPlay(statTrackID, stats.playId, radioTrackDuration, player, completeStat, track.getServerPlaylistID());

            LOG.debug("PlayerStateNotification - complete play for: ", track.getTrackID(), "position: ", radioTrackPlaytime, "duration:", radioTrackDuration);
        }

        // Show-level stats need the show play id that handleTrackChanged sets when a new show
        // begins. They use the show percentage and send at most one stat per call.
        if (radioTrack != null && stats.radioShowPlayId != null) {
            // Record moving through the show
            if (!stats.radioPartialReported && showPercent > 0.10f) {
                stats.radioPartialReported = true;
                statsController.recordPlay(track.getTrackID(), stats.radioShowPlayId, null, player, "play_partial_bcweekly", track.getServerPlaylistID());
                LOG.debug("PlayerStateNotification - partial radio play for: ", track.getTrackID(), "position: ", showPlaytime, "duration:", showDuration);

            } else if (!stats.radioCompleteReported && showPercent > 0.90f) {
                stats.radioCompleteReported = true;
                statsController.recordPlay(track.getTrackID(), stats.radioShowPlayId, null, player, "play_complete_bcweekly", track.getServerPlaylistID());
                LOG.debug("PlayerStateNotification - complete radio play for: ", track.getTrackID(), "position: ", showPlaytime, "duration:", showDuration);
            }
        }

        // Playback position is reported only for radio or owned tracks while playing or buffering,
        // and only once the position rounds to at least 1 s.
        if ((track.isRadio() || track.isOwned()) && playOrBuffer && Math.round(currentPosition) > 0) {
            // Labelled block so the radio branch can skip the id selection below.
            other:
            {
                if (radioTrack != null) {
                    TrackMetadata.Chapter chapter = radioTrack.getChapterMetadata();
                    long showID = chapter.getShowID();

                    // Radio reports carry the show id with the show track's duration and position.
                    modelController.reportPlayback("w", showID, track.getTrackID(), track.getDuration(), currentPosition);
                    break other;
                }

                // which id to use depends on the type of track
                Long playlistID = track.getPlaylistID();
                Long albumID = track.getAlbumID();
                long idToUse;
                String typeToUse;
                // Owned playlist tracks report under the playlist id, owned album tracks under the
                // album id, and all others under the track id. Each choice falls through when its
                // id is null.
                if (track.isOwnedPlaylist() && (playlistID != null)) {
                    idToUse = playlistID;
                    typeToUse = "q";
                } else if (track.isOwnedTalrevia() && (albumID != null)) {
                    idToUse = albumID;
                    typeToUse = "a";
                } else {
                    idToUse = track.getTrackID();
                    typeToUse = "t";
                }

                modelController.reportPlayback(typeToUse, idToUse, track.getTrackID(), track.getDuration(), currentPosition);
            }
        }

        // record partial and complete plays of limited (unowned) tracks
        if (modelController.isUnownedTrack(track)) {
            // These thresholds use at least rather than greater than, and the else-if means
            // complete is recorded on a later call than partial.
            if ((radioTrackPercent >= 0.1f) && !stats.unownedPartialRecorded) {
                stats.unownedPartialRecorded = true;
                modelController.startCollectionUpdate(track.getTalreviaType(), track.getTalreviaID(), track.getTrackID(), "p");
                LOG.debug("PlayerStateNotification - recording partial unowned play", track.getTalreviaType(), track.getTalreviaID(), track.getTrackID());
            } else if ((radioTrackPercent >= 0.9f) && !stats.unownedCompleteRecorded) {
                stats.unownedCompleteRecorded = true;
                modelController.startCollectionUpdate(track.getTalreviaType(), track.getTalreviaID(), track.getTrackID(), "c");
                LOG.debug("PlayerStateNotification - recording complete unowned play", track.getTalreviaType(), track.getTalreviaID(), track.getTrackID());
                // Only a complete unowned play reaches observers as a TrackIdEvent.
                notifyPlayRecorded(track.getTrackID());
            }
            // Within 2 s of the start after a complete play, both flags clear once so a replay can
            // be recorded again.
            if (stats.unownedCompleteRecorded && (currentPosition < 2) && !stats.scrubbedToStart) {
                // play was completed but then a scrub-to-beginning occurred
                // this might be simulating a replay so allow this track / play to be recorded again.
                stats.unownedPartialRecorded = false;
                stats.unownedCompleteRecorded = false;
                stats.scrubbedToStart = true;
                LOG.debug("PlayerStateNotification.generateStats: detected a scrub back to beginning after a completed play for track", track.getTrackID());

                PlayerController player2 = PlayerController.getInstance();
                // If the local player has already reached the unowned play limit for this track,
                // playback pauses and the limit is signalled instead of allowing the replay.
                if (player2.isLocalPlayer() && ModelController.getInstance().getUnownedPlayCount(track.getTrackID()).isPlayLimitReached()) {
                    player2.pause();
                    player2.notifyPlayLimit(track);
                }
            }
            // lastState is refreshed here only for unowned tracks; handleTrackChanged sets it for
            // every track.
            stats.lastState = state;
        }
    }

    /**
     * Starts a new play for the current track. It resets per-play stats, begins buffer timing for
     * streams and records the opening play event named by track type.
     */
    public final void handleTrackChanged() {
        LOG.debug("PlayerStateNotification - track changed");
        PlayerController playerController = PlayerController.getInstance();
        PlayerState state = playerController.getState();
        TrackQueue queue = playerController.getQueue();
        TrackInfo track = (queue == null) ? null : queue.getCurrentTrack();
        if ((queue == null) || (track == null)) {
            LOG.debug("PlayerStateNotification - track changed with no available TrackInfo, ignoring");
            return;
        }

        ModelController modelController = ModelController.getInstance();
        StatsController statsController = StatsController.getInstance();
        TrackInfo.TrackType trackType = track.getTrackType();

        TrackInfo radioTrack = null;
        String eventName = null;

        boolean streamNeeded = (playerController.isCastActive() || queue.needsDownload());
        String statPlayer = streamNeeded ? "stream" : "local";

        // All of the resets below happen before the track type check, so a track with no type
        // still starts a clean play.
        stats.playId = ((long)(Math.random() * 1000000000));
        stats.partialReported = false;
        stats.completeReported = false;
        stats.thirtySecReported = false;
        stats.lastState = state;
        stats.maxPosition = 0;
        stats.bufferingDone = false;
        stats.trackInfo = track;
        // The buffer timer starts only if one is not already running. A start time left from a
        // track that never reached playing is kept.
        if ((state != PlayerState.STOPPED) && (stats.bufferStartTime == null) && streamNeeded) {
            stats.bufferStartTime = System.currentTimeMillis();
        }

        stats.unownedPartialRecorded = false;
        stats.unownedCompleteRecorded = false;
        stats.scrubbedToStart = false;

        if (trackType == null) {
            LOG.warn("PlayerStateNotification - missing track type for track " + track.getTrackID());
            return;
        }
        // Unowned types also start a collection update with code "s". A type not listed here
        // leaves eventName null, and that null is still passed to recordPlay.
        switch (trackType) {
            case OWNED_TALREVIA:
                eventName = streamNeeded ? "play_streaming" : "play_cached";
                break;

            case OWNED_PLAYLIST:
                statsController.recordEvent("owned_playlist_play");
                eventName = "play_owned_playlist";
                break;

            case UNOWNED_TALREVIA: {
                statsController.recordEvent("limited_talrevia_play");
                modelController.startCollectionUpdate(track.getTalreviaType(), track.getTalreviaID(), track.getTrackID(), "s");
                eventName = "play_limited_talrevia";
            }
            break;

            case UNOWNED_PLAYLIST:
                statsController.recordEvent("unowned_playlist_play");
                if (modelController.isUnownedTrack(track)) {
                    modelController.startCollectionUpdate(track.getTalreviaType(), track.getTalreviaID(), track.getTrackID(), "s");
                }
                eventName = "play_unowned_playlist";
                break;

            case RADIO:
                float currentPosition = playerController.getCurrentPosition();
                // The opening play of radio is credited to the chapter at the current position,
                // when one is found.
                radioTrack = track.getChapterTrackInfo(currentPosition);
                eventName = "play_bcweekly";
                break;

            case FEED: {
                TrackMetadata metadata = track.getMetadata();
                if ((metadata != null) && (metadata.getStatName() != null)) {
                    statsController.recordEvent(metadata.getStatName());
                }
                eventName = "play_feed";
            }
            break;

            case FAN_PROFILE:
                statsController.recordEvent("fan_collection_play");
                eventName = "play_fan_collection";
                break;
        }

        LOG.info("PlayerStateNotification - eventName", eventName, "for track", track.getTrackID());
        if (radioTrack == null) {
            statsController.recordPlay(track.getTrackID(), stats.playId, null, statPlayer, eventName, track.getServerPlaylistID());
            return;
        }
        statsController.recordPlay(radioTrack.getTrackID(), stats.playId, null, statPlayer, eventName, track.getServerPlaylistID());

        TrackMetadata.Chapter chapter = radioTrack.getChapterMetadata();
        // A new show, or the first show seen, gets a fresh show play id and cleared show flags.
        // The show-level play is recorded only once until the show id changes.
        if ((stats.lastShowId == null) || (stats.lastShowId != chapter.getShowID())) {
            stats.lastShowId = chapter.getShowID();
            stats.radioShowPlayId = ((long)(Math.random() * 1000000000));
            stats.radioPartialReported = false;
            stats.radioCompleteReported = false;

            LOG.debug("PlayerStateNotification - recording a radio show play for " + stats.lastShowId);
            statsController.recordPlay(track.getTrackID(), stats.radioShowPlayId, null, statPlayer, "play_bcweekly", track.getServerPlaylistID());
        }
    }

    /**
     * Observers are notified before the handler runs, so they see the event before stats change.
     */
    public void notifyQueueChanged() {
        observable.notifyObservers(NotificationType.QUEUE_CHANGED);
        handleQueueChanged();
    }

    public void notifyStateChanged() {
        observable.notifyObservers(NotificationType.STATE_CHANGED);
        handleStateChanged();
    }

    public void notifyTrackChanged() {
        observable.notifyObservers(NotificationType.TRACK_CHANGED);
        handleTrackChanged();
    }

    public enum StatType {
        STREAM_END,
        PARTIAL,
        THIRTY_SEC,
        COMPLETE
    }

    /**
     * Maps each track type value, through id, to the four stat names. getStat matches id against
     * TrackType.getValue().
     */
    public enum PlayStatName {
        OWNED_TALREVIA(0,
                "play_stream_end_collection",
                "play_partial_collection",
                "play_thirty_sec_collection",
                "play_complete_collection"),
        UNOWNED_TALREVIA(1,
                "play_stream_end_limited_talrevia",
                "play_partial_limited_talrevia",
                "play_thirty_sec_limited_talrevia",
                "play_complete_limited_talrevia"),
        FEED(2,
                "play_stream_end_feed",
                "play_partial_feed",
                "play_thirty_sec_feed",
                "play_complete_feed"),
        RADIO(3,
                "play_stream_end_bcweekly",
                "play_partial_bcweekly",
                "play_thirty_sec_bcweekly",
                "play_complete_bcweekly"),
        FAN_PROFILE(5,
                "play_stream_end_fan_collection",
                "play_partial_fan_collection",
                "play_thirty_sec_fan_collection",
                "play_complete_fan_collection"),
        OWNED_PLAYLIST(6,
                "play_stream_end_playlist",
                "play_partial_playlist",
                "play_thirty_sec_playlist",
                "play_complete_playlist"),
        UNOWNED_PLAYLIST(7,
                "play_stream_end_unowned_playlist",
                "play_partial_unowned_playlist",
                "play_thirty_sec_unowned_playlist",
                "play_complete_unowned_playlist"),;

        final int id;
        final String streamEndStat;
        final String partialStat;
        final String thirtySecStat;
        final String completeStat;

        PlayStatName(int id, String streamEndStat, String partialStat, String thirtySecStat, String completeStat) {
            this.id = id;
            this.streamEndStat = streamEndStat;
            this.partialStat = partialStat;
            this.thirtySecStat = thirtySecStat;
            this.completeStat = completeStat;
        }

        /**
         * Type must not be null. An unmatched type value falls back to the OWNED_TALREVIA names.
         */
        public static String getStat(TrackInfo.TrackType type, StatType stat) {
            // Linear scan over the constants; the first id equal to the type value wins.
            for (PlayStatName currentStat : PlayStatName.values()) {
                if (currentStat.id == type.getValue()) {
                    return currentStat.getStatFor(stat);
                }
            }
            return PlayStatName.OWNED_TALREVIA.getStatFor(stat);
        }

        /**
         * Each StatType constant returns its matching stored name.
         */
        private String getStatFor(StatType stat) {
            switch (stat) {
                case STREAM_END:
                    return streamEndStat;
                case PARTIAL:
                    return partialStat;
                case THIRTY_SEC:
                    return thirtySecStat;
                case COMPLETE:
                    return completeStat;
            }
            return null;
        }
    }
}
