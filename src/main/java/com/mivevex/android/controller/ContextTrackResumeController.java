/*
 * Remembers where playback stood in each playlist context so it can be resumed later, and reads
 * that position back on request. Once the player arrives through onReady, the controller observes
 * its state events, drops events that come less than five seconds after the last accepted one
 * unless a new track started, and then either stores the current position or deletes the context's
 * stored row. Both database writes run on the AsyncTask thread pool. getResumeInfo uses the same
 * playlist-type mapping as getType to find the stored row and rewinds it a few seconds.
 */
package com.mivevex.android.controller;

import android.os.AsyncTask;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.model.ContextTrackResume;

import java.util.Observable;
import java.util.Observer;

public class ContextTrackResumeController implements PlayerApplication.OnPlayerReady, Observer {
	/**
	 * Throttle window in milliseconds (5000) for state events that do not start a new track.
	 */
	private static final long MINIMUM_TIME_BETWEEN_EVENTS = 5 * 1000;
	/**
	 * 60 * 10 = 600, compared directly against track.duration by both isRipeForResumption and
	 * shouldBeFlushed.
	 */
	private static final float MINIMUM_DURATION_FOR_RESUME = 60 * 10;
	/**
	 * Passed to offsetResumeAt on every row read back, so a stored position is moved five seconds
	 * earlier.
	 */
	private static final int RESUME_OFFSET_SECONDS = -5;

	private final PlayerApplication mApp;
	private Player mPlayer;

	private long mLastEventTime;

	public ContextTrackResumeController(PlayerApplication app) {
		mApp = app;
		// mPlayer stays null until onReady runs, and only onReady registers this object as an
		// observer, so update never runs before mPlayer is set.
		app.getPlayer(this);
	}

	public ContextTrackResume getResumeInfo(Player.Playlist playlist) {
		ContextTrackResume ctr = null;
		if (playlist != null) {
			String playlistTypeString = null;
			// Maps 'b' to "w", 'a' or 'l' to "a", and 't' or 'm' to "t"; any other type gives null
			// and skips the lookup.
			if (playlist.playlistType == 'b') {
				playlistTypeString = "w";
			} else if (playlist.playlistType == 'a' || playlist.playlistType == 'l') {
				playlistTypeString = "a";
			} else if (playlist.playlistType == 't' || playlist.playlistType == 'm') {
				playlistTypeString = "t";
			}
			if (playlistTypeString != null) {
				ctr = getResumeInfo(playlistTypeString, playlist.playlistID);
			}
		}
		return ctr;
	}

	public ContextTrackResume getResumeInfo(String contextType, long contextId) {
		ContextTrackResume ctr = null;
		// An unrecognised context type returns null without touching the database; a null
		// contextType throws from equals.
		if (contextType.equals("a") ||
				contextType.equals("t") ||
				contextType.equals("w")) {
			ctr = ContextTrackResume.get(mApp.model().getReadableDatabase(), contextType, contextId);
			if (ctr != null) {
				// The row returned can be null when nothing was stored for this context, so the
				// offset is applied only to a real row.
				ctr.offsetResumeAt(RESUME_OFFSET_SECONDS);
			}
		}
		return ctr;
	}

	@Override
	public void onReady(Player player) {
		mPlayer = player;
		// Seeding the clock here means a non-track event within five seconds of readiness is
		// dropped.
		mLastEventTime = System.currentTimeMillis();
		mPlayer.observable.addObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof Player.StateEvent) {
			Player.StateEvent evt = (Player.StateEvent)data;

			// if we have a new track, don't throttle, otherwise skip events
			// if they come in too quickly
			if (evt.newTrack == null) {
				long now = System.currentTimeMillis();
				if (now - mLastEventTime < MINIMUM_TIME_BETWEEN_EVENTS) {
					return;
				}
			}
			mLastEventTime = System.currentTimeMillis();

			final Player.Track currentTrack = mPlayer.currentTrack();
			final Player.Playlist currentPlaylist = mPlayer.getPlaylist();
			final float currentTime = mPlayer.currentTime();

			if (currentTrack != null && currentPlaylist != null) {
				if (isRipeForResumption(currentPlaylist, currentTrack, currentTime)) {
					recordContextTrackResume(currentPlaylist, currentTrack, currentTime);
				} else if (shouldBeFlushed(currentPlaylist, currentTrack)) {
					deleteContextTrackResume(currentPlaylist, currentTrack);
				}
			}
		}
	}

	private boolean isRipeForResumption(Player.Playlist playlist, Player.Track track, float currentTime) {
		if (playlist == null || track == null) {
			return false;
		}
		// Example: type 'l', duration 700, currentTime 12 gives true; type 'b' needs only
		// currentTime of at least 5; currentTime 3 is always false.
		boolean hardResume = track.inCollection;
		boolean softResume = playlist.playlistType == 'l' ||
				playlist.playlistType == 'm';
		boolean bcweeklyResume = playlist.playlistType == 'b';
		boolean trackBigEnough = track.duration >= MINIMUM_DURATION_FOR_RESUME;
		boolean wasTrackListenedTo = currentTime >= 5.0f;
		return (wasTrackListenedTo && ((hardResume && trackBigEnough) ||
				bcweeklyResume ||
				(softResume && trackBigEnough)));
	}

	private boolean shouldBeFlushed(Player.Playlist playlist, Player.Track track) {
		// The playlist is not consulted; any track shorter than 600 that was not ripe clears the
		// stored row for its whole context.
		return track.duration < MINIMUM_DURATION_FOR_RESUME;
	}

	private void recordContextTrackResume(Player.Playlist currentPlaylist, Player.Track currentTrack, float currentTime) {
		final long id = currentPlaylist.playlistID;
		final long trackId = currentTrack.id;
		// Stored as whole seconds rounded down, e.g. 12.8 becomes 12.
		final int resumeAt = (int)Math.floor(currentTime);
		final long modDate = System.currentTimeMillis();
		final ContextTrackResume ctr = new ContextTrackResume(getType(currentPlaylist), id, trackId, resumeAt, modDate);
		// Runs the write on the thread pool rather than on the thread that delivered the event.
		new AsyncTask<ContextTrackResume,Void,Void>() {
			@Override
			protected Void doInBackground(ContextTrackResume... params) {
				params[0].insertOrUpdate(mApp.model().getWritableDatabase());
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ctr);
	}

	private void deleteContextTrackResume(Player.Playlist currentPlaylist, Player.Track currentTrack) {
		final String type = getType(currentPlaylist);
		final long id = currentPlaylist.playlistID;
		new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Deletes by context type and id only, whatever track the row pointed at.
				ContextTrackResume.delete(mApp.model().getWritableDatabase(), type, id);
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private String getType(Player.Playlist playlist) {
		String type = null;
		if (playlist.playlistType == 'b') {
			type = "w";
		} else if (playlist.playlistType == 'a' || playlist.playlistType == 'l') {
			type = "a";
		} else if (playlist.playlistType == 't' || playlist.playlistType == 'm') {
			type = "t";
		}
		return type;
	}
}
