/*
 * Event subclass that carries one Friend model, passed to the constructor and returned by
 * getFriend.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Friend;

public class FriendPhotosDismissedEvent extends Event {

    private Friend friend;

    public FriendPhotosDismissedEvent(Friend friend) {
        this.friend = friend;
    }

    public Friend getFriend() {
        return friend;
    }
}
