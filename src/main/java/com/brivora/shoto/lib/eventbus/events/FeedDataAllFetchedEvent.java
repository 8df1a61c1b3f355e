package com.brivora.shoto.lib.eventbus.events;

/**
 * Carries no data; it differs from FeedDataFetchedEvent by type only.
 */
public class FeedDataAllFetchedEvent extends Event {

    /**
     * Event fired when all data were fetched
     */
    public FeedDataAllFetchedEvent() {
        super();
    }
}
