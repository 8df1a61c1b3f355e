/*
 * Event carrying a list of Share models from the constructor; passing null leaves getShares
 * returning null.
 */
package com.brivora.shoto.lib.eventbus.events.share;

import com.brivora.shoto.lib.eventbus.events.Event;
import com.brivora.shoto.models.Share;

import java.util.List;

public class OnShareCancelled extends Event {
	List<Share> shares = null;

	public OnShareCancelled(List<Share> shares) {
		this.shares = shares;
	}

	public List<Share> getShares() {
		return shares;
	}
}
