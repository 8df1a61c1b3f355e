/*
 * Event subclass with no fields; its constructor only calls the superclass constructor.
 */
package com.brivora.shoto.lib.eventbus.events;

public class SplitFetchEvent extends Event {

    public SplitFetchEvent() {
        super();
    }
}
