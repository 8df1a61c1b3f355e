/*
 * Event carrying one Album model, fixed at construction and returned unchanged by getAlbum.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Album;

public class AlbumLocationUpdatedEvent extends Event{
    private Album album;

    public Album getAlbum() {
        return album;
    }

    public AlbumLocationUpdatedEvent(Album album) {
        this.album = album;
    }
}
