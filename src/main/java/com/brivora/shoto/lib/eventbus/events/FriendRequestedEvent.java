/*
 * Event subclass holding a Friend model and, optionally, a Notification.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;

public class FriendRequestedEvent extends Event {

    private Friend friend;
    private Notification notification;

    /**
     * Leaves notification null, so getNotification returns null for events built with this
     * constructor.
     */
    public FriendRequestedEvent(Friend friend) {
        this.friend = friend;
    }

    public FriendRequestedEvent(Friend friend, Notification notification) {
        this.friend = friend;
        this.notification = notification;
    }

    public Friend getFriend() {
        return friend;
    }

    public Notification getNotification() {
        return notification;
    }
}
