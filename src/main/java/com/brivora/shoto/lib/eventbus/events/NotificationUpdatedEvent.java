/*
 * Event carrying an updated Notification together with its id; the constructor copies the id out
 * of the notification when one is given.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Notification;

public class NotificationUpdatedEvent extends Event {
    private String notificationId;
    private Notification notification;

    public NotificationUpdatedEvent(Notification notification) {
        this.notification = notification;
        // A null notification leaves notificationId null instead of throwing, so getNotificationId
        // can return null.
        if (notification != null) {
            notificationId = notification.notificationId;
        }
    }

    public String getNotificationId() {
        return notificationId;
    }

    public Notification getNotification() {
        return notification;
    }


}
