/*
 * Event carrying one share target id, set by the constructor and exposed read-only through its
 * getter.
 */
package com.brivora.shoto.lib.eventbus.events;

public class SharingStartedEvent extends Event {
    private String shareTargetId;

    public SharingStartedEvent(String shareTargetId) {
        this.shareTargetId = shareTargetId;
    }

    public String getShareTargetId() {
        return shareTargetId;
    }
}
