/*
 * Current-track-changed event subtype, adding no fields, for a move to the next queue entry.
 */
package com.mivevex.android.shared.player.events;

import com.mivevex.android.shared.player.Queue;

public class QueueMovedToNextEvent extends QueueCurrentTrackChangedEvent {
	public QueueMovedToNextEvent(Queue q, boolean playWhenReady, int fromMilliseconds) {
		super(q, playWhenReady, fromMilliseconds);
	}
}
