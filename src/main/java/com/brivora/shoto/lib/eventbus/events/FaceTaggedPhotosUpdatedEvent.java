/*
 * Event subclass holding an int status code and a notification id string; the constructor takes
 * the status first, then the id.
 */
package com.brivora.shoto.lib.eventbus.events;

public class FaceTaggedPhotosUpdatedEvent extends Event {
    String notificationId;
    int status;
    public FaceTaggedPhotosUpdatedEvent (int status, String notificationId){
       this.status = status;
        this.notificationId = notificationId;
    }

    public String getNotificationId(){
        return notificationId;
    }

    public int getStatus(){
        return status;
    }
}
