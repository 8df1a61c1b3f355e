/*
 * Field-less Event subclass with an empty constructor; its class is its whole payload.
 */
package com.brivora.shoto.lib.eventbus.events;

public class NotificationCountEvent extends Event{

    public NotificationCountEvent(){}
}
