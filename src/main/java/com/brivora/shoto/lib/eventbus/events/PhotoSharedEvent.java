package com.brivora.shoto.lib.eventbus.events;

/**
 * Posted once a shared asset of the album has been uploaded in full.
 */
public class PhotoSharedEvent extends Event {
    private String photoId;
    private String albumId;

    public PhotoSharedEvent(String photoId, String albumId) {
        this.photoId = photoId;
        this.albumId = albumId;
    }
}
