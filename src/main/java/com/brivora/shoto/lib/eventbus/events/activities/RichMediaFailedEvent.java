package com.brivora.shoto.lib.eventbus.events.activities;

import com.brivora.shoto.lib.eventbus.events.Event;
import com.brivora.shoto.models.Notification;

/**
 * A rich-media creation failed with a message for the user.
 */
public class RichMediaFailedEvent extends Event {
    private Notification notification;
    private String message;

    public RichMediaFailedEvent(Notification notification, String message) {
        this.notification = notification;
        this.message = message;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getMessage() {
        return message;
    }
}
