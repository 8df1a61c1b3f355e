/*
 * Event carrying the id of the user whose name changed, fixed at construction.
 */
package com.brivora.shoto.lib.eventbus.events;

public class UserNameChangedEvent extends Event {
    private String userId;

    public UserNameChangedEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

}
