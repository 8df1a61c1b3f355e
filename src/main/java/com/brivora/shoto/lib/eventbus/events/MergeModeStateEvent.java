package com.brivora.shoto.lib.eventbus.events;

/**
 * Event that is fired on merge mode state change
 */
public class MergeModeStateEvent extends Event {

    /**
     * Empty Constructor
     */
    public MergeModeStateEvent() {
        // Carries no state value, only the fact that the state changed.
        super();
    }
}
