/*
 * Event carrying one album id, set by the constructor and read through getAlbumId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AlbumSharedEvent extends Event {
    public String getAlbumId() {
        return albumId;
    }

    private String albumId;

    public AlbumSharedEvent(String albumId) {
        this.albumId = albumId;
    }
}
