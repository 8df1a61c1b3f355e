/*
 * Event describing a change in friend selection: the updated selected-friends count, that friend's
 * ActiveAndroid model and an isAdded flag. The constructor fixes all three.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.activeandroid.Model;

public class SwapDialogFriendSelectedEvent extends Event {

    private int selectedFriendsCount;
    private Model newFriend;
    private boolean isAdded;

    public SwapDialogFriendSelectedEvent(int selectedFriendsCount, Model newFriend, boolean isAdded) {
        this.selectedFriendsCount = selectedFriendsCount;
        this.newFriend = newFriend;
        this.isAdded = isAdded;
    }

    public int getSelectedFriendsCount() {
        return selectedFriendsCount;
    }

    public Model getNewFriend() {
        return newFriend;
    }

    public boolean isAdded() {
        return isAdded;
    }

}
