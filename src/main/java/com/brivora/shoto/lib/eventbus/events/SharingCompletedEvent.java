/*
 * Event carrying only a target id, fixed at construction with no null check.
 */
package com.brivora.shoto.lib.eventbus.events;

public class SharingCompletedEvent extends Event {
    private String targetId;

    public SharingCompletedEvent(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetId() {
        return targetId;
    }
}
