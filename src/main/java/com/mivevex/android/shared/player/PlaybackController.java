package com.mivevex.android.shared.player;

import com.mivevex.android.shared.player.events.TrackBufferingEvent;
import com.mivevex.android.shared.player.events.TrackFinishedEvent;
import com.mivevex.android.shared.player.events.TrackPausedEvent;
import com.mivevex.android.shared.player.events.TrackPlayingEvent;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.stats.StatsController;
import playback.PlaybackEvents;

/**
 * Process-wide front for the one Player: the player widgets drive the queue and the transport
 * through it. init must hand it the player before any other call; the player's track events are
 * passed on to PlaybackEvents as PlaybackStateChanges.
 */
public class PlaybackController implements Observer {

	private static final PlaybackController instance = new PlaybackController();

	private Player mPlayer;

	public static PlaybackController getInstance() {
		return instance;
	}

	public static void init(Player player) {
		instance.mPlayer = player;
		player.getEventTarget().addObserver(instance);
	}

	public Queue getQueue() {
		return mPlayer.getQueue();
	}

	/**
	 * The queue's events: contents and current track changes.
	 */
	public Observable getQueueObservable() {
		return getQueue().getNotifier();
	}

	public Track getCurrentTrack() {
		return getQueue().getCurrentTrack();
	}

	public Track getTrack(int index) {
		return getQueue().getTrackAt(index);
	}

	public Track getPreviousTrack() {
		return getQueue().peekPrevious();
	}

	public Track getNextTrack() {
		return getQueue().peekNext();
	}

	public int getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mPlayer.getCurrentDuration();
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	public boolean isBuffering() {
		return mPlayer.isBuffering();
	}

	/**
	 * Replaces the queue with the tracks and plays the one at index from fromMillis at the given
	 * rate; playStatEvent is recorded as the stat of this play.
	 */
	public void playTracks(List<Track> tracks, int index, int fromMillis, PlaybackRate rate, String playStatEvent) {
		getQueue().appendAll(tracks);
		mPlayer.setPlaybackRate(rate);
		getQueue().playTrackAtTimecode(index, true, fromMillis);
		StatsController.getInstance().recordEvent(playStatEvent);
	}

	public void setCurrentTrack(int index, boolean play, int fromMillis) {
		getQueue().playTrackAtTimecode(index, play, fromMillis);
	}

	public void selectTrack(int index, boolean play) {
		getQueue().playTrackAt(index, play);
	}

	public void skipToPrevious() {
		getQueue().previous();
	}

	public void skipToNext() {
		getQueue().next();
	}

	public void pause() {
		mPlayer.pause();
	}

	public void resume() {
		mPlayer.resume();
	}

	/**
	 * Buffering counts as started playback, so pausing is what stops it.
	 */
	public void stopBuffering() {
		mPlayer.pause();
	}

	public void seekTo(int millis) {
		mPlayer.seekTo(millis);
	}

	public void setPlaybackRate(PlaybackRate rate) {
		mPlayer.setPlaybackRate(rate);
	}

	@Override
	public void update(Observable observable, Object data) {
		PlaybackEvents events = PlaybackEvents.getInstance();
		if (data instanceof TrackPlayingEvent) {
			events.notifyStateChange(new PlaybackEvents.PlaybackStateChange(((TrackPlayingEvent) data).getTrack(), PlaybackEvents.PlaybackStateChange.State.PLAYING));
		} else if (data instanceof TrackBufferingEvent) {
			events.notifyStateChange(new PlaybackEvents.PlaybackStateChange(((TrackBufferingEvent) data).getTrack(), PlaybackEvents.PlaybackStateChange.State.BUFFERING));
		} else if (data instanceof TrackPausedEvent) {
			events.notifyStateChange(new PlaybackEvents.PlaybackStateChange(((TrackPausedEvent) data).getTrack(), PlaybackEvents.PlaybackStateChange.State.PAUSED));
		} else if (data instanceof TrackFinishedEvent) {
			// The queue's current track is what plays next, null when nothing is left.
			events.notifyStateChange(new PlaybackEvents.PlaybackStateChange(getCurrentTrack(), PlaybackEvents.PlaybackStateChange.State.STOPPED));
		}
	}
}
