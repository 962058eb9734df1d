package com.mivevex.android.util;

/**
 * Stall-event buffer
 *
 * typical use for onscroll:
 *
 *	if (listView.isActive && event_buffer.stalled()) return;
 *	boolean at_bottom = (firstVisibleItem + visibleItemCount >= totalItemCount);
 *	if (at_bottom) do something
 */

public class EventBuffer {
	long delay = 200;
	/**
	 * Starting at -delay makes the first stalled() call return false, since the current time is
	 * never below zero.
	 */
	long lastUpdate = -delay;

	public EventBuffer() {
	}

	public EventBuffer(long d) {
		this();
		delay = d;
		// The field initializer used the default delay of 200, so lastUpdate is recomputed from
		// the new delay.
		reset();
	}

	/**
	 * Returns false at most once per delay window and starts a new window on that call.
	 */
	public boolean stalled() {
		long now = System.currentTimeMillis();
		boolean stalled = true;
		if (now >= lastUpdate + delay) {
			stalled = false;
			lastUpdate = now;
		}
		return stalled;
	}

	public void reset() {
		lastUpdate = -delay;
	}
}
