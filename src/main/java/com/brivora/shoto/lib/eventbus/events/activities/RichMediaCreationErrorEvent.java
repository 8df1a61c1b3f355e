/*
 * Event carrying one notification id string, set by the constructor with no null check and read
 * back through its getter.
 */
package com.brivora.shoto.lib.eventbus.events.activities;

import com.brivora.shoto.lib.eventbus.events.Event;

public class RichMediaCreationErrorEvent extends Event {
	String notificationId;

	public RichMediaCreationErrorEvent(String notificationId) {
		this.notificationId = notificationId;
	}

	public String getNotificationId() {
		return notificationId;
	}
}
