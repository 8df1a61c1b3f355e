/*
 * Event pairing an album id with a Boolean success flag. The flag is a wrapper type, so it is null
 * if null is passed in.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AlbumPublicEvent extends Event {
    private String albumId;
    private Boolean success;

    public AlbumPublicEvent(String albumId, Boolean success) {
        this.albumId = albumId;
        this.success = success;
    }

    public String getAlbumId() {
        return albumId;
    }

    public Boolean getSuccess(){
        return success;
    }
}
