/*
 * Carries the show that has just become current, as posted by the controller's observable.
 */
package com.mivevex.android.bcweekly.event;

import com.mivevex.android.bcweekly.model.BCWeeklyShow;

public class CurrentShowChangedEvent {
	private final BCWeeklyShow mShow;

	public CurrentShowChangedEvent(BCWeeklyShow newCurrent) {
		mShow = newCurrent;
	}

	public BCWeeklyShow getShow(){
		return mShow;
	}
}
