/*
 * Queue event that carries only its queue, with no extra data.
 */
package com.mivevex.android.shared.player.events;

import com.mivevex.android.shared.player.Queue;

public class QueueContentsChangedEvent extends BaseQueueEvent {

	public QueueContentsChangedEvent(Queue q) {
		super(q);
	}
}
