/*
 * Event carrying one album id, stored at construction and never changed afterwards.
 */
package com.brivora.shoto.lib.eventbus.events;

public class ShareRecordEvent extends Event {
    private String albumId;

    public ShareRecordEvent(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumId() {
        return albumId;
    }

}
