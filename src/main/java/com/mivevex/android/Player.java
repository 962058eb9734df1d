/*
 * Runs as an Android service that plays a queue of Track objects built from a Playlist, which it
 * gets from the PlayerMetadataSource registered for that playlist's type character, through one
 * MediaPlayer at a time. A play request goes through playPlaylist, then setPlaylist (builds the
 * queue and picks the start index), then startQueuePlayback. That last step either asks AudioCache
 * for a stream, whose URL comes back through update() as a StreamReady event, or passes a URL
 * straight to mediaPlayerPlayStream. The player prepares asynchronously, and onPrepared then
 * starts playback or applies a pending seek. Playback status is kept in the int state plus the
 * wantsToPlay flag, and changeState posts every change to observers on the main looper, while
 * updateNotification mirrors the current track into a foreground notification and a
 * RemoteControlClient. init must run after onCreate and before any playback, because the caching
 * paths dereference the NetworkState and AudioCache it stores.
 */
package com.mivevex.android;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.mivevex.android.network.AudioCache;
import com.mivevex.android.network.ImageCache;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.network.TrackURL;
import com.mivevex.android.network.TalreviaArtCache;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.ObserverEvent;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.Utils;
import com.mivevex.android.view.TalreviaActivity;
import com.mivevex.common.eventing.WeakObservable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Background service that plays playlists and exposes the playback state to observers.
 * <p>
 * Can be interacted with directly or via intent.
 * <p>
 * Notifies:
 * <ul>
 *   <li>EVENT_STATE_CHANGED
 * </ul>
 */
public class Player extends Service implements MediaPlayer.OnErrorListener,
                                               MediaPlayer.OnInfoListener,
                                               MediaPlayer.OnPreparedListener,
                                               MediaPlayer.OnCompletionListener,
                                               MediaPlayer.OnSeekCompleteListener,
                                               MediaPlayer.OnBufferingUpdateListener,
                                               AudioManager.OnAudioFocusChangeListener,
                                               Observer
{
    /**
     * Intent actions handled by onStartCommand; the notification buttons built in
     * updateNotification send these back to this same service through PendingIntent.getService.
     */
    public static final String ACTION_NEXT = "com.mivevex.android.playercommand.next";
    public static final String ACTION_PAUSE = "com.mivevex.android.playercommand.pause";
    public static final String ACTION_PLAY = "com.mivevex.android.playercommand.play";
    public static final String ACTION_PLAYPAUSE = "com.mivevex.android.playercommand.playpause";
    public static final String ACTION_PREV = "com.mivevex.android.playercommand.prev";

    /**
     * Notification id passed to every startForeground call, so each update replaces the single
     * ongoing notification instead of adding another.
     */
    public final int ONGOING_NOTIFICATION = 1;

    /**
     * Upper bound for onError's retries after the media server dies; currentlyPlayingTrials counts
     * the attempts and is reset to 0 whenever the queue moves to another track or is rebuilt.
     */
    private static final int RETRY_LIMIT = 3;

    public final boolean USE_PROXY = true;

    /**
     * Gates the "Playlist setup" log lines in the playlist query and play methods; with false they
     * stay silent.
     */
    public final Boolean DEBUG_PLAYLIST_SETUP = false;

    /**
     * Indicates there is no media player, or no track has been queued up yet.
     */
    public static final int STATE_STOPPED = 1;

    /**
     * Indicates the current media player is playing a track.
     */
    public static final int STATE_PLAYING = 2;

    /**
     * Indicates the current media player has not loaded sufficient data to start playback yet.
     */
    public static final int STATE_BUFFERING = 3;

    /**
     * Indicates the current media player is loaded but paused.
     */
    public static final int STATE_PAUSED = 4;

    /**
     * Indicates the current media player is seeking, waiting to complete.
     */
    public static final int STATE_SEEKING = 5;

  /**
   * Reflects the current network state
   */
  private NetworkState networkState;

    /**
     * State of the current player (music vs buffering vs stopped).
     */
    private int state = STATE_STOPPED;
    /**
     * The user's intent to play, kept apart from state: resume and startQueuePlayback set it,
     * while pause, stopMediaPlayer, reset and changeState into PAUSED or STOPPED clear it.
     * isPlaying and getState use it to report BUFFERING or SEEKING as playing or as paused, and
     * onPrepared reads it to decide between starting the player and switching to PAUSED.
     */
    private boolean wantsToPlay = false;

    /**
     * if set, seek to this point in the stream on prepared callback
     */
    private Integer desiredSeek = null;

    /**
     * Callback saved together with desiredSeek when seekTo arrives during BUFFERING; onPrepared
     * installs it on the prepared player before seeking and then clears both fields.
     */
    private MediaPlayer.OnSeekCompleteListener desiredSeekListener;

    /**
     * Map of playlist types to metadata sources.
     */
    private Map<Character, PlayerMetadataSource> dataSources = new HashMap<>();

    /**
     * Shortcut to get the specific PlayerMetadataSource for tracks.
     */
    private PlayerMetadataSource trackMetadata;

    /**
     * When this much of a track has played, a play is recorded.
     */
    float PLAY_STAT_DURATION_THRESHOLD = 0.1f;

    /**
     * When this much of a track has played, a completed listen is recorded.
     */
    float PLAY_STAT_COMPLETION_DURATION_THRESHOLD = 0.9f;

    /*** The active media player. */
    private MediaPlayer currentMediaPlayer;
  /**
   * queued seek timecode - used to wait until onPrepared() to apply the timecode to the
   * mediaPlayer.
   */
  private Float mPostPrepareSeekTo;

    /**
     * true when currentMediaPlayer has been prepared
     */
    private boolean currentMediaPlayerPrepared;

    /**
     * How many times we've tried to play it
     */
    private long currentlyPlayingTrials;

    /***
     * if true then don't honor loop requests for elevator music; if we ever request stopping elevator music, don't come back
     */
    private boolean dontLoopAnymore = false;


    /***
     * handler used to trigger view / notification updates during playback
     */
    private TimeHandler timeUpdateHandler;

  /**
   * The receiver is created and registered in updateNotification when a track is shown, and
   * unregistered when the notification is dismissed; a null receiver means none is registered,
   * which keeps registration and unregistration paired.
   */
  private IntentFilter becomingNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
  private BroadcastReceiver becomingNoisyReceiver = null;

    //
    // Streaming playback
    //

    /**
     * True when the current track plays from a stream rather than from a fully cached file.
     */
    private boolean currentIsStreaming;

  /**
   * Observers receive StateEvent objects for track changes, errors and the periodic 250 ms ticks,
   * plus ObserverEvent objects of type EVENT_STATE_CHANGED posted on the main looper.
   */
  public final WeakObservable observable = new WeakObservable();

    /** ID of the track whose stream is currently playing, -1 if none. */
    private long currentStreamTrackID;

    /** Indicates that the current stream failed; playback stops once the player starts buffering. */
    private boolean currentStreamInterrupted;


    /**
     * Event broadcast by the Player when playback state changes
     */
    public static class StateEvent {
        /**
         * Non-null only in events sent by startQueuePlayback and updateMasterPlaylistTrack; every
         * other StateEvent carries null and just asks observers to refresh.
         */
        public final Track newTrack;
        public final int errorCode;
        public final int errorDetail;

        /**
         * An errorCode of 0 marks a non-error event.
         */
        private StateEvent(Track track) {
            newTrack = track;
            errorCode = 0;
            errorDetail = 0;
        }

        /**
         * Built only by onError, with the MediaPlayer "what" and "extra" values copied through
         * unchanged.
         */
        private StateEvent(int err, int detail) {
            newTrack = null;
            errorCode = err;
            errorDetail = detail;
        }
    }

    /**
     * Serialises stopMediaPlayer, which can be called from the thread started by stop(), from
     * onPrepared's worker thread and from the main thread, so two callers cannot both stop and
     * then release or reset the same player.
     */
    private final Object smpLock = new Object();

  /**
   * Working copy of playlist.tracks made in setPlaylist, so addToPlaylist can insert into it
   * without touching the playlist's own list; currentQueueIndex indexes into this list.
   */
  private List<Track> queue;

  /**
   * Track metadata plus the mutable flags (audioCached, inCollection, playRecorded,
   * completionRecorded) that the player updates as cache, collection and play-stat events arrive.
   */
  public static class Track {
    public final long id;

    public final String title;
    public final float duration;
    public long albumID;
    public final String albumTitle;
    public final long trackNumber;
    public String audioURL;
    public String hqAudioURL;
    public boolean cacheable;
    public boolean audioCached;
    public final long artID;
    public final int  artFormat;
    public final String artist;

    /**
     * Whether the track is in the app's collection.
     */
    public boolean inCollection;

    /**
     * The start time of the track on a master mix, or 0 if not a master mix.
     */
    public float masterTimecode;

    /**
     * flag to indicate if a play has already been recorded for this track
     */
    public boolean playRecorded;

    /**
     * flag to indicate if a complete play has already been recorded for this track
     */
    public boolean completionRecorded;

    /**
     * cacheable, audioCached, inCollection and the record flags keep their default false,
     * hqAudioURL stays null and masterTimecode stays 0.
     */
    public Track (long trackID, String trackTitle, String trackArtist,
                  long trackArtID, int trackArtFormat,
                  float trackDuration,
                  long albumID, String albumTitle,
                  long trackNumber, String trackURL) {
      this.id             = trackID;
      this.title          = trackTitle;
      this.artist         = trackArtist;
      this.artID          = trackArtID;
      this.artFormat      = trackArtFormat;
      this.duration       = trackDuration;
      this.albumID        = albumID;
      this.albumTitle     = albumTitle;
      this.trackNumber    = trackNumber;
      this.audioURL       = trackURL;
    }

    // TODO we may want a more generic way to call this; same with Playlist
    public Track(Cursor cursor) {
      // Columns are looked up by name. album_id, album_title and track_number may be SQL NULL and
      // then map to -1, null and -1; audioCached is true whenever audio_cache_date is non-null;
      // artFormat is fixed; and cacheable is left false here.
      this.id = cursor.getLong(cursor.getColumnIndex("id"));
      this.title = cursor.getString(cursor.getColumnIndex("title"));
      this.duration = cursor.getFloat(cursor.getColumnIndex("duration"));
      int col = cursor.getColumnIndex("album_id");
      this.albumID = cursor.isNull(col) ? -1 : cursor.getLong(col);
      col = cursor.getColumnIndex("album_title");
      this.albumTitle = cursor.isNull(col) ? null : cursor.getString(col);
      col = cursor.getColumnIndex("track_number");
      this.trackNumber = cursor.isNull(col) ? -1 : cursor.getLong(col);
      this.audioCached = !cursor.isNull(cursor.getColumnIndex("audio_cache_date"));
      this.audioURL = cursor.getString(cursor.getColumnIndex("audio_url"));
      this.hqAudioURL = cursor.getString(cursor.getColumnIndex("hq_audio_url"));
      this.artID = cursor.getLong(cursor.getColumnIndex("art_id"));
      this.artFormat = TalreviaArtCache.TALREVIA_FORMAT;
      this.artist = cursor.getString(cursor.getColumnIndex("artist"));
      this.playRecorded = false;
    }

  }

  /**
   * Describes what to play, as returned by a PlayerMetadataSource's playlistInfo;
   * isCurrentPlaylist identifies a playlist by playlistType, playlistID, talreviaType and
   * talreviaID together.
   */
  public static class Playlist {

        /**
         * the type of the playlist; must match the character passed into the playlist-getter functions on
         * MetadataSource instances set up on the player to get the Playlist returned.
         */
        public final char playlistType;

        /**
         * the id of the playlist, suitable for passing as a lookup to the MetadataSource for the type of content.
         */
        public final long playlistID;

        /**
         * If present, the type of talrevia being played, or x (TYPE_NONE) otherwise.
         */
        public final char talreviaType;

        /**
         * If present, the id of the talrevia being played, or ID_NONE otherwise.
         */
        public final long talreviaID;

        /**
         * The list of tracks in the playlist.
         */
        public List<Track> tracks;

        /**
         * id of the queued track, or ID_NONE
         */
        public long queuedTrackID;

        /**
         * if the current playlist is a master mix, this gives the duration of the mix
         */
        public float masterDuration;

        /**
         * if the current playlist is a master mix, this gives the track ID of the master mix
         */
        public Long masterTrackID;

        /**
         * if the current playlist is a master mix, this gives stream URL we use to play it
         */
        public String masterTrackUrl;

        /**
         * Whether the playlist should continue with later tracks when a track completes playing.
         */
        public boolean continuous = true;

        /**
         * A local label for this playlist.
         */
        public String title;

      /**
       * Whether the given playlist type should interpret this as needing to start at track 1 of
       * the talrevia.
       */
        public boolean startAtBeginning = false;

        /**
         * A local credit/description for this playlist.
         */
        public String credit;

        /**
         * Sentinels used by the shorter overloads throughout Player, so those overloads match only
         * playlists created without a talrevia.
         */
        public static char TYPE_NONE = 'x';

        public static long ID_NONE = -1;

        /**
         * Leaves tracks null; the metadata source must fill it before setPlaylist copies it into
         * the queue.
         */
        public Playlist(final char newPlaylistType, final long newPlaylistID) {
            playlistType = newPlaylistType;
            playlistID = newPlaylistID;
            talreviaType = Playlist.TYPE_NONE;
            talreviaID = Playlist.ID_NONE;
            queuedTrackID = ID_NONE;
        }

        public Playlist(final char newPlaylistType, final long newPlaylistID,
                        final char newTalreviaType, final long newTalreviaID) {
            playlistType = newPlaylistType;
            playlistID = newPlaylistID;
            talreviaType = newTalreviaType;
            talreviaID = newTalreviaID;
            queuedTrackID = ID_NONE;
        }

        public Playlist(final char newPlaylistType, final long newPlaylistID, final char newTalreviaType,
                        final long newTalreviaID, final String title, final String credit) {
            playlistType = newPlaylistType;
            playlistID = newPlaylistID;
            talreviaType = newTalreviaType;
            talreviaID = newTalreviaID;
            this.title = title;
            this.credit = credit;
            queuedTrackID = -1;
        }

        public Playlist(final char newPlaylistType, final long newPlaylistID, final String title, final String credit) {
            playlistType = newPlaylistType;
            playlistID = newPlaylistID;
            talreviaType = Playlist.TYPE_NONE;
            talreviaID = Playlist.ID_NONE;
            this.title = title;
            this.credit = credit;
            queuedTrackID = -1;
        }

        /**
         * Linear scan that returns the first track with the id, or null; when the same id appears
         * twice in a master mix, only the earlier entry can be returned.
         */
        public Track track(long requestedTrackID) {
            Track result = null;
            for (Track t : tracks) {
                if (t.id == requestedTrackID) {
                    result = t;
                    break;
                }
            }
            return result;
        }

        /**
         * Assumes tracks are in ascending masterTimecode order and returns the index of the last
         * track starting at or before pos. With timecodes 0, 180 and 400 and masterDuration 600:
         * pos 250 stops at i=2 (250 < 400) and returns 1; pos 500 runs off the loop and returns 2;
         * pos 700 exceeds masterDuration and returns -1. If the first timecode were 10, pos 5
         * would return 0 - 1 = -1.
         */
        public int masterTimeToTrackIndex(final float pos) {
            if (tracks.size() == 0 || pos < 0 || pos > masterDuration) {
                return -1;
            }
            final int n = tracks.size();
            Track t;
            for (int i = 0;i < n;i++) {
                t = tracks.get(i);
                if (pos < t.masterTimecode) {
                    // use the previous track
                    return i - 1;
                }
            }
            return n - 1;  // the position runs off the end of the timeline; use the last track
        }

        /**
         * Turns masterTimeToTrackIndex's -1 into null.
         */
        public Track masterTimeToTrack(final float pos) {
            final int index = masterTimeToTrackIndex(pos);
            if (index == -1) {
              return null;
            }
            return tracks.get(index);
        }

        /**
         * Debug text only; type and id are joined without a separator, giving for example
         * "<Playlist t42 ...".
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();

            sb.append("<Playlist");
            sb.append(" " + playlistType);
            sb.append(playlistID);
            sb.append(title == null ? "" : " \"" + title + "\"");
            sb.append(", startAtBeginning:" + startAtBeginning);
            sb.append(", queuedTrackId:" + queuedTrackID);
            sb.append(", tracks:" + tracks.size());
            sb.append(", masterTrackID:" + masterTrackID);
            sb.append(", continuous:" + continuous);
            sb.append(" />");

            return sb.toString();
        }
    }

    /**
     * currentQueueIndex can step past the end of the queue (onCompletion or the skipping loops in
     * startQueuePlayback), and currentTrack() then returns null, which ends playback.
     */
    private Playlist playlist;
    private int currentQueueIndex;

    private AudioCache audioCache;

    /**
     * Fade-in volumes for the elevator loop, each raised by 0.1 per step in loopElevatorMusic.
     */
    private float elevatorLeftVol, elevatorRightVol;

    /**
     * Set only when an audio-focus loss paused active playback, so that regaining focus resumes
     * only in that case.
     */
    private boolean lostAudioFocus = false;

    /**
     * While true, onCompletion ignores completions from the looping player, and setPlaylist stops
     * the loop before loading a real playlist.
     */
    private boolean isLoopingElevatorMusic = false;

    /**
     * Scaled large icon reused while the art id stays the same; together with
     * notificationLastArtID it decides whether updateNotification reloads artwork.
     */
    private Bitmap notificationThumb = null;

    /**
     * Art id of the last artwork loaded; -1 forces a reload the next time a track is shown.
     */
    private long notificationLastArtID = -1;

    /**
     * Created once, on the first non-null updateNotification call, and registered with
     * AudioManager there.
     */
    private android.media.RemoteControlClient remoteControlClient = null;

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class Binder extends android.os.Binder {
        /**
         * Hands the service instance itself to bound clients; onBind returns a fresh Binder on
         * each bind.
         */
        public Player player() {
            return Player.this;
        }
    }

    /** Periodically removes the notification while nothing is playing. */
    private static class NotificationCountdown extends CountDownTimer {

        private final Player mPlayer;

        /**
         * Runs 60 000 ms with 30 000 ms ticks that are ignored; onFinish dismisses the
         * notification when nothing is playing and then restarts the timer, so the check repeats
         * every 60 seconds for as long as the timer lives.
         */
        public NotificationCountdown(final Player player) {
            super(60000, 30000);
            mPlayer = player;
        }

        /**
         * cancel() then start() restarts the countdown from the full 60 seconds, turning the
         * one-shot timer into a repeating one.
         */
        @Override
        public void onFinish() {
            if (!mPlayer.isPlaying()) {
                mPlayer.updateNotification(null);
            }
            cancel();
            start();
        }

        @Override
        public void onTick(final long uMillisUntilFinished) {
        // do nothing
        }

    }

  /**
   * Started by init; onFinish drives the idle-notification cleanup.
   */
  private NotificationCountdown mTimer;

    /**
     * Handler() binds the TimeHandler to the looper of the thread running onCreate, which is the
     * service's main thread.
     */
    @Override
    public void onCreate() {
        timeUpdateHandler = new TimeHandler();
    }

    /**
     * Must be called before any playback, because startQueuePlayback, bumpPrecacheTracks and reset
     * dereference networkState and audioCache. Registering as an observer of both is what routes
     * cache and connectivity events into update().
     */
    public void init(NetworkState anetworkState, AudioCache anaudioCache) {
      networkState = anetworkState;
      audioCache = anaudioCache;
      audioCache.observable.addObserver(this);
      networkState.observable.addObserver(this);
      mTimer = new NotificationCountdown(this);
      mTimer.start();
    }


    /**
     * Use this as metadata sources become available to wire them up to the Player. The Player will
     * be unable to query MetadataSources that have not yet been registered.
     */
    public void registerMetadataSource(char type, PlayerMetadataSource metadataSource) {
        // The first source registered for a type wins; a later one for the same type is only
        // logged. The 't' source is also kept as trackMetadata, which marks which queued tracks
        // are in the collection.
        if (dataSources.get(type) != null) {
            if (BCLog.on()){ BCLog.e("Player: existing metadata source being replaced, we don't support this, type: " + type); }

        } else {
            if (type == 't' && trackMetadata == null) {
                trackMetadata = metadataSource;
            }
            dataSources.put(type, metadataSource);
        }
    }

    /**
     * Helper function to get at registered MetadataSources
     *
     * @param type the type of the metadata source needed
     * @return the registered PlayerMetadataSource of the given type
     */
    public PlayerMetadataSource getMetadataSource(char type) {
        // Returns null for a type nobody registered; callers such as playPlaylist treat that as
        // "no playability check".
        return dataSources.get(type);
    }

    /**
     * Every bind gets a new local Binder; there is no IPC because clients share the process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    /** Translates received intents into local method calls to make UI and the player work together*/
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Android passes a null intent when it restarts a sticky service, so this just keeps the
        // service sticky without acting.
        if (intent == null) {
            return Service.START_STICKY;
        }
        final String action = intent.getAction();
        if (BCLog.on() && action != null) { BCLog.d("Player.onStartCommand " + action); }

        if (ACTION_PAUSE.equals(action)) {
            pause(false);
        } else if (ACTION_PLAYPAUSE.equals(action)) {
            // A play/pause toggle with no media player is ignored but still refreshes the
            // notification below.
            if (currentMediaPlayer != null) {
                if (isPlaying()) {
                    pause(false);
                } else {
                    resume();
                }
            }
        } else if (ACTION_PLAY.equals(action)) {
            resume();
        } else if (ACTION_PREV.equals(action)) {
            backTrack();
        } else if (ACTION_NEXT.equals(action)) {
            nextTrack();
        } else {
            // Unknown or missing actions return before the notification refresh.
            return Service.START_STICKY;
        }
        // Refreshes the notification so its play/pause button and the remote-control state follow
        // the command just applied.
        updateNotification(currentTrack());
        return Service.START_STICKY;
    }


    /**
     * Handles string-typed ObserverEvents from AudioCache first, then the typed event classes; the
     * two checks are independent, so one call can pass through both.
     */
    @Override
    public void update(final Observable observable, final Object data) {
        ObserverEvent oe = ObserverEvent.event(data);
        if (oe != null) {
            String type = oe.type();
            if (type == "AudioCache.StreamReady") {
                long trackID = oe.getLong("trackID");
                Track current = currentTrack();

                BCLog2.i("STREAM_READY:", trackID, ", current:", current != null ? current.id : "null", ", wantsToPlay:", wantsToPlay, ", currentStreamTrackID:", currentStreamTrackID);

                // if it's a track in the user's collection, (re)start the track
                if (playlist != null && playlist.masterTrackUrl == null && current != null && current.inCollection && current.id == trackID &&
                    currentStreamTrackID != trackID && wantsToPlay) {
                    // Reached only for a stream of the current track in a non-master-mix playlist,
                    // a track in the collection, not already the playing stream, and only while
                    // the user wants playback. Setting currentStreamTrackID before starting makes
                    // a repeated StreamReady for the same track a no-op.
                    BCLog2.d("got a STREAM_READY for a track that wants to play:", trackID);
                    currentStreamTrackID = trackID;
                    mediaPlayerPlayStream(oe.getString("url"));
                }
            }
            else if (type == "AudioCache.StreamCached") {
                long trackID = oe.getLong("trackID");
                Track track = queuedTrackWithID(trackID);
                if (track != null) {
                    track.audioCached = true;
                }

                // Stopping resets the player, and startQueuePlayback then sees audioCached true,
                // so it enters PLAYING with currentIsStreaming false and requests the track again
                // from the cache.
                if (state == STATE_BUFFERING) {
                    // the track got fully cached while still buffering; restart the queue from the local file
                    if (BCLog.on()) { BCLog.i("Player.update() Fully cached the stream before mediaPlayer managed to load enough of it to play!  Restarting with local file."); }
                    stopMediaPlayer();
                    startQueuePlayback();
                }
            }
            else if (type == "AudioCache.StreamFailed" || type == "AudioCache.StreamUnavailable") {
                long trackID = oe.getLong("trackID");
                // Failures of other tracks are ignored. currentStreamInterrupted lets audio
                // already buffered play out, and onInfo stops playback at the next
                // BUFFERING_START; StreamUnavailable skips to the next track at once instead.
                if (trackID == currentStreamTrackID) {
                    if (BCLog.on()) {
                        BCLog.d("Player.update() tell media player to stop track when it starts buffering");

                    }
                    currentStreamInterrupted = true;

                    if(type == "AudioCache.StreamUnavailable") {
                        nextTrack();
                    }
                }
            }
        }

        // Cache completion and purge only update the flags of tracks in the current queue; a track
        // absent from the queue is ignored.
        if (data instanceof AudioCache.CacheEvent) {
            AudioCache.CacheEvent e = (AudioCache.CacheEvent) data;
            if (e.error == null) {
                Track track = queuedTrackWithID(e.trackID);
                if (track != null) {
                    track.audioCached = true;
                }
            }
        }
        else if (data instanceof AudioCache.PurgeEvent) {
            AudioCache.PurgeEvent e = (AudioCache.PurgeEvent) data;
            for (long trackID : e.trackIDs) {
                Track track = queuedTrackWithID(trackID);
                if (track != null) {
                    track.audioCached = false;
                }
            }
        }
        else if (data instanceof NetworkState.NetworkStateEvent) {
            // Connectivity changes reorder the download queue while audio is active, because
            // bumpPrecacheTracks queues differently on WiFi and off it.
            if (state == STATE_PLAYING || state == STATE_BUFFERING) {
                bumpPrecacheTracks();
            }
        }
    }


    /**
     * Same first-match linear scan as Playlist.track, but over the working queue.
     */
    private Track queuedTrackWithID(long trackID) {
        if (queue != null) {
            for (Track track : queue) {
                if (track.id == trackID) {
                    return track;
                }
            }
        }
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * PAUSED and STOPPED never count as playing; BUFFERING and SEEKING count only while
     * wantsToPlay is set.
     */
    public boolean isPlaying() {
        return state == STATE_PLAYING || (wantsToPlay && (state == STATE_BUFFERING || state == STATE_SEEKING));
    }

    /**
     * These shorter overloads pass TYPE_NONE and ID_NONE, so they are true only for playlists
     * without a talrevia.
     */
    public boolean isPlayingPlaylist(char playlistType, long playlistID) {
        return isPlayingPlaylist(playlistType, playlistID,
                                 Playlist.TYPE_NONE, Playlist.ID_NONE);
    }

    public boolean isPausedOnPlaylist(char playlistType, long playlistID) {
        return isPausedOnPlaylist(playlistType, playlistID,
                                  Playlist.TYPE_NONE, Playlist.ID_NONE);
    }

    public boolean isCurrentPlaylist(char playlistType, long playlistID) {
        return isCurrentPlaylist(playlistType, playlistID,
                                 Playlist.TYPE_NONE, Playlist.ID_NONE);
    }

    /**
     * True only when isPlaying() holds and all four identifying fields match the current playlist.
     */
    public boolean isPlayingPlaylist(char playlistType, long playlistID,
                                     char talreviaType, long talreviaID) {
        if (DEBUG_PLAYLIST_SETUP && BCLog.on()) {
            BCLog.i("Playlist setup: isPlayingPlaylist called for " + playlistType + playlistID + "-" + talreviaType + talreviaID);
        }
        boolean result;
        if (!isPlaying()) {
            if (DEBUG_PLAYLIST_SETUP && BCLog.on()) {
                BCLog.i("Playlist setup: isPlayingPlaylist false because state we're not playing");
            }
            result = false;
        } else {
            result = isCurrentPlaylist(playlistType, playlistID, talreviaType, talreviaID);
        }
        return result;
    }

    /**
     * Requires state to be exactly PAUSED; a paused request still in BUFFERING or SEEKING does not
     * count here.
     */
    public boolean isPausedOnPlaylist(char playlistType, long playlistID,
                                      char talreviaType, long talreviaID) {
        if (DEBUG_PLAYLIST_SETUP && BCLog.on()) {
            BCLog.i("Playlist setup: isPausedOnPlaylist called for " + playlistType + playlistID + "-" + talreviaType + talreviaID);
        }
        boolean result;
        if (state != STATE_PAUSED) {
            if (DEBUG_PLAYLIST_SETUP && BCLog.on()) {
                BCLog.i("Playlist setup: isPausedOnPlaylist false because state is not paused");
            }
            result = false;
        } else {
            result = isCurrentPlaylist(playlistType, playlistID, talreviaType, talreviaID);
        }
        return result;
    }

    public boolean isCurrentPlaylist(char playlistType, long playlistID,
                                     char talreviaType, long talreviaID) {
        // All four fields must match. The shorter overloads pass TYPE_NONE and ID_NONE, so they
        // only match playlists without a talrevia.
        boolean isCurrent = (playlist != null) &&
        (playlist.playlistType == playlistType) &&
        (playlist.playlistID == playlistID) &&
        (playlist.talreviaType == talreviaType) &&
        (playlist.talreviaID == talreviaID);

        if (DEBUG_PLAYLIST_SETUP && BCLog.on()) {
            BCLog.i("Playlist setup: Player.isCurrentPlaylist " + isCurrent
                    + " for playlist " + playlistType + playlistID + "-" + talreviaType + talreviaID
                    + ", current is " + (playlist != null ?
                        Character.toString(playlist.playlistType) + playlist.playlistID + "-" + playlist.talreviaType + playlist.talreviaID : "null"));
        }

        return isCurrent;

    }

    /**
     * False when the queue has run out, even if state is still BUFFERING.
     */
    public boolean isBuffering(){
        return currentTrack() != null && state == STATE_BUFFERING;
    }

    /**
     * currentIsStreaming is set in startQueuePlayback: false only for a cacheable track already
     * cached, true otherwise.
     */
    public boolean isStreaming() {
        return currentTrack() != null && currentIsStreaming;
    }

    public boolean isCurrentTrack(long trackID) {
        Track track = currentTrack();
        return track != null && track.id == trackID;
    }

    /**
     * Compares the float masterTimecode exactly with a long timecode, so only whole-number
     * timecodes can match: 180.0f matches 180, 180.5f matches nothing.
     */
    public boolean isCurrentTrack(long trackID, long timecode) {
      Track track = currentTrack();
      return track != null && track.id == trackID && track.masterTimecode == timecode;
    }

    public boolean isPlayingTrack(long trackID) {
        return isPlaying() && isCurrentTrack(trackID);
    }

    public boolean isPlayingTrack(long trackID, long timecode) {
        return isPlaying() && isCurrentTrack(trackID, timecode);
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public boolean isPausedOnTrack(long trackID) {
        return isPaused() && isCurrentTrack(trackID);
    }

    public boolean isPausedOnTrack(long trackID, long timecode) {
        return isPaused() && isCurrentTrack(trackID, timecode);
    }

    /**
     * These overloads again fill in TYPE_NONE and ID_NONE before matching playlist and track.
     */
    public boolean isCurrentTrack(char playlistType, long playlistID, long trackID) {
        return isCurrentTrack(playlistType, playlistID, Playlist.TYPE_NONE, Playlist.ID_NONE, trackID);
    }

    public boolean isCurrentTrack(char playlistType, long playlistID, long trackID, long timecode) {
        return isCurrentTrack(playlistType, playlistID, Playlist.TYPE_NONE, Playlist.ID_NONE, trackID, timecode);
    }

    public boolean isPlayingTrack(char playlistType, long playlistID, long trackID) {
        return isPlayingTrack(playlistType, playlistID, Playlist.TYPE_NONE, Playlist.ID_NONE, trackID);
    }

    public boolean isPlayingTrack(char playlistType, long playlistID, long trackID, long timecode) {
        return isPlayingTrack(playlistType, playlistID, Playlist.TYPE_NONE, Playlist.ID_NONE, trackID, timecode);
    }

    public boolean isPausedOnTrack(char playlistType, long playlistID, long trackID) {
        return isPausedOnTrack(playlistType, playlistID, Playlist.TYPE_NONE, Playlist.ID_NONE, trackID);
    }

    public boolean isPausedOnTrack(char playlistType, long playlistID, long trackID, long timecode) {
        return isPausedOnTrack(playlistType, playlistID, Playlist.TYPE_NONE, Playlist.ID_NONE, trackID, timecode);
    }

    public boolean isCurrentTrack(char playlistType, long playlistID,
                                  char talreviaType, long talreviaID,
                                  long trackID) {
        return isCurrentPlaylist(playlistType, playlistID, talreviaType, talreviaID) && isCurrentTrack(trackID);
    }

    public boolean isCurrentTrack(char playlistType, long playlistID,
                                  char talreviaType, long talreviaID,
                                  long trackID, long timecode) {
      return isCurrentPlaylist(playlistType, playlistID, talreviaType, talreviaID) && isCurrentTrack(trackID, timecode);
    }

    public boolean isPlayingTrack(char playlistType, long playlistID,
                                  char talreviaType, long talreviaID,
                                  long trackID) {
        return isCurrentPlaylist(playlistType, playlistID, talreviaType, talreviaID) && isPlayingTrack(trackID);
    }

    public boolean isPlayingTrack(char playlistType, long playlistID,
                                  char talreviaType, long talreviaID,
                                  long trackID, long timecode) {
      return isCurrentPlaylist(playlistType, playlistID, talreviaType, talreviaID) && isPlayingTrack(trackID, timecode);
    }

    public boolean isPausedOnTrack(char playlistType, long playlistID,
                                  char talreviaType, long talreviaID,
                                  long trackID) {
        return isCurrentPlaylist(playlistType, playlistID, talreviaType, talreviaID) && isPausedOnTrack(trackID);
    }

    public boolean isPausedOnTrack(char playlistType, long playlistID,
                                   char talreviaType, long talreviaID,
                                   long trackID, long timecode) {
      return isCurrentPlaylist(playlistType, playlistID, talreviaType, talreviaID) && isPausedOnTrack(trackID, timecode);
    }

    /**
     * Returns null when no queue is set or when currentQueueIndex is at or past its end.
     */
    public Track currentTrack() {
        return queue != null && currentQueueIndex < queue.size() ? queue.get(currentQueueIndex) : null;
    }

    /**
     * Converts the player's milliseconds to seconds, for example 83500 ms to 83.5. It returns 0
     * without a prepared player; on IllegalStateException it releases the player and still returns
     * 0.
     */
    public float currentTime() {
        float time = 0f;
        try {
            if (currentMediaPlayer != null && currentMediaPlayerPrepared) {
                time = currentMediaPlayer.getCurrentPosition() * 0.001f;
            }
        } catch(IllegalStateException ise) {
            stopMediaPlayer(true);
        } catch (NullPointerException npe) {
        // do nothing
        }

        return time;

    }

    /**
     * For a master mix, subtracts the start of the track under the playhead: with tracks at 0, 180
     * and 400, a mix position of 250 maps to track 1 and gives 250 - 180 = 70 seconds. Otherwise
     * it equals currentTime().
     */
    public float currentTrackTime() {
        float time = currentTime();
        if (playlist != null && playlist.masterTrackUrl != null) {
            Track trk = playlist.masterTimeToTrack(time);
            if (trk != null) {
                time -= trk.masterTimecode;
            }
        }

        return time;
    }

    /**
     * Toggles when this playlist is current, else starts it; trackID matters only in that last
     * case.
     */
    public void playPause(char playlistType, long playlistID,
                          long trackID) { // the track to start with if the playlist isn't current

        if (DEBUG_PLAYLIST_SETUP && BCLog.on()) {
            BCLog.i("Playlist setup: playPause for " + playlistType + playlistID);
        }

      if (isPlayingPlaylist(playlistType, playlistID)) {
        pause();
      } else if (isPausedOnPlaylist(playlistType, playlistID)) {
        resume();
      } else {
        playPlaylist(playlistType, playlistID, trackID);
      }
    }

  /**
   * The current track must also be trackID, so pressing play on another track of the current
   * playlist restarts the playlist from that track instead of toggling.
   */
  public void playPause(char playlistType, long playlistID, char talreviaType, long talreviaID,
      long trackID) {
    if (DEBUG_PLAYLIST_SETUP) {
      BCLog2.i("playlist:", "" + playlistType + playlistID, "talrevia:", "" + talreviaType + talreviaType, "track:", trackID);
    }
    Track current = currentTrack();
    if (isPlayingPlaylist(playlistType, playlistID, talreviaType, talreviaID) && current != null && current.id == trackID) {
      pause();
    } else if (isPausedOnPlaylist(playlistType, playlistID, talreviaType, talreviaID) && current != null && current.id == trackID) {
      resume();
    } else {
      playPlaylist(playlistType, playlistID, talreviaType, talreviaID, trackID);
    }
  }

  /**
   * Removes the notification if playback is paused.
   */
  public void maybeKillNotification() {
    if (state == STATE_PAUSED) {
      updateNotification(null);
    }
  }

  /**
   * Pausing an unprepared player skips the MediaPlayer call; wantsToPlay false then makes
   * onPrepared switch to PAUSED instead of starting.
   */
  public void pause(boolean killNotification) {
    BCLog2.d("killNotification:", killNotification);
    wantsToPlay = false;
    try {
      if (currentMediaPlayer != null && currentMediaPlayerPrepared) {
        currentMediaPlayer.pause();
      }
    }	catch(IllegalStateException ise) {
      stopMediaPlayer(true);
    }
    // BUFFERING and SEEKING keep their state because wantsToPlay is already false, so getState and
    // isPlaying report paused, and onPrepared finishes the transition.
    switch (state) {
      case STATE_BUFFERING:
        // fall through
      case STATE_SEEKING:
        break;
      default:
        changeState(STATE_PAUSED);
    }
    // true dismisses the notification; false keeps it showing, and because isPlaying() is now
    // false it shows a play button.
    if (killNotification) {
      updateNotification(null);
    } else {
      updateNotification(currentTrack());
    }

    observable.notifyObservers(new StateEvent(null));
    // Schedules one more tick: handleMessage notifies observers once and does not reschedule,
    // since nothing is playing.
    timeUpdateHandler.restart();
  }

  /**
   * Removes the notification as well.
   */
  public void pause() {
    pause(true);
  }


    /**
     * The work runs on a new thread so the caller does not block on stopping or resetting the
     * MediaPlayer. With prejudice, reset() also dequeues cache downloads and clears the playlist
     * and queue.
     */
    public void stop(final boolean withPrejudice) {
    // Without prejudice the playlist is kept; only the media player is stopped.
    new Thread(new Runnable() {
      public void run() {
        if (withPrejudice) {
          reset();
        } else {
          // wantsToPlay is set to false by stopMediaPlayer()
          stopMediaPlayer();
        }

        changeState(STATE_STOPPED);
        updateNotification(null);
      }
    }).start();

    }

    /**
     * wantsToPlay is set even without a prepared player, so an onPrepared still pending will start
     * playback.
     */
    public void resume() {
        wantsToPlay = true;
        // With no prepared player nothing is started or announced; only the tick below runs.
        if (currentMediaPlayer != null && currentMediaPlayerPrepared) {
            try {
                if (currentMediaPlayerPrepared) {
                    currentMediaPlayer.start();
                    changeState(STATE_PLAYING);
                } else {
                    changeState(STATE_BUFFERING);
                }
            }	catch(IllegalStateException ise) {
                stopMediaPlayer(true);
                changeState(STATE_PAUSED);
            }

            observable.notifyObservers(new StateEvent(null));
            updateNotification(currentTrack());
        }

        timeUpdateHandler.restart();
    }

    /**
     * Does nothing without a media player or when the playlist is not continuous. In a master mix
     * the single stream keeps playing and only the playhead moves.
     */
    public void nextTrack() {
        if (queue == null || playlist == null || currentMediaPlayer == null || !playlist.continuous) {
            return;
        }
        // Past the last track, playback stops instead of wrapping around.
        if (currentQueueIndex < queue.size() - 1) {
            if (playlist.masterTrackUrl == null) {
                stopMediaPlayer();
            }
            currentQueueIndex += 1;
            currentlyPlayingTrials = 0;
            if (playlist.masterTrackUrl == null) {
                startQueuePlayback();
            } else {
                Track trk = currentTrack();
                if (trk != null) {
                    seekTo(trk.masterTimecode, null);
                }
            }
        } else {
            stopMediaPlayer();
            changeState(STATE_STOPPED);
        }

    }

    /**
     * Inside the first 2 seconds of a track it steps back to the previous track; later it restarts
     * the current one. At 1.5 s into queue index 3 it plays index 2; at 10 s it replays index 3
     * from 0.
     */
    public void backTrack() {
        if (currentMediaPlayer == null) {
            return;
        }

        try {

            // At index 0, or in a non-continuous playlist, the current track is restarted instead.
            if (currentTrackTime() < 2.0f){
                if (currentQueueIndex > 0 && playlist.continuous) {
                    if (playlist.masterTrackUrl == null) {
                        stopMediaPlayer();
                    }
                    currentQueueIndex -= 1;
                    if (playlist.masterTrackUrl == null) {
                        startQueuePlayback();
                    } else {
                        Track trk = currentTrack();
                        if (trk != null) {
                            seekTo(trk.masterTimecode, null);
                        }
                    }
                } else {
                    currentMediaPlayer.seekTo(0);
                }

            } else {
                // A restart re-checks trackCanPlay, reports trackStarted again and clears both
                // record flags, so the restarted listen is counted again; if the track may not
                // play, playback stops with prejudice.
                Track trk = currentTrack();
                if (playlist != null && playlist.masterTrackUrl == null) {
                    PlayerMetadataSource dataSource = dataSources.get(playlist.playlistType);
                    if (trk != null
                            && dataSource.trackCanPlay(
                            playlist.playlistType, playlist.playlistID,
                            trk.id))
                    {
                        dataSource.trackStarted(
                                playlist.playlistType, playlist.playlistID,
                                trk.id);	// send another play to remote data source
                        trk.playRecorded = false;
                        trk.completionRecorded = false;
                        currentMediaPlayer.seekTo(0);
                    } else {
                        stop(true);
                    }
                } else {
                    if (trk != null) {
                        seekTo(trk.masterTimecode, null);
                    }
                }
            }
        } catch(IllegalStateException ise) {
            stopMediaPlayer(true);
            changeState(STATE_PAUSED);
        }
    }

    /**
     * @param seconds the position to seek to, in seconds
     * @param callback A SeekCompleteListener to be triggered when the seek completes.
     */
    public void seekTo(final float seconds, final MediaPlayer.OnSeekCompleteListener callback) {
        // Seconds are truncated to whole milliseconds: 2.5 s becomes 2500 and 0.002 s becomes 2. A
        // value below 3 is treated as a seek to the very start of the track.
        int t = (int)(seconds * 1000);

        if (playlist != null) {
            PlayerMetadataSource dataSource = getMetadataSource(playlist.playlistType);
            Track currentTrack = currentTrack();
            // A seek to the start re-checks playability. If it is denied, the player is released
            // and stopped, and the callback still fires, receiving the now-null player field; if
            // it is allowed, both play-stat flags are cleared so the replay is counted.
            if (dataSource != null && t < 3 && currentTrack != null
                && !dataSource.trackCanPlay(playlist.playlistType,
                    playlist.playlistID,
                    currentTrack.id))
            {
                stopMediaPlayer(true);
                changeState(STATE_STOPPED);
                if (callback != null) {
                    callback.onSeekComplete(currentMediaPlayer);
                }
                return;
            } else if (t < 3 && currentTrack != null) {
                currentTrack.playRecorded = false;
                currentTrack.completionRecorded = false;
            }
        }

        // PLAYING and PAUSED seek at once; a BUFFERING player is unprepared, so the target is
        // stored for onPrepared; in STOPPED or SEEKING the request is dropped.
        switch (state) {
            case STATE_PLAYING:
                // fall through
            case STATE_PAUSED:
                try {
                    if (currentMediaPlayer != null) {
                        currentMediaPlayer.setOnSeekCompleteListener(callback);
                        currentMediaPlayer.seekTo(t);
                    }
                } catch (IllegalStateException ex) {
                    stopMediaPlayer(true);
                    changeState(STATE_PAUSED);
                }
                break;
            // Entering SEEKING makes onPrepared take its seek branch instead of the plain start
            // branch.
            case STATE_BUFFERING:
                desiredSeek = t;
                desiredSeekListener = callback;
                changeState(STATE_SEEKING);
                break;
            default:
                break;
        }
    }

    /**
     * Hides BUFFERING and SEEKING behind PAUSED when the user no longer wants playback, matching
     * isPlaying().
     */
    public int getState() {
        int s;
        switch (state) {
            case STATE_BUFFERING:
                // fall through
            case STATE_SEEKING:
                s = wantsToPlay ? state : STATE_PAUSED;
                break;
            default:
                s = state;
        }

        return s;
    }


    /**
     * Shows the playlist currently playing via its metadata source.
     */
    public void showWhatsPlaying(Context context) {
        // Passes -1 as the track id when the queue has no current track, and picks the talrevia
        // view whenever the playlist has a talrevia type.
        if (playlist != null) {
            PlayerMetadataSource src = dataSources.get(playlist.playlistType);
            if (src != null) {
                Track trk = currentTrack();
                long trackID = -1;
                if (trk != null) {
                    trackID = trk.id;
                }

                if (playlist.talreviaType != Playlist.TYPE_NONE) {
                    src.showTalrevia(context, playlist.playlistType, playlist.playlistID,
                        playlist.talreviaType, playlist.talreviaID,
                        trackID, false);
                } else {
                    src.showPlaylist(context, playlist.playlistType, playlist.playlistID, trackID, false);
                }
            }
        }
    }

    /**
     * Starts without a talrevia; a startTrackID of -1 starts at the first track.
     */
    public void playPlaylist(char playlistType, long playlistID, long startTrackID) {
        playPlaylist(playlistType, playlistID, Playlist.TYPE_NONE, Playlist.ID_NONE, startTrackID);
    }

    public void playPlaylist(char playlistType, long playlistID, long startTrackID, long timecode) {
        playPlaylist(playlistType, playlistID, Playlist.TYPE_NONE, Playlist.ID_NONE, startTrackID, timecode);
    }

    /**
     * Playability is checked once here, so startQueuePlayback(true) skips the same check; an
     * unregistered type skips the check.
     */
    public void playPlaylist(char playlistType, long playlistID,
                             char talreviaType, long talreviaID,
                             long startTrackID) {
        if (DEBUG_PLAYLIST_SETUP && BCLog.on()) {
            BCLog.i("Playlist setup: playPlaylist for " + playlistType + playlistID + "-" + talreviaType + talreviaType + ", track " + startTrackID);
        }
        PlayerMetadataSource dataSource = getMetadataSource(playlistType);

        if (dataSource == null || dataSource.trackCanPlay(playlistType, playlistID,
                    startTrackID)) {
            setPlaylist(playlistType, playlistID, talreviaType, talreviaID, startTrackID);
            startQueuePlayback(true);
        }

    }

  /**
   * The timecode picks among repeated track ids in a master mix; setPlaylist matches id and
   * masterTimecode together.
   */
  public void playPlaylist(char playlistType, long playlistID,
      char talreviaType, long talreviaID, long startTrackID, long timecode) {
    if (DEBUG_PLAYLIST_SETUP && BCLog.on()) {
      BCLog.i("Playlist setup: playPlaylist for " + playlistType + playlistID + "-" + talreviaType + talreviaType + ", track " + startTrackID + ", timecode " + timecode);
    }
    PlayerMetadataSource dataSource = getMetadataSource(playlistType);

    if (dataSource == null || dataSource.trackCanPlay(playlistType, playlistID,
        startTrackID)) {
      setPlaylist(playlistType, playlistID, talreviaType, talreviaID, startTrackID, timecode);
      startQueuePlayback(true);
    }
  }

  /**
   * Play a playlist and skip to a given time offset once the player is prepared.
   */
  public void playPlaylist(char playlistType, long playlistID,
      char talreviaType, long talreviaID, long startTrackID, float seekTo) {
    if (DEBUG_PLAYLIST_SETUP && BCLog.on()) {
      BCLog.i("Playlist setup: playPlaylist for " + playlistType + playlistID + "-" + talreviaType + talreviaType + ", track " + startTrackID + ", seekTo" + seekTo);
    }
    PlayerMetadataSource dataSource = getMetadataSource(playlistType);

    if (dataSource == null || dataSource.trackCanPlay(playlistType, playlistID,
        startTrackID)) {
      // Stored before setPlaylist and startQueuePlayback so the first onPrepared applies it once
      // and clears it. Java picks this overload only for a float argument; an int or long goes to
      // the timecode overload.
      this.mPostPrepareSeekTo = seekTo;
      setPlaylist(playlistType, playlistID, talreviaType, talreviaID, startTrackID);
      startQueuePlayback(true);
    }
  }


    /**
     * -1 as the start track selects the first queued track in setPlaylist.
     */
    public void playPlaylist(char playlistType, long playlistID) {
        if (DEBUG_PLAYLIST_SETUP && BCLog.on()) {
            BCLog.i("Playlist setup: playPlaylist for " + playlistType + playlistID);
        }
        playPlaylist(playlistType, playlistID, -1);
    }

    /**
     * When the playlist is current, playing the requested track does nothing and being paused on
     * it resumes. A soft start then leaves any other current track alone; otherwise the playlist
     * is restarted from startTrackID.
     */
    public void maybePlayPlaylist(final char playlistType, final long playlistID,
                                  final char talreviaType, final long talreviaID,
                                  final long startTrackID,
                                  final boolean softStart) {
        if (DEBUG_PLAYLIST_SETUP && BCLog.on()) {
            BCLog.i("Playlist setup: maybePlayPlaylist for " + playlistType + playlistID + "-" + talreviaType + talreviaID + ", track " + startTrackID);
        }
        if (isCurrentPlaylist(playlistType, playlistID, talreviaType, talreviaID)) {
            // Don't mess with current playlist if the desired track is already playing
            if (isPlayingTrack(startTrackID)) {
                return;
            }

            if (isPausedOnTrack(startTrackID)) {
                resume();
                return;
            }

            // on a soft start, leave the current playlist alone
            if (softStart) {
                return;
            }
        }

        playPlaylist(playlistType, playlistID, startTrackID);
    }

    /**
     * Matches only type and id, not the talrevia fields. New tracks are first marked for
     * collection membership, then added, and the download order is refreshed afterwards.
     */
    public void addToPlaylist(char playlistType, long playlistID,
                              List<Track> newTracks, int atLocation) {
        if (playlist == null || queue == null) {
            if (BCLog.on()) { BCLog.w("Player: asked to extend playlist, but no playlist is set " + playlistType + playlistID); }
            return;
        }

        if (playlist.playlistType == playlistType && playlist.playlistID == playlistID) {
            if (DEBUG_PLAYLIST_SETUP && BCLog.on()) {
                BCLog.i("Playlist setup: addToPlaylist " + newTracks.size() + " tracks for " + playlistType + playlistID);
            }

            // Let the track data source mark which of the new tracks are in the collection
          if (trackMetadata != null) {
            trackMetadata.markCollectionTracks(newTracks);
          }

          // -1 appends at the end of the queue.
          if (atLocation == -1) {
            queue.addAll(newTracks);
          } else {
            // Inserting before the current track shifts its index so the same track stays current:
            // current index 5, with 2 tracks inserted at 3, becomes 7.
            if (atLocation < currentQueueIndex) {
              currentQueueIndex += newTracks.size();
            }
            queue.addAll(atLocation, newTracks);
          }

          bumpPrecacheTracks();
        } else {
            if (BCLog.on()) {
                BCLog.w("Player: asked to extend playlist, but playlist doesn't match" +
                            "; playing: " + playlist.playlistType + playlist.playlistID +
                            ", requested: " + playlistType + playlistID);
            }
        }
    }

    public void addToPlaylist(char playlistType, long playlistID,
                              List<Track> newTracks) {
      addToPlaylist(playlistType, playlistID, newTracks, -1);
    }

    /**
     * Builds a new queue without starting playback; callers follow it with startQueuePlayback.
     */
    public void setPlaylist(char playlistType, long playlistID,
                            char talreviaType, long talreviaID,
                            long startTrackID, long timecode) {
        // Any elevator loop is stopped first, which also blocks it from being started again.
        stopLoopingElevatorMusic();

        PlayerMetadataSource dataSource = dataSources.get(playlistType);
        if (dataSource == null) {
            if (BCLog.on()){ BCLog.w("Player: asked to play, no metadatasource found for type " + playlistType); }
            return;
        }
        // reset() stops the old player, dequeues the old tracks from the cache and clears the
        // previous playlist before the new one is fetched.
        reset();

        if (talreviaType != Playlist.TYPE_NONE) {
            playlist = dataSource.playlistInfo(playlistType, playlistID,
                                               talreviaType, talreviaID);
        } else {
            playlist = dataSource.playlistInfo(playlistType, playlistID);
        }

        if (playlist == null) {
            if (BCLog.on()) { BCLog.w("Player: asked to play, got null from data source " + playlistType + "-" + playlistID); }
            return;
        }

        // A copy, so queue edits leave the data source's list untouched.
        queue = new ArrayList<>(playlist.tracks);

        if (trackMetadata != null) {
            trackMetadata.markCollectionTracks(queue);
        }

        // Index 0 is the fallback when no track matches startTrackID.
        currentQueueIndex = 0;
        currentlyPlayingTrials = 0;
        // Find the starting track; without one, start at the first track.
        if (startTrackID == -1 && queue.size() > 0) {

            startTrackID = queue.get(0).id;

        } else {
          for (int i = 0; i < queue.size(); i += 1) {
            Track track = queue.get(i);
            BCLog.d("Player.setPlaylist() - track[" + i + "]: " + track.title + " at timecode: " + track.masterTimecode + ". testing for " + timecode);

            // A negative timecode matches by id alone; otherwise id and masterTimecode must both
            // match, so the same track at 180 and at 400 in a mix can be told apart.
            if (timecode >= 0) {
              if (track.id == startTrackID && track.masterTimecode == timecode) {
                currentQueueIndex = i;
                break;
              }
            } else {
              if (track.id == startTrackID) {
                currentQueueIndex = i;
                break;
              }
            }
          }
        }
        // Reorders cache downloads around the newly chosen start index.
        bumpPrecacheTracks();
    }

    /**
     * -1 as the timecode means match by track id only.
     */
    public void setPlaylist(char playlistType, long playlistID,
                            char talreviaType, long talreviaID,
                            long startTrackID) {
      setPlaylist(playlistType, playlistID, talreviaType, talreviaID, startTrackID, -1l);
    }

    protected void stopMediaPlayer() {
        stopMediaPlayer(false);
    }

    /**
     * Either way the field ends up null and unprepared, so the next mediaPlayerPlayStream builds a
     * fresh player. killIt releases the old player and forces STOPPED; otherwise the old player is
     * reset and state is left untouched.
     */
    protected void stopMediaPlayer(boolean killIt) {
        BCLog2.d("killIt:", killIt);

        synchronized (smpLock) {
            wantsToPlay = false;
            if (currentMediaPlayer != null) {
                try {
                    // stop() is called only on a prepared, playing player; any
                    // IllegalStateException is logged and the shutdown continues.
                    if (currentMediaPlayerPrepared && currentMediaPlayer.isPlaying()) {
                        currentMediaPlayer.stop();
                    }
                } catch (IllegalStateException ise) {
                    BCLog2.w(ise, "unexpected IllegalStateException trying to stop MediaPlayer, state:", stateString(state));
                }

                // When instructed, release the media player instead of resetting the instance
                if (killIt) {
                    // A failure to release is logged, and the reference is dropped regardless.
                    try {
                        currentMediaPlayer.release();
                    } catch (IllegalStateException ise) {
                        BCLog2.w(ise, "error releasing current media player, ignoring");
                    }
                    currentMediaPlayer = null;
                    changeState(STATE_STOPPED);
                }
                else {
                    // The field is cleared before the reset so other code no longer sees the old
                    // instance.
                    MediaPlayer oldPlayer = currentMediaPlayer;
                    currentMediaPlayer = null;
                    resetMediaPlayerAsync(oldPlayer);
                }
            }
            // Clearing the stream id lets a later StreamReady for the same track start it again.
            currentStreamTrackID = -1;
            currentMediaPlayerPrepared = false;
        }
    }

    /**
     * Runs reset() on the calling thread and returns the player to its idle state; it is not
     * released.
     */
    private void resetMediaPlayerAsync(final MediaPlayer player) {
                BCLog2.d("resetting media player - synchronously");
                player.reset();
                BCLog2.d("finished resetting media player - synchronously");
    }


    /**
     * Moves uncached tracks of the current queue to the front of the cache queue.
     * If not on WiFi, only the current track and the next few are queued, replacing the cache queue.
     */
    private void bumpPrecacheTracks() {
        // Only tracks that are cacheable and not yet cached are queued. A master mix queues
        // nothing, since it plays as one stream.
        if (queue == null) {
            return;
        }

        if (playlist.masterTrackUrl == null) {
            // On WiFi every such track is bumped, from the current track to the end and then
            // wrapping to the start: with 10 tracks and current index 4 the order is 4..9, then
            // 0..3.
            if (networkState.isOnWifi()) {
                List<AudioCache.DownloadQueueTrack> uncachedList = new ArrayList<>(queue.size());

                // first the current track and everything after it
                for (int i = currentQueueIndex; i < queue.size(); i += 1) {
                    Track track = queue.get(i);
                    if (!track.audioCached && track.cacheable) {
                        uncachedList.add(
                            new AudioCache.DownloadQueueTrack(playlist.playlistType, playlist.playlistID, track.id));
                    }
                }

                // then the tracks before the current one
                for (int i = 0; i < currentQueueIndex; i += 1) {
                    Track track = queue.get(i);
                    if (!track.audioCached && track.cacheable) {
                        uncachedList.add(
                            new AudioCache.DownloadQueueTrack(playlist.playlistType, playlist.playlistID, track.id));
                    }
                }
                audioCache.bumpTracks(uncachedList);

            } else {
                // Off WiFi the download queue is cleared and refilled with at most the current
                // track and the next two: indexes 4, 5 and 6 in the same example.
                List<AudioCache.DownloadQueueTrack> uncachedList = new ArrayList<>(TRACKS_QUEUED_IN_ADVANCE_ON_CELL);

                // only grab the current track and a couple tracks ahead
                for (int i = currentQueueIndex; i < queue.size() && i < (currentQueueIndex + TRACKS_QUEUED_IN_ADVANCE_ON_CELL); i += 1) {
                    Track track = queue.get(i);
                    if (!track.audioCached && track.cacheable) {
                        uncachedList.add(
                            new AudioCache.DownloadQueueTrack(playlist.playlistType, playlist.playlistID, track.id));
                    }
                }
                audioCache.clearQueue();
                audioCache.bumpTracks(uncachedList);
            }
        }
    }

    /**
     * Also sizes the advance queue built in startQueuePlayback.
     */
    final int TRACKS_QUEUED_IN_ADVANCE_ON_CELL = 3;

    /**
     * Called on every playing tick; it does nothing without a playlist or a source for its type.
     */
    protected void maybeRecordPlay() {
        if (playlist != null) {
            PlayerMetadataSource dataSource = dataSources.get(playlist.playlistType);
            if (dataSource == null) {
                if (BCLog.on()) { BCLog.w("Player: asked to record play, no metadatasource found for type " + playlist.playlistType); }

            } else {
                // The serial executor runs the checks and flag updates one at a time in submission
                // order, so overlapping ticks cannot report a track twice.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Playlist p = playlist;
                        if (p != null) {
                            Track track = currentTrack();
                            PlayerMetadataSource dataSource = dataSources.get(p.playlistType);
                            if (dataSource != null && track != null) {
                                float time = currentTime();
                                // For a 200-second track, a play is reported after more than 20
                                // seconds and a completion after more than 180; each flag stops
                                // repeats until seekTo or backTrack clears it.
                                if (!track.playRecorded && time > track.duration * PLAY_STAT_DURATION_THRESHOLD){
                                    dataSource.trackPlayed(p.playlistType, p.playlistID, track.id);
                                    track.playRecorded = true;
                                }
                                if (!track.completionRecorded && time > track.duration * PLAY_STAT_COMPLETION_DURATION_THRESHOLD) {
                                    dataSource.trackCompleted(p.playlistType, p.playlistID, track.id);
                                    track.completionRecorded = true;
                                }
                            }
                        }

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }

        }
    }


    /**
     * Master mixes only: on each tick the current queue index follows the playhead, so crossing
     * 180 s with tracks at 0, 180 and 400 moves the index from 0 to 1 and announces track 1.
     */
    protected void updateMasterPlaylistTrack() {
        if (playlist != null &&  playlist.masterTrackUrl != null) {
            int index = playlist.masterTimeToTrackIndex(currentTime());
            if (index != -1 && index != currentQueueIndex) {

                currentQueueIndex = index;

                Track trk = currentTrack();
                observable.notifyObservers(new StateEvent(trk));
                updateNotification(trk);

            }
        }
    }

    /**
     * Setting the same state again is ignored, so observers never receive an event whose old and
     * new states are equal.
     */
    private void changeState(final int newState) {
        if (state == newState) {
            return;
        }
        // Logs one frame from the current stack to trace what triggered the change.
        if (BCLog.on()) {
            StackTraceElement[] stes = Thread.currentThread().getStackTrace();
            StackTraceElement callee = stes[3];
            BCLog2.d("changing to", stateString(newState), "from", callee);
        }
        final int oldState = state;
        state = newState;

        // Entering PAUSED or STOPPED always clears wantsToPlay.
        switch (state) {
            case STATE_PAUSED:
                // fall through
            case STATE_STOPPED:
                wantsToPlay = false;
        }
      fireStateChange(newState, oldState);
    }

    /**
     * Posts to the main looper so observers get state-change events on the main thread even when
     * changeState runs on stop()'s thread or onPrepared's worker thread.
     */
    private void fireStateChange(final int newState, final int oldState) {
      Handler h = new Handler(Looper.getMainLooper());
      h.post(new Runnable() {
        @Override
        public void run() {
          ObserverEvent oe = new ObserverEvent(EVENT_STATE_CHANGED, this);
          oe.setInt("state", newState);
          oe.setInt("oldState", oldState);
          observable.notifyObservers(oe);
        }
      });
  }

    /**
     * ObserverEvent type used by fireStateChange, with "state" and "oldState" int fields.
     */
    public static final String EVENT_STATE_CHANGED = "Player.StateChanged";

    /**
     * Human-readable names for the state constants, used only in log lines.
     */
    private String stateString(final int state) {
        String result;
        switch (state) {
            case STATE_PLAYING:
                result = "PLAYING";
                break;
            case STATE_PAUSED:
                result = "PAUSED";
                break;
            case STATE_BUFFERING:
                result = "BUFFERING";
                break;
            case STATE_SEEKING:
                result = "SEEKING";
                break;
            case STATE_STOPPED:
                result = "STOPPED";
                break;
            default:
                result = "unknown";
                break;
        }
        return result;
    }


    /**
     * Stops playback and dequeues tracks from current stream.
     */
    private void reset() {
        // wantsToPlay is always cleared, but the playlist, the queue and the cache queue are
        // cleared only when a media player exists.
        BCLog2.d();
        wantsToPlay = false;
        if (currentMediaPlayer != null) {
            stopMediaPlayer();

            if (queue != null) {
                List<Long> queuedTrackIDs = new ArrayList<>(queue.size());
                for (Track track : queue) {
                  queuedTrackIDs.add(track.id);
                }
                // Removes this queue's tracks from the cache's download queue so they do not keep
                // downloading after the playlist changes.
                audioCache.unqueueTracks(queuedTrackIDs);
            }

            playlist = null;
            queue = Collections.emptyList();
            currentlyPlayingTrials = 0;
            changeState(STATE_STOPPED);
        }
    }

    /**
     * @return true if the ringer is not in normal mode, or if the AudioManager could not be queried
     */
    protected boolean silentMode(){
        // Starts at true, so a failure to query the ringer mode counts as silent and no elevator
        // music plays.
        boolean result = true;

        try	{
            final AudioManager audioMgr = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            final int silentMode = audioMgr.getRingerMode();
            result = (silentMode != AudioManager.RINGER_MODE_NORMAL);
            if (BCLog.on()) { BCLog.w("Player: device in silent mode: " + result); }

        } catch (RuntimeException e) {
            BCLog.w("Player: error talking to AudioManager", e);
            result = true;
        }
        return result;
    }


    /**
     * Does nothing while already looping, after stopLoopingElevatorMusic has run, while playing,
     * or in silent mode.
     */
    public void loopElevatorMusic() {
        if (isLoopingElevatorMusic || dontLoopAnymore || isPlaying() || silentMode()) {
            return;
        }

        reset();

        isLoopingElevatorMusic = true;
        try{
            // MediaPlayer.create returns a prepared player, hence the prepared flag is set by
            // hand; an IllegalStateException releases the player and clears the looping flag.
            currentMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.elevator_music);
            currentMediaPlayerPrepared = true;
            currentMediaPlayer.setLooping(true);
            currentMediaPlayer.setOnCompletionListener(this);
            currentMediaPlayer.setOnSeekCompleteListener(this);
            final Handler h = new Handler();
            // Fade-in: volume starts at 0 and the runnable adds 0.1 every 20 ms, reaching full
            // volume after about ten steps (roughly 200 ms); new Handler() requires a caller
            // thread with a Looper.
            elevatorLeftVol = 0.0f;
            elevatorRightVol = 0.0f;
            Runnable increaseVol = new Runnable() {
                public void run() {
                    if (currentMediaPlayer == null) {
                        return;
                    }
                    if (!isLoopingElevatorMusic) {
                        // looping was stopped in the meantime; restore full volume
                        currentMediaPlayer.setVolume(1.0f, 1.0f);
                    } else {
                        currentMediaPlayer.setVolume(elevatorLeftVol, elevatorRightVol);
                        // The fade stops rescheduling itself once the left volume reaches 1.0.
                        if (elevatorLeftVol < 1.0f) {
                            elevatorLeftVol += 0.1f;
                            elevatorRightVol += 0.1f;
                            h.postDelayed(this, 20);
                        }
                    }
                }
            };
            h.post(increaseVol);
            // start silent; increaseVol fades the volume in
            currentMediaPlayer.setVolume(0.0f, 0.0f);
            currentMediaPlayer.start();
        }	catch(IllegalStateException ise) {
            stopMediaPlayer(true);
            isLoopingElevatorMusic = false;
        }
    }

    /**
     * Acts only on a running loop. dontLoopAnymore blocks later loops for the life of the service.
     * The optional ding plays on a fresh player whose completion is handled by onCompletion.
     */
    public void stopLoopingElevatorMusic(final boolean withDing) {
        if (currentMediaPlayer != null && isLoopingElevatorMusic) {
            isLoopingElevatorMusic = false;
            dontLoopAnymore = true;
            stopMediaPlayer();
            if (withDing) {
              try {
                    currentMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.elevator_ding);
                    currentMediaPlayer.setOnCompletionListener(this);
                    currentMediaPlayer.start();
                } catch (IllegalStateException ise) {
                    stopMediaPlayer(true);
                }
            }
        }
    }

    public void stopLoopingElevatorMusic() {
      stopLoopingElevatorMusic(false);
    }

  /**
   * Sets up the current MediaPlayer to play audio from the given path or URL.
   *
   * @param url path or URL to play audio from.
   */
  private void mediaPlayerPlayStream(final String url) {
    // A null or empty URL stops playback while keeping the playlist, and tells observers to
    // refresh.
    if (url == null || url.isEmpty()) {
      if (BCLog.on()) {
        BCLog.e("Player.mediaPlayerPlayStream: received " + ((url == null) ? "null" : "empty") + " stream path");
      }
      stop(false);
      observable.notifyObservers(new StateEvent(null));
      return;
    }

    if (currentMediaPlayer == null) {
      BCLog2.i("creating new MediaPlayer");
      currentMediaPlayer = new MediaPlayer();
      currentMediaPlayerPrepared = false;
    }

    // Audio focus and the media-button receiver are requested on every new stream; the focus
    // listener is this service's onAudioFocusChange.
    AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
    // A fresh start clears any earlier focus loss, so a later focus gain will not call resume()
    // for it.
    lostAudioFocus = false;

    if (BCLog.on()) {
      BCLog.i("Player.mediaPlayerPlayStream: " + url);
    }
    // Listener setup, wake lock, data source and prepareAsync run off the caller's thread;
    // preparation ends in onPrepared, or in onError on failure.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // the media player may have been released in the meantime
        if (currentMediaPlayer == null) {
          BCLog2.i("creating new MediaPlayer");
          currentMediaPlayer = new MediaPlayer();
          currentMediaPlayerPrepared = false;
        }

        try {
          currentMediaPlayer.setOnErrorListener(Player.this);
          currentMediaPlayer.setOnPreparedListener(Player.this);
          currentMediaPlayer.setOnCompletionListener(Player.this);
          currentMediaPlayer.setOnSeekCompleteListener(Player.this);
          currentMediaPlayer.setOnBufferingUpdateListener(Player.this);
          currentMediaPlayer.setOnInfoListener(Player.this);

          // keep that phone awake
          currentMediaPlayer.setWakeMode(Player.this, PowerManager.PARTIAL_WAKE_LOCK);
          currentMediaPlayer.setDataSource(url);
          currentMediaPlayer.prepareAsync();

          BCLog2.d("Initialized media player, stream:", url);
        }
        catch (Exception ex) {
          if (ex instanceof NullPointerException
            || ex instanceof IOException
            || ex instanceof IllegalArgumentException
            || ex instanceof SecurityException
            || ex instanceof IllegalStateException)
          {
            BCLog2.e(ex, "Failed to initialize media player, stream:", url);

          } else {
            BCLog2.e(ex, "Failed to initialize media player (unknown RuntimeException), stream:", url, "error:", ex);
          }
          // Any setup failure releases the player and forces STOPPED.
          stopMediaPlayer(true);
        }
      }
    }).start();
  }

  /**
   * Start or restart playback of the currently-set playlist's current track.
   * The queue must already be generated or this will bail.
   */
  private void startQueuePlayback() {
    // Re-checks playability against the metadata source.
    startQueuePlayback(false);
  }

  /**
   * @param alreadyCheckedPlayability Send true if the item to be played has already been checked
   *         for playability.
   */
  private void startQueuePlayback(boolean alreadyCheckedPlayability) {
    // Steps, in order: skip tracks with zero duration; offline, skip uncached tracks; online,
    // queue up to three uncached tracks for download; stop if nothing is left; otherwise choose a
    // cached, streamed or master-mix source and announce the track.
    Track track = currentTrack();

    if (playlist != null && queue != null) {
      // skip tracks without a duration
      while (track != null && track.duration == 0) {
        // Durations 0, 0 and 210 starting at index 0 end on index 2.
        currentQueueIndex += 1;
        track = currentTrack();
      }

      // Offline, with index 1 uncached and index 2 cached, playback moves to 2; if every remaining
      // track is uncached, track becomes null and playback stops below.
      if (!networkState.isConnected()) {
        // Without a connection, skip ahead to the next cached track; track ends up null if there is none.
        while (track != null && !track.audioCached) {
          BCLog2.d("skipping uncached track while offline");
          currentQueueIndex += 1;
          track = currentTrack();
        }

      } else {
        // queue the uncached tracks starting at the current one for caching
        List<AudioCache.DownloadQueueTrack> uncachedList = new ArrayList<>(TRACKS_QUEUED_IN_ADVANCE_ON_CELL);
        // Master mixes skip this, since the whole mix plays from one URL.
        if (playlist.masterTrackUrl == null) {
          for (int i = currentQueueIndex; i < queue.size() && i < (currentQueueIndex + TRACKS_QUEUED_IN_ADVANCE_ON_CELL); i += 1) {
            if (!queue.get(i).audioCached && queue.get(i).cacheable) {
              uncachedList.add(
                  new AudioCache.DownloadQueueTrack(playlist.playlistType, playlist.playlistID,
                                                    queue.get(i).id));
            }
          }
          audioCache.queueTracks(uncachedList);
        }
      }

      if (track == null) {
        // if there is no track to play, bail.
        BCLog2.d("No more tracks queued for playback");
        observable.notifyObservers(new StateEvent(null));
        updateNotification(null);
        stopMediaPlayer();
        changeState(STATE_STOPPED);

      } else {
        // A cached track is reported as PLAYING at once; otherwise as BUFFERING until onPrepared.
        changeState(track.audioCached ? STATE_PLAYING : STATE_BUFFERING);
        wantsToPlay = true;

        this.currentStreamInterrupted = false;

        boolean forceStreaming = false;
        // When the cache's maximum size is below this limit, tracks are played straight from their
        // audioURL instead of through the cache.
        if (audioCache.maxCacheSize() < 52428800L) {
          // with a small cache, stream directly instead of going through the cache
          forceStreaming = true;
        }

        // if there is a master mix stream URL, stream it and seek to the current track
        if (playlist.masterTrackUrl != null) {
          // The seek below finds state BUFFERING for an uncached track, so seekTo stores
          // desiredSeek and onPrepared applies it; index 0, or a seek already pending, plays from
          // the start of the mix.
          currentIsStreaming = true;
          mediaPlayerPlayStream(playlist.masterTrackUrl);

          if (desiredSeek == null && currentQueueIndex != 0) {
            seekTo(track.masterTimecode, null);
          }
        } else {
          PlayerMetadataSource dataSource = dataSources.get(playlist.playlistType);
          if (dataSource != null) {
            // A refused track ends in STOPPED without a StateEvent or a notification update.
            if (!alreadyCheckedPlayability && !dataSource.trackCanPlay(playlist.playlistType,
                                                                       playlist.playlistID, track.id))
            {
              changeState(STATE_STOPPED);
              return;

            } else {
              dataSource.trackStarted(playlist.playlistType, playlist.playlistID, track.id);
            }
          }

          // The stream URL arrives later through update() as StreamReady; currentIsStreaming is
          // false only when the track is already cached.
          if (!forceStreaming && track.cacheable) {
            currentIsStreaming = !track.audioCached;
            audioCache.requestStream(playlist.playlistType, playlist.playlistID, track.id);
          } else if (track.audioURL != null) {
            // otherwise stream directly from the track's URL
            currentIsStreaming = true;
            mediaPlayerPlayStream(track.audioURL);
          }
        }

        BCLog2.i("notifying observers.");

        // Observers receive the new track, and the notification switches to it.
        observable.notifyObservers(new StateEvent(currentTrack()));
        BCLog2.i("updating notification.");

        updateNotification(currentTrack());
        BCLog2.i("updated notification.");
      }
    }
  }

  /**
   * Gaining focus resumes only playback that a focus loss paused, and restores full volume after
   * ducking. Permanent and transient losses both pause but keep the notification. A duck request
   * lowers the volume to 0.1 without pausing.
   */
  public void onAudioFocusChange(int focusChange) {
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN:
        BCLog2.d("audio focus gain");
        if (lostAudioFocus) {
          lostAudioFocus = false;
          resume();
        }
        try {
          if (currentMediaPlayer != null && currentMediaPlayerPrepared) {
            currentMediaPlayer.setVolume(1.0f, 1.0f);
          }
        } catch (IllegalStateException ise) {
          // ignore
        }
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
        BCLog2.d("audio focus loss");
        if (isPlaying()) {
          lostAudioFocus = true;
          pause(false);
        }
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        BCLog2.d("audio focus loss transient");
        if (isPlaying()) {
          lostAudioFocus = true;
          pause(false);
        }
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        BCLog2.d("audio focus duck");
        try {
          if (currentMediaPlayer != null && currentMediaPlayerPrepared) {
            currentMediaPlayer.setVolume(0.1f, 0.1f);
          }
        } catch (IllegalStateException ise) {
          // ignore
        }
        break;
    }
  }

    /**
     * Shows, updates, or removes the playback notification and the remote control metadata.
     *
     * @param track the track to use for generating notification data, or null to dismiss
     */
    @TargetApi(16)
    private void updateNotification(Track track) {
      // null dismisses everything: foreground status, the noisy-audio receiver, and the
      // remote-control state and artwork; notificationLastArtID is set to -1 so the next track
      // reloads its art.
      if (track == null) {
        stopForeground(true);
        if (becomingNoisyReceiver != null) {
          unregisterReceiver(becomingNoisyReceiver);
          becomingNoisyReceiver = null;
        }
        if (remoteControlClient != null) {
          remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
          RemoteControlClient.MetadataEditor mEditor = remoteControlClient.editMetadata(false);
          mEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null);
          mEditor.apply();

          notificationLastArtID = -1;
        }
      } else {
        if (becomingNoisyReceiver == null) {
          becomingNoisyReceiver = new RemoteControlReceiver();
          registerReceiver(becomingNoisyReceiver, becomingNoisyIntentFilter);
        }
        Resources res = getResources();

        // determine whether the album art changes
        Promise<Bitmap> notificationThumbPromise = null;
        // Art reloads when there is no cached thumbnail or the art id changed; a track with the
        // same art id as the last one reuses the thumbnail.
        boolean refreshArt = notificationThumb == null || track.artID != notificationLastArtID;
        BCLog2.d("refreshArt:", refreshArt);
        final long lastArtID = track.artID;

        // build the notification
        Notification.Builder nb = new Notification.Builder(this)
          .setSmallIcon(R.drawable.ic_notification)
          .setContentTitle(track.title)
          .setContentText(getString(R.string.notification_talrevia_subtitle_short, track.artist))
          .setAutoCancel(false);

        BCLog2.d("isPlayingTrack(" + track.id + ") = " + isPlayingTrack(track.id));

        if (Utils.apiAtLeast(17)) {
          nb.setShowWhen(false);
        }
        if (Utils.apiAtLeast(21)) {
          nb.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        // pick the art cache depending on whether the track is in the collection
        final Promise<Bitmap> finalThumbPromise;
        String cacheID;
        if (track.inCollection) {
          cacheID = "collection_art";
        } else {
          cacheID = "ephemeral_art";
        }

        if (refreshArt) {
          notificationThumbPromise = new Promise<>();
          finalThumbPromise = notificationThumbPromise;
          ImageCache.getImageCachePromise(cacheID).done(new Promise.DoneListener<ImageCache>() {
            @Override
            public void onPromiseDone(ImageCache cache) {
              cache.getImage(track.artID, true, true).done(new Promise.DoneListener<ImageCache.ImageCacheEntry>() {
                @Override
                public void onPromiseDone(ImageCache.ImageCacheEntry data) {
                  if (data != null) {
                    finalThumbPromise.resolve(data.getData());
                  } else {
                    finalThumbPromise.resolve(null);
                  }
                }
              });
            }
          });
        }

          char talreviaType;
          long talreviaID;
          // Extras for the notification intent: the album when the track has one, otherwise the
          // track itself with type 't'.
          if (track.albumID != -1) {
            talreviaType = 'a';
            talreviaID = track.albumID;
          } else {
            talreviaType = 't';
            talreviaID = track.id;
          }

        Class intentClass = TalreviaActivity.class;
        Bundle intentExtras = new Bundle();
        // Without a playlist the intent targets TalreviaActivity with empty extras; with one, the
        // playlist's metadata source chooses the activity and extras.
        if (playlist != null) {
          intentClass = dataSources.get(playlist.playlistType).notificationIntentTarget(playlist.playlistType, playlist.playlistID);
          intentExtras = dataSources.get(playlist.playlistType).notificationIntentExtras(playlist.playlistType, playlist.playlistID, track.id);
        }

        Intent notificationIntent = new Intent(this, intentClass);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        if (intentExtras != null) {
          notificationIntent.putExtras(intentExtras);
        }
        notificationIntent.putExtra("talreviaType", talreviaType);
        notificationIntent.putExtra("talreviaID", talreviaID);

        // The content intent gets a synthetic back stack from the target's declared parents. The
        // three action PendingIntents share request code 0 but differ by action, which keeps them
        // distinct.
        if (Utils.apiAtLeast(16)) {
          TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
          stackBuilder.addParentStack(intentClass);
          stackBuilder.addNextIntent(notificationIntent);
          nb.setContentIntent(
            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

          Intent intent;
          PendingIntent pending;

          intent = new Intent(this, Player.class);
          intent.setAction(ACTION_PREV);
          pending = PendingIntent.getService(this, 0, intent, 0);
          nb.addAction(
            R.drawable.ic_media_previous,
            res.getString(R.string.notification_action_back),
            pending);

          // If playing, add a pause button, otherwise add play
          intent = new Intent(this, Player.class);
          if (isPlaying()) {
            intent.setAction(ACTION_PAUSE);
            pending = PendingIntent.getService(this, 0, intent, 0);
            nb = nb.addAction(
              R.drawable.ic_media_pause,
              res.getString(R.string.notification_action_pause),
              pending);

          } else { // ISN'T PLAYING
            intent.setAction(ACTION_PLAY);
            pending = PendingIntent.getService(this, 0, intent, 0);
            nb = nb.addAction(
              R.drawable.ic_media_play,
              res.getString(R.string.notification_action_play),
              pending);
          }

          intent = new Intent(this, Player.class);
          intent.setAction(ACTION_NEXT);
          pending = PendingIntent.getService(this, 0, intent, 0);
          nb = nb.addAction(
            R.drawable.ic_media_next,
            res.getString(R.string.notification_action_next),
            pending);

          if (Utils.apiAtLeast(21)) {
            // Indexes 0, 1 and 2 are the previous, play/pause and next actions, in the order they
            // were added.
            nb.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
          }

        } else {
          // Before API 16 the notification only opens the activity and carries no action buttons.
          PendingIntent pendingIntent = PendingIntent.getActivity(
                      this, 0,
                      notificationIntent,
                      PendingIntent.FLAG_CANCEL_CURRENT);
          nb.setContentIntent(pendingIntent);
        }

        if (remoteControlClient == null) {
          Intent remoteControlIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
          remoteControlIntent.setComponent(new ComponentName(this, RemoteControlReceiver.class));
          remoteControlClient = new RemoteControlClient(
            PendingIntent.getBroadcast(this, 0, remoteControlIntent, 0));
          AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
          audioManager.registerRemoteControlClient(remoteControlClient);
        }

        // Tracks isPlaying(), so a paused update shows PLAYSTATE_PAUSED.
        remoteControlClient.setPlaybackState(isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        remoteControlClient.setTransportControlFlags(
          RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
            RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
            RemoteControlClient.FLAG_KEY_MEDIA_STOP |
            RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

        final RemoteControlClient.MetadataEditor mEditor = remoteControlClient.editMetadata(false)
          .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, track.artist)
          .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.albumTitle)
          .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.title)
          .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, (long)track.duration);

        // common endgame: finish editing the metadata and post the notification
        final Notification.Builder finalNb = nb;
        // Shared by the cached-art and loaded-art paths: applies the metadata, then posts the
        // notification through startForeground. When nothing plays, stopForeground(false) drops
        // foreground status but leaves the notification on screen.
        final Runnable finish = new Runnable() {
          public void run() {
            mEditor.apply();
            if (Utils.apiAtLeast(16)) {
              startForeground(ONGOING_NOTIFICATION, finalNb.build());
            } else {
              startForeground(ONGOING_NOTIFICATION, finalNb.getNotification());
            }

            // when not playing, keep the notification but leave the foreground state
            if (!isPlaying()) {
              stopForeground(false);
            }
          }
        };

        // The metadata first carries null artwork. The notification is posted only after the art
        // promise resolves; on a promise error it is posted without a large icon.
        if (refreshArt) {
          // first pass in null as artwork; the art is set once it has loaded
          mEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null);
          notificationThumbPromise.done(new Promise.DoneListener<Bitmap>() {
            @Override
            public void onPromiseDone(Bitmap data) {
              if (data != null) {
                try {
                  // The metadata editor gets its own copy of the bitmap, and the notification gets
                  // a copy scaled to the system's large-icon size; running out of memory only
                  // skips the art.
                  Bitmap.Config cfg = data.getConfig();
                  // give the metadata editor its own copy
                  mEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, data.copy(cfg, false));
                  // rescale the same art for the notification
                  notificationThumb = Bitmap.createScaledBitmap(data,
                      (int)res.getDimension(android.R.dimen.notification_large_icon_width),
                      (int)res.getDimension(android.R.dimen.notification_large_icon_height), true);
                  finalNb.setLargeIcon(notificationThumb);
                } catch (OutOfMemoryError oome) {
                  BCLog2.e(oome, "Out of memory error creating notification thumbnail.");
                }
              }

              // Records the art id even when no bitmap came back, so the same art id is not
              // reloaded while a thumbnail exists.
              notificationLastArtID = lastArtID;
              finish.run();
            }
          }).error(new Promise.ErrorListener() {
            @Override
            public void onPromiseError(String message, Throwable error) {
              finish.run();
            }
          });

        } else {
          // reuse the cached thumbnail
          if (notificationThumb != null) {
            // Reuses the thumbnail from the last load, because the art id is unchanged.
            finalNb.setLargeIcon(notificationThumb);
          }
          finish.run();

        }
      }

    }

    /* MediaPlayer event handlers */

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completions from a player that is no longer current are released and logged instead of
        // advancing the queue.
        if (mp == currentMediaPlayer) {
            if (isLoopingElevatorMusic) {
                // just continue looping
            } else {
                // stopMediaPlayer() without killIt leaves state untouched, so the check below
                // still sees whether the finished track was playing.
                stopMediaPlayer();
                // Advancing can push the index past the end; startQueuePlayback then finds no
                // track and stops.
                if (state == STATE_PLAYING && playlist.continuous) {
                    currentQueueIndex += 1;
                    currentlyPlayingTrials = 0;
                    startQueuePlayback();
                } else {
                    changeState(STATE_STOPPED);
                }
            }
        } else {
            try {
                mp.release();
            } catch (IllegalStateException ise) {
                BCLog2.w(ise, "error releasing non-current media player, ignoring");
            }
            BCLog2.e("onCompletion callback from non-current media player");
        }
    }

    /**
     * Completes only seeks that onPrepared or seekTo placed in SEEKING, choosing PLAYING or PAUSED
     * from wantsToPlay.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == currentMediaPlayer && state == STATE_SEEKING) {
            if (wantsToPlay) {
                changeState(STATE_PLAYING);
            } else {
                changeState(STATE_PAUSED);
            }
        }
    }

    /**
     * Stops playback when the player starts buffering after the current stream was interrupted.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false leaves the info event to MediaPlayer's default handling.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && currentStreamInterrupted) {
            stop(true);
        }
        return false;
    }



    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    // not used
    }

    /**
     * Errors from non-current players only raise an error StateEvent. Returning false makes
     * MediaPlayer call onCompletion, which then sees a non-current player because these paths have
     * already cleared currentMediaPlayer.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        /* what: MEDIA_ERROR_UNKNOWN or MEDIA_ERROR_SERVER_DIED
           extra: implementation dependent, e.g. MEDIA_ERROR_IO (-1004) */
        boolean handled = false;
        BCLog2.e("MediaPlayer", mp, "went to error state with what:", what, "; extra:", extra);
        if (mp == currentMediaPlayer) {

            // Releases the player, then replays the same track after 3 seconds, at most
            // RETRY_LIMIT times in a row; each retry rebuilds the playlist through playPlaylist.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                // media server died; retry a limited number of times
                stopMediaPlayer(true);
                final Track current = currentTrack();

                if (playlist != null && current != null &&
                    currentlyPlayingTrials < RETRY_LIMIT)
                {
                    currentlyPlayingTrials += 1;

                    // CountDownTimer(3000, 3000) fires onFinish once after 3 seconds; the playlist
                    // field is read at that moment.
                    new CountDownTimer(3000, 3000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                         // do nothing
                        }

                        @Override
                        public void onFinish() {
                            BCLog2.w("server-killed simple retry fired for track", currentTrack(), "retry", currentlyPlayingTrials);
                            playPlaylist(playlist.playlistType, playlist.playlistID, current.id);
                        }
                    }.start();

                }

                observable.notifyObservers(new StateEvent(null));

              return true;
            } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {

                // On an IO error the data source refreshes the track's player info; success
                // replays the playlist from this track, and failure only notifies observers. pos
                // is used only for logging.
                if (extra == MediaPlayer.MEDIA_ERROR_IO) {

                    // IO error: refresh the track's URL and restart playback
                    final Track current = currentTrack();
                    float pos = currentTime();
                    stopMediaPlayer();

                    if (playlist != null && current != null) {
                        BCLog2.w("MediaPlayer IO error for track", current.id, "at time", pos, ", restarting playback");
                        PlayerMetadataSource dataSource = dataSources.get(playlist.playlistType);
                        if (dataSource == null) {
                            BCLog2.w("error while playing, but no metadatasource found for type ", playlist.playlistType);
                            return handled;
                        }
                        dataSource.refreshTrackPlayerInfo(current.id, new MetadataRefreshCallback() {
                            @Override
                            public void onSuccess(long trackID, TrackURL trackDownloadUrl) {
                              BCLog2.i("retrying with refreshed url for track:", current.id);
                              playPlaylist(playlist.playlistType, playlist.playlistID, current.id);
                              observable.notifyObservers(new StateEvent(null));
                            }

                            @Override
                            public void onFailure(long trackID, Throwable error) {
                              BCLog2.e(error, "player couldn't get refreshed url for track", current.id);
                              observable.notifyObservers(new StateEvent(null));
                            }
                        });
                        return true;
                    }
                } else if (extra == Integer.MIN_VALUE) {
                    // These two extras release the player; the first returns without the error
                    // StateEvent, the second falls through to send it.
                    stopMediaPlayer(true);
                    BCLog2.w("onerror: attempting to recover from what:", what, ", extra:", extra);
                    return handled;

                } else if (extra == -107) {
                    stopMediaPlayer(true);
                    BCLog2.w("onerror: attempting to recover from what:", what, ", extra:", extra);
                }
            } else {
                // Unknown
                stopMediaPlayer(true);
                BCLog2.e("onerror: attempting to recover from what:", what, ", extra:", extra);

            }
        }
        // Error event carrying the raw what and extra values.
        observable.notifyObservers(new StateEvent(what, extra));
        return handled;
    }

    /**
     * Preparations of players that were replaced in the meantime are ignored.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == currentMediaPlayer) {
            if (BCLog.on()) { BCLog.i("Player.onPrepared"); }
            currentMediaPlayerPrepared = true;

            Handler h = new Handler(Looper.getMainLooper());

            // The follow-up runs on a new thread; the main-looper Handler created above is not
            // used.
            new Thread(new Runnable() {
                public void run() {
                    switch (state) {
                        case STATE_PLAYING: // fall through
                        case STATE_BUFFERING:
                            // If the user paused while the player was preparing, it stays stopped
                            // in PAUSED instead of starting.
                            if (wantsToPlay) {
                                if (BCLog.on()) { BCLog.i("Player.onPrepared: STATE_PLAYING or STATE_BUFFERING, wants to play"); }
                                try {
                                    if (BCLog.on()) { BCLog.i("Player.onPrepared: Starting media player."); }

                                  // apply a seek requested before the player was prepared
                                  if (mPostPrepareSeekTo != null) {
                                    // Seconds to milliseconds, for example 12.5f to 12500; the
                                    // value is cleared so it applies only to this first prepare.
                                    int dest = (int)(mPostPrepareSeekTo * 1000);
                                    mPostPrepareSeekTo = null;
                                    mp.seekTo(dest);
                                  }

                                  mp.start();

                                  if (BCLog.on()) { BCLog.i("Player.onPrepared: notifying observers."); }

                                    observable.notifyObservers(new StateEvent(null));
                                    if (BCLog.on()) { BCLog.i("Player.onPrepared: updating notification."); }

                                    updateNotification(currentTrack());
                                    if (BCLog.on()) { BCLog.i("Player.onPrepared: updated notification."); }

                                    timeUpdateHandler.restart();
                                    if (BCLog.on()) { BCLog.i("Player.onPrepared: changing state: STATE_PLAYING"); }

                                    changeState(STATE_PLAYING);
                                } catch (IllegalStateException ise) {
                                    changeState(STATE_PAUSED);
                                }

                            } else {
                                changeState(STATE_PAUSED);
                            }
                            break;

                        case STATE_SEEKING:
                            // desiredSeek is in milliseconds; for a master mix 250000 ms becomes
                            // 250.0 s, which maps to index 1 with tracks at 0, 180 and 400.
                            if (desiredSeek != null) {
                                if (BCLog.on()) { BCLog.i("Player.onPrepared: seeking player to " + desiredSeek + " in onPrepared handler"); }

                                try {
                                    mp.setOnSeekCompleteListener(desiredSeekListener);
                                    mp.seekTo(desiredSeek);
                                    mp.start();

                                    if (playlist.masterTrackUrl != null) {
                                        int index = playlist.masterTimeToTrackIndex(desiredSeek / 1000.0f);

                                        if (index != -1) {

                                            if (BCLog.on()) { BCLog.w("Player.onPrepared: master track moved to track " + index); }

                                            currentQueueIndex = index;
                                        } else {

                                            if (BCLog.on()) { BCLog.w("Player.onPrepared: master track lookup failed"); }

                                        }
                                    }

                                    desiredSeek = null;
                                    desiredSeekListener = null;
                                    observable.notifyObservers(new StateEvent(null));
                                    updateNotification(currentTrack());
                                    timeUpdateHandler.restart();
                                } catch (IllegalStateException ise) {
                                    changeState(STATE_PAUSED);
                                }

                            }
                            break;
                    }
                }
            }).start();

        }
    }

    /**
     * Used by onError's IO-error path; onSuccess replays the track and onFailure only notifies
     * observers.
     */
    public interface MetadataRefreshCallback {
        public void onSuccess(long trackID, TrackURL trackDownloadUrl);
        public void onFailure(long trackID, Throwable refreshError);
    }

    //
    // TimeHandler
    //

    protected class TimeHandler extends Handler {
        /**
         * Milliseconds between ticks while playing: four ticks per second for play stats,
         * master-mix tracking and observer refresh.
         */
        protected int interval = 250;

        /**
         * Reschedules itself only while playing, but notifies observers on every tick, so one last
         * refresh follows a pause.
         */
        @Override
        public void handleMessage(Message message) {
            if (isPlaying()) {
                maybeRecordPlay();
                updateMasterPlaylistTrack();
                sendMessageDelayed(obtainMessage(), interval);
            }
            observable.notifyObservers(new StateEvent(null));
        }

        /**
         * Loop messages use what 0, so removing 0 cancels any pending tick and keeps a single tick
         * chain running.
         */
        public void restart() {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), interval);
        }
    }
}
