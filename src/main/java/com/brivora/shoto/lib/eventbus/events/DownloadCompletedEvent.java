/*
 * Event subclass pairing a target id string with a primitive success flag, both set by the
 * constructor and read back through plain getters.
 */
package com.brivora.shoto.lib.eventbus.events;

public class DownloadCompletedEvent extends Event {
    private String targetId;
    private boolean success;

    public DownloadCompletedEvent(String targetId, boolean success) {
        this.targetId = targetId;
        this.success = success;
    }

    public String getTargetId() {
        return targetId;
    }

    public boolean isSuccess() {
        return success;
    }
}
