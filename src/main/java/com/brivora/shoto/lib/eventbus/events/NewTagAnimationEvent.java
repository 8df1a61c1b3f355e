/*
 * Event subclass with no fields; only its type carries meaning.
 */
package com.brivora.shoto.lib.eventbus.events;

public class NewTagAnimationEvent extends Event {
    public NewTagAnimationEvent() {}
}
