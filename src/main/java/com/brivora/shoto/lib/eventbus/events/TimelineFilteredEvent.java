/*
 * Event carrying the user id the timeline is filtered by, fixed at construction.
 */
package com.brivora.shoto.lib.eventbus.events;

public class TimelineFilteredEvent extends Event {

    private String userId;

    public TimelineFilteredEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
