package com.brivora.shoto.lib.eventbus.events;

/**
 * Event fired to mark all notifications as read
 */
public class NotificationMarkAllReadEvent extends Event {

    /**
     * Empty constructor
     */
    public NotificationMarkAllReadEvent() {
        // Carries no ids, since the marking applies to every notification.
        super();
    }
}
