/*
 * Event subclass with no fields and an empty constructor; only its type matters.
 */
package com.brivora.shoto.lib.eventbus.events;

public class HomeLocationUpdatingEvent extends Event {

    public HomeLocationUpdatingEvent() {

    }
}
