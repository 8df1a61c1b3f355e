package com.brivora.shoto.lib.eventbus.events;

/**
 * Fired when the friends tab is selected
 */
public class FriendsTabSelectedEvent extends Event {

    /**
     * Empty default constructor
     */
    public FriendsTabSelectedEvent() {
        // Carries no data; the type alone is what subscribers receive.
        super();
    }

}
