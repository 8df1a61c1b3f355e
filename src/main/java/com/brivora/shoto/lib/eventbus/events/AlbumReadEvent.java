/*
 * Event carrying one album id, supplied at construction and read via getAlbumId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AlbumReadEvent extends Event {
    private String albumId;

    public AlbumReadEvent (String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumId() {
        return albumId;
    }
}
