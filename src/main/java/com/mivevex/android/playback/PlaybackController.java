package com.mivevex.android.playback;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.android.playback.event.PlaybackModeChangedEvent;
import com.mivevex.android.playback.queue.QueuePopulator;
import com.mivevex.android.playback.queue.QueuePopulatorFactory;
import com.mivevex.android.player.PlayerService;
import com.mivevex.android.player.SharedMediaSession;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.events.QueueCurrentTrackChangedEvent;
import com.mivevex.android.shared.player.events.TrackFinishedEvent;
import com.mivevex.shared.util.WeakObservable;

import java.util.Observable;
import java.util.Observer;

/**
 * Keeps one QueuePopulator in step with the playback mode and the current track. When no populator
 * can serve the current track, the mode drops back to NORMAL.
 */
@MainThread
public class PlaybackController implements Observer, PlayerServiceProvider.Callback {

  @NonNull
  private final PlayerServiceProvider mPlayerServiceProvider;
  private final QueuePopulatorFactory mQueuePopulatorFactory;
  @NonNull private final WeakObservable mObservable;

  private com.mivevex.android.shared.player.PlaybackController mPlayer;
  private Queue mQueue;

  @Nullable private QueuePopulator mPopulator;
  private PlaybackMode mCurrentMode = PlaybackMode.NORMAL;


  PlaybackController(@NonNull PlayerServiceProvider playerServiceProvider, @NonNull QueuePopulatorFactory populatorFactory) {
    mPlayerServiceProvider = playerServiceProvider;
    // The service arrives later through onReady. Until then mPlayer and mQueue are null.
    mPlayerServiceProvider.getPlayerService(PlaybackController.this);
    mQueuePopulatorFactory = populatorFactory;
    mObservable = new WeakObservable("playback-controller");
  }

  public PlaybackController() {
    this(SharedMediaSession.getInstance(), new QueuePopulatorFactory());
  }

  public void setMode(PlaybackMode mode) {
    // Calling setMode before onReady throws.
    if (mQueue == null) {
      throw new UnsupportedOperationException("Player and queue have not been initialized yet.");
    }

    // The old populator is always released before a new one replaces it.
    if (mPopulator != null) {
      mPopulator.release();
    }

    // make sure can set this mode
    mPopulator = mQueuePopulatorFactory.getPopulator(mode, mQueue.getCurrentTrack());
    // A null populator means the mode is impossible for the current track. Observers are then
    // notified with NORMAL, not the requested mode.
    if (mPopulator == null) {
      mCurrentMode = PlaybackMode.NORMAL;
    } else {
      mCurrentMode = mode;
      mPopulator.setupQueue(mQueue);
    }
    mObservable.notifyObservers(new PlaybackModeChangedEvent(mCurrentMode));
  }
  public PlaybackMode getMode() {
    return mCurrentMode;
  }
  public PlaybackMode getNextLoopMode(Track track) {
    return mCurrentMode == null ? PlaybackMode.NORMAL.getNextLoopMode(track) : mCurrentMode.getNextLoopMode(track);
  }

  public PlaybackMode getNextShuffleMode(Track track) {
    return mCurrentMode == null ? PlaybackMode.NORMAL.getNextShuffleMode(track) : mCurrentMode.getNextShuffleMode(track);
  }

  public boolean isModePossible(PlaybackMode mode) {
    return mQueue == null ? false : isModePossible(mode, mQueue.getCurrentTrack());
  }
  public boolean isModePossible(PlaybackMode mode, Track track) {
    return track == null ? false : mQueuePopulatorFactory.isModePossible(mode, track);
  }

  public Observable getEventTarget() {
    return mObservable;
  }

  @Override public void onReady(PlayerService service) {
    mPlayer = com.mivevex.android.shared.player.PlaybackController.getInstance();
    mQueue = mPlayer.getQueue();

    mPlayer.getEventTarget().addObserver(this);
    mQueue.getNotifier().addObserver(this);
  }

  private void onTrackFinished() {
    if (mQueue != null && mPopulator != null) {
      mPopulator.onTrackFinished(mQueue);
    }
  }

  private void onCurrentTrackChanged(final Track track) {
    // Every played track change re-asks the factory for a populator in the current mode.
    QueuePopulator candidateNewPopulator = mQueuePopulatorFactory.getPopulator(mCurrentMode, track);
    if (candidateNewPopulator == null) {
      if (mPopulator != null) { mPopulator.release(); }
      mPopulator = null;
      mCurrentMode = PlaybackMode.NORMAL;
      mObservable.notifyObservers(new PlaybackModeChangedEvent(mCurrentMode));
    } else if (mPopulator != null && mPopulator.equalsAndCanBeReused(candidateNewPopulator)) {
      mPopulator.onTrackChanged(mQueue, track);
    } else {
      if (mPopulator != null) { mPopulator.release(); }
      mPopulator = candidateNewPopulator;
      mPopulator.setupQueue(mQueue);
    }
  }

  @Override
  public void update(Observable obs, Object data) {
    if (data instanceof TrackFinishedEvent) {
      onTrackFinished();
    }

    // Only track changes that will start playing drive populator changes.
    if (data instanceof QueueCurrentTrackChangedEvent && ((QueueCurrentTrackChangedEvent) data).shouldPlayWhenReady()) {
      onCurrentTrackChanged(mQueue.getCurrentTrack());
    }
  }
}
