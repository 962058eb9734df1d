/*
 * Acts as a Player that sends playback commands to a Cast receiver and mirrors the app's local
 * TrackQueue into the receiver's media queue. It loads at most a window of 20 tracks at a time.
 * playTracks and queueUpdated build MediaQueueItems, fetch URLs for owned tracks, then load or
 * insert the items. The receiver's status and queue callbacks run syncRemoteQueue, which moves the
 * local queue to the remote current item and extends the window as playback nears its end. A
 * one-second timer polls the remote position and state into cached fields, and activate and
 * deactivate start and stop both the callbacks and the timer.
 */
package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import com.mivevex.tellato.collection.data.CollectionTrackURLInfo;
import com.mivevex.tellato.player.Player;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerTrackFactory;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.CacheAhead;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaSeekOptions;

import player.queue.TrackQueue;
import player.queue.UnknownCastQueue;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import util.Throttle;

/**
 * Google cast delegate for sending playback control to a cast enabled device
 */
public class CastPlayer extends RemoteMediaClient.Callback implements Player {
    public static final BCLog LOG = BCLog.PLAYER_LOG;
    /**
     * Holds the application context weakly; positionTask stops doing work once this reference is
     * cleared.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Main-looper handler used to move timer ticks and most RemoteMediaClient calls off other
     * threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Next and back use separate throttles, so rapid presses of one button do not block the other.
     */
    private final Throttle nextTrackThrottle = new Throttle(250);
    private final Throttle backTrackThrottle = new Throttle(250);
    /**
     * Largest number of tracks pushed to the receiver in one batch, both for the initial load and
     * for each later window.
     */
    private final int windowSize = 20;
    /**
     * syncRemoteQueue loads the next window only when the current track is more than this many
     * tracks before the last loaded index.
     */
    private final int preloadBehind = 5;
    /**
     * Index in the local queue of the last track sent to the receiver; playTracks sets it, and
     * each completed window load in syncRemoteQueue moves it forward.
     */
    private int queueIndex = 0;

    private Map<Integer, Object> extras = new HashMap<>();
    /**
     * Null whenever polling is off, which lets startTimer tell whether a timer is already running.
     */
    private Timer timer = null;
    /**
     * Cached playback position in seconds, refreshed by updateState or set from the status passed
     * to playTracks.
     */
    private float position = 0;
    private PlayerTrackFactory.PlayerState state = PlayerTrackFactory.PlayerState.STOPPED;

    public CastPlayer(Context context) {
        Context appContext = context.getApplicationContext();
        contextRef = new WeakReference<>(appContext);
    }

    @Override
    public PlayerType getPlayerType() {
        return PlayerType.CAST;
    }

    //region Private Classes

    public static class QueueItemRef {
        /**
         * Identifiers read from a remote item's custom data; name holds the media content ID.
         */
        public long queueId;
        public long queueItemId;
        public long trackId;
        public String name;
        public QueueItemRef(long queueId, long queueItemId, long trackId, String name) {
            this.queueId = queueId;
            this.queueItemId = queueItemId;
            this.trackId = trackId;
            this.name = name;
        }
    }

    //endregion

    //region Private Methods

    private void clearRemoteQueue() {
        // Removes every remote queue item without stopping playback, and does nothing when no cast
        // session exists.
        RemoteMediaClient session = getSession();
        if (null != session) {
            session.queueRemoveItems(session.getMediaQueue().getItemIds(), null);
        }
    }

    private TrackQueue getPlayerQueue() {
        return PlayerController.getInstance().getQueue();
    }

    /**
     * Looks the client up fresh on each call, so it returns null whenever there is no current cast
     * session, and every caller must handle that.
     */
    private RemoteMediaClient getSession() {
        CastContext context = CastContext.getSharedInstance();
        if (null == context) {
            return null;
        }

        CastSession holder = context.getSessionManager().getCurrentCastSession();
        if (null == holder) {
            return null;
        }

        return holder.getRemoteMediaClient();
    }

    /**
     * Returns null when the item, its media or its custom data is missing, or when any of the
     * three ID keys is absent, because only JSONException is caught.
     */
    QueueItemRef parseQueueItem(MediaQueueItem item) {
        QueueItemRef result = null;
        if (null != item && null != item.getMedia() && null != item.getCustomData()) {
            JSONObject customData = item.getCustomData();
            try {
                // IDs are stored as strings in the custom data and parsed to long here.
                long queueId = Long.parseLong(customData.getString("queueID"));
                long queueItemId = Long.parseLong(customData.getString("queueItemID"));
                long trackID = Long.parseLong(customData.getString("trackID"));
                String name = item.getMedia().getContentId();

                result = new QueueItemRef(queueId, queueItemId, trackID, name);
            }
            catch (JSONException ignored) { }
        }
        return result;
    }

    /**
     * Returns the local tracks after the given queue item as a view on a copy. For example, with 5
     * tracks and the item at index 2, it returns indices 3 and 4. It returns null instead of an
     * empty list when the item is last, when it is not found, or when there is no queue.
     */
    List<TrackInfo> getTracksAfter(long queueItemId) {
        int index;
        TrackQueue queue = getPlayerQueue();
        Integer queueIndex = (queue == null) ? null : queue.indexOfQueueItem(queueItemId);
        if (queueIndex == null) {
            return null;
        } else {
            index = queueIndex.intValue();
        }

        List<TrackInfo> tracksAfter = null;
        if (queue != null && queueIndex != null) {
            List<TrackInfo> queueTracks = queue.copyTracks();
            if (index + 1 < queueTracks.size()) {
                tracksAfter = queueTracks.subList(index + 1, queueTracks.size());
            }
        }
        return tracksAfter;
    }

    /**
     * Returns the tracks before the given item. For example, an item at index 3 gives indices 0 to
     * 2, and an item at index 0 gives an empty list. It returns null only when there is no queue
     * or the item is not found.
     */
    List<TrackInfo> getTracksBefore(long queueItemId) {
        List<TrackInfo> tracksBefore = null;

        TrackQueue queue = getPlayerQueue();
        Integer queueIndex = (queue == null) ? null : queue.indexOfQueueItem(queueItemId);

        if (queueIndex != null) {
            tracksBefore = queue.copyTracks().subList(0, queueIndex);
        }

        return tracksBefore;
    }

    /**
     * Restarts the whole queue from position 0 with autoplay on, keeping the controller's current
     * playback rate and loop state.
     */
    public void playQueue(TrackQueue queue) {
        PlayerController controller = PlayerController.getInstance();
        playTracks(queue, new PlayerTrackFactory.PlaybackStatus(0.0F, controller.getPlaybackRate(), controller.getLoopState(), true));
    }

    /**
     * The first tick fires after one second and then once every second; the null check keeps
     * repeated calls from stacking timers.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This code is run on a timer thread, so we can't update UI or do anything here. Just get back onto
                    // the main thread ASAP.
                    mainHandler.post(positionTask);
                }
            }, 1000L, 1000L);
        }
    }

    /**
     * Runs on the main thread once per tick. It copies the remote position and state into the
     * cached fields so the controller's listeners can read them.
     */
    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            // Periodically check to be sure we're still supposed to be updating.
            if (contextRef.get() == null) return;

            updateState();
            PlayerController.getInstance().notifyStateChanged();
        }
    };

    /**
     * Posted to the main thread; unregistering this instance stops the onStatusUpdated and
     * onQueueStatusUpdated callbacks.
     */
    private void removeSessionListener() {
        mainHandler.post(() -> {
            RemoteMediaClient session = getSession();
            if (session != null) {
                session.unregisterCallback(CastPlayer.this);
            }
        });
    }

    /**
     * Registers this instance with the current session's client so that remote status and queue
     * changes reach syncRemoteQueue.
     */
    private void addSessionListener() {
        mainHandler.post(() -> {
            RemoteMediaClient session = getSession();
            if (session != null) {
                session.registerCallback(CastPlayer.this);
            }
        });
    }

    /**
     * ON maps to repeat all and ONE to repeat single; any other mode falls out of the switch to
     * repeat off.
     */
    private int loopModeToValue(PlayerTrackFactory.LoopMode mode) {
        switch (mode) {
            case ON:
                return MediaStatus.REPEAT_MODE_REPEAT_ALL;

            case ONE:
                return MediaStatus.REPEAT_MODE_REPEAT_SINGLE;
        }
        return MediaStatus.REPEAT_MODE_REPEAT_OFF;
    }

    /**
     * The state becomes STOPPED and listeners are told at once, while stopping the receiver and
     * emptying its queue are posted to run later on the main thread with the session captured
     * here.
     */
    private void stopPlayback() {
        state = PlayerTrackFactory.PlayerState.STOPPED;
        RemoteMediaClient session = getSession();
        if (session != null) {
            mainHandler.post(() -> {
                session.stop();
                session.queueRemoveItems(session.getMediaQueue().getItemIds(), null);
            });
        }
        PlayerController.getInstance().notifyTrackChanged();
    }

    private void restartTrack() {
        LOG.info("CastPlayer - Player seeking current track to 0");
        seek(0);
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so the field is cleared for
     * startTimer to build a new one.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on the main thread after each remote callback. It reads the receiver's current item and
     * moves the local queue to match it. When the track has changed, it may send the next window
     * of items and tells the controller the track changed; otherwise it reports only a state
     * change.
     */
    private void syncRemoteQueue() {
        mainHandler.post(() -> {
            RemoteMediaClient session = getSession();
            if (session == null) {
                return;
            }

            MediaQueueItem item = session.getCurrentItem();
            QueueItemRef ref = parseQueueItem(item);
            // Remote items without readable queue IDs leave the local queue untouched.
            if (ref == null) {
                return;
            }

            TrackQueue queue = getPlayerQueue();
            if (queue == null) {
                updateState();
                PlayerController.getInstance().notifyTrackChanged();
                return;
            }

            updateState();
            // Moves the local queue to the remote item; the result is true when that item is a
            // different track from before.
            boolean isNewTrack = queue.advanceToQueueItem(ref.queueItemId, ref.trackId);

            // Might have advanced through the queue, keep enough preloaded around the current track
            if (isNewTrack) {
                // Queues of windowSize tracks or fewer get no later windows.
                if (queue.size() > windowSize) {
                    int previousIndex = queueIndex;
                    int firstIndex = previousIndex + 1;
                    Integer currentIndex = queue.getCurrentIndex();
                    if (currentIndex == null) {
                        return;
                    } else {
                        // Only load the next window once the current track is within preloadBehind tracks of its end
                        if (!(currentIndex.intValue() > previousIndex - preloadBehind)) {
                            firstIndex = Integer.MAX_VALUE;
                        }
                    }

                    // For example, with previousIndex 19 and 50 tracks, this loads indices 20 to
                    // 39. Once previousIndex reaches the last track, lastIndex is below firstIndex
                    // and nothing loads.
                    int lastIndex = Math.min(previousIndex + windowSize, queue.size() - 1);

                    final List<MediaQueueItem> items = new ArrayList<>();
                    final List<TrackInfo> infos = new ArrayList<>();
                    if (lastIndex >= firstIndex) {
                        for (int i = firstIndex; i <= lastIndex; i++) {
                            TrackInfo info = queue.copyTracks().get(i);

                            MediaQueueItem nextItem = CastRequestBuilder.buildMediaRequest(info, queue.getPlaybackPosition());
                            if (nextItem != null) {
                                items.add(nextItem);
                            }

                            infos.add(info);
                        }

                        LOG.debug("CastPlayer - loading window", firstIndex, "to", lastIndex, "...");

                        // The callback needs an effectively final copy of lastIndex.
                        int finalLastIndex = lastIndex;
                        fetchTrackUrls(infos, new ResultCallback() {
                            @Override
                            public void onComplete(Throwable throwable) {
                                // queueIndex moves only once the URL fetch finishes, so a sync
                                // that runs before then still measures from the old window.
                                queueIndex = finalLastIndex;
                                // Inserting before item ID 0 appends the items to the end of the
                                // remote queue, and this runs whether or not the URL fetch failed.
                                session.queueInsertItems(items.toArray(new MediaQueueItem[0]), 0, null);
                            }
                        });
                    }
                }

                // Process any information about the now active track
                if (queue instanceof UnknownCastQueue) {
                    // The item is read again here because this code runs after the window logic
                    // above. Missing custom data returns early, before notifyTrackChanged.
                    item = session.getCurrentItem();

                    if (item == null || item.getCustomData() == null) {
                        return;
                    }

                    JSONObject customData = item.getCustomData();

                    try {
                        // Both keys must be present; a JSONException is only printed, and the
                        // track change is still reported below.
                        long bandID = Long.parseLong(customData.getString("bandID"));
                        long albumID = Long.parseLong(customData.getString("albumID"));

                        UnknownCastQueue unknownCastQueue = (UnknownCastQueue) queue;
                        unknownCastQueue.onCastTrackChanged(ref.trackId, albumID, bandID);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                PlayerController.getInstance().notifyTrackChanged();
            } else {
                PlayerController.getInstance().notifyStateChanged();
            }
        });
    }

    /**
     * Leaves the previous values unchanged when there is no session or no media status. Idle and
     * any other unlisted remote state map to STOPPED.
     */
    private void updateState() {
        RemoteMediaClient session = getSession();
        if (session != null) {
            MediaStatus status = session.getMediaStatus();
            if (status != null) {
                // The receiver reports milliseconds; for example, 83500 becomes 83.5 seconds.
                position = session.getApproximateStreamPosition() / 1000.0f;
                switch (status.getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        state = PlayerTrackFactory.PlayerState.PLAYING;
                        break;

                    case MediaStatus.PLAYER_STATE_BUFFERING:
                    case MediaStatus.PLAYER_STATE_LOADING:
                        state = PlayerTrackFactory.PlayerState.BUFFERING;
                        break;

                    case MediaStatus.PLAYER_STATE_PAUSED:
                        state = PlayerTrackFactory.PlayerState.PAUSED;
                        break;

                    default:
                        state = PlayerTrackFactory.PlayerState.STOPPED;
                }
            }
        }
    }

    /**
     * Only owned tracks need URL lookups. With none of them, the callback runs at once on the
     * caller's thread with null; otherwise it runs from the AudioCache listener.
     */
    private void fetchTrackUrls(List<TrackInfo> tracks, ResultCallback callback) {
        List<Long> trackIdsToFetch = new ArrayList<>();
        for(TrackInfo track : tracks) {
            if (track.isOwned()) {
                long id = track.getTrackID();
                trackIdsToFetch.add(id);
            }
        }

        if (trackIdsToFetch.size() == 0) {
            callback.onComplete(null);
        } else {
            AudioCache.getInstance().fetchTrackUrls(trackIdsToFetch, new AudioCache.TrackUrlListener() {
                @Override
                public void onTrackUrls(Map<Long, CollectionTrackURLInfo> map, Throwable throwable) {
                    if (throwable == null && map != null) {
                        TrackQueue queue = getPlayerQueue();
                        if (queue != null) {
                            // Fetched URLs are applied to the controller's current queue, not to
                            // the list passed in.
                            queue.applyUrls(map);
                        }

                        LOG.error("CastPlayer - fetched", map.size(), "track URLs...");
                    } else {
                        LOG.error("CastPlayer - failed to fetch track URLs...");
                    }

                    // The callback always runs, receiving the fetch error or null; a null map with
                    // no error is logged as a failure but still passes null.
                    callback.onComplete(throwable);
                }
            });
        }
    }

    //endregion

    //region Player
          
    @Override
    public void activate() {
        // The callback registration is posted while the timer starts at once, and tracks in the
        // queue are also cached ahead of play.
        LOG.info("CastPlayer - activating");
        addSessionListener();
        startTimer();

        CacheAhead.getInstance().cacheQueueTracks();
    }

    @Override
    public void backTrack() {
        // Without a session, the request is dropped before the throttle records it.
        if (getSession() == null) {
            return;
        }

        backTrackThrottle.runIfIntervalElapsed(() -> {
            LOG.info("CastPlayer - Player previous track");

            TrackQueue queue = getPlayerQueue();
            if (queue != null) {
                // The current track restarts only when rewind returns true; on false, the remote
                // queue is not touched here.
                if (queue.rewind()) {
                    restartTrack();
                }
            } else {
                // No queue, just restart track
                restartTrack();
            }
        });
    }

    @Override
    public TrackQueue backfillQueue() {
        // Any earlier backfill still running is cancelled first, so at most one request is in
        // flight.
        if (null != backfillQueueBuilder) {
            backfillQueueBuilder.cancel();
        }

        TrackQueue trackQueue = null;

        RemoteMediaClient session = getSession();
        if (null != session) {
            MediaQueueItem mediaItem = session.getCurrentItem();
            if (null == mediaItem) {
                return null;
            }

            JSONObject customData = mediaItem.getCustomData();
            if (null == customData) {
                return null;
            }

            TrackInfo.TrackType trackType;
            long trackID;
            Long albumID = null;
            Long bandID = null;
            try {
                // A missing or unknown trackType gives null and aborts the backfill; trackID is
                // required, while albumID and bandID stay null when absent or empty.
                trackType = TrackInfo.TrackType.fromInt(customData.optInt("trackType", -1));
                if (null == trackType) {
                    return null;
                }

                trackID = Long.parseLong(customData.getString("trackID"));
                String albumIDString = customData.optString("albumID", "");
                if (!"".equals(albumIDString)) {
                    albumID = Long.parseLong(albumIDString);
                }

                String bandIDString = customData.optString("bandID", "");
                if (!"".equals(bandIDString)) {
                    bandID = Long.parseLong(bandIDString);
                }

            }
            catch (JSONException ignored) {
                LOG.error("CastPlayer - unable to backfill queue, failed parsing current item metadata");
                return null;
            }

            // The completion action clears the field so that a later call does not cancel a
            // finished request.
            backfillQueueBuilder = new PlayerTrackFactory.BackfillRequest(
                    trackType,
                    trackID,
                    albumID,
                    bandID,
                    () -> backfillQueueBuilder = null);
            // Returns whatever the request resolves to; the method returns null when no session
            // exists.
            trackQueue = backfillQueueBuilder.resolveSource();
        }

        return trackQueue;
    }

    @Override
    public void backfilledQueue() {
        PlayerController.getInstance().notifyQueueChanged();
    }

    @Override
    public void deactivate() {
        LOG.info("CastPlayer - deactivating");

        removeSessionListener();
        stopTimer();
    }

    @Override
    public void onQueueStatusUpdated() {
        // Queue and status callbacks both funnel into syncRemoteQueue; each is posted, so a burst
        // of callbacks queues several syncs.
        super.onQueueStatusUpdated();
        LOG.debug("CastPlayer - Remote media queue updated");
        syncRemoteQueue();
    }

    @Override
    public void onStatusUpdated() {
        super.onStatusUpdated();
        LOG.debug("CastPlayer - Remote media status updated");
        syncRemoteQueue();
    }

    @Override
    public float getAvailableDuration() {
        RemoteMediaClient session = getSession();
        if (session == null) {
            return 0f;
        }
        MediaQueueItem item = session.getCurrentItem();
        if (item != null && item.getMedia() != null) {
            // Returns the stream duration reported by the current item's media info, and 0 when
            // there is no session, item or media.
            return item.getMedia().getStreamDuration();
        } else {
            return 0f;
        }
    }

    @Override
    public float getCurrentPosition() {
        // Returns the cached value, which can lag the receiver by up to one timer tick, and it
        // stops changing while paused because pause stops the timer.
        return position;
    }

    @Override
    public PlayerTrackFactory.PlayerState getState() {
        return state;
    }

    @Override
    public boolean isBuffering() {
        return state == PlayerTrackFactory.PlayerState.BUFFERING;
    }

    @Override
    public boolean isPaused() {
        return state == PlayerTrackFactory.PlayerState.PAUSED;
    }

    @Override
    public boolean isPlaying() {
        return state == PlayerTrackFactory.PlayerState.PLAYING;
    }

    @Override
    public boolean isPlayingQueue(long queueId) {

        RemoteMediaClient session = getSession();

        if (session == null) {
            return false;
        }

        MediaQueueItem item = session.getCurrentItem();
        QueueItemRef ref = parseQueueItem(item);
        // True only when the receiver's current item carries this queue ID in its custom data.
        return (ref != null) && (queueId == ref.queueId);
    }

    @Override
    public boolean isStopped() {
        return state == PlayerTrackFactory.PlayerState.STOPPED;
    }

    @Override
    public void nextTrack() {
        if (getSession() == null) {
            return;
        }

        nextTrackThrottle.runIfIntervalElapsed(() -> {
            LOG.info("CastPlayer - Player next track");

            final TrackQueue queue = getPlayerQueue();

            // With no local queue, the remote items are removed but the receiver is not told to
            // stop.
            if (queue == null) {
                clearRemoteQueue();
                return;
            }

            // Reset the queue and play it again
            if (PlayerController.getInstance().shouldAutoPlay()) {
                // Branches are checked in order: autoplay replays the whole queue from the start,
                // then loop-one restarts the track.
                queue.reset();
                playQueue(queue);
            }
            // Replay current track
            else if (PlayerController.getInstance().isLoopOne()) {
                restartTrack();
            }
            // If we aren't at the end of the queue, advance to the next track
            else if (!queue.isAtEnd() && !queue.skipNext()) {
                // Clear the remote queue when moving on to a later chapter
                if (queue.seekNextChapter()) {
                    clearRemoteQueue();
                }
            }
            // Else, clear queue and kill playback
            else {
                LOG.verbose("CastPlayer - Playlist killing playback");
                queue.reset();
                stopPlayback();
            }
        });
    }

    @Override
    public void pause() {
        // The state is set before the receiver confirms. Stopping the timer keeps the next poll
        // from overwriting it with a stale PLAYING.
        state = PlayerTrackFactory.PlayerState.PAUSED;
        RemoteMediaClient session = getSession();
        if (session != null) {
            session.pause();
        }
        stopTimer();
        PlayerController.getInstance().notifyStateChanged();
    }

    @Override
    public void playTracks(TrackQueue trackQueue, final PlayerTrackFactory.PlaybackStatus status) {
        // Immediately stop playback, and clear client side data
        if (trackQueue == null) {
            // A null queue stops the receiver and clears the remote queue.
            stopPlayback();
            return;
        }

        // Position and BUFFERING are set right away so listeners see the new load before the
        // receiver reports anything.
        position = status.getPosition();
        state = PlayerTrackFactory.PlayerState.BUFFERING;

        // Ensure that a current index has been set.
        trackQueue.initCurrentIfUnset();

        // Generate the queue items based on the track queue and status
        Integer firstIndex = trackQueue.getCurrentIndex();
        if (null == firstIndex) {
            firstIndex = trackQueue.getDefaultIndex();
        }

        final List<TrackInfo> unsignedTrackList = trackQueue.copyTracks();

        // For example, with current index 5 and 100 tracks, this loads indices 5 to 24; with 10
        // tracks it loads 5 to 9.
        int lastIndex = Math.min(firstIndex + (windowSize - 1), unsignedTrackList.size() - 1);

        final List<MediaQueueItem> items = new ArrayList<>();
        final List<TrackInfo> infos = new ArrayList<>();
        for (int i = firstIndex; i <= lastIndex; i++) {
            TrackInfo info = unsignedTrackList.get(i);
            // Only the first item follows the autoplay flag for its position handling; every later
            // item always gets one.
            boolean needsPosition = (i == firstIndex) ? status.isAutoplay() : true;

            MediaQueueItem item = CastRequestBuilder.buildLoadRequest(info, trackQueue.getPlaybackPosition(), needsPosition);
            if (item != null) {
                items.add(item);
            }

            // The info is added even when no item was built, so its URL is still fetched.
            infos.add(info);
        }

        if (items.isEmpty()) {
            stopPlayback();
        } else {
            RemoteMediaClient session = getSession();
            if (session != null) {
                mainHandler.post(() -> {
                    fetchTrackUrls(infos, new ResultCallback() {
                        @Override
                        public void onComplete(Throwable throwable) {
                            // Loading starts at item 0, which is the firstIndex track. The
                            // position goes from seconds to milliseconds, for example 12.5 to
                            // 12500, and this runs after the URL fetch whether or not it failed.
                            session.queueLoad(items.toArray(new MediaQueueItem[0]), 0, loopModeToValue(status.getLoop()), (long)(status.getPosition() * 1000), null);
                            session.setPlaybackRate(status.getPlaybackRate());
                            PlayerController.getInstance().notifyQueueChanged();
                        }
                    });
                });

                // The last index we refresh a window at.
                queueIndex = lastIndex;
                startTimer();
            }
        }
    }

    @Override
    public void queueUpdated() {
        // Remove all items except the now playing item, then rebuild the entries
        // in the queue before and after the playing item.
        final TrackQueue queue = getPlayerQueue();

        if (queue != null) {
            RemoteMediaClient session = getSession();
            if (session != null) {
                MediaQueueItem playingItem = session.getCurrentItem();
                if (playingItem != null) {
                    QueueItemRef queueItem = parseQueueItem(playingItem);
                    if (queueItem == null) {
                        return;
                    }

                    int playingID = playingItem.getItemId();
                    // Holds the queue item ID from custom data, which the getTracksBefore and
                    // getTracksAfter lookups expect.
                    long playingTrackID = queueItem.queueItemId;

                    // Clear the queue, keeping the now playing item
                    int itemCount = session.getMediaQueue().getItemCount();
                    if (itemCount > 1) {
                        List<Integer> itemsToRemove = new ArrayList<Integer>(itemCount - 1);
                        // Item ID 0 is skipped along with the playing item, so only real,
                        // non-playing entries are removed.
                        for (int i = itemCount - 1; i >= 0; i--) {
                            int itemID = session.getMediaQueue().itemIdAtIndex(i);
                            if (itemID != 0 && itemID != playingID) {
                                itemsToRemove.add(itemID);
                            }
                        }

                        if (!itemsToRemove.isEmpty()) {
                            int[] idsArray = new int[itemsToRemove.size()];
                            for (int i = 0; i < itemsToRemove.size(); i++) {
                                idsArray[i] = itemsToRemove.get(i).intValue();
                            }
                            session.queueRemoveItems(idsArray, null);
                        }
                    }

                    // Add up to 20 of the tracks before the playing item.
                    List<TrackInfo> tracksBefore = getTracksBefore(playingTrackID);
                    if (tracksBefore != null && !tracksBefore.isEmpty()) {
                        final List<MediaQueueItem> items = new ArrayList<>();
                        final List<TrackInfo> infos = new ArrayList<>();

                        // For example, with 30 earlier tracks this starts at 10 and sends the last
                        // 20, which go just before the playing item.
                        int start = Math.max(tracksBefore.size() - windowSize, 0);
                        for (int i = start; i < tracksBefore.size(); i++) {
                            // Convert the track info to a media item
                            TrackInfo info = tracksBefore.get(i);

                            MediaQueueItem item = CastRequestBuilder.buildMediaRequest(info, queue.getPlaybackPosition());
                            if (item != null) {
                                items.add(item);
                                infos.add(info);
                            }
                        }

                        if (!items.isEmpty()) {
                            fetchTrackUrls(infos, new ResultCallback() {
                                @Override
                                public void onComplete(Throwable throwable) {
                                    session.queueInsertItems(items.toArray(new MediaQueueItem[0]), playingID, null);
                                    LOG.info("CastPlayer - Merging queue, enqueued " + items.size() + " new back tracks");
                                }
                            });
                        }
                    }

                    List<TrackInfo> tracksAfter = getTracksAfter(playingTrackID);
                    if (tracksAfter != null && !tracksAfter.isEmpty()) {
                        final List<MediaQueueItem> items = new ArrayList<>();
                        final List<TrackInfo> infos = new ArrayList<>();

                        // Add up to 20 of the tracks after the playing item
                        int end = Math.min(windowSize, tracksAfter.size());
                        for (int i = 0; i < end; i++) {
                            // Convert the track info to a media item
                            TrackInfo info = tracksAfter.get(i);
                            MediaQueueItem item = CastRequestBuilder.buildMediaRequest(info, queue.getPlaybackPosition());
                            if (item != null) {
                                items.add(item);
                                infos.add(info);
                            }
                        }

                        if (!items.isEmpty()) {
                            fetchTrackUrls(infos, new ResultCallback() {
                                @Override
                                public void onComplete(Throwable throwable) {
                                    session.queueInsertItems(items.toArray(new MediaQueueItem[0]), 0, null);
                                    LOG.info("CastPlayer - Merging queue, enqueued " + items.size() + " new next tracks");
                                }
                            });
                        }
                    }


                    // Listeners are told at once, before either URL fetch completes and its items
                    // are inserted.
                    PlayerController.getInstance().notifyQueueChanged();
                }
            }
        }
    }

    @Override
    public void resume() {
        RemoteMediaClient session = getSession();
        if (session != null) {
            // Unlike pause, this does not set the state; the next timer tick reads it from the
            // receiver.
            session.play();
        }
        startTimer();
        PlayerController.getInstance().notifyStateChanged();
    }

    @Override
    public void seek(float position) {
        RemoteMediaClient session = getSession();
        if (session != null) {
            // Converts seconds to milliseconds, for example 1.25 to 1250, and targets whichever
            // item the receiver is currently playing.
            session.seek(new MediaSeekOptions.Builder().setPosition((long) (position * 1000)).build());
        }
    }

    @Override
    public void setLoop(PlayerTrackFactory.LoopMode loopMode) {
        RemoteMediaClient session = getSession();
        if (session != null) {
            // Does nothing without a session, so the loop mode applies again only at the next
            // playTracks.
            session.queueSetRepeatMode(loopModeToValue(loopMode), null);
        }
    }

    @Override
    public void setPlaybackRate(float rate) {
        RemoteMediaClient session = getSession();
        if (session != null) {
            session.setPlaybackRate(rate);
        }
    }

    @Override
    public void stop() {
        stopPlayback();
    }

    //endregion

    //region Private Fields

    private PlayerTrackFactory.BackfillRequest backfillQueueBuilder;

    //endregion

    //region Private Interfaces

    public interface ResultCallback {
        /**
         * Receives the URL fetch error, or null on success or when no owned tracks needed
         * fetching.
         */
        void onComplete(Throwable throwable);
    }

    //endregion
}
