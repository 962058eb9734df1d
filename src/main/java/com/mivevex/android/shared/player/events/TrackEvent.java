/*
 * Base for track events holding the track and a position; its package-private constructor limits
 * subclasses to this package.
 */
package com.mivevex.android.shared.player.events;

import com.mivevex.android.shared.player.Track;

public abstract class TrackEvent implements PlayerEvent {
	private final Track mTrack;
	private final int mPosition;

	TrackEvent(Track track, int position) {
		mTrack = track;
		mPosition = position;
	}

	public Track getTrack() {
		return mTrack;
	}

	public int getPosition() {
		return mPosition;
	}
}
