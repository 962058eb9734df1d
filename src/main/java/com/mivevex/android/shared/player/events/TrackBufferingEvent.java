/*
 * Track event that also carries a buffered percentage, stored as given with no range check.
 */
package com.mivevex.android.shared.player.events;

import com.mivevex.android.shared.player.Track;

public class TrackBufferingEvent extends TrackEvent {

	private final int mBufferedPercentage;

	public TrackBufferingEvent(Track currentTrack, int currentPosition, int bufferedPercentage) {
		super(currentTrack, currentPosition);
		mBufferedPercentage = bufferedPercentage;
	}

	public int getBufferedPercentage() {
		return mBufferedPercentage;
	}
}
