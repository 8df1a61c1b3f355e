/*
 * Event carrying one id string, set at construction and read via getId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AlbumHideEvent extends Event {
    private String id;

    public String getId() {
        return id;
    }

    public AlbumHideEvent(String id) {
        this.id = id;
    }
}
