/*
 * Event subclass wrapping a List of Friend models; getFriendList returns the exact list reference
 * passed to the constructor.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Friend;

import java.util.List;

public class FriendsDeletedEvent extends Event {
    private List<Friend> friendList;

    public List<Friend> getFriendList() {
        return friendList;
    }

    public FriendsDeletedEvent(List<Friend> friendList) {
        super();
        this.friendList = friendList;
    }
}
