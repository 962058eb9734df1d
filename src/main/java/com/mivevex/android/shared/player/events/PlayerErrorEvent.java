/*
 * Player event pairing a throwable with a message, both stored as given without null checks.
 */
package com.mivevex.android.shared.player.events;

public class PlayerErrorEvent implements PlayerEvent {

	private final Throwable mErr;
	private final String mMessage;

	public PlayerErrorEvent(Throwable err, String message) {
		mMessage = message;
		mErr = err;
	}

	public Throwable getError() {
		return mErr;
	}

	public String getMessage() {
		return mMessage;
	}
}
