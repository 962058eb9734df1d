/*
 * Plays queued tracks on the device through a single ExoPlayer and reports its state to
 * PlayerController. playTracks stops whatever is playing; once the player service is up,
 * startPlayback requests audio focus, builds a TrackStream from the queue and loads it. ExoPlayer
 * callbacks go through handlePlayerState, which sets the shared state field and, when a track
 * ends, calls handleQueueEnd to repeat, loop, stop or advance. A timer copies the ExoPlayer
 * position into position, in seconds, once a second. Failed streams are rebuilt and retried, and
 * audio-focus changes duck, pause or resume playback.
 */
package app.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.PlaybackException;

import com.mivevex.android.player.SharedMediaSession;
import com.mivevex.tellato.player.Player;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerTrackFactory;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import app.stats.StatsController;

import androidx.media3.common.PlaybackParameters;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import util.Throttle;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

import player.queue.TrackQueue;

/**
 * Plays tracks on the device with ExoPlayer.
 */
public class LocalPlayer implements Player, androidx.media3.common.Player.Listener, AudioManager.OnAudioFocusChangeListener {
  public static final BCLog LOG = BCLog.PLAYER_LOG;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Next and back each have their own throttle, so the two are gated independently.
   */
  public final Throttle nextThrottle = new Throttle(250);
  public final Throttle backThrottle = new Throttle(250);

  /**
   * Holds the application context weakly; methods that need a context return early once it has
   * been cleared.
   */
  public final WeakReference<Context> contextRef;
  public final ExoPlayer exoPlayer;
  public final AudioManager audioManager;
  /**
   * In seconds, while ExoPlayer works in milliseconds. Set by positionUpdater, by seek and by
   * track changes.
   */
  public float position = 0;
  public boolean cacheEnabled = false;
  /**
   * Set when focus is lost and read on the next gain, so only playback that was running at the
   * moment of the loss starts again.
   */
  public boolean resumeOnFocus;

  /**
   * onPlayerError and isAtTrackEnd compare this item's track ID with the controller's current
   * track, so events from a stream that has been replaced are ignored.
   */
  public TrackStream currentItem;

  public PlayerTrackFactory.PlayerState state = PlayerTrackFactory.PlayerState.STOPPED;

  public Timer positionTimer = null;

  /**
   * Runs on the main thread through mainHandler. Outside PLAYING it leaves position untouched, so
   * a paused track keeps reporting where it stopped. For example, 12,345 ms becomes 12.345 s.
   */
  public final Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      if (contextRef.get() == null || state != PlayerTrackFactory.PlayerState.PLAYING) {
        return;
      }

      position = exoPlayer.getCurrentPosition()/1000f;
      PlayerController.getInstance().notifyStateChanged();
    }
  };

  /**
   * Builds the player with a custom load control and registers this as its listener. resetPlayer
   * then removes and re-adds that listener, so only one registration remains, and leaves the
   * player stopped with no media.
   */
  public LocalPlayer(Context ctx) {
    Context appContext = ctx.getApplicationContext();
    contextRef = new WeakReference<>(appContext);

    // Under DefaultLoadControl's parameter order, this buffers at least 30 s and at most 300 s
    // ahead, starts playback after 2.5 s and resumes after a rebuffer at 5 s. Prioritizing time
    // lets these durations win over the byte-size limit.
    DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();

    // Buffer durations in milliseconds
    loadControlBuilder.setBufferDurationsMs(30 * 1000, 300 * 1000, 2500, 5000);
    loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);

    DefaultLoadControl loadControl = loadControlBuilder.build();

    exoPlayer = new ExoPlayer.Builder(appContext).setLoadControl(loadControl).build();
    exoPlayer.addListener(this);
    audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

    resetPlayer();
  }

  @Override
  public void activate() {
    LOG.info("LocalPlayer - activating");
    setCacheEnabled(AudioCache.getInstance().hasCacheDir());
  }

  @Override
  public void backTrack() {
    // With a queue, a successful reverse skip resets the queue and stops playback; otherwise a
    // successful rewind restarts the current track. Without a queue the current track just
    // restarts.
    backThrottle.runIfIntervalElapsed(() -> {
      LOG.info("LocalPlayer - previous track");
      TrackQueue queue = getCurrentQueue();

      if (queue != null) {
        if (queue.skipInDirection(TrackQueue.Direction.REVERSE)) {
          queue.reset();
          resetPlayer();
        } else if (queue.rewind()) {
          restartTrack();
        }
      } else {
        restartTrack();
      }
    });
  }

  @Override
  public TrackQueue backfillQueue() {
    // No-op, backfilling not supported with local player.
    return null;
  }

  @Override
  public void backfilledQueue() {
    // No-op, backfilling not supported with local player.
  }

  @Override
  public void deactivate() {
    LOG.info("LocalPlayer - deactivating");
    resetPlayer();
    setCacheEnabled(AudioCache.getInstance().hasCacheDir());
  }

  @Override
  public float getAvailableDuration() {
    // Returned as ExoPlayer reports it, in milliseconds, while getCurrentPosition is in seconds.
    return exoPlayer.getDuration();
  }

  @Override
  public float getCurrentPosition() {
    return position;
  }

  @Override
  public PlayerType getPlayerType() {
    return PlayerType.LOCAL;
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
    // True as soon as play has been requested, even while ExoPlayer is still buffering, or
    // whenever the state field is PLAYING.
    return exoPlayer.getPlayWhenReady() || state == PlayerTrackFactory.PlayerState.PLAYING;
  }

  @Override
  public boolean isPlayingQueue(long queueID) {
    return currentItem != null && currentItem.getItemKey() == queueID;
  }

  @Override
  public boolean isStopped() {
    return state == PlayerTrackFactory.PlayerState.STOPPED;
  }

  @Override
  public void nextTrack() {
    nextThrottle.runIfIntervalElapsed(() -> {
      LOG.info("LocalPlayer - next track");

      TrackQueue queue = getCurrentQueue();
      // The order decides the outcome: repeat-queue wins over loop-one, and both win over stopping
      // at the end. When none of these apply, the track advances only if seekNextChapter succeeds;
      // otherwise the tap does nothing.
      if (queue == null) {
        advanceToNextTrack();
      } else if (PlayerController.getInstance().shouldRepeatQueue()) {
        queue.reset();
        replayQueue(queue);
      } else if (PlayerController.getInstance().isLoopOne()) {
        restartTrack();
      } else if (queue.isAtEnd() || queue.skipNext()) {
        LOG.verbose("LocalPlayer - queue ended playback on next-track tap");
        queue.reset();
        resetPlayer();
      } else if (queue.seekNextChapter()) {
        advanceToNextTrack();
      }
    });
  }

  @Override
  public void onAudioFocusChange(int focus) {
    // Focus change values not listed here are ignored.
    switch (focus) {
      case AudioManager.AUDIOFOCUS_GAIN:
        onAudioFocusGained();
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        onAudioFocusLost(false, true);
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        onAudioFocusLost(false, false);
        break;

      case AudioManager.AUDIOFOCUS_LOSS:
        onAudioFocusLost(true, false);
        break;
    }
  }

  @Override
  public void onPlaybackStateChanged(int playbackState) {
    handlePlayerState(exoPlayer.getPlayWhenReady(), playbackState);
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    TrackQueue queue = getCurrentQueue();
    TrackInfo track = PlayerController.getInstance().getCurrentTrack();

    // Only errors for the track that is current in both the controller and the loaded stream are
    // handled, so late errors from a replaced stream are dropped.
    if (queue == null || track == null || currentItem == null || track.getTrackID() != currentItem.getTrackId()) {
      return;
    }

    LOG.error("LocalPlayer - error playing "+ track.getTrackType() + " track (" + track.getTrackID() + "): " + error.getErrorCodeName() + " - " + error.getMessage());
    StatsController.getInstance().recordEvent("play_error");

    // No retry is attempted while disconnected; the error is only counted.
    if (!Platform.getNetwork().isConnected()) {
      StatsController.getInstance().recordEvent("play_retry_unable");
      LOG.warn("LocalPlayer - unable to retry playing the current track, currently disconnected");
      return;
    }

    // Only owned tracks are retried. A cached stream flagged as preload is retried streaming-only.
    // A cached stream without that flag has its cache entry cleared and is retried from the same
    // position; if playback had moved past 0, downloadImmediately is also requested. An uncached
    // preload stream is given up on, and any other uncached stream is retried streaming-only.
    if (track.isOwned()) {
      AudioCache audioCache = AudioCache.getInstance();

      if (currentItem.isCached()) {

        if (currentItem.isPreload()) {
          LOG.info("LocalPlayer - retrying a cached track failed, trying streaming-only");
          retryPlayback(queue, true);

        } else {
          LOG.info("LocalPlayer - cached track failed to play, purging track and retrying play");
          audioCache.clearTrack(track.getTrackID());
          retryPlayback(queue, false);

          if (position > 0) {
            audioCache.downloadImmediately(track.getTrackID());
          }
        }
      } else {

        if (currentItem.isPreload()) {
          LOG.info("LocalPlayer - retrying stream of owned track failed, bailing");
          return;
        }

        LOG.info("LocalPlayer - streaming track failed, retrying");
        retryPlayback(queue, true);
      }

      StatsController.getInstance().recordEvent("play_retry_owned");
    }
  }

  @Override
  public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    // Reads the state back from the player: the int argument is the change's reason, not the state.
    handlePlayerState(playWhenReady, exoPlayer.getPlaybackState());
  }

  @Override
  public void pause() {
    // The state is set before ExoPlayer reports back, so isPaused is true straight away.
    state = PlayerTrackFactory.PlayerState.PAUSED;
    exoPlayer.setPlayWhenReady(false);
  }

  @Override
  public void playTracks(TrackQueue queue, PlayerTrackFactory.PlaybackStatus status) {
    Context ctx = contextRef.get();
    if (ctx == null) {
      return;
    }

    // Stops current playback but keeps the player service running, so a null queue simply stops.
    // startPlayback runs from the service-start callback.
    resetPlayback(false);

    if (queue != null) {
      SharedMediaSession.getInstance().startPlayerService(() -> startPlayback(ctx, queue, status));
    }
  }

  @Override
  public void queueUpdated() {
    PlayerController.getInstance().notifyQueueChanged();
  }

  public void replayQueue(TrackQueue queue) {
    PlayerController controller = PlayerController.getInstance();
    // Plays the queue again from position 0 with the controller's current rate and loop state.
    PlayerTrackFactory.PlaybackStatus status = new PlayerTrackFactory.PlaybackStatus(
        0, controller.getPlaybackRate(), controller.getLoopState(), true);

    playTracks(queue, status);
  }

  @Override
  public void resume() {
    // Does nothing when audio focus is denied. It reapplies the controller's rate before playing,
    // because setPlaybackRate skips the player while it is paused.
    SharedMediaSession.getInstance().startPlayerService(() -> {
      if (!requestAudioFocus()) {
        return;
      }

      exoPlayer.setPlaybackParameters(new PlaybackParameters(PlayerController.getInstance().getPlaybackRate()));
      exoPlayer.setPlayWhenReady(true);
    });
  }


  @Override
  public void seek(float desiredPos) {
    if (this.currentItem == null) {
      return;
    }

    // restartTrack seeks to 0, so this case also signals a track change. The pause, seek and
    // resume are posted to the main thread. resume asks for focus again, and if focus is denied
    // the track stays paused at the new position.
    if (desiredPos == 0) {
      PlayerController.getInstance().notifyTrackChanged();
    }

    mainHandler.post(() -> {
      pause();
      position = desiredPos;
      // Converts to milliseconds before the cast, so 12.7 s seeks to 12,700 ms.
      long seekPosMS = (long) (desiredPos * 1000);
      exoPlayer.seekTo(seekPosMS);
      resume();
    });
  }

  public void setCacheEnabled(boolean enabled) {
    // Equal values are ignored, so updateOwnedTrack runs only when the setting actually changes.
    if (this.cacheEnabled != enabled) {
      applyCacheSetting(enabled);
    }
  }

  @Override
  public void setLoop(PlayerTrackFactory.LoopMode mode) {
    // No-op: not supported.
  }

  @Override
  public void setPlaybackRate(float speed) {
    // Takes effect only while playing, buffering or seeking; a paused player keeps its old rate
    // until resume sets it.
    if (!isPlaying() && !isBuffering() && !isSeeking()) {
      return;
    }

    exoPlayer.setPlaybackParameters(new PlaybackParameters(speed));
  }

  @Override
  public void stop() {
    resetPlayer();
  }

  private void advanceToNextTrack() {
    LOG.verbose("LocalPlayer - Advancing player to next track");
    Context ctx = contextRef.get();
    if (ctx == null) {
      return;
    }

    TrackQueue queue = getCurrentQueue();
    if (queue == null) {
      return;
    }

    TrackStream next = createNextItem(ctx, queue);
    if (next == null) {
      LOG.info("LocalPlayer - unable to advance track, at the end of the queue!");
      return;
    }

    // When the current item is cached and the player moves to a different track, that track ID is
    // handed to AudioCache's queue.
    if (currentItem != null && currentItem.isCached() && currentItem.getTrackId() != next.getTrackId()) {
      AudioCache.getInstance().enqueueTrack(currentItem.getTrackId());
    }

    // The queue moves to the next item before notifyTrackChanged, so listeners read the new
    // current item. A SEEKING state becomes PLAYING, since the new track starts at 0 and is set to
    // play at once.
    mainHandler.post(() -> {
      position = 0;

      if (state == PlayerTrackFactory.PlayerState.SEEKING) {
        state = PlayerTrackFactory.PlayerState.PLAYING;
      }

      restartTimers();
      queue.advanceToQueueItem(next.getQueueItemId(), next.getTrackId());
      PlayerController.getInstance().notifyTrackChanged();
      loadTrack(next);
      exoPlayer.setPlayWhenReady(true);
    });
  }

  private TrackQueue getCurrentQueue() {
    return PlayerController.getInstance().getQueue();
  }

  public final void applyCacheSetting(boolean enabled) {
    cacheEnabled = enabled;
    updateOwnedTrack();
  }

  public final void stopPlayback(boolean stopPlayerService) {
    // Releases focus and clears the media before setting STOPPED and position 0. For an owned
    // album, all of its track IDs are passed to AudioCache. The player service stops only when
    // asked to, but the controller is always told the track changed.
    audioManager.abandonAudioFocus(this);

    exoPlayer.stop();
    exoPlayer.clearMediaItems();
    state = PlayerTrackFactory.PlayerState.STOPPED;
    position = 0;

    TrackQueue queue = getCurrentQueue();
    if (queue != null && queue.isOwnedAlbum()) {
      AudioCache.getInstance().enqueueTracks(queue.getTrackIds());
    }

    if (stopPlayerService) {
      SharedMediaSession.getInstance().stopPlayerService();
    }

    PlayerController.getInstance().notifyTrackChanged();
  }

  /**
   * Without audio focus nothing is loaded. Otherwise the state is set to BUFFERING or PAUSED from
   * the autoplay flag before loading, and the queue's current index is initialised. A positive
   * start position is converted to milliseconds and sought to, for example 42.5 s to 42,500 ms.
   */
  public final void startPlayback(Context ctx, TrackQueue queue, PlayerTrackFactory.PlaybackStatus status) {
    if (!requestAudioFocus()) {
      return;
    }

    TrackStream first = createTrackItem(ctx, queue, status);
    if (first != null) {
      position = status.getPosition();

      if (status.isAutoplay()) {
        state = PlayerTrackFactory.PlayerState.BUFFERING;
      } else {
        state = PlayerTrackFactory.PlayerState.PAUSED;
      }

      queue.initCurrentIfUnset();
      loadTrack(first);
      PlayerController.getInstance().notifyTrackChanged();

      // Seek to playback position if needed
      if (status.getPosition() > 0) {
        long seekPosMS = (long) (status.getPosition() * 1000);
        exoPlayer.seekTo(seekPosMS);
      }

      // With autoplay off the state is PAUSED at this point, so setPlaybackRate leaves the rate
      // unchanged.
      setPlaybackRate(status.getPlaybackRate());

      exoPlayer.setPlayWhenReady(status.isAutoplay());

    } else {
      // No playable track, so notify and reset state.
      PlayerController.getInstance().notifyStateChanged();
      state = PlayerTrackFactory.PlayerState.STOPPED;
    }

    PlayerController.getInstance().notifyQueueUpdated();
    // Restart the timers after a short delay
    mainHandler.postDelayed(this::restartTimers, 500);
  }

  private void startPositionTimer() {
    // Never starts while stopped and never adds a second timer. The TimerTask runs on the Timer's
    // own thread, so it only posts positionUpdater to the main thread. The first tick comes after
    // 1 s, then one every 1 s.
    if (state == PlayerTrackFactory.PlayerState.STOPPED || positionTimer != null) {
      return;
    }

    positionTimer = new Timer();
    positionTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        mainHandler.post(positionUpdater);
      }
    }, 1000, 1000);
  }

  public final void resetPlayback(boolean stopPlayerService) {
    // The listener is removed while stopping, so callbacks raised by stop and clearMediaItems do
    // not reach handlePlayerState. Re-registering does not start the timer, because the state is
    // now STOPPED.
    unregisterListener();
    stopPlayback(stopPlayerService);
    registerListener();
  }

  public final void restartTimers() {
    stopPositionTimer();
    startPositionTimer();
  }

  private void resetPlayer() {
    resetPlayback(true);
  }

  private void restartTrack() {
    LOG.info("LocalPlayer - restarting current track");
    seek(0);
  }

  public final void retryPlayback(TrackQueue queue, boolean streamOnly) {
    // Falls back to the default index when no current index is set and resets the queue to it. It
    // then replays from the last known position, in seconds, with the controller's rate and loop
    // state and the given streamOnly flag.
    int idx = (queue.getCurrentIndex() == null) ? queue.getDefaultIndex() : queue.getCurrentIndex();
    LOG.info("LocalPlayer - retrying play of track "+idx+" : "+position);
    queue.resetPosition(idx);

    PlayerController controller = PlayerController.getInstance();
    PlayerTrackFactory.PlaybackStatus status = new PlayerTrackFactory.PlaybackStatus(
        position, controller.getPlaybackRate(), controller.getLoopState(), true, streamOnly, true);

    playTracks(queue, status);
  }

  public final void registerListener() {
    startPositionTimer();
    exoPlayer.addListener(this);
  }

  public final boolean requestAudioFocus() {
    int result;

    // API 26 and later need an AudioFocusRequest; older versions use the stream-based call. Only
    // an immediate grant counts, so any other result leaves playback unstarted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AudioAttributes attrs = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build();

      AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(attrs)
          .setOnAudioFocusChangeListener(this)
          .build();

      result = audioManager.requestAudioFocus(req);
    } else {
      result = audioManager.requestAudioFocus(
          this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
      );
    }

    return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
  }

  public void onAudioFocusGained() {
    LOG.debug("LocalPlayer - gained audio focus");

    exoPlayer.setVolume(1.0f);

    if (!isPlaying() && resumeOnFocus) {
      resume();
    }

    resumeOnFocus = false;
  }

  public void onAudioFocusLost(boolean permanent, boolean canDuck) {
    LOG.debug("LocalPlayer - lost audio focus");

    // Read before pausing, because pause turns off play-when-ready and isPlaying would then be
    // false.
    resumeOnFocus = isPlaying();

    if (permanent) {
      pause();
    } else {
      if (canDuck) {
        exoPlayer.setVolume(0.2f);
      } else {
        pause();
      }
    }
  }

  public final void handlePlayerState(boolean playWhenReady, int exoState) {
    switch (exoState) {
      case ExoPlayer.STATE_BUFFERING:
        // Buffering reported at the end of the track means playback ended
        if (isAtTrackEnd()) {
          handleQueueEnd();
        } else {
          state = PlayerTrackFactory.PlayerState.BUFFERING;
          PlayerController.getInstance().notifyStateChanged();
        }
        break;

      case ExoPlayer.STATE_READY:
        // READY means the media is loaded: the state becomes PLAYING or PAUSED depending only on
        // whether play was requested.
        state = (playWhenReady) ? PlayerTrackFactory.PlayerState.PLAYING : PlayerTrackFactory.PlayerState.PAUSED;
        PlayerController.getInstance().notifyStateChanged();
        break;

      case ExoPlayer.STATE_IDLE:
        state = PlayerTrackFactory.PlayerState.STOPPED;
        PlayerController.getInstance().notifyStateChanged();
        break;

      case ExoPlayer.STATE_ENDED:
        handleQueueEnd();
        break;
    }
  }

  public final void unregisterListener() {
    stopPositionTimer();
    exoPlayer.removeListener(this);
  }

  public boolean isSeeking() {
    return state == PlayerTrackFactory.PlayerState.SEEKING;
  }

  private void stopPositionTimer() {
    if (positionTimer != null) {
      positionTimer.cancel();
      positionTimer = null;
    }
  }

  public final void loadTrack(TrackStream trackItem) {
    currentItem = trackItem;

    // Media usage, music content type
    androidx.media3.common.AudioAttributes audioAttributes = new androidx.media3.common.AudioAttributes.Builder()
        .setUsage(1)
        .setContentType(2)
        .build();

    // Passing false stops ExoPlayer from handling audio focus itself, because this class requests
    // focus and reacts to its changes. prepare starts loading but not playing; callers set
    // play-when-ready afterwards.
    exoPlayer.setAudioAttributes(audioAttributes, false);

    exoPlayer.setMediaSource(currentItem.getSource());
    exoPlayer.prepare();
  }

  /**
   * Uses the same order as nextTrack: repeat-queue, then loop-one. Next, a true skipNext or a
   * queue at its end resets the queue and stops playback. Otherwise it moves to the next track.
   */
  public final void handleQueueEnd() {
    TrackQueue queue = getCurrentQueue();

    if (queue == null) {
      return;
    }

    if (PlayerController.getInstance().shouldRepeatQueue()) {
      queue.reset();
      replayQueue(queue);
    } else if (PlayerController.getInstance().isLoopOne()) {
      restartTrack();
    } else if (queue.skipNext()) {
      LOG.info("LocalPlayer - queue killed unowned playback");
      queue.reset();
      resetPlayer();
    } else if (queue.isAtEnd()) {
      LOG.info("LocalPlayer - queue naturally ended");
      queue.reset();
      resetPlayer();
    } else {
      advanceToNextTrack();
    }
  }

  public final boolean isAtTrackEnd() {
    final TrackInfo info = PlayerController.getInstance().getCurrentTrack();

    // The controller's current track must match the loaded stream. Position is compared with the
    // track duration, so a position of 181.0 with a duration of 181 counts as ended.
    return info != null && currentItem != null
        && info.getTrackID() == currentItem.getTrackId()
        && position >= info.getDuration();
  }

  public final TrackStream createTrackItem(Context ctx, TrackQueue queue, PlayerTrackFactory.PlaybackStatus status) {
    TrackInfo track = queue.getDefaultTrack();

    if (track != null) {
      long pos = queue.getPlaybackPosition();

      boolean isPreload = status.isShuffled() || cacheEnabled;
      boolean noErrorRecovery = status.isMuted();

      // Starts from the status position, unlike createNextItem, which always starts at 0.
      return TrackStream.createWithOptions(ctx, pos, track, status.getPosition(), noErrorRecovery, isPreload);
    } else {
      return null;
    }
  }

  public final TrackStream createNextItem(Context ctx, TrackQueue queue) {
    TrackInfo track = queue.getNextTrack();

    if (track != null) {
      long pos = queue.getPlaybackPosition();
      return TrackStream.create(ctx, pos, track, 0, !cacheEnabled);
    } else {
      return null;
    }
  }

  /**
   * Rebuilds the stream for the owned track at the current position after the cache setting
   * changes. It stops early when playback is locked, when there is no queue or owned track, when
   * the new stream can't be built, when both old and new streams are cached, or when both have the
   * same path. Otherwise the new stream is loaded and played on the main thread.
   */
  public final void updateOwnedTrack() {
    Context ctx = contextRef.get();
    if (ctx == null) {
      return;
    }

    TrackQueue queue = getCurrentQueue();
    if (PlayerController.getInstance().isPlaybackLocked() || queue == null) {
      return;
    }

    TrackInfo curTrack = queue.getCurrentTrackAtPosition(position);
    if (curTrack == null || !curTrack.isOwned()) {
      return;
    }

    TrackStream item = TrackStream.create(ctx, queue.getPlaybackPosition(), curTrack, position, !cacheEnabled);
    boolean hasCurrent = currentItem != null;

    if (item == null
        || (hasCurrent && item.isCached() && currentItem.isCached())
        || (hasCurrent && Objects.equals(item.getPath(), currentItem.getPath()))) {
      return;
    }

    mainHandler.post(() -> {
      loadTrack(item);
      exoPlayer.setPlayWhenReady(true);
    });
  }
}
