/*
 * Event carrying a face id, its user id and a deleted flag, all fixed at construction. The flag
 * lets listeners tell whether the face was deleted.
 */
package com.brivora.shoto.lib.eventbus.events;

public class UserFaceChangedEvent extends Event {

    private String faceId;
    private String userId;
    private boolean deleted;

    public UserFaceChangedEvent(String faceId, String userId, boolean deleted) {
        this.faceId = faceId;
        this.userId = userId;
        this.deleted = deleted;
    }

    public String getFaceId() {
        return faceId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
