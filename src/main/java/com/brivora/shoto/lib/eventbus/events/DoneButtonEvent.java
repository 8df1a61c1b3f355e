/*
 * Field-less Event subclass whose class is its whole payload.
 */
package com.brivora.shoto.lib.eventbus.events;

public class DoneButtonEvent extends Event {
    public DoneButtonEvent() {
    }
}
