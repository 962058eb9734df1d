/*
 * Supplies playback objects for message stories. getTrack builds a new ReleaseTrack on each call,
 * while getQueuePreparer caches one ReleaseTrack per MessageStory and returns it on later calls.
 * The queue index is always 0.
 */
package com.mivevex.android.messaging;

import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.messaging.model.ReleaseTrack;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.MessageStory;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides the Tracks/QueuePreparers for bulk messages stories that
 * can be played.
 */
class BulkMessagePlayablesSource implements PlayablesSource {
	private final long mBandImageId;
	private final String mBandName;

	/**
	 * Keyed by MessageStory through its equals and hashCode; entries are never removed.
	 */
	private Map<MessageStory, PlayerView.QueuePreparer> mPreparers = new HashMap<>(20);

	BulkMessagePlayablesSource(String bandName, long bandImageId) {
		mBandImageId = bandImageId;
		mBandName = bandName;
	}

	@Override public Track getTrack(Story story) {
		// A non-MessageStory causes a ClassCastException here, unlike the explicit check in
		// getQueuePreparer.
		return new ReleaseTrack((MessageStory)story, mBandName, mBandImageId);
	}

	@Override public PlayerView.QueuePreparer getQueuePreparer(Story story) {
		if (!(story instanceof MessageStory)) { throw new IllegalArgumentException("Story is not a MessageStory"); }
		MessageStory ms = (MessageStory)story;

		PlayerView.QueuePreparer qp;
		// The first request for a story creates and stores its preparer, and later requests return
		// that same instance.
		if (mPreparers.containsKey(ms)) { qp = mPreparers.get(ms); }
		else {
			qp = new ReleaseTrack(ms, mBandName, mBandImageId);
			mPreparers.put(ms, qp);
		}

		return qp;
	}

	@Override public int getQueueIndex(Story story) {
		return 0;
	}
}
