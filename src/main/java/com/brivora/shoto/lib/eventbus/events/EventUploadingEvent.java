/*
 * Event subclass holding a target id and a boxed downloading flag.
 */
package com.brivora.shoto.lib.eventbus.events;

public class EventUploadingEvent extends Event {
    /**
     * Defaults to false, so the one-argument constructor yields getDownloading() returning false,
     * while the two-argument form may store null.
     */
    private Boolean downloading = false;
    private String targetId;

    public EventUploadingEvent(String targetId) {
        this.targetId = targetId;
    }

    public EventUploadingEvent(String targetId, Boolean downloading) {
        this.targetId = targetId;
        this.downloading = downloading;
    }

    public String getTargetId() {
        return targetId;
    }

    public Boolean getDownloading() {
        return downloading;
    }
}
