/*
 * Event carrying one album id, given to the constructor and read with getAlbumId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AlbumMergeToggled extends Event {
    private String albumId;

    public AlbumMergeToggled(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumId() {
        return albumId;
    }
}
