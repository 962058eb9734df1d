/*
 * Track event for playing, with the track and the position given.
 */
package com.mivevex.android.shared.player.events;

import com.mivevex.android.shared.player.Track;

public class TrackPlayingEvent extends TrackEvent {
	public TrackPlayingEvent(Track track, int position) {
		super(track, position);
	}
}
