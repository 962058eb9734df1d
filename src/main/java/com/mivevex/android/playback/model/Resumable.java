package com.mivevex.android.playback.model;

/**
 * An interface representing an item (ie fan page, or album, etc.) which can be "resumed"
 * so that a user can later pick up where they left off.
 */
public interface Resumable {

	/**
	 * @return The type of the resumable item.
	 */
	String getResumableType();

	/**
	 * @return The ID for the resumable item.
	 */
	long getResumableId();
}
