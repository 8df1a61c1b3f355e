/*
 * Event subclass that carries one Notification model, stored as given by the constructor and
 * returned by getNotification.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Notification;

public class NotificationSeenEvent extends Event{

    Notification notification;

    public NotificationSeenEvent(Notification notification){
        this.notification = notification;
    }

    public Notification getNotification(){
        return notification;
    }
}
