/*
 * Event carrying one Album model instance, set in the constructor and returned by getAlbum.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Album;

public class AlbumNameChangedEvent extends Event{
    private Album album;

    public AlbumNameChangedEvent(Album album) {
        this.album = album;
    }

    public Album getAlbum() {
        return album;
    }

}
