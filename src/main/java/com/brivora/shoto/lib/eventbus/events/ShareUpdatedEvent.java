/*
 * Event carrying a share id and its album id, both fixed at construction. Either may be null,
 * since neither is checked.
 */
package com.brivora.shoto.lib.eventbus.events;

public class ShareUpdatedEvent extends Event {
    private String shareId;
    private String albumId;

    public ShareUpdatedEvent(String shareId, String albumId) {
        this.shareId = shareId;
        this.albumId = albumId;
    }

    public String getShareId() {
        return shareId;
    }

    public String getAlbumId() {
        return albumId;
    }

}
