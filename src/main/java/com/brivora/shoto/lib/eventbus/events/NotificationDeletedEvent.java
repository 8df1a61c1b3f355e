/*
 * Event subclass carrying only a notification id string, not the Notification model itself.
 */
package com.brivora.shoto.lib.eventbus.events;

public class NotificationDeletedEvent extends Event {
    private String notificationId;

    public NotificationDeletedEvent(String notificationId){
        this.notificationId = notificationId;
    }

    public String getNotificationId(){
        return notificationId;
    }
}
