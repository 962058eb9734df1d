/*
 * Base for queue events that stores the queue each event refers to.
 */
package com.mivevex.android.shared.player.events;

import com.mivevex.android.shared.player.Queue;

public abstract class BaseQueueEvent implements QueueEvent {
	private final Queue mQueue;

	public BaseQueueEvent(Queue q) {
		mQueue = q;
	}

	public Queue getQueue() {
		return mQueue;
	}
}
