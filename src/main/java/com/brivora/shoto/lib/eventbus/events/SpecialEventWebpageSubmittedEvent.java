package com.brivora.shoto.lib.eventbus.events;

/**
 * This event will mark the successful submission of a webpage for a special event
 */
public class SpecialEventWebpageSubmittedEvent extends Event {

    /**
     * No payload; the constructor only calls the superclass constructor.
     */
    public SpecialEventWebpageSubmittedEvent() {
        super();
    }
}
