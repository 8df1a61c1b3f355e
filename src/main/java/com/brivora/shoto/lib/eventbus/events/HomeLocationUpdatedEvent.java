/*
 * Field-less Event subclass; its class alone is the whole message.
 */
package com.brivora.shoto.lib.eventbus.events;

public class HomeLocationUpdatedEvent extends Event {

    public HomeLocationUpdatedEvent() {

    }
}
