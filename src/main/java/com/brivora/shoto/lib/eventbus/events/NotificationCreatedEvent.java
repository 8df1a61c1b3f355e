/*
 * Event subclass holding a full Notification model, unlike NotificationDeletedEvent, which carries
 * only a notification id string.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Notification;

public class NotificationCreatedEvent extends Event{

    Notification notification;

    public NotificationCreatedEvent(Notification notification){
        this.notification = notification;
    }

    public Notification getNotification(){
        return notification;
    }
}
