/*
 * Common interface for queue events; it does not extend PlayerEvent.
 */
package com.mivevex.android.shared.player.events;

import com.mivevex.android.shared.player.Queue;

public interface QueueEvent {
	Queue getQueue();
}
