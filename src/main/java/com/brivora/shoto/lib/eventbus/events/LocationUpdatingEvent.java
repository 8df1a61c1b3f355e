/*
 * Stateless Event subclass; receivers tell it apart by class alone.
 */
package com.brivora.shoto.lib.eventbus.events;

public class LocationUpdatingEvent extends Event {

    public LocationUpdatingEvent() {

    }
}
