/*
 * Event carrying one int count, fixed by the constructor with no range check.
 */
package com.brivora.shoto.lib.eventbus.events.social;

import com.brivora.shoto.lib.eventbus.events.Event;

public class LikeCountChangedEvent extends Event {
	int count;

	public LikeCountChangedEvent(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
