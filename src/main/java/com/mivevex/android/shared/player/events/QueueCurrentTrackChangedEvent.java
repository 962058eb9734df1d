/*
 * Queue event that also says whether playback should start when ready and the start offset in
 * milliseconds.
 */
package com.mivevex.android.shared.player.events;

import com.mivevex.android.shared.player.Queue;

public class QueueCurrentTrackChangedEvent extends BaseQueueEvent {

	private final boolean mPlayWhenReady;
	/**
	 * Returned by getStartAtTime; the offset is in milliseconds.
	 */
	private final int mFromMilliseconds;

	public QueueCurrentTrackChangedEvent(Queue q, boolean playWhenReady, int fromMilliseconds) {
		super(q);
		mPlayWhenReady = playWhenReady;
		mFromMilliseconds = fromMilliseconds;
	}

	public boolean shouldPlayWhenReady() {
		return mPlayWhenReady;
	}

	public int getStartAtTime() {
		return mFromMilliseconds;
	}
}
