/*
 * Event carrying a JSONObject set after construction; getData returns null until setData is
 * called.
 */
package com.brivora.shoto.lib.eventbus.events.social;

import com.brivora.shoto.lib.eventbus.events.Event;

import org.json.JSONObject;

public class CommentsAndLikesFetchedByApiEvent extends Event {
	JSONObject data;

	public void setData(JSONObject data) {
		this.data = data;
	}

	public JSONObject getData() {
		return data;
	}
}
