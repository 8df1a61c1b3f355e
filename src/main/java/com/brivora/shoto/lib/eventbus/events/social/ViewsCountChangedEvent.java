/*
 * Event carrying one int count, fixed by the constructor with no range check.
 */
package com.brivora.shoto.lib.eventbus.events.social;

import com.brivora.shoto.lib.eventbus.events.Event;

public class ViewsCountChangedEvent extends Event {
	int count;

	public ViewsCountChangedEvent(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
