/*
 * Event carrying one album id, fixed in the constructor and exposed by getAlbumId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AlbumUnsharedEvent extends Event {
    private String albumId;

    public AlbumUnsharedEvent(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumId() {
        return albumId;
    }
}
