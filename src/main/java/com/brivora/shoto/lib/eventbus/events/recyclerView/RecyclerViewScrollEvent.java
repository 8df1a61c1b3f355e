/*
 * Event carrying one int position, fixed by the constructor with no range check.
 */
package com.brivora.shoto.lib.eventbus.events.recyclerView;

import com.brivora.shoto.lib.eventbus.events.Event;

public class RecyclerViewScrollEvent extends Event {
	int position;

	public RecyclerViewScrollEvent(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
