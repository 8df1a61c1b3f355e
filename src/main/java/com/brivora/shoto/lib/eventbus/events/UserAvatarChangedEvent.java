/*
 * Event reporting a user's avatar change with the user id, an index and a success flag.
 * isSamePhoto is not a constructor argument, so it stays false until setSamePhoto is called.
 */
package com.brivora.shoto.lib.eventbus.events;

public class UserAvatarChangedEvent extends Event {
    private boolean isSamePhoto;
    private String userId;
    /**
     * index is a boxed Integer, so it may be null, and unboxing getIndex() would then throw.
     */
    private Integer index;
    private boolean success;

    public UserAvatarChangedEvent(String userId, Integer index, boolean success) {
        this.userId = userId;
        this.index = index;
        this.success = success;
    }

    public boolean isSamePhoto() {
        return isSamePhoto;
    }

    public void setSamePhoto(boolean isSamePhoto) {
        this.isSamePhoto = isSamePhoto;
    }

    public String getUserId() {
        return userId;
    }

    public Integer getIndex() {
        return index;
    }

    public boolean isSuccess() {
        return success;
    }
}
