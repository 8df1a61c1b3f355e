package com.brivora.shoto.lib.eventbus.events;

/**
 * Event fired when feed data were fetched
 */
public class FeedDataFetchedEvent extends Event {
    /**
     * Variable to decide whether to refresh the permissions list only
     */
    private boolean refreshPermissionsView;

    /**
     * The flag is fixed at construction; there is no setter.
     */
    public FeedDataFetchedEvent(boolean refreshPermissionsView) {
        super();
        this.refreshPermissionsView = refreshPermissionsView;
    }

    public boolean shouldRefreshPermissionsView() {
        return refreshPermissionsView;
    }
}
