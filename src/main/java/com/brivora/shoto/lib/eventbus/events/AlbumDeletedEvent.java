/*
 * Event carrying one album id, fixed at construction and read through getAlbumId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AlbumDeletedEvent extends Event{
    String albumId;

    public AlbumDeletedEvent(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumId() {
        return albumId;
    }
}
