/*
 * Event subclass that carries one Friend model from its constructor to getFriend as the same
 * reference.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Friend;

public class FriendStateChangedEvent extends Event {

    private Friend friend;

    public FriendStateChangedEvent(Friend friend) {
        this.friend = friend;
    }

    public Friend getFriend() {
        return friend;
    }
}
