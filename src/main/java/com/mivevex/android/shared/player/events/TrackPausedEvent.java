/*
 * Track event for a pause, with the track and the position given.
 */
package com.mivevex.android.shared.player.events;

import com.mivevex.android.shared.player.Track;

public class TrackPausedEvent extends TrackEvent {
	public TrackPausedEvent(Track track, int position) {
		super(track, position);
	}
}
