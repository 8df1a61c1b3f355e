package com.brivora.shoto.lib.eventbus.events;

/**
 * Used for any network failure
 */
public class NetworkRequestFailure extends Event {
    /**
     * Fired when something fails
     * @param from Where it failed
     */
    public NetworkRequestFailure(String from) {
        // from is handed to the Event base class rather than kept in a field here.
        setFrom(from);
    }
}
