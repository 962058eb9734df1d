package com.mivevex.tellato.player;

import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.fan.FanController;
import com.mivevex.tellato.fan.data.FanCollectionItem;
import com.mivevex.tellato.feed.FeedController;
import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.cache.CacheAhead;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.tellato.playlist.data.WelleLia;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import androidx.core.util.Pair;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.collection.model.ItemIds;
import app.collection.model.TimedEntry;
import player.queue.BandTrackQueue;
import player.queue.SourceTrackQueue;
import player.queue.TrackQueue;
import player.queue.UnknownCastQueue;
import app.stats.StatsController;

/**
 * This singleton allows interaction with the currently active player, whether it's a local
 * (audio-output) player or a castable remote player.
 */
public class PlayerController {

    public static final BCLog log = BCLog.PLAYER_LOG;

    public Player currentPlayer = new NullPlayer();
    public Player.PlayerType playerType = Player.PlayerType.LOCAL;
    public boolean shuffleEnabled = false;
    public PlayerTrackFactory.LoopMode loopState = PlayerTrackFactory.LoopMode.OFF;
    public float playbackRate = 1f;
    public boolean queueStarted = false;
    public Player localPlayer;
    public Player castPlayer;
    public TrackQueue queue;
    public TrackQueue refQueue;
    public WeakReference<PlayLimitCallback> playLimitCallback;

    /* singleton */
    public static final PlayerController instance = new PlayerController();
    public static PlayerController getInstance() {
        return instance;
    }

    /**
     * Snapshot written to and read from PlayerState.json. queueItemIDSource holds the seed from
     * TrackInfo.getQueueItemIDSeed().
     */
    public final static class PlayerControllerState {
        TrackQueue queue;
        TrackQueue refQueue;
        float rate;
        PlayerTrackFactory.LoopMode loopState;
        boolean isShuffleEnabled;
        long queueItemIDSource;

        /**
         * Empty constructor used when the state is read back from JSON.
         */
        public PlayerControllerState() {

        }

        public PlayerControllerState(TrackQueue queue, TrackQueue refQueue, float rate, PlayerTrackFactory.LoopMode loopState, boolean isShuffled, long source) {
            this.queue = queue;
            this.refQueue = refQueue;
            this.rate = rate;
            this.loopState = loopState;
            this.isShuffleEnabled = isShuffled;
            this.queueItemIDSource = source;
        }
    }

    public interface PlayLimitCallback {
        /**
         * Called whenever a user tries to play a track that has exceeded
         * its limited-play play count.
         *
         * @param trackInfo The track that cannot be played.
         */
        void onPlayLimitReached(TrackInfo trackInfo);
    }

    /* If this player is the CAST player, or not */
    public final boolean isCastPlayer() {
        return currentPlayer.getPlayerType() == Player.PlayerType.CAST;
    }

    public final boolean isRadioQueue() {
        // True only for an UnknownCastQueue. isRadio instead asks the queue about its contents.
        return (queue instanceof UnknownCastQueue);
    }

    public final boolean isNullPlayer() {
        // Only the NullPlayer reports a null type.
        return currentPlayer.getPlayerType() == null;
    }

    /**
     * True once setPlayers has replaced the NullPlayer.
     */
    public boolean isReady() {
        return !isNullPlayer();
    }

    /**
     * A single worker thread, shared by state writes and cache deletion, so file operations never
     * overlap.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public boolean isRadio() {
        return (queue != null && queue.isRadio());
    }

    public boolean hasQueueFlag() {
        return (queue != null && queue.isFeedTrack());
    }

    public boolean isQueueFlagSet() {
        return (queue != null && queue.isPlaylistType());
    }

    public boolean isQueueFinal() { return (queue != null && queue.isUnownedAlbum()); }
    public boolean isCollectionQueue() { return (queue instanceof SourceTrackQueue && ((SourceTrackQueue) queue).getSource() == SourceTrackQueue.Source.COLLECTION); }

    /**
     * Register the local and cast players.
     *
     * @param local  the local player
     * @param remote the remote player
     */
    public void setPlayers(Player local, Player remote, PlayLimitCallback limitCallback) {
        // restoreCachedState must run before switchPlayer, so the switch sees the restored queue.
        // forceStart is true so the cast path can still backfill even when playback restore is
        // disabled.
        localPlayer = local;
        castPlayer = remote;
        // Held weakly so the controller never keeps the callback owner alive. Once it is
        // collected, notifyPlayLimit does nothing.
        playLimitCallback = new WeakReference<>(limitCallback);
        // See if anything has been kept over from our last run
        restoreCachedState();
        switchPlayer(playerType, null, true);
    }

    /**
     * Notifies the player limit callback that the specified track has
     * exceeded its limited play count.
     */
    public void notifyPlayLimit(TrackInfo trackInfo) {
        PlayLimitCallback callback = playLimitCallback.get();
        if (callback != null) {
            callback.onPlayLimitReached(trackInfo);
        }
    }

    /**
     * Choose the player we want to play on: local or cast.
     *
     * @param newPlayerType the player type to switch to
     */
    public void setPlayerType(Player.PlayerType newPlayerType) {
        // Before setPlayers runs, only the requested type is recorded. setPlayers then applies it
        // through switchPlayer(playerType, ...).
        if (isNullPlayer()) {
            playerType = newPlayerType;
            return;
        }

        if (newPlayerType == currentPlayer.getPlayerType())
            return;

        log.info("PlayerController - setting current player to: " + newPlayerType);

        // Position and rate are read from the outgoing player before the switch, because
        // afterwards currentPlayer is the new one.
        float currentPosition = getCurrentPosition();
        float currentRate = getPlaybackRate();
        /*
         * Only autoplay when switching to the cast player while playing or buffering.
         */
        boolean isAutoplay = (isPlaying() || isBuffering()) && newPlayerType == Player.PlayerType.CAST;

        switchPlayer(newPlayerType, new PlayerTrackFactory.PlaybackStatus(currentPosition, currentRate, loopState, isAutoplay), false);
    }

    /**
     * Tell the current player to start playing the current queue.
     */
    public void playCurrentQueue() {
        if (queue == null)
            return;

        float playFromTimeLocal = getChapterStartPosition();
        startQueue(queue, playFromTimeLocal, getPlaybackRate(), null);
    }

    public boolean isLocalPlayer() {
        return !isCastPlayer();
    }

    /**
     * Adds tracks to the current/default queue.
     */
    public void enqueueTracks(List<TrackInfo> tracks) {
        // In shuffle mode, tracks go into both the reference and the shuffled queue, then the
        // whole queue is reshuffled. When the queue is null, the tracks reach only refQueue and
        // nothing starts playing.
        if (shuffleEnabled) {
            log.info("PlayerController - adding " + tracks.size() + " tracks to shuffled queue");
            if (refQueue != null) {
                refQueue.enqueue(tracks);
            }
            if (queue != null) {
                queue.enqueue(tracks);
                replaceQueue(queue.shuffle());
            }
        } else {
            log.info("PlayerController - enqueueing " + tracks.size() + " tracks");

            // An exhausted queue is treated like no queue. The new tracks start a fresh queue at
            // index 0 instead of being appended after the end.
            if (queue == null || queue.isExhausted()) {
                // If the queue was previously cleared, we need to start over with the first track
                TrackQueue newQueue = new TrackQueue(tracks, 0);
                newQueue.markModified();
                // Set before startQueue, so it stays true even if the play limit blocks the first
                // track.
                queueStarted = true;
                startQueue(newQueue, 0, getPlaybackRate(), null);

            } else {
                // When appending to a live queue, playback is not restarted; the player is only
                // told the queue changed.
                queue.enqueue(tracks);
                notifyQueueUpdated();
            }
        }
    }

    /**
     * Adds all tracks in the specified collection album to the current/default queue.
     *
     * @param talreviaKey a TalreviaKey for the album
     */
    public void enqueueCollectionItem(String talreviaKey, TrackMetadata metadata) {
        /* Grab the album/track list from the model */
        CollectionItem collectionItem = ModelController.getInstance().getCollectionItem(talreviaKey);
        if (collectionItem == null) {
            return;
        }

        /* Build a list of tracks and an initial index if needed */
        Pair<List<TrackInfo>, Integer> tracksInfo = PlayerTrackFactory.buildCollectionTracks(collectionItem, null, metadata);
        enqueueTracks(tracksInfo.first);
    }

    /**
     * Adds the track of interest to the current/default queue
     */
    public void enqueueCollectionItemTrack(String talreviaKey, long talreviaTrackID, TrackMetadata metadata) {
        /* Grab the album/track list from the model */
        CollectionItem collectionItem = ModelController.getInstance().getCollectionItem(talreviaKey);
        if (collectionItem == null) {
            return;
        }

        /* Build a list of tracks */
        List<TrackInfo> tracks = PlayerTrackFactory.buildCollectionTrack(collectionItem, talreviaTrackID, metadata);
        enqueueTracks(tracks);
    }

    /**
     * Adds all tracks to a playlist (custom or special) to the current/default queue.
     *
     * @param playlistKey a Playlist key
     */
    public void enqueuePlaylist(String playlistKey, TrackMetadata metadata) {
        /* Grab the playlist info from the model. */
        Playlist playlist = ModelController.getInstance().getPlaylistByKey(playlistKey, true);
        if (playlist == null) {
            return;
        }

        /* Build a list of tracks and an initial index if needed */
        Pair<List<TrackInfo>, Integer> tracksInfo = PlayerTrackFactory.buildPlaylistTracks(playlist, null, metadata);
        enqueueTracks(tracksInfo.first);
    }

    /**
     * Plays a Collection item starting from the given track.
     *
     * @param talreviaKey  the Collection item to be played
     * @param randomTrackId the track to start from, if null start at 0
     * @param startAt      position in the track to begin playback at, in seconds
     * @param currentRate  a float representing playback rate
     */
    public void playCollectionItem(String talreviaKey, Long randomTrackId, float startAt, float currentRate, TrackMetadata metadata) {
        playCollectionItemWithSource(talreviaKey, randomTrackId, startAt, currentRate, metadata, null);
    }

    public void playCollectionItemFrom(String talreviaKey, Long currentTalreviaTrackID, TrackMetadata trackMetadata, String statsEvent) {
        playCollectionItemWithSource(talreviaKey, currentTalreviaTrackID, 0f, 1f, trackMetadata, statsEvent);
    }

    public void playCollectionItemWithSource(String talreviaKey, Long currentTalreviaTrackID, float startAt, float currentRate, TrackMetadata metadata, String statsEvent) {
        /* Grab the album/track list from the model */
        CollectionItem collectionItem = ModelController.getInstance().getCollectionItem(talreviaKey);
        if (collectionItem == null) {
            return;
        }

        /* Build a list of tracks and an initial index if needed */
        Pair<List<TrackInfo>, Integer> tracksInfo = PlayerTrackFactory.buildCollectionTracks(collectionItem, currentTalreviaTrackID, metadata);

        playTrackList(tracksInfo.first, tracksInfo.second, startAt, currentRate, statsEvent);
    }

    /**
     * Plays a playlist from a specified track
     *
     * @param playlistKey a Playlist key
     * @param currentTalreviaTrackID an existing track in the collection item, used to determine at what point in the list to start playback, if null start at 0
     */
    public void playPlaylistFrom(String playlistKey, Long currentTalreviaTrackID, TrackMetadata metadata) {
        playPlaylist(playlistKey, currentTalreviaTrackID, 0f, 1f, metadata);
    }

    /**
     * Plays a playlist from a specified track, recording the given stats event.
     */
    public void playPlaylistFrom(String playlistKey, Long currentTalreviaTrackID, TrackMetadata metadata, String statsEvent) {
        playPlaylistWithSource(playlistKey, currentTalreviaTrackID, 0f, 1f, metadata, statsEvent);
    }

    /**
     * Plays a playlist by its ID from a specified track.
     * @param playlistID the playlist to be played
     * @param randomTrackId the track to start from
     */
    public void playPlaylistById(Long playlistID, Long randomTrackId, TrackMetadata metadata) {
        // The playlist key is the ID with a "q" prefix.
        String queryID = "q" + playlistID;
        playPlaylist(queryID, randomTrackId, 0, 1f, metadata);
    }

    /**
     * Plays a playlist from a specified track and time.
     *
     * @param playlistKey Playlist key.
     * @param currentTalreviaTrackID an existing track in the collection item, used to determine
     *                              at what point in the list to start playback, if null start at 0
     * @param startAt position in the current track to begin playback at, in seconds
     * @param currentRate beginning playback rate
     */
    public void playPlaylist(String playlistKey, Long currentTalreviaTrackID, float startAt, float currentRate, TrackMetadata metadata) {
        playPlaylistWithSource(playlistKey, currentTalreviaTrackID, startAt, currentRate, metadata, null);
    }

    public void playPlaylistWithSource(String playlistKey, Long currentTalreviaTrackID, float startAt, float currentRate, TrackMetadata metadata, String statsEvent) {
        /* Grab the playlist info from the model. */
        Playlist playlist = ModelController.getInstance().getPlaylistByKey(playlistKey, true);
        if (playlist == null)
            return;

        /* Build a list of tracks and an initial index if needed */
        Pair<List<TrackInfo>, Integer> tracksInfo = PlayerTrackFactory.buildPlaylistTracks(playlist, currentTalreviaTrackID, metadata);

        playTrackList(tracksInfo.first, tracksInfo.second, startAt, currentRate, statsEvent);
    }

    /**
     * Play a filtered list of specified items from a fan profile.
     */
    public void playFanCollection(long fanId, FanController.FanProfileTab tab, List<FanCollectionItem> collection,  Map<String, UnownedTalreviaTrack> filterDetails, String currentKey, String statsEvent) {

        Pair<List<TrackInfo>, Integer> tracksInfo = PlayerTrackFactory.buildFanProfileTracks(fanId, tab, collection, filterDetails, currentKey, statsEvent);
        int startAt = tracksInfo.second.intValue();

        playTrackListFrom(tracksInfo.first, startAt, null);
    }

    /**
     * Append tracks from a filtered list of fan collection items
     * @param fanId
     * @param tab
     * @param collection
     * @param filterDetails should match incoming list
     * @param statsEvent
     */
    public void appendFanCollection(long fanId, FanController.FanProfileTab tab, List<FanCollectionItem> collection,  Map<String, UnownedTalreviaTrack> filterDetails, String statsEvent) {

        if (queue == null) {
            return;
        }

        TrackInfo lastTrack = queue.getLastTrack();
        // Fan profile tracks are appended only when the last queued track came from the same
        // profile tab. Otherwise the call does nothing.
        if (lastTrack != null && lastTrack.isFanProfile() &&
                lastTrack.getMetadata() != null && lastTrack.getFanProfileMetadata().getFanProfileTab().equals(tab)) {
            Pair<List<TrackInfo>, Integer> tracksInfo = PlayerTrackFactory.buildFanProfileTracks(fanId, tab, collection, filterDetails, null, statsEvent);
            log.info("PlayerController - appending (" + filterDetails.size() + ") tracks from fan (" + fanId + ") " + tab + " tab");
            enqueueTracks(tracksInfo.first);
        }
    }

    public void playRadioEpisode(final RadioEpisodeDetails episode, float startAt) {
        playRadioEpisodeWithSource(episode, startAt, null);
    }

    public void playRadioEpisodeWithSource(RadioEpisodeDetails episode, float startAt, String statsEvent) {
        // A radio episode is played as a one-track queue.
        List<TrackInfo> tracks = new ArrayList<>(1);
        tracks.add(episode.toTrackInfo());

        playTrackListAtPosition(tracks, 0, startAt, statsEvent);
    }

    public void playFeed(FeedController.FeedTab tab, List<FeedStory> collection, String statsEvent) {
        Pair<List<TrackInfo>, Integer> tracksInfo = PlayerTrackFactory.buildFeedTracks(tab, collection, statsEvent);
        int startAt = tracksInfo.second.intValue();

        playTrackListFrom(tracksInfo.first, startAt, null);
    }

    public void appendFeed(FeedController.FeedTab tab, List<FeedStory> feedStories) {
        if (queue == null) {
            return;
        }

        TrackInfo lastTrack = queue.getLastTrack();
        // Feed stories are appended only when the last queued track came from the same feed tab.
        if (lastTrack != null && lastTrack.isFeed() &&
                lastTrack.getMetadata() != null && lastTrack.getFeedMetadata().getFeedTab().equals(tab)) {
            Pair<List<TrackInfo>, Integer> tracksInfo = PlayerTrackFactory.buildFeedTracks(tab, feedStories, null);
            log.info("PlayerController - appending (" + tracksInfo.first.size() + ") tracks from " + tab + " tab");
            enqueueTracks(tracksInfo.first);
        }
    }

    /**
     * Plays media (Collection Album, Talrevia) from a list of TrackInfo objects
     *
     * @param trackList list of TrackInfo objects
     * @param startAtIndex specifies where in the list to begin playback, 0 for beginning of album queue
     */
    public void playTrackListFrom(List<TrackInfo> trackList, int startAtIndex, String statsEvent) {
        playTrackList(trackList, startAtIndex, 0f, 1f, statsEvent);
    }

    public void playTrackListAtPosition(List<TrackInfo> trackList, int startAtIndex, float startAt, String statsEvent) {
        playTrackList(trackList, startAtIndex, startAt, 1f, statsEvent);
    }

    /**
     * Completes a user initiated play action on the specified trackList
     *
     * @param trackList list of TrackInfo Objects
     * @param index Point within the list to begin playback
     * @param startAt position in the track to begin playback at, in seconds
     * @param currentRate beginning playback rate
     */
    public void playTrackList(List<TrackInfo> trackList, int index, float startAt, float currentRate, String statsEvent) {
        log.info("PlayerController - play " + trackList.size() + " track(s) starting at track " + index + ", position: " + startAt + ", rate: " + currentRate);
        // Shuffle is turned off before startQueue, so startQueue sees the flag cleared and drops
        // refQueue. Loop mode always returns to OFF on a user-initiated play.
        stopShuffle();
        resetLoopState();
        startQueue(new TrackQueue(trackList, index), startAt, currentRate, statsEvent);
    }

    /*******
     * Unowned talrevia/track album
     *******/
    public void playUnownedTalrevia(final UnownedTalreviaDetails album, final Long currentTalreviaTrackID, ImageId unlockedImageId, TrackMetadata trackMetadata, String statsEvent) {
        Pair<List<TrackInfo>, Integer> tracksInfo = PlayerTrackFactory.buildUnownedAlbumTracks(album, currentTalreviaTrackID, unlockedImageId, trackMetadata, statsEvent);

        playTrackListFrom(tracksInfo.first, tracksInfo.second, null);
    }

    /*******
     * Unowned talrevia/track playlist
     ******/
    public void playWelleLia(final WelleLia playlist, final Long currentTalreviaTrackID, float startAt, float currentRate, TrackMetadata trackMetadata, String statsEvent) {

        Pair<List<TrackInfo>, Integer> tracksInfo = PlayerTrackFactory.buildWelleLiaTracks(playlist, currentTalreviaTrackID, trackMetadata);

        playTrackList(tracksInfo.first, tracksInfo.second, startAt, currentRate, statsEvent);
    }

    /**
     * Plays an entire unowned talrevia/track playlist starting from a particular talrevia/track
     * at the beginning of the track
     */
    public void playWelleLiaFrom(final WelleLia playlist, final Long currentTalreviaTrackID, final TrackMetadata trackMetadata, String statsEvent) {

        playWelleLia(playlist, currentTalreviaTrackID, 0f, 1f, trackMetadata, statsEvent);
    }

    /**
     * Applies the saved podcast rate to podcast tracks and the normal rate to everything else.
     */
    public final void updatePlaybackRate() {
        TrackInfo track = queue != null ? queue.getCurrentTrack() : null;
        // With no queue or no current track, the rate is left unchanged.
        if (null == track)
            return;

        // Podcasts use the saved podcast rate index. Everything else uses index 0 of
        // PLAYBACK_RATES.
        int rateID = (ModelController.getInstance().isSpokenWordTrack(track.getTrackID()) ? getSavedPodcastRateIndex() : 0);

        playbackRate = PlayerTrackFactory.PLAYBACK_RATES.get(rateID);

        currentPlayer.setPlaybackRate(playbackRate);

    }

    /**
     * Cycles through available podcast playback rates
     * @return the new rate index
     */
    public int cyclePodcastRate() {
        // Wraps around the available rates. For example, with four rates, index 3 becomes 0.
        int rateIndex = (getSavedPodcastRateIndex() + 1) % PlayerTrackFactory.PLAYBACK_RATES.size();
        Platform.getPreferences().putLong("com.mivevex.Talrevia.podcast_playback_rate", rateIndex);

        playbackRate = PlayerTrackFactory.PLAYBACK_RATES.get(rateIndex);
        currentPlayer.setPlaybackRate(playbackRate);

        persistState();
        
        return rateIndex;
    }

    public int getSavedPodcastRateIndex() {
        return (int) Platform.getPreferences().getLong("com.mivevex.Talrevia.podcast_playback_rate", 0L);
    }

    public float getPlaybackRate() {
        return playbackRate;
    }

    /**
     * Returns playback rate float value for use in PlayerActivity UI
     * @return float value for UI display
     */
    public float getPlaybackRateValue() {
        return PlayerTrackFactory.PLAYBACK_RATES.get(getSavedPodcastRateIndex());
    }

    public void pause() {
        if (currentPlayer.isPlaying() || currentPlayer.isBuffering()) {
            log.verbose("PlayerController - pause");
            currentPlayer.pause();
        }
    }

    public void playPause() {
        if (currentPlayer.isPlaying() || currentPlayer.isBuffering()) {
            log.verbose("PlayerController - playPause - pausing");
            currentPlayer.pause();
        } else {
            if (currentPlayer.isPaused()) {
                log.verbose("PlayerController - playPause - playing");
                currentPlayer.resume();
            } else {
                if (queue != null) {
                    log.verbose("PlayerController - playing queue");
                    playCurrentQueue();
                }
            }
        }
    }

    public void resume() {
        log.verbose("PlayerController - resume");
        currentPlayer.resume();
    }

    /* Tell the player to stop playing media. */
    public void stopPlayback() {
        log.verbose("PlayerController - stop");
        if (queue != null)
            queue.reset();
        currentPlayer.stop();
    }

    public void nextTrack() {
        log.verbose("PlayerController - next track");
        currentPlayer.nextTrack();
    }

    public void previousTrack() {
        log.verbose("PlayerController - previous track");
        currentPlayer.backTrack();

    }

    public void seek(float position) {
        currentPlayer.seek(position);
    }

    public void seekBackward(float timeSec) {
        //Clamp to 0 to avoid negative values
        float seekTime = Math.max(getCurrentPosition() - timeSec, 0);
        seek(seekTime);
    }

    public void seekForward(float timeSec) {
        float seekTime = getCurrentPosition() + timeSec;
        seek(seekTime);
    }

    /**
     * Returns the current player's state.
     */
    public PlayerTrackFactory.PlayerState getState() {
        return currentPlayer.getState();
    }

    public boolean isPlaying() {
        return currentPlayer.isPlaying();
    }

    public boolean isBuffering() {
        return currentPlayer.isBuffering();
    }

    public boolean isStopped() {
        return currentPlayer.isStopped();
    }


    /**
     * Determines whether playback should continue from the start: looping is on
     * and there is no queue or the queue is at its end.
     *
     * @return returns boolean
     */
    public boolean shouldAutoPlay() {
        // Only full-queue looping (ON) triggers this, not ONE. A missing queue counts as being at
        // the end.
        boolean atEnd = (queue == null || queue.isAtEnd());

        return loopState == PlayerTrackFactory.LoopMode.ON && atEnd;
    }

    public void shuffleCollection(SourceTrackQueue.Source songSource) {
        log.info("PlayerController - shuffle collection");
        resetLoopState();

        shuffleEnabled = true;

        // Create a shuffled new queue
        SourceTrackQueue trackQueueSource = new SourceTrackQueue(songSource); // brand new unshuffled queue
        TrackQueue shuffledQueue = trackQueueSource.shuffle();

        // Hang onto this for un-shuffle later
        refQueue = trackQueueSource;

        startQueue(shuffledQueue, 0, 1f, null);
    }

    public void shuffleArtist(final long bandId) {
        log.info("PlayerController - shuffle artist " + bandId);
        resetLoopState();

        shuffleEnabled = true;

        // Create a shuffled new queue
        TrackQueue trackQueueSource = new BandTrackQueue(bandId); // brand new unshuffled queue
        TrackQueue shuffledQueue = trackQueueSource.shuffle();

        // Hang onto this for un-shuffle later
        refQueue = trackQueueSource;

        startQueue(shuffledQueue, 0, 1f, null);
    }

    public void stopShuffle() {
        // Make sure to revert shuffled state
        if (shuffleEnabled) {
            // Restore unshuffled queue, if we have one
            if (queue != null) {
                // The unshuffled queue is restored before the flag is cleared.
                // restoreUnshuffledQueue does not check the flag, so the order only matters to
                // readers of shuffleEnabled.
                restoreUnshuffledQueue();
            }
        }
        shuffleEnabled = false;
    }

    // Restore the unshuffled queue to the original state
    public final void restoreUnshuffledQueue() {
        // Does nothing unless both queues exist. In that case the shuffle flag alone changes and
        // the queue order stays shuffled.
        if (queue != null && refQueue != null) {
            // Remember our currently-playing track....
            TrackInfo trackInfo = queue.getCurrentTrack();
            // The current item is identified by its queue item ID, not its index, because its
            // index differs between the shuffled and unshuffled orders. A null ID is passed on
            // when nothing is current.
            Long itemID = trackInfo == null ? null : trackInfo.getQueueItemID();
            // Swap in the reference queue
            TrackQueue oldQueue = queue;
            queue = refQueue;

            // Don't hang onto the previous shuffled queue instance as we may need
            // to re-generate after an unshuffle
            refQueue = null;
            oldQueue.reset();

            // Set the new current track position using the remembered position
            queue.resetToQueueItem(itemID);

            notifyQueueUpdated();
        }
    }

    /**
     * Replace the current queue with a shuffled version.
     *
     * @param newQueue shuffled queue to replace the current one with
     */
    public final void replaceQueue(TrackQueue newQueue) {
        // The current queue must be non-null, because oldQueue.reset() is called unconditionally.
        // Callers check this first.
        TrackQueue oldQueue = queue;

        // Remember the current/unshuffled queue for later restoration
        if (refQueue == null) {
            refQueue = oldQueue;
        }

        queue = newQueue;
        oldQueue.reset();
        notifyQueueUpdated();
    }

    public void clearPlayer() {
        // Make sure to clean up the queue entirely
        queue = null;
        refQueue = null;
        currentPlayer.stop();
        stopShuffle();
        resetLoopState();
        notifyQueueUpdated();
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public boolean toggleShuffle() {
        boolean currentlyShuffled = shuffleEnabled;
        shuffleEnabled = !currentlyShuffled;

        if (queue != null) {
            if (!currentlyShuffled) {
                replaceQueue(queue.shuffle());
                StatsController.getInstance().recordEvent("shuffle_enabled");

            } else {
                restoreUnshuffledQueue();
                StatsController.getInstance().recordEvent("shuffle_disabled");
            }
        }
        return shuffleEnabled;
    }

    public boolean isLoopOne() {
        return loopState == PlayerTrackFactory.LoopMode.ONE;
    }

    /**
     * With looping on, a queue that has reached its end starts over.
     */
    public boolean shouldRepeatQueue() {
        return loopState == PlayerTrackFactory.LoopMode.ON && queue != null && queue.isAtEnd();
    }

    public PlayerTrackFactory.LoopMode cycleLoopState() {
        loopState = nextLoopMode(loopState);
        currentPlayer.setLoop(loopState);

        return loopState;
    }

    public PlayerTrackFactory.LoopMode getLoopState() {
        return loopState;
    }

    public void resetLoopState() {
        loopState = PlayerTrackFactory.LoopMode.OFF;
        currentPlayer.setLoop(loopState);
    }

    /**
     * Cycles OFF, then ON, then ONE, then back to OFF. Any other value maps to OFF.
     */
    public final PlayerTrackFactory.LoopMode nextLoopMode(PlayerTrackFactory.LoopMode mode) {
        switch (mode) {
            case OFF:
                return PlayerTrackFactory.LoopMode.ON;
            case ON:
                return PlayerTrackFactory.LoopMode.ONE;
            default:
                return PlayerTrackFactory.LoopMode.OFF;
        }
    }


    /**
     * Removes track from the current queue at the specified index
     */
    public void removeTrack(int index) {
        log.info("PlayerController - removing track at " + index);

        if (queue != null) {
            // The reference queue is updated by track object, not index, because after a shuffle
            // the same track sits at a different index there.
            TrackInfo trackInfo = queue.removeTrackAt(index);
            if (refQueue != null) {
                refQueue.removeTrack(trackInfo);
            }
            notifyQueueUpdated();
        }
    }

    /**
     * Plays the specified queue item.
     *
     * @param queueItemID queue item identifier whose track to play
     */
    public void playQueueItem(long queueItemID) {
        TrackQueue updatedQueue = getQueue();
        if (updatedQueue != null) {
            // A null index means the item is not in the queue, and nothing happens. Playback
            // always restarts from 0 seconds at the current rate.
            Integer qItemIdx = updatedQueue.indexOfQueueItem(queueItemID);
            if (qItemIdx != null) {
                updatedQueue.resetPosition(qItemIdx);

                startQueue(updatedQueue, 0, getPlaybackRate(), null);
            }
        }
    }

    /**
     * Moves a track within the queue
     *
     * @param fromIndex Item that will be moved within the array
     * @param toIndex Location being moved to
     */
    public void moveTrack(int fromIndex, int toIndex) {
        log.info("PlayerController - moving track from index " + fromIndex + " to " + toIndex);

        if (queue != null) {
            queue.moveTrack(fromIndex, toIndex);
            notifyQueueUpdated();
        }
    }

    /**
     * Returns the current queue.
     *
     * @return current TrackQueue
     */
    public TrackQueue getQueue() {
        return queue;
    }

    /**
     * Returns the track info for the given position.
     *
     * @return current TrackInfo
     */
    public TrackInfo getCurrentTrack() {
        // Use the chapter start if we are stopped, the current position otherwise
        float position = isStopped() ? getChapterStartPosition() : getCurrentPosition();
        return queue == null ? null : queue.getCurrentTrackAtPosition(position);
    }

    /**
     * Returns the current track info using queue index
     *
     * @return current TrackInfo
     */
    public TrackInfo getQueueTrack() {
        return queue == null ? null : queue.getEffectiveTrack();
    }

    /**
     * Returns the current queue's duration, or the player's available duration
     * if there is no queue.
     *
     * @return duration float value in seconds
     */
    public float getBufferedDuration() {
        return queue == null ?
                currentPlayer.getAvailableDuration() :
                queue.getCurrentDuration();
    }

    /**
     * Returns the current player's playback position.
     *
     * @return float value representing position in seconds
     */
    public float getCurrentPosition() {
        return currentPlayer.getCurrentPosition();
    }

    /**
     * True only when every track of the item is already queued, matched by track ID. Keys for
     * unknown items always give false.
     */
    public boolean containsTrack(String talreviaKey) {
        if (queue == null)
            return false;

        ModelController mc = ModelController.getInstance();

        // Get the list of tracks for the item
        List<TrackInfo> talreviaTracks = null;
        if (ItemIds.isQueryId(talreviaKey)) {
            // Playlist:
            Playlist playlist = mc.getPlaylistByKey(talreviaKey, true);
            if (playlist == null)
                return false;

            Pair<List<TrackInfo>, Integer> tracksInfo = PlayerTrackFactory.buildPlaylistTracks(playlist, null, null);
            talreviaTracks = tracksInfo.first;
        } else {
            // Talrevia:
            CollectionItem collectionItem = mc.getCollectionItem(talreviaKey);
            if (collectionItem == null) {
                // Check collection entry
                if (!ItemIds.isTrackId(talreviaKey))
                    return false;

                // The numeric ID follows a one-character prefix. A key with a non-numeric
                // remainder makes parseLong throw.
                long talreviaTrackId = Long.parseLong(talreviaKey.substring(1)); // chop off the one-character prefix
                CollectionEntry itemEntry = mc.getCollectionTrack(talreviaTrackId);

                // Found a release
                if (itemEntry != null && itemEntry.getAlbumID() != null) {
                    // A lone track outside the collection is resolved through its album. Only that
                    // one track must then be present in the queue.
                    String talreviaId = "a" + itemEntry.getAlbumID();
                    CollectionItem albumItem = mc.getCollectionItem(talreviaId);

                    if (albumItem == null)
                        return false;

                    Pair<List<TrackInfo>, Integer> tracksInfo = PlayerTrackFactory.buildCollectionTracks(albumItem, talreviaTrackId, null);

                    // Take note of the starting track
                    TrackInfo match = tracksInfo.first.isEmpty() ? null : tracksInfo.first.get(tracksInfo.second);

                    // The factory's start index must land on the requested track. Otherwise the
                    // track is not in that album's list, and the result is false.
                    if (match == null || match.getTrackID() != talreviaTrackId)
                        return false;

                    talreviaTracks = new ArrayList<>();
                    talreviaTracks.add(match);
                } else {
                    return false;
                }
            } else {
                Pair<List<TrackInfo>, Integer> tracksInfo = PlayerTrackFactory.buildCollectionTracks(collectionItem, null, null);
                talreviaTracks = tracksInfo.first;
            }
        }

        return containsAllTracks(talreviaTracks);
    }

    /**
     * The queue must be non-null. An empty track list returns true.
     */
    public final boolean containsAllTracks(List<TrackInfo> talreviaTracks) {
        for (TrackInfo track : talreviaTracks) {
            boolean found = false;
            for (TrackInfo queueTrack : queue.copyTracks()) {
                if (track.getTrackID() == queueTrack.getTrackID()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    public boolean isCastActive() {
        return isCastPlayer();
    }

    /**
     * True while the local player may not reload and play on its own: before setPlayers has set the
     * players (a restored queue waits for a tap), and while casting.
     */
    public boolean isPlaybackLocked() {
        return !isReady() || isCastActive();
    }

    public boolean hasQueueStarted() {
        return queueStarted;
    }


    /* State persistence */

    public final File getCacheFile() {
        File file = Platform.getConfiguration().getCacheDirectory();
        // A failed mkdirs is only logged. The path is still returned, and later reads or writes
        // fail inside their own catch blocks.
        if (!file.exists() && !file.mkdirs()) {
            log.error("PlayerController - failed to obtain the cache file's dir");
        }
        return new File(file,"PlayerState.json");
    }

    /**
     * Nothing is written while the NullPlayer is active or for an UnknownCastQueue.
     */
    public final void persistState() {
        // Persist the state of the current queue, to make it easier to restore the app
        if (!isNullPlayer() && !isRadioQueue()) {
            // The single-thread executor writes files in submission order and keeps file I/O off
            // the caller's thread. Fields are read when the task runs, so the file reflects the
            // state at that moment, not at the call.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    log.debug("PlayerController - persisting state to", getCacheFile());

                    PlayerControllerState state = new PlayerControllerState(queue, refQueue, getPlaybackRate(), getLoopState(), shuffleEnabled, TrackInfo.getQueueItemIDSeed());

                    // Write failures, including an unusable cache dir, are logged and never thrown
                    // to the caller.
                    try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getCacheFile()), StandardCharsets.UTF_8))) {
                        BCGson.getCustomGson().toJson(state, writer);

                    } catch (Throwable t) {
                        log.errorException(t, "PlayerController - failed to write state to json file");
                    }
                }
            });
        }
    }

    /* Load cached state */
    public void restoreCachedState() {
        // Type adapters are registered before parsing, so TrackMetadata subtypes inside the saved
        // queue can be read.
        TrackMetadata.registerTypeAdapters();

        // See if the state file exists
        File stateToLoad = getCacheFile();
        if (!stateToLoad.exists()) {
            log.debug("PlayerController - cache state json file doesn't exist");
            return;
        }

        try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(stateToLoad), StandardCharsets.UTF_8))) {
            PlayerControllerState state = BCGson.getCustomGson().fromJson(reader, PlayerControllerState.class);

            if (state == null) {
                log.warn("PlayerController - parsing state cache file resulted in null");

            } else if (queue != null) {
                log.debug("PlayerController - ignoring cached state because the app has already started a queue");

            } else {
                log.debug("PlayerController - Loading cached state at", stateToLoad);

                // A saved state without a queue restores none of the other settings either.
                if (state.queue != null) {
                    queue = state.queue;
                    refQueue = state.refQueue;
                    playbackRate = state.rate;
                    PlayerTrackFactory.LoopMode savedLoopMode = state.loopState;
                    // An older or partial file may lack a loop mode, so it falls back to OFF.
                    loopState = savedLoopMode == null ? PlayerTrackFactory.LoopMode.OFF : savedLoopMode;
                    shuffleEnabled = state.isShuffleEnabled;
                    // When restoring from cache, always base position on the effective queue index
                    queue.setDefaultIndex(queue.getEffectiveIndex());


                    // Re-seed the queue item ID and make sure any cache ahead stuff happens
                    TrackInfo.reseedQueueItemIDs(state.queueItemIDSource);
                    // The saved seed is handed back to TrackInfo before caching ahead. Queue item
                    // IDs created after the restore then continue from the value stored with the
                    // queue.
                    CacheAhead.getInstance().cacheQueueTracks();

                    // Windup the model chapter index if necessary
                    TrackInfo current = queue.getCurrentTrack();
                    if (current != null && (current.isRadio() || current.isOwned())) {
                        // The timed entry key is the talrevia key for owned tracks, or the show ID
                        // behind a "w" prefix for radio. Its count is treated as a position in
                        // seconds for the chapter update.
                        String itemKey = current.isOwned() ? current.getTalreviaKey() : "w" + current.getRadioMetadata().getShowID();
                        TimedEntry v = ModelController.getInstance().getContextResume(itemKey);

                        if (v != null) {
                            float cachedPosition = v.getCount();
                            queue.updateChapter(cachedPosition);
                        }
                    }

                    log.debug("PlayerController - cached state loaded!");
                }
            }

        } catch (Throwable t) {
            // Any read or parse failure is only logged. The fields assigned before the failure
            // keep their new values.
            log.errorException(t, "PlayerController - Failed to load cache file");
        }
    }

    public void deleteCacheFile() {
        // This runs on the same executor as persistState, so it happens after any write already
        // queued. A write queued later will recreate the file.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = getCacheFile();
                log.debug("PlayerController - deleting cache file", file);

                if (!file.delete()) {
                    log.info("PlayerController - failed to delete cache file");
                }
            }
        });
    }

    /**
     * Gets the start offset of the current chapter for radio tracks.
     * @return offset from the beginning of the track, or 0.f if not applicable
     */
    public float getChapterStartPosition() {
        // Non-radio tracks, or radio tracks with no known chapter, start at 0 seconds.
        if (queue != null) {
            TrackInfo trackInfo = queue.getEffectiveTrack();
            if (trackInfo != null && trackInfo.isRadio()) {
                // If the queue knows a chapter index, use that position as offset
                Integer chapterIndex = queue.getChapterIndex();
                if (chapterIndex != null) {
                    return trackInfo.getChapterTrackInfo(chapterIndex).getChapterMetadata().getTimecode();
                }
            }
        }

        return 0f;
    }

    public final void trackPlayAnalytics(TrackQueue queue, boolean isCast) {
        // Track types without an event here record nothing.
        TrackInfo.TrackType type = queue.getCurrentTrackType();
        if (type != null) {
            String bcEvent = null;

            switch (type) {
                case OWNED_TALREVIA:
                    bcEvent = isCast ? "tap_talrevia_play_cast" : "tap_talrevia_play";
                    break;
                case UNOWNED_TALREVIA:
                    bcEvent = isCast ? "tap_limited_talrevia_play_cast" : "limited_talrevia_play";
                    break;
                case RADIO:
                    bcEvent = isCast ? "tap_bcweekly_play_cast" : "tap_bcweekly_play";
                    break;
                case FEED:
                    bcEvent = isCast ? "tap_feed_play_cast" : "tap_feed_play";
                    break;
                case FAN_PROFILE:
                    bcEvent = isCast ? "tap_fan_collection_play_cast" : "tap_fan_collection_play";
                    break;
                default:
                    break;
            }

            if (bcEvent != null) {
                StatsController.getInstance().recordEvent(bcEvent);
            }
        }
    }

    /**
     * Sets up a new queue on the current player, persists it and records analytics. If the
     * play-limit check stops the track, the method returns before touching any field, so the
     * existing queue and playback carry on. An empty queue (no default track) is logged and
     * ignored.
     */
    public void startQueue(TrackQueue newQueue, float startAt, float currentRate, String statsEvent) {
        TrackInfo initialTrack = newQueue.getDefaultTrack();
        if (initialTrack == null) {
            log.warn("PlayerController - attempted to start playback without an initial track");
            return;
        }

        // If this is the local player, check if we should actually be playing;
        // could have exceeded limit while casting!
        ModelController mc = ModelController.getInstance();
        if (isLocalPlayer() && mc.isUnownedTrack(initialTrack)) {
            ModelController.UnownedPlayCount info = mc.getUnownedPlayCount(initialTrack.getTrackID());
            // A track exactly at its limit still starts, but the callback is told first. A track
            // over the limit only triggers the callback and aborts.
            if (info.isOnLastPlay()) {
                notifyPlayLimit(initialTrack);
            } else if (info.isPlayLimitReached()) {
                notifyPlayLimit(initialTrack);
                return;
            }
        }
        // The queue must be assigned before playTracks and persistState, because persistState
        // reads the field and not the argument.
        queue = newQueue;
        // If we're still shuffling, keep the unshuffled source queue, else clear it
        if (!shuffleEnabled) {
            // When shuffling, refQueue holds the unshuffled source the caller just set up.
            // Clearing it here would make unshuffle impossible.
            refQueue = null;
        }
        playbackRate = currentRate;
        
        PlayerTrackFactory.PlaybackStatus status = new PlayerTrackFactory.PlaybackStatus(startAt, currentRate, loopState, true);
        currentPlayer.playTracks(queue, status);
        persistState();

        // An explicit stats event replaces the type-derived analytics event, so only one event is
        // recorded per start.
        if (statsEvent == null) {
            trackPlayAnalytics(queue, isCastPlayer());
        } else {
            StatsController.getInstance().recordEvent(statsEvent);
        }
    }

    /**
     * Whenever the current queue changes, notify listeners.
     */
    public void notifyQueueChanged() {
        updatePlaybackRate();
        log.info("PlayerController - notify queue changed");
        PlayerStateNotifier.getInstance().notifyQueueChanged();
        // A queue set to null removes the saved state, so a cleared player is not restored on the
        // next start.
        if (queue == null) {
            deleteCacheFile();
        } else {
            persistState();
        }

    }

    /**
     * Whenever the player track changes, notify listeners (and update state).
     */
    public void notifyTrackChanged() {
        updatePlaybackRate();
        log.info("PlayerController - notify track changed");
        PlayerStateNotifier.getInstance().notifyTrackChanged();

        persistState();
    }

    /**
     * Whenever we think playback state changes, notify listeners.
     */
    public void notifyStateChanged() {

        // When the position crosses into a new radio chapter, listeners get a track change instead
        // of a state change.
        if (queue != null && queue.updateChapter(currentPlayer.getCurrentPosition())) {
            log.verbose("PlayerController - notify track changed for chapter change");
            PlayerStateNotifier.getInstance().notifyTrackChanged();
        } else {
            log.verbose("PlayerController - notify state changed");
            PlayerStateNotifier.getInstance().notifyStateChanged();
        }
    }

    public void notifyQueueUpdated() {
        log.info("PlayerController - updating player queue");
        // The player is always told on the header listener thread, whichever thread changed the
        // queue.
        Platform.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                currentPlayer.queueUpdated();
            }
        });
    }

    /* Switch the current player. Also used to apply a new queue. If the player doesn't need restoring, pass null playbackState */
    public void switchPlayer(Player.PlayerType playerType, final PlayerTrackFactory.PlaybackStatus playbackState, boolean forceStart) {
        // The outgoing player is deactivated before the incoming one is activated, so both are
        // never active at once. currentPlayer is switched before any queue work, so every call
        // below goes to the new player.
        if (playerType == Player.PlayerType.CAST) {
            /* Hand off to cast player */
            localPlayer.deactivate();
            castPlayer.activate();
            currentPlayer = castPlayer;

        } else {
            /* Hand back to local player */
            castPlayer.deactivate();
            localPlayer.activate();
            currentPlayer = localPlayer;
        }

        /* Create a new queue or start from an existing one */
        if (Platform.getConfiguration().isPlaybackRestoreEnabled() || forceStart) {
            switch (playerType) {
                case CAST:
                    // Run after a short delay
                    Platform.getDispatcher().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TrackQueue startingQueue = queue;
                            // If there is no local queue or no state to carry over, the queue
                            // comes from the cast side. When that returns null, nothing is played
                            // and the queue field is left as it was.
                            if (startingQueue == null || playbackState == null) {
                                /* Do we need to backfill a potential cast player queue? */
                                if ((startingQueue = castPlayer.backfillQueue()) == null) {
                                    log.info("PlayerController - casting but unable to backfill the current queue");
                                    return;
                                }
                                log.info("PlayerController - generating a backfill queue via the cast player");
                                startingQueue.initCurrentIfUnset();
                                // A backfilled queue replaces the current one and has no
                                // unshuffled counterpart, so refQueue must not survive it.
                                queue = startingQueue;
                                // Drop any unshuffled reference queue
                                refQueue = null;
                                castPlayer.backfilledQueue();
                            } else {
                                // Playback is restarted only when the cast player is on a
                                // different queue position. This avoids interrupting a receiver
                                // that is already playing the same item.
                                if (!castPlayer.isPlayingQueue(startingQueue.getPlaybackPosition())) {
                                    log.info("PlayerController - cast player's queue doesn't match the current queue, applying new playback state");
                                    startPlayback(startingQueue, playbackState);
                                    if (playbackState.isAutoplay()) {
                                        trackPlayAnalytics(startingQueue, true);
                                    }
                                } else {
                                    log.info("PlayerController - cast player's queue matches the current queue, leaving it alone");
                                }
                            }
                        }

                    }, 500);
                    break;

                case LOCAL:
                    // The local player is restarted only when both a queue and a carried-over
                    // state exist. From setPlayers the state is null, so a restored queue is
                    // loaded but not played.
                    if (queue != null && playbackState != null)
                        startPlayback(queue, playbackState);
                    break;
            }
        }
    }

    /**
     * Plays the given queue from its current position on the current player, keeping the rate
     * and loop mode.
     */
    public void playQueue(TrackQueue newQueue, float startAt, boolean autoplay, String statsEvent) {
        queue = newQueue;
        currentPlayer.playTracks(queue, new PlayerTrackFactory.PlaybackStatus(startAt, playbackRate, loopState, autoplay));
        persistState();
        if (statsEvent != null) {
            StatsController.getInstance().recordEvent(statsEvent);
        }
    }

    /* Restore current playback state */
    public final void startPlayback(final TrackQueue queue, final PlayerTrackFactory.PlaybackStatus playbackState) {

        // Prefers the current index, and falls back to the default index when none is set yet.
        int index = queue.getCurrentIndex() != null ? queue.getCurrentIndex() : queue.getDefaultIndex();
        queue.resetPosition(index);
        currentPlayer.playTracks(queue, playbackState);
    }

    /**
     * Placeholder player used until real players are registered.
     */
    public static final class NullPlayer implements Player {
        private NullPlayer() {}

        @Override
        public TrackQueue backfillQueue() {
            return null;
        }

        @Override
        public PlayerTrackFactory.PlayerState getState() {
            return PlayerTrackFactory.PlayerState.STOPPED;
        }

        public void playTracks(TrackQueue queue) {}

        @Override
        public void playTracks(TrackQueue queue, PlayerTrackFactory.PlaybackStatus status) {}

        @Override
        public void activate() {}

        @Override
        public void backTrack() {}

        @Override
        public void backfilledQueue() {}

        @Override
        public void deactivate() {}

        @Override
        public float getAvailableDuration() {
            return 0f;
        }

        @Override
        public float getCurrentPosition() {
            return 0f;
        }

        @Override
        public Player.PlayerType getPlayerType() {
            return null;
        }

        @Override
        public boolean isBuffering() {
            return false;
        }

        @Override
        public boolean isPaused() {
            return false;
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public boolean isPlayingQueue(long queueID) {
            return false;
        }

        public boolean isSeeking() {
            return false;
        }

        @Override
        public boolean isStopped() {
            return true;
        }

        public void longPressSeekBegan() {}

        public void longPressSeekEnded() {}

        @Override
        public void nextTrack() {}

        @Override
        public void pause() {}

        @Override
        public void queueUpdated() {}

        @Override
        public void resume() {}

        @Override
        public void seek(float position) {}

        @Override
        public void setLoop(PlayerTrackFactory.LoopMode loopMode) {}

        @Override
        public void setPlaybackRate(float rate) {}

        @Override
        public void stop() {}

        public void updateTrackURL(long trackID, String url, boolean flag) {}
    }
}
