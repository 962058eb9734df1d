/*
 * Track event whose position is set to the track's duration.
 */
package com.mivevex.android.shared.player.events;

import com.mivevex.android.shared.player.Track;

public class TrackFinishedEvent extends TrackEvent {
	public TrackFinishedEvent(Track track) {
		super(track, track.getDuration());
	}
}
