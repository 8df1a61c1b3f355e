/*
 * Event subclass that stores a single photo id string and returns it from getPhotoId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class FaceAddedEvent extends Event {
    private String photoId;

    public FaceAddedEvent(String photoId) {
        super();
        this.photoId = photoId;
    }

    public String getPhotoId() {
        return photoId;
    }
}
