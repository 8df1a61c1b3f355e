/*
 * Event carrying one album id string, set once in the constructor and read-only afterward.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AlbumPrivacyChangedEvent extends Event{
    private String albumId;

    public AlbumPrivacyChangedEvent(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumId() {
        return albumId;
    }
}
