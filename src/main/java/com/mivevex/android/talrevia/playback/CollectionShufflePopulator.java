/*
 * Keeps a shuffled queue topped up with tracks drawn from the whole music collection, favouring
 * variety and, when offline or on mobile data, cached tracks. setupQueue records the current track
 * and then, through a cursor query, replaces the upcoming tracks with twenty random picks.
 * onTrackChanged adds one more pick when playback moved to the expected next track, and rebuilds
 * otherwise. Each pick is weighed against three short histories of recent track, album and band
 * IDs. Network state events also trigger a rebuild, and release must be called to stop observing
 * the network state.
 */
package com.mivevex.android.talrevia.playback;

import android.database.Cursor;

import com.mivevex.android.model.CursorCallback;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.playback.PlaybackMode;
import com.mivevex.android.player.PlayerService;
import com.mivevex.android.player.SharedMediaSession;
import com.mivevex.android.playback.PlayerServiceProvider;
import com.mivevex.android.playback.queue.QueuePopulator;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.Callable;

import api.Controllers;

public class CollectionShufflePopulator implements QueuePopulator, Observer{
    /**
     * how many entries to remember from recent history, for each of band / trackID / albumID
     */
    private static final int RECENT_INFO_MAX_SIZE = 20;

    /**
     * Tracks picked when the upcoming part of the queue is rebuilt; a normal advance adds only
     * one.
     */
    private static final int DEFAULT_POPULATE_CHUNK = 20;

    /**
     * Guards the three histories and mExpectedNextTrack, which are touched from the cursor
     * callback of the track load as well as from the queue callbacks.
     */
    private final Object mLock = new Object();
    /**
     * Each history keeps insertion order: new IDs go on the end, and the oldest is dropped from
     * the front once RECENT_INFO_MAX_SIZE is reached.
     */
    private final LinkedList<Long> mRecentlyQueuedTrackIds = new LinkedList<Long>();
    private final LinkedList<Long> mRecentlyQueuedTrackAlbumIds = new LinkedList<Long>();
    private final LinkedList<Long> mRecentlyQueuedBandIds = new LinkedList<Long>();

    private final Random mRandom;

    /**
     * The track that followed the current one right after the last population, used to tell a
     * normal advance from any other change of track.
     */
    private Track mExpectedNextTrack;

    public CollectionShufflePopulator(){
        mRandom = new Random(System.currentTimeMillis());
        // Registering here keeps every instance in the network observer list until release is
        // called.
        Controllers.getNetworkState().observable.addObserver(this);
    }

    @Override
    public void setupQueue(final Queue queue){
        // Assumes the queue holds OwnedTalreviaTrack entries. When there is no current track, the
        // queue is left untouched.
        OwnedTalreviaTrack currentTrack = (OwnedTalreviaTrack)queue.getCurrentTrack();
        if(currentTrack != null){
            //record the current track first, so that the tracks picked next take it into account.
            recordRecentHistory(currentTrack);

            //then load the following tracks in the background.
            loadTracksAndPopulateQueue(queue, DEFAULT_POPULATE_CHUNK, true);
        }
    }

    @Override
    public void onTrackFinished(Queue queue){
        //do nothing
    }

    @Override
    public void onTrackChanged(Queue queue, Track newTrack){
        boolean needsResetup;
        synchronized(mLock){
            // Before the first load has finished, the expected track is null, so any change
            // triggers a full rebuild.
            needsResetup = mExpectedNextTrack == null || !mExpectedNextTrack.equals(newTrack);
        }
        if(needsResetup){
            setupQueue(queue);
        }else{
            // Playback moved to the expected track, so one track left the upcoming list; one new
            // pick is appended and the tracks already lined up stay as they are.
            loadTracksAndPopulateQueue(queue, 1, false);
        }
    }

    @Override
    public void release(){
        // Undoes the registration made in the constructor; without it, update keeps reshuffling on
        // each network event.
        Controllers.getNetworkState().observable.deleteObserver(this);
    }

    @Override
    public boolean equalsAndCanBeReused(QueuePopulator other){
        // Reuse depends only on the type, not on the contents of the histories.
        return other != null && other instanceof CollectionShufflePopulator;
    }

    /**
     * Queries all music tracks through Promise.runAsync and fills the queue when the cursor
     * callback fires; removeLaterTracks chooses between replacing the upcoming tracks and
     * appending to them.
     */
    private void loadTracksAndPopulateQueue(final Queue queue, final int toPopulate, final boolean removeLaterTracks){
        Promise.runAsync(new Callable<Void>(){
            @Override
            public Void call() throws Exception{
                CursorCallback callback = new CursorCallback(){
                    @Override
                    public void onCursorReady(Cursor c){
                        // Filling the queue and setting mExpectedNextTrack happen under one lock,
                        // so onTrackChanged reads an expectation that matches the filled queue.
                        synchronized(mLock){
                            if(c.getCount() == 0){
                                BCLog.PLAYER_LOG.error("No tracks available for CollectionShufflePopulator.");
                            }else{
                                populateQueue(c, queue, toPopulate, removeLaterTracks);
                                mExpectedNextTrack = queue.peekNext();
                            }
                        }
                    }
                };

                Controllers.getCollectionController().getAllMusicTracksCursor(callback);
                return null;
            }
        }).addFailureListener(new Promise.FailureListener(){
            @Override
            public void onFailure(String message, Throwable err){
                BCLog.DATA_LOG.errorException(err, "Error loading the tracks for CollectionShufflePopulator:", message);
                // A failed load switches playback back to PlaybackMode.NORMAL.
                Controllers.getPlaybackController().setMode(PlaybackMode.NORMAL);
            }
        });
    }

    /**
     * Each of the toPopulate slots draws random cursor rows, so one track can be drawn twice in a
     * single call; the history recorded for earlier slots lowers the odds for later ones.
     */
    private void populateQueue(Cursor c, Queue queue, int toPopulate, boolean removeLaterTracks){
        if(c.getCount() == 0){
            BCLog.PLAYER_LOG.warn("Tried to populate queue with an empty or nonexistent cursor, in CollectionShufflePopulator.");
        }else{
            final boolean isConnected = Controllers.getNetworkState().isConnected();
            final boolean isWifi = Controllers.getNetworkState().isOnWifi();
            AudioCache cache = AudioCache.getInstance();
            final int numTracks = c.getCount();
            // Online, at most three rows are drawn per slot; offline, where uncached tracks are
            // rejected outright, up to 100 are drawn.
            final int maxTries = Controllers.getNetworkState().isConnected() ? 3 : 100;
            double chanceOfRefusal;
            double result;
            boolean shouldRefuse;
            //follow the probabilities...
            List<OwnedTalreviaTrack> toEnqueue = new ArrayList<OwnedTalreviaTrack>();
            for(int i = 0; i < toPopulate; i++){
                //pick random tracks until one is accepted and playable, or maxTries is reached
                int tries = 0;
                OwnedTalreviaTrack track;
                do{
                    // The row index runs from 0 to numTracks - 1, so with 50 rows any of them can
                    // be drawn on each try.
                    c.moveToPosition(mRandom.nextInt(numTracks));
                    track = new OwnedTalreviaTrack(c);
                    chanceOfRefusal = calculateRefusalChance(track);
                    result = mRandom.nextDouble();
                    // Outright rejection happens when both URLs are empty, or when offline without
                    // a cached copy for the current quality's key. These picks still use up tries.
                    if(shouldOutrightRejectTrack(track, isConnected, isWifi, cache)){
                        shouldRefuse = true;
                        BCLog.PLAYER_LOG.debug("CollectionShuffle refused outright:", track.title, "by", track.getArtist(0), "/", track.getTrackArtistName(0));
                    }else if(result <= chanceOfRefusal){
                        shouldRefuse = true;
                        BCLog.PLAYER_LOG.debug("CollectionShuffle Refused with", result,":", track.title, "by", track.getArtist(0), "/", track.getTrackArtistName(0));
                        // On the last allowed draw the refusal only logs; the loop then ends, and
                        // the track is still queued below if it has a URL.
                        if(tries + 1 >= maxTries){
                            BCLog.PLAYER_LOG.debug("CollectionShuffle Selecting anyway... (this was refusal #",tries,")");
                        }
                    }else{
                        shouldRefuse = false;
                        BCLog.PLAYER_LOG.debug("CollectionShuffle Accepted with", result, ":", track.title, "by", track.getArtist(0), "/", track.getTrackArtistName(0));
                    }
                    tries++;
                }while((shouldRefuse || (track.getURL(true) == null && track.getURL(false) == null)) && tries < maxTries);

                // If even the last draw has no URL, the slot stays empty, so fewer than toPopulate
                // tracks can be added.
                if(track.getURL(true) != null || track.getURL(false) != null){
                    //if it's non-playable, though, do not record it in the history as it will not be played.
                    recordRecentHistory(track);
                    toEnqueue.add(track);
                }
            }
            // A rebuild drops the old upcoming tracks, while a normal advance only appends.
            if(removeLaterTracks){
                queue.replaceUpcoming(toEnqueue);
            }else{
                queue.addTracks(toEnqueue);
            }
        }
    }

    /**
     * populateQueue calls this with mLock already held, which works because Java monitors are
     * reentrant.
     */
    private void recordRecentHistory(OwnedTalreviaTrack track){
        synchronized(mLock){
            addToHistoryAndShift(mRecentlyQueuedTrackIds, track.getId(0));
            // Tracks without an album are left out of the album history, so only album tracks fill
            // its twenty slots.
            if(track.getAlbumId(0) > 0){
                addToHistoryAndShift(mRecentlyQueuedTrackAlbumIds, track.getAlbumId(0));
            }
            addToHistoryAndShift(mRecentlyQueuedBandIds, track.getBandId(0));
        }
    }

    private boolean shouldOutrightRejectTrack(final OwnedTalreviaTrack track, final boolean isConnected, final boolean isWifi, AudioCache cache){
        return (TextUtils.isEmpty(track.audioURL) && TextUtils.isEmpty(track.hqAudioURL))
                || (!isConnected && (!track.cached || !cache.hasEntry(track.getCacheKey(isWifi))));
    }

    /**
     * Sums penalties from the histories and the network state, and the result can exceed 1. For
     * example, an album track seen once in the track history, whose album appears three times and
     * band three times, scores 0.1 + 0.3 + 0.3 = 0.7. On mobile data while uncached it scores 1.2,
     * so it is always refused.
     */
    private double calculateRefusalChance(final OwnedTalreviaTrack track){
        double chance = 0;
        long id = track.getId(0);
        long albumId = track.getAlbumId(0);
        long bandId = track.getBandId(0);
        //add likelihood based on recent track ID matches
        if(albumId > 0){ //if this track belongs to an album
            chance += countHistoryInstances(mRecentlyQueuedTrackIds, id) * 0.1;
            //and based on recent album ID matches
            chance += countHistoryInstances(mRecentlyQueuedTrackAlbumIds, albumId) * 0.10;
        }else{
            chance += countHistoryInstances(mRecentlyQueuedTrackIds, id) * 0.4;

        }
        chance += countHistoryInstances(mRecentlyQueuedBandIds, bandId) * 0.10;
        // Offline, an uncached track scores at least 1, so it is refused by chance as well as
        // rejected outright.
        if(!Controllers.getNetworkState().isConnected()){
            //add to chance 1.0 if !track.cached
            chance += track.cached ? 0.0 : 1.0;
        }else if(!Controllers.getNetworkState().isOnWifi()){
            //add to chance 0.5 if not on wifi
            chance += track.cached ? 0.0 : 0.5;

        }
        //else no extra added to chance if on wifi
        BCLog.PLAYER_LOG.debug("Refusal chance of ", chance, ": ", track.title, "by", track.getArtist(0), "/", track.getTrackArtistName(0));
        return chance;
    }

    /**
     * With twenty entries, the front one is removed before appending, so the list never grows past
     * RECENT_INFO_MAX_SIZE.
     */
    private static void addToHistoryAndShift(LinkedList<Long> historyQueue, long value){
        //drop the oldest entry when full and append the new value
        if(historyQueue.size() == RECENT_INFO_MAX_SIZE){
            historyQueue.removeFirst();
        }
        historyQueue.add(value);
    }

    /**
     * A linear count of equal IDs: a value queued three times among the last twenty counts 3.
     */
    private static int countHistoryInstances(LinkedList<Long> historyQueue, long value){
        int count = 0;
        for(Long historical : historyQueue){
            if(historical != null && historical.equals(value)){
                count++;
            }
        }
        return count;
    }

    @Override
    public void update(Observable o, Object data){
        // Any network state event rebuilds the upcoming tracks once the player service is ready,
        // so the new picks follow the new connection type.
        if(data instanceof NetworkState.NetworkStateEvent){
            SharedMediaSession.getInstance().getPlayerService(new PlayerServiceProvider.Callback(){
                @Override
                public void onReady(PlayerService service){
                    setupQueue(com.mivevex.android.shared.player.PlaybackController.getInstance().getQueue());
                }
            });
        }
    }
}
