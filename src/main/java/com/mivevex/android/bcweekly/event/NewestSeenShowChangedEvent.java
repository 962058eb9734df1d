/*
 * Event with no data, posted each time the stored newest-seen show id increases.
 */
package com.mivevex.android.bcweekly.event;

public class NewestSeenShowChangedEvent {
	public NewestSeenShowChangedEvent(){

	}
}
