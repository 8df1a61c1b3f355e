/*
 * Event wrapping one Album model, passed in the constructor and exposed only through getAlbum.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Album;

public class AlbumLocationUpdatingEvent extends Event {
    private Album album;

    public Album getAlbum() {
        return album;
    }

    public AlbumLocationUpdatingEvent(Album album) {
        this.album = album;
    }
}
