/*
 * Current-track-changed event subtype, adding no fields, for a move to the previous queue entry.
 */
package com.mivevex.android.shared.player.events;

import com.mivevex.android.shared.player.Queue;

public class QueueMovedToPreviousEvent extends QueueCurrentTrackChangedEvent {
	
	public QueueMovedToPreviousEvent(Queue q, boolean playWhenReady, int fromMilliseconds) {
		super(q, playWhenReady, fromMilliseconds);
	}
}
