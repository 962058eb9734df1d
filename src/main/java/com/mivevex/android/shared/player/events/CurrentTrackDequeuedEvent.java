/*
 * Queue event that carries only its queue, with no further fields.
 */
package com.mivevex.android.shared.player.events;

import com.mivevex.android.shared.player.Queue;

public class CurrentTrackDequeuedEvent extends BaseQueueEvent {
	public CurrentTrackDequeuedEvent(Queue queue) {
		super(queue);
	}
}
