/*
 * Event subclass holding one id string, returned unchanged by getId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class NotificationReadEvent extends Event {
    private String id;

    public NotificationReadEvent(String id){
        this.id = id;
    }

    public String getId(){
        return id;
    }
}
