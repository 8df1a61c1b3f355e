/*
 * Event carrying one count as a plain int, set once by the constructor with no range check.
 */
package com.brivora.shoto.lib.eventbus.events.activities;

import com.brivora.shoto.lib.eventbus.events.Event;

public class UnreadActivitiesCountEvent extends Event {
	int count;

	public UnreadActivitiesCountEvent(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
