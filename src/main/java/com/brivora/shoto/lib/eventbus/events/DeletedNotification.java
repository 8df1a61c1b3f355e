/*
 * Event subclass that holds one Notification model, set in the constructor and read back through
 * getNotification; a null is stored as given.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Notification;

public class DeletedNotification extends Event{

    Notification notification;

    public DeletedNotification(Notification notification){
        this.notification = notification;
    }

    public Notification getNotification(){
        return notification;
    }
}
