/*
 * Event subclass with no state; its constructor only calls the no-argument Event constructor.
 */
package com.brivora.shoto.lib.eventbus.events;

public class DummyEvent extends Event {
    public DummyEvent() {
        super();
    }

}
