/*
 * Event subclass with no fields; the empty constructor sets nothing.
 */
package com.brivora.shoto.lib.eventbus.events;

public class LocationUpdatedEvent extends Event {

    public LocationUpdatedEvent() {

    }
}
