/*
 * Track event with position fixed at 0 that also keeps the previous track, which may be null.
 */
package com.mivevex.android.shared.player.events;

import android.support.annotation.Nullable;

import com.mivevex.android.shared.player.Track;

public class TrackStartedEvent extends TrackEvent {

	private final Track mLastTrack;

	public TrackStartedEvent(Track track, @Nullable Track lastTrack) {
		super(track, 0);
		mLastTrack = lastTrack;
	}

	@Nullable
	public Track getLastTrack() {
		return mLastTrack;
	}
}
