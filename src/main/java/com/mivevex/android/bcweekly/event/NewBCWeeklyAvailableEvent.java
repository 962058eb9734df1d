/*
 * Event with no data, posted when the newest available show id rises above an id that was stored
 * earlier.
 */
package com.mivevex.android.bcweekly.event;

public class NewBCWeeklyAvailableEvent {
	public NewBCWeeklyAvailableEvent(){

	}
}
