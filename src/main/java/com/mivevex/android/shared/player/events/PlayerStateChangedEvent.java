/*
 * Player event holding the previous and new player state as ints; the constructor takes the old
 * state first, then the new one.
 */
package com.mivevex.android.shared.player.events;

public class PlayerStateChangedEvent implements PlayerEvent {

	private final int mNewState;
	private final int mOldState;

	public PlayerStateChangedEvent(int oldState, int newState) {
		mNewState = newState;
		mOldState = oldState;
	}

	public int getNewState() {
		return mNewState;
	}

	public int getOldState() {
		return mOldState;
	}

}
