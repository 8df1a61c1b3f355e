/*
 * Event subclass holding one album id string, set in the constructor and read by getAlbumId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class NewAlbumCreatedEvent extends Event {
    private String albumId;

    public String getAlbumId() {
        return albumId;
    }

    public NewAlbumCreatedEvent(String albumId) {
        super();
        this.albumId = albumId;
    }
}
