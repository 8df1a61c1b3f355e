/*
 * Event carrying one target id string, set once in the constructor and read via getTargetId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class DeleteFriendTravellingEvent extends Event{
    String targetId;

    public DeleteFriendTravellingEvent(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetId() {
        return targetId;
    }
}
