/*
 * Event subclass holding a NotificationData item and an int position, both stored unchecked by the
 * constructor and returned unchanged by the getters.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.adapters.lists.data.NotificationData;

public class FeedItemDismissedEvent extends Event {
    private NotificationData data;
    private int position;

    public FeedItemDismissedEvent(NotificationData data, int position) {
        super();
        this.data = data;
        this.position = position;
    }

    public NotificationData getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }
}
