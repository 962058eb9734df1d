package com.mivevex.android.shared.player;

import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.android.shared.player.events.TrackFinishedEvent;
import com.mivevex.android.shared.player.events.TrackPlayingEvent;
import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import player.queue.TrackQueue;
import playback.PlaybackEvents;

/**
 * Process-wide front for the player widgets: they fill its Queue and drive the transport through
 * it. It plays the queue's tracks on the program's player (PlayerController), keeps the queue's
 * current track in step with the player's and passes the player's state changes on to
 * PlaybackEvents as PlaybackStateChanges. Times here are in milliseconds.
 */
public class PlaybackController implements Observer {

	private static final PlaybackController instance = new PlaybackController();

	private final Queue mQueue = new Queue(-1);

	/** The player's queue that plays mQueue; the player on another queue plays nothing of it. */
	private TrackQueue mPlaying;

	private PlaybackRate mRate = PlaybackRate.DEFAULT;

	private final WeakObservable mPlayerEvents = new WeakObservable("playback-controller-player");

	private PlaybackController() {
		PlayerStateNotifier.getInstance().getObservable().addObserver(this);
	}

	public static PlaybackController getInstance() {
		return instance;
	}

	private static PlayerController player() {
		return PlayerController.getInstance();
	}

	private boolean isPlayingQueue() {
		return mPlaying != null && player().queue == mPlaying;
	}

	public Queue getQueue() {
		return mQueue;
	}

	/**
	 * The queue's events: contents and current track changes.
	 */
	public Observable getQueueObservable() {
		return mQueue.getNotifier();
	}

	/**
	 * The player's events of the queue's tracks: TrackPlayingEvent as it plays, TrackFinishedEvent
	 * when it moves on from a track played through (its complete play counted).
	 */
	public Observable getEventTarget() {
		return mPlayerEvents;
	}

	public Track getCurrentTrack() {
		return isPlayingQueue() ? mQueue.getCurrentTrack() : null;
	}

	public Track getTrack(int index) {
		return mQueue.getTrackAt(index);
	}

	public Track getPreviousTrack() {
		return mQueue.peekPrevious();
	}

	public Track getNextTrack() {
		return mQueue.peekNext();
	}

	public int getCurrentPosition() {
		return isPlayingQueue() ? (int) (player().getCurrentPosition() * 1000) : 0;
	}

	public int getDuration() {
		Track track = getCurrentTrack();
		return track == null ? 0 : track.getDuration();
	}

	public boolean isPlaying() {
		return isPlayingQueue() && player().isPlaying();
	}

	public boolean isBuffering() {
		return isPlayingQueue() && player().isBuffering();
	}

	/**
	 * Replaces the queue with the tracks and plays the one at index from fromMillis at the given
	 * rate; playStatEvent is recorded as the stat of this play.
	 */
	public void playTracks(List<Track> tracks, int index, int fromMillis, PlaybackRate rate, String playStatEvent) {
		mQueue.appendAll(tracks);
		mRate = rate;
		play(index, fromMillis, playStatEvent);
	}

	public void setCurrentTrack(int index, boolean play, int fromMillis) {
		if (play) {
			play(index, fromMillis, null);
		} else {
			mQueue.playTrackAtTimecode(index, false, fromMillis);
		}
	}

	public void selectTrack(int index, boolean play) {
		setCurrentTrack(index, play, 0);
	}

	private void play(int index, int fromMillis, String playStatEvent) {
		List<TrackInfo> trackInfos = new ArrayList<>();
		for (Track track : mQueue.getTracks()) {
			trackInfos.add(track.toTrackInfo());
		}
		mQueue.playTrackAtTimecode(index, true, fromMillis);
		player().playTrackList(trackInfos, index, fromMillis / 1000f, mRate.getRate(), playStatEvent);
		mPlaying = player().queue;
	}

	public void skipToPrevious() {
		if (isPlayingQueue()) {
			player().previousTrack();
		}
	}

	public void skipToNext() {
		if (isPlayingQueue()) {
			player().nextTrack();
		}
	}

	public void pause() {
		player().pause();
	}

	public void resume() {
		player().resume();
	}

	/**
	 * Buffering counts as started playback, so pausing is what stops it.
	 */
	public void stopBuffering() {
		player().pause();
	}

	public void seekTo(int millis) {
		player().seek(millis / 1000f);
	}

	public void setPlaybackRate(PlaybackRate rate) {
		mRate = rate;
		player().playbackRate = rate.getRate();
		player().currentPlayer.setPlaybackRate(rate.getRate());
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data == PlayerStateNotifier.NotificationType.TRACK_CHANGED && isPlayingQueue()) {
			Integer index = mPlaying.getCurrentIndex();
			if (index != null && index != mQueue.getCurrentIndex()) {
				if (PlayerStateNotifier.getInstance().stats.completeReported && mQueue.getCurrentTrack() != null) {
					mPlayerEvents.notifyObservers(new TrackFinishedEvent(mQueue.getCurrentTrack()));
				}
				mQueue.playTrackAt(index, false);
			}
		} else if (data == PlayerStateNotifier.NotificationType.STATE_CHANGED) {
			PlaybackEvents.PlaybackStateChange.State state;
			switch (player().getState()) {
				case PLAYING:
					state = PlaybackEvents.PlaybackStateChange.State.PLAYING;
					if (getCurrentTrack() != null) {
						mPlayerEvents.notifyObservers(new TrackPlayingEvent(getCurrentTrack(), getCurrentPosition()));
					}
					break;
				case PAUSED:
					state = PlaybackEvents.PlaybackStateChange.State.PAUSED;
					break;
				case STOPPED:
					state = PlaybackEvents.PlaybackStateChange.State.STOPPED;
					break;
				default:
					state = PlaybackEvents.PlaybackStateChange.State.BUFFERING;
			}
			PlaybackEvents.getInstance().notifyStateChange(new PlaybackEvents.PlaybackStateChange(getCurrentTrack(), state));
		}
	}
}
